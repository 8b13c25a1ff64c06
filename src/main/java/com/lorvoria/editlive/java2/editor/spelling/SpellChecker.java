package com.lorvoria.editlive.java2.editor.spelling;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.wintertree.ssce.FileTextLexicon;
import com.wintertree.ssce.Lexicon;
import com.wintertree.ssce.MemTextLexicon;
import com.wintertree.ssce.SpellingSession;
import com.wintertree.ssce.StringWordParser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts a spelling check: the main word list is loaded once (off the event thread), after which
 * the callback is told the checker is ready; checkSpelling then opens the spelling dialog on the
 * given text components. The word list's location is the system property
 * "editlive.spelling.words", by default the system's /usr/share/dict/words.
 */
public class SpellChecker {
    public static final String WORD_LIST_PROPERTY = "editlive.spelling.words";

    private static Log log = LogFactory.getLog(SpellChecker.class);

    private static FileTextLexicon mainLexicon;

    private final Component parent;
    private final EditorCommandHandler commandHandler;

    /** Told on the event thread once the checker can check. */
    public interface SpellCheckCallback {
        void spellCheckerReady(SpellChecker checker);
    }

    public SpellChecker(Component parent, EditorCommandHandler commandHandler, final SpellCheckCallback callback) {
        this.parent = parent;
        this.commandHandler = commandHandler;
        Thread loader = new Thread("SpellChecker") {
            public void run() {
                getMainLexicon();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        callback.spellCheckerReady(SpellChecker.this);
                    }
                });
            }
        };
        loader.setDaemon(true);
        loader.start();
    }

    private static synchronized FileTextLexicon getMainLexicon() {
        if (mainLexicon == null) {
            String path = System.getProperty(WORD_LIST_PROPERTY, "/usr/share/dict/words");
            try {
                mainLexicon = new FileTextLexicon(path);
            } catch (Exception e) {
                log.error("Failed to load the word list " + path, e);
            }
        }
        return mainLexicon;
    }

    /**
     * Opens the spelling dialog on the components, checked one after another. Without the word
     * list there is nothing to check against, and the user is told so.
     */
    public void checkSpelling(JTextComponent[] components) {
        FileTextLexicon main = getMainLexicon();
        Frame frame = JOptionPane.getFrameForComponent(parent);
        if (main == null) {
            JOptionPane.showMessageDialog(frame, System.getProperty(WORD_LIST_PROPERTY, "/usr/share/dict/words"),
                commandHandler.getProductName(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        SpellingSession session = new SpellingSession(new Lexicon[] {main, new MemTextLexicon()},
            SpellingSession.STRIP_POSSESSIVES_OPT);
        SpellingTextComponent[] wrapped = new SpellingTextComponent[components.length];
        for (int i = 0; i < components.length; i++) {
            wrapped[i] = new SpellingTextComponent(components[i]);
        }
        String text = "";
        if (components.length > 0) {
            Document doc = components[0].getDocument();
            try {
                text = doc.getText(0, doc.getLength());
            } catch (BadLocationException e) {
                log.error("Failed to read the text to check", e);
            }
        }
        JSpellCheckDlg dialog = new JSpellCheckDlg(frame, session, new StringWordParser(text, true), null,
            new FileTextLexicon[] {main}, commandHandler);
        dialog.setJTextComponent(wrapped);
        dialog.setVisible(true);
    }

    /**
     * A text component as the spelling dialog sees it: its document, its selection and where its
     * text lies on screen.
     */
    public static class SpellingTextComponent {
        private final JTextComponent component;

        public SpellingTextComponent(JTextComponent component) {
            this.component = component;
        }

        public Document getDocument() {
            return component.getDocument();
        }

        public void replaceSelection(String text) {
            component.replaceSelection(text);
        }

        public void setSelectionStart(int offset) {
            component.setSelectionStart(offset);
        }

        public void setSelectionEnd(int offset) {
            component.setSelectionEnd(offset);
        }

        public Rectangle modelToView(int offset) throws BadLocationException {
            return component.modelToView(offset);
        }

        public void scrollRectToVisible(Rectangle r) {
            if (r != null) {
                component.scrollRectToVisible(r);
            }
        }

        public void repaint() {
            component.repaint();
        }

        public void requestFocus() {
            component.requestFocus();
        }

        public Container getParent() {
            return component.getParent();
        }
    }
}
