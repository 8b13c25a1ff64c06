package com.lorvoria.editlive.java2.editor.image;

import com.lorvoria.editlive.languages.Languages;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Asks for the image to insert: its URL (typed, or a local file picked with ImageFileChooser) and
 * its alternative text. Enter in a field accepts, Escape cancels.
 */
public class ImageDialog implements KeyPressHandler {

    private JTextField source = new JTextField(30);
    private JTextField alt = new JTextField(30);
    private String html;

    /**
     * Shows the dialog at once; with local set, the file chooser opens first.
     */
    public ImageDialog(final Component owner, boolean local) {
        if (local) {
            String path = new ImageFileChooser(owner).chooseFilePath();
            if (path.equals("")) {
                return;
            }
            source.setText(new File(path).toURI().toString());
        }
        JButton browse = new JButton("...");
        browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String path = new ImageFileChooser(owner).chooseFilePath();
                if (!path.equals("")) {
                    source.setText(new File(path).toURI().toString());
                }
            }
        });
        source.addKeyListener(new KeyForwarder(this));
        alt.addKeyListener(new KeyForwarder(this));
        JPanel fields = new JPanel(new GridLayout(0, 1));
        fields.add(new JLabel(Languages.getString(90)));
        fields.add(source);
        fields.add(browse);
        fields.add(alt);
        JOptionPane options = new JOptionPane(fields, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = options.createDialog(owner, Languages.getString(90));
        // Added after the option pane's own listener, so the URL field has the focus, not OK.
        dialog.addWindowFocusListener(new WindowAdapter() {
            public void windowGainedFocus(WindowEvent e) {
                source.requestFocusInWindow();
            }
        });
        dialog.setVisible(true);
        dialog.dispose();
        if (new Integer(JOptionPane.OK_OPTION).equals(options.getValue()) && !source.getText().trim().equals("")) {
            html = "<img src=\"" + attribute(source.getText().trim()) + "\" alt=\"" + attribute(alt.getText()) + "\">";
        }
    }

    /**
     * The img tag to insert, or null when cancelled.
     */
    public String getHtml() {
        return html;
    }

    private static String attribute(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    /**
     * Enter presses the dialog's default (OK) button, Escape closes it.
     */
    public void handleKeyPress(KeyEvent keyEvent) {
        JOptionPane options = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, source);
        if (options == null) {
            return;
        }
        if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
            options.setValue(new Integer(JOptionPane.OK_OPTION));
        } else if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
            options.setValue(new Integer(JOptionPane.CANCEL_OPTION));
        }
    }
}
