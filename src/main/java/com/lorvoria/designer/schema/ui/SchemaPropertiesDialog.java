/*
 * Shows a dialog with a single field for editing a target namespace, prefilled with a default
 * value. Each edit re-parses the text as a URL, then shows or clears an error message. OK sets the
 * confirmed flag and disposes the dialog; Cancel and Escape clear the flag and dispose it. Callers
 * read the result afterwards with getNamespace, which returns the field text only after OK.
 */
package com.lorvoria.designer.schema.ui;

import com.lorvoria.designer.AbstractPlatform;
import com.lorvoria.designer.xpath.ErrorMessageDialog;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SchemaPropertiesDialog extends ErrorMessageDialog implements WindowListener {

    private static final Log log = LogFactory.getLog("com.lorvoria.designer.schema.ui.SchemaProperties");

    private JTextField namespaceField;

    /**
     * Only the OK button sets this to true. Cancel and Escape set it to false, and closing the
     * window any other way leaves it unchanged.
     */
    private boolean confirmed = false;

    private JButton okButton;

    private AbstractPlatform buttonFactory;

    public SchemaPropertiesDialog(AbstractPlatform buttonFactory, Frame parent, String defaultNamespace) {
        super(parent, Languages.getString(1117), true);

        this.buttonFactory = buttonFactory;
        buildUi(defaultNamespace);
        addWindowListener(this);
    }

    private void buildUi(String defaultNamespace) {
        namespaceField = new JTextField(55);
        // The text is set before the listener is attached, so the default value is not validated
        // until the first edit.
        namespaceField.setText(defaultNamespace);
        namespaceField.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                validateNamespace();
            }

            public void insertUpdate(DocumentEvent e) {
                validateNamespace();
            }

            public void removeUpdate(DocumentEvent e) {
                validateNamespace();
            }
        });

        JLabel namespaceLabel = new JLabel(Languages.getString(1117) + ":");
        okButton = new JButton(Languages.getString(200));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                confirmed = true;
                dispose();
            }
        });
        ActionListener cancelListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                confirmed = false;
                dispose();
            }
        };
        JButton cancelButton = new JButton(Languages.getString(29));
        cancelButton.addActionListener(cancelListener);

        UIUtils.setButtonPrefSize(okButton, cancelButton);
        JPanel buttonPanel = buttonFactory.buttonPanel(okButton, cancelButton);

        getContentComponent().setLayout(new GridBagLayout());

        // One constraints object is reused for all three components, so settings carry over.
        // Because gridwidth is still REMAINDER, the button panel gets a row of its own, and it
        // inherits the field's right inset of 20 along with its own top 8, left 20 and bottom 20.
        GridBagConstraints c = new GridBagConstraints();

        c.insets.left = 20;
        getContentComponent().add(namespaceLabel, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1d;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.left = 4;
        c.insets.right = 20;
        getContentComponent().add(namespaceField, c);
        c.weightx = 0;
        // With weighty 1 and a NORTHEAST anchor, the button row takes up any extra height while
        // the buttons stay at its top right.
        c.weighty = 1;
        c.anchor = GridBagConstraints.NORTHEAST;
        c.fill = GridBagConstraints.NONE;
        c.insets.top = 8;
        c.insets.left = 20;
        c.insets.bottom = 20;
        getContentComponent().add(buttonPanel, c);

        UIUtils.registerEscape(this, cancelListener);

        setResizable(false);
        // pack sizes the dialog before positionDialog places it, so the positioning uses the final
        // size.
        pack();
        UIUtils.positionDialog(this);
        okButton.setDefaultCapable(true);
        // Pressing Enter in the field triggers OK.
        getRootPane().setDefaultButton(okButton);
    }

    private void validateNamespace() {
        try {
            // Only whether parsing succeeds matters; the URL object is discarded. A text with no
            // scheme, such as abc, throws and sets the error message. OK stays enabled either way,
            // so getNamespace can return text that failed this check.
            new URL(namespaceField.getText());
            setMessage(null);
        } catch (Exception e) {
            log.debug("Failed to parse new target namespace.", e);
            setMessage(Languages.getString(1118));
        }
    }

    /**
     * @return The namespace selected by the user, or null if they canceled.
     */
    public String getNamespace() {
        if (confirmed) {
            return namespaceField.getText();
        }

        return null;
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
        // Selecting all the text when the dialog opens lets the first keystroke replace the
        // default namespace.
        namespaceField.selectAll();
        namespaceField.requestFocus();
    }

}
