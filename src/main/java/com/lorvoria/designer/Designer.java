/*
 * Runs the designer as a standalone desktop program, giving each open document its own frame and
 * Editor. main shows a splash screen and sets the system look and feel, then constructs a
 * Designer. The Designer parses the bundled XML configuration into a static field shared by every
 * Editor, then hands the command-line paths to the platform to open. Opening a path reads its
 * stylesheets and schema through JarFormatReader and passes them to createEditor, which builds the
 * frame and records the frame/editor pair in two maps. windowClosing asks the editor before
 * disposing a frame and then drops the pair.
 */
package com.lorvoria.designer;

import com.lorvoria.designer.io.JarFormatReader;
import com.lorvoria.designer.layout.view.Stylesheet;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.Document;

public class Designer extends DesignerCallback implements WindowListener {
    static {
        // Sets a fixed default for the URL property as soon as the class loads; the applet host
        // overwrites this same property with its page address.
        System.setProperty("com.lorvoria.designer.url", "http://");
    }

    private static final Log log = LogFactory.getLog("com.lorvoria.designer.Designer");

    /**
     * Static, so the configuration parsed by the first Designer is shared by every later instance
     * and every Editor they create; it stays null if loading failed.
     */
    private static Document configuration;
    private AbstractPlatform platform;
    /**
     * frameToEditor and editorToFrame are kept in step: createEditor adds both entries and
     * windowClosing removes both together.
     */
    private Map frameToEditor = new HashMap();
    private Map editorToFrame = new HashMap();

    public Designer(String[] argv) {
        // The configuration must be present before the platform opens files, because each opened
        // file becomes an Editor that receives it.
        ensureConfiguration();
        platform = AbstractPlatform.create(this);
        platform.openFiles(argv);
    }

    protected synchronized void ensureConfiguration() {
        // Loads only while the field is null, so a failed load, which yields null, is retried by
        // the next call instead of being remembered.
        if (configuration == null) {
            configuration = loadConfiguration();
        }
    }

    // should this actually do this?  or should a default configuration file be
    // shipped with the application?
    protected Document loadConfiguration() {
        try {
            BufferedReader config = new BufferedReader(new InputStreamReader(Designer.class.getResourceAsStream("defaultConfig.xml")));
            DOMParser parser = new DOMParser(new SymbolTable());
            // Validation is off and no external DTD or entity is fetched, so the parse depends
            // only on the bundled text.
            parser.setFeature("http://xml.org/sax/features/validation", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.parse(new XMLInputSource(null, null, null, config, null));
            return parser.getDocument();
        } catch (Exception e) {
            System.err.println("[FATAL] Failed to load configuration.");
            e.printStackTrace();
        }
        return null;
    }

    public void newDocument() {
        createEditor(null, null, null);
    }

    public boolean openDocument(String path) {
        File f = new File(path);
        // A missing file and a failed read show the same error message and both return false; only
        // the log entries differ.
        if (f.exists()) {
            try (FileInputStream in = new FileInputStream(f)) {
                JarFormatReader reader = new JarFormatReader(in);
                Stylesheet[] stylesheets = reader.readEntries();
                String schema = reader.readSchema();
                createEditor(f, stylesheets, schema);
                return true;
            } catch (Exception e) {
                log.error("Failed to load document.", e);
                JOptionPane.showMessageDialog(null, Languages.getString(61), Languages.getString(68), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } else {
            log.error("File not found: " + path);
            JOptionPane.showMessageDialog(null, Languages.getString(61), Languages.getString(68), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * No-op: the standalone program has no progress bar to advance.
     */
    public void incrementProgress(int amt) {}

    public Editor createEditor(File file, Stylesheet[] stylesheets, String schema) {
        String title;
        // A null file (a new document) gives just the base title; a file named form gives the base
        // title followed by " - form".
        if (file == null) {
            title = Languages.getString(1018);
        } else {
            title = Languages.getString(1018) + " - " + file.getName();
        }
        JFrame frame = new JFrame(title);
        // Only windowClosing below closes the frame, after the save prompt.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        platform.registerFrame(frame);
        frame.addWindowListener(this);
        // Every editor gets the shared configuration; the charset and the last argument are null
        // here.
        Editor editor = new Editor(this, configuration, platform,
            stylesheets, schema, null, null);


        editor.setFile(file);
        frame.getContentPane().add(editor);
        frameToEditor.put(frame, editor);
        editorToFrame.put(editor, frame);
        frame.setJMenuBar(editor.getMenuBar());
        frame.pack();
        frame.show();

        return editor;
    }

    public Object getJSObject() {
        return null;
    }

    public void windowClosing(WindowEvent e) {
        JFrame frame = (JFrame)e.getWindow();
        Editor editor = (Editor)frameToEditor.get(frame);
        if (editor != null) {
            // The frame stays open when confirmClose returns false, so the user can cancel the
            // close.
            if (editor.confirmClose()) {
                frameToEditor.remove(frame);
                editorToFrame.remove(editor);
                frame.dispose();
            }
        } else {
            // A frame with no recorded editor is disposed at once, without a prompt.
            frame.dispose();
        }
    }

    public void windowActivated(WindowEvent e) {}

    public void windowClosed(WindowEvent e) {}

    public void windowDeactivated(WindowEvent e) {}

    public void windowDeiconified(WindowEvent e) {}

    public void windowIconified(WindowEvent e) {}

    public void windowOpened(WindowEvent e) {}

    // entry point
    public static void main(String[] argv) {
        JWindow splash = null;
        try {
            splash = new JWindow();
            ImageIcon imgIcon = new ImageIcon(Designer.class.getResource("splash.gif"));
            splash.getContentPane().add(new JLabel(imgIcon));
            splash.pack();

            Dimension scrDim = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension winDim = splash.getSize();
            // Clamping the size to the screen keeps the centring offsets from going negative; for
            // example, a 400×300 splash on a 1024×768 screen is placed at (312, 234).
            if (winDim.height > scrDim.height)
                winDim.height = scrDim.height;
            if (winDim.width > scrDim.width)
                winDim.width = scrDim.width;
            splash.setLocation((scrDim.width - winDim.width) / 2,
                (scrDim.height - winDim.height) / 2);
            splash.show();
        } catch (Exception e) {
            log.debug("Failed to load splash screen.");
        }
        try {
            // Set before the Designer is constructed so the first frames already use the system
            // look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            log.error("Failed to set look and feel.", e);
        }
        new Designer(argv);
        // The splash stays up until the constructor returns, which is after the command-line files
        // have been handed to the platform.
        if (splash != null) {
            splash.dispose();
        }
    }
}
