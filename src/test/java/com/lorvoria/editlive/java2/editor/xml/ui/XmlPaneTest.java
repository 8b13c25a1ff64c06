/*
 * Runs the XML pane on the Swing event thread and edits book.xml through command events, typed
 * fields, the caret and the view tabs, then checks the resulting XML text, validation state and
 * highlights. setUp builds a new handler, EditorView and pane for each test from a configuration
 * string with options in front of it, so a test can change options and build again. Most edits go
 * through edit, which sends command 208 with a node id to select that node and then sends the edit
 * command. Static EditorCommandHandler settings that a test changes are reset in a finally block,
 * because they outlive the test.
 */
package com.lorvoria.editlive.java2.editor.xml.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.EditorView;
import com.lorvoria.editlive.java2.editor.dialog.SourceDialog;
import com.lorvoria.editlive.java2.editor.xml.XmlDocumentManager;

import java.io.InputStream;

import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;

import org.junit.Before;
import org.junit.Test;

/**
 * The XML pane as EditorView creates it for a configuration with a schema (book.xsd) and two
 * views (book.xsl, contents.xsl): each edit goes in through the pane's commands or fields and is
 * read back with getXmlText. Ids: book 1, title 2, author 3, chapter 4 (heading 5, pages 6).
 */
public class XmlPaneTest
{
    private EditorCommandHandler handler;
    private XmlPane pane;
    /**
     * Markup placed before xmlEditor in the configuration; it stays empty unless a test sets it
     * and calls build again.
     */
    private String options = "";

    /** A test body, run on the event thread, where the views make their fields. */
    interface Body
    {
        /**
         * Declares Exception so that test lambdas can call methods that throw checked exceptions
         * without wrapping them.
         */
        void run() throws Exception;
    }

    /**
     * Runs the body with invokeAndWait and rethrows its failure on the test thread: errors,
     * including assertion failures, as they are, and anything else as an Exception, instead of the
     * InvocationTargetException that invokeAndWait would wrap them in.
     */
    private void onEdt(final Body body) throws Exception
    {
        final Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run()
            {
                try
                {
                    body.run();
                }
                catch (Throwable e)
                {
                    failure[0] = e;
                }
            }
        });
        if (failure[0] instanceof Error) throw (Error) failure[0];
        if (failure[0] != null) throw (Exception) failure[0];
    }

    @Before
    public void setUp() throws Exception
    {
        // The build runs on the event thread because the views create Swing fields.
        onEdt(this::build);
    }

    private void build() throws Exception
    {
        handler = new EditorCommandHandler();
        // The schema and both stylesheets are resolved against the URL of book.xsd in the
        // manager's package.
        handler.configureFromXml("<editor>" + options + "<xmlEditor schemaLocation='book.xsd'>"
                + "<view name='book' stylesheet='book.xsl'/><view name='contents' stylesheet='contents.xsl'/>"
                + "</xmlEditor></editor>", XmlDocumentManager.class.getResource("book.xsd"));
        InputStream in = XmlDocumentManager.class.getResourceAsStream("book.xml");
        String xml = new String(in.readAllBytes(), "UTF-8");
        in.close();
        // The view is built only for its side effect, which leaves the pane that getEditorPane
        // returns.
        new EditorView(xml, "", handler, false);
        pane = (XmlPane) handler.getEditorPane();
    }

    private void send(int command, Object value)
    {
        handler.dispatchCommandEvent(new CommandEvent(this, command, value, 0));
    }

    /** Selects the node, as the view's buttons do, then sends the command. */
    private String edit(String id, int command, Object value)
    {
        send(208, id);
        send(command, value);
        // Returns the XML text after the edit, so each call can be asserted on directly.
        return pane.getXmlText();
    }

    @Test
    public void loadsTheDocument() throws Exception
    {
        onEdt(() -> {
            // The expected text is indented with two spaces per level.
            assertTrue(pane.getXmlText().startsWith("<book lang=\"en\">\n  <title>Swing</title>\n  <author>Anna</author>"));
            assertTrue(handler.getDocumentHtml().endsWith("</chapter>\n</book>"));
        });
    }

    @Test
    public void malformedXmlLeavesTheLoadedDocument() throws Exception
    {
        onEdt(() -> {
            String before = pane.getXmlText();
            // setContent fails on unclosed markup and leaves the loaded document as it was.
            assertThrows(RuntimeException.class, () -> pane.setContent("<book><title>", null));
            assertEquals(before, pane.getXmlText());
        });
    }

    @Test
    public void insertsAfterRemovesAndMoves() throws Exception
    {
        onEdt(() -> {
            // The new chapter comes with its required content.
            assertTrue(edit("lorvoriaID4", 201, "chapter").endsWith("</chapter><chapter number=\"\"><heading/><pages/></chapter>\n</book>"));
            // Command 205 on the original chapter puts it after the new one, so the book now ends
            // with it; the inserted chapter has no indentation of its own.
            assertTrue(edit("lorvoriaID4", 205, null).endsWith("<chapter number=\"\"><heading/><pages/></chapter><chapter number=\"1\">\n"
                    + "    <heading>Start</heading>\n    <pages>12</pages>\n  </chapter>\n</book>"));
            // Command 202 with the chapter's id removes that chapter, and its Start heading with
            // it.
            assertFalse(edit("lorvoriaID4", 202, "lorvoriaID4").contains("Start"));
        });
    }

    @Test
    public void wrapsAndAddsAnAttribute() throws Exception
    {
        onEdt(() -> {
            // Command 209 replaces the author with an editor that takes over its text.
            assertTrue(edit("lorvoriaID3", 209, "editor").contains("<editor>Anna</editor>"));
            // Command 225 adds the named attribute to book with an empty value; the expected text
            // lists it before lang.
            assertTrue(edit("lorvoriaID1", 225, "edition").startsWith("<book edition=\"\" lang=\"en\">"));
        });
    }

    @Test
    public void takesNamesWrittenWithAnEmptyNamespace() throws Exception
    {
        onEdt(() -> {
            // "":name is a name in no namespace, split at its only colon.
            assertTrue(edit("lorvoriaID4", 201, "\"\":chapter").endsWith("</chapter><chapter number=\"\"><heading/><pages/></chapter>\n</book>"));
            // Command 200 puts the new chapter before the selected one, right after the author's
            // line.
            assertTrue(edit("lorvoriaID4", 200, "\"\":chapter").contains("</author>\n  <chapter number=\"\"><heading/><pages/></chapter><chapter number=\"1\">"));
            assertTrue(edit("lorvoriaID3", 209, "\"\":editor").contains("<editor>Anna</editor>"));
            assertTrue(edit("lorvoriaID1", 225, "\"\":edition").startsWith("<book edition=\"\" lang=\"en\">"));
        });
    }

    @Test
    public void wrapsTextAndKeepsAttributes() throws Exception
    {
        onEdt(() -> {
            // The replacing element gets its required attribute and takes over the text; an
            // element's attributes carry over to its replacement; text is wrapped.
            assertTrue(edit("lorvoriaID3", 209, "chapter").contains("<chapter number=\"\">Anna</chapter>"));
            assertTrue(edit("lorvoriaID4", 209, "chapter").contains("<chapter number=\"1\">\n    <heading>Start</heading>"));
            // On a text node, command 209 wraps the text in the new element inside title.
            assertTrue(edit("lorvoriaID2#1", 209, "editor").contains("<title><editor>Swing</editor></title>"));
        });
    }

    @Test
    public void removesTheTextAtTheCaret() throws Exception
    {
        onEdt(() -> {
            // Puts the caret one char past the start of the view element for the title's text, so
            // it sits inside that text.
            pane.getHTMLPane().setCaretPosition(pane.getXmlDocument().getElementsById("lorvoriaID2#1")[0].getStartOffset() + 1);
            // With no value, command 202 removes the node at the caret, which leaves the title
            // empty.
            send(202, null);
            assertTrue(pane.getXmlText().contains("<title/>"));
        });
    }

    @Test
    public void copyFromAFieldEndsTheEditingState() throws Exception
    {
        // states[0] counts command 41 events and states[1] counts command 42 events.
        final int[] states = new int[2];
        handler.addActionTarget(e -> { if (e.getCommandId() == 41 || e.getCommandId() == 42) states[e.getCommandId() - 41]++; });
        // These static settings apply to every handler; the finally block sets them to 2 and false
        // afterwards so that later tests are not affected.
        EditorCommandHandler.version = 4;
        EditorCommandHandler.wordImportEnabled = true;
        javax.swing.JFrame frame = new javax.swing.JFrame();
        try
        {
            onEdt(() -> {
                // The pane is shown in a frame before the field command is sent.
                frame.add(pane);
                frame.pack();
                frame.setVisible(true);
                send(224, pane.findComponent("lorvoriaID2", pane.getHTMLPane()));
                send(32, null);
            });
        }
        finally
        {
            EditorCommandHandler.version = 2;
            EditorCommandHandler.wordImportEnabled = false;
            frame.dispose();
        }
        // The rich copy from a field ends the editing state it began (42, then 41).
        assertEquals("1 1", states[1] + " " + states[0]);
    }

    @Test
    public void showsTheSourceInADialogWithoutASourceEditor() throws Exception
    {
        // With the source editor disabled, command 30 is expected to show the source in a
        // SourceDialog.
        options = "<sourceEditor enabled='false'/>";
        onEdt(this::build);
        final String[] shown = new String[1];
        // Closes the dialog, as its window's close button does, once it shows.
        javax.swing.Timer close = new javax.swing.Timer(100, e -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
            {
                if (w instanceof SourceDialog && w.isShowing())
                {
                    // The text is read from the text area inside the scroll pane that is the
                    // dialog's first component.
                    shown[0] = ((javax.swing.JTextArea) ((javax.swing.JScrollPane) ((SourceDialog) w).getContentPane().getComponent(0)).getViewport().getView()).getText();
                    w.dispatchEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING));
                }
            }
        });
        // The timer checks every 100 ms and reads and closes any SourceDialog it finds showing.
        close.start();
        onEdt(() -> send(30, "false"));
        // The timer is stopped only after the send returns, so it runs for as long as the dialog
        // can be open.
        close.stop();
        assertTrue(shown[0].startsWith("<book lang=\"en\">"));
        // The pane listens to its document again.
        assertTrue(java.util.Arrays.asList(pane.document.getDocumentListeners()).contains(pane));
    }

    @Test
    public void editsAValueInItsField() throws Exception
    {
        onEdt(() -> {
            // findComponent returns the Swing field that the view made for the node id.
            JTextField title = (JTextField) pane.findComponent("lorvoriaID2", pane.getHTMLPane());
            // Setting the field's text writes straight into the XML; no command is sent.
            title.setText("Trees");
            assertTrue(pane.getXmlText().contains("<title>Trees</title>"));
            assertTrue(pane.hasNoErrors());
        });
    }

    @Test
    public void highlightsAnErrorOnItsNode() throws Exception
    {
        onEdt(() -> {
            // The chapter number must be an integer: the errors are painted over the number's field
            // (the attribute) or the chapter around it.
            JTextField number = (JTextField) pane.findComponent("lorvoriaID4@number", pane.getHTMLPane());
            number.setText("one");
            assertFalse(pane.hasNoErrors());
            Element field = pane.getXmlDocument().getElementsById("lorvoriaID4@number")[0];
            Highlighter.Highlight[] highlights = pane.getHTMLPane().getHighlighter().getHighlights();
            assertTrue(highlights.length > 0);
            for (int i = 0; i < highlights.length; i++)
            {
                // Each highlight must cover the whole of the field's range in the view.
                assertTrue(highlights[i].getStartOffset() <= field.getStartOffset());
                assertTrue(highlights[i].getEndOffset() >= field.getEndOffset());
            }
            // Putting the value right clears them.
            number.setText("3");
            assertTrue(pane.hasNoErrors());
            // All highlights are removed once the value is valid.
            assertEquals(0, pane.getHTMLPane().getHighlighter().getHighlights().length);
        });
    }

    @Test
    public void switchesViewsWithItsTabs() throws Exception
    {
        onEdt(() -> {
            JTabbedPane tabs = null;
            // Looks for the tabbed pane among the pane's direct children; if there were several,
            // the last one would win.
            for (int i = 0; i < pane.getComponentCount(); i++)
            {
                if (pane.getComponent(i) instanceof JTabbedPane) tabs = (JTabbedPane) pane.getComponent(i);
            }
            // Three tabs are expected with two views configured; index 0 is book and index 1 is
            // contents, in configuration order.
            assertEquals(3, tabs.getTabCount());
            tabs.setSelectedIndex(1);
            // getCurrentTabId returns an array whose first entry is the view name.
            assertEquals("contents", ((Object[]) handler.getCurrentTabId())[0]);
            String text = pane.getHTMLPane().getDocument().getText(0, pane.getHTMLPane().getDocument().getLength());
            assertTrue(text, text.trim().startsWith("contents"));
            tabs.setSelectedIndex(0);
            assertEquals("book", ((Object[]) handler.getCurrentTabId())[0]);
            // Back on the book view, its text fields exist again.
            assertTrue(pane.findComponent("lorvoriaID2", pane.getHTMLPane()) instanceof JTextField);
        });
    }
}
