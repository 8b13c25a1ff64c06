/*
 * Drives one Designer instance through its Swing windows the way a user would. Windows are built
 * with createEditor on the event thread, and actions are reached through menu items, schema-tree
 * popup items, buttons and dialogs found by their text. Because Languages shows each text as its
 * id in brackets, items are named like "[1083]". Clicks that open a modal dialog are queued with
 * invokeLater, so the test thread stays free to find the dialog by polling the open windows and
 * answer it. All frames are disposed when the class finishes.
 */
package com.lorvoria.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorvoria.designer.layout.LayoutEditorPanelTest;
import com.lorvoria.designer.layout.view.Stylesheet;
import com.lorvoria.designer.layout.view.StylesheetListPanel;
import com.lorvoria.designer.preview.ScriptPreviewDialog;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The designer program's jobs, through its window as Designer builds it.
 */
public class DesignerTest
{
    static final String XSD = "<?xml version=\"1.0\"?><xsd:schema targetNamespace=\"http://example.com/doc\""
        + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:my=\"http://example.com/doc\" elementFormDefault=\"qualified\">"
        + "<xsd:element name=\"doc\"><xsd:complexType><xsd:sequence><xsd:element name=\"title\" type=\"xsd:string\"/>"
        + "</xsd:sequence></xsd:complexType></xsd:element></xsd:schema>";

    static String view(String body)
    {
        // An XSLT view with one template that writes body inside a paragraph of an HTML page.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xs:stylesheet xmlns:xs=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">"
            + "<xs:template match=\"/\"><html><head></head><body><p>" + body + "</p></body></html></xs:template></xs:stylesheet>";
    }

    /**
     * One program for the whole class, created before the first test; windows left open by one
     * test stay around for the next.
     */
    private static Designer designer;

    @BeforeClass
    public static void start()
    {
        designer = new Designer(new String[0]);
    }

    @AfterClass
    public static void stop()
    {
        // Frame.getFrames returns every frame the tests opened, hidden ones included.
        for (Frame f : Frame.getFrames())
        {
            f.dispose();
        }
    }

    @Test
    public void nodeInsertedIntoLayoutIsSavedAndReopenedWithEveryView() throws Exception
    {
        Editor editor = create(new Stylesheet[] {new Stylesheet("Main", view("Hello")), new Stylesheet("Second", view("Two"))});
        // Row 1 is the title element once the root row is expanded; its [1083] popup item puts a
        // reference to it into the layout's XSLT, checked through the select path.
        schemaAction(editor, 1, "[1083]");
        assertTrue(editor.getXslt().contains("select=\"/my:doc/my:title\""));

        File file = File.createTempFile("designer", ".els");
        file.deleteOnExit();
        editor.setFile(file);
        final Editor saved = editor;
        final String path = file.getPath();
        // The array slots carry the results out of the runnable, which has to run on the event
        // thread.
        final boolean[] done = new boolean[2];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                done[0] = designer.save(saved);
                done[1] = designer.openDocument(path);
            }
        });
        assertTrue(done[0]);
        assertTrue(done[1]);
        // The reopened window is found by its title: the window text id followed by the file name.
        Editor reopened = editorOf(frame("[1018] - " + file.getName()));
        Stylesheet[] views = reopened.getViews();
        assertEquals(2, views.length);
        assertEquals("Main", views[0].getName());
        assertTrue(views[0].getContent().contains("select=\"/my:doc/my:title\""));
        assertTrue(views[1].getContent().contains("Two"));
        assertTrue(reopened.getSchemaText().contains("name=\"title\""));
    }

    /** Removing every view at once keeps one, which the layout then shows. */
    @Test
    public void removingEveryViewKeepsOne() throws Exception
    {
        Editor editor = create(new Stylesheet[] {new Stylesheet("Main", view("Hello")), new Stylesheet("Second", view("Two"))});
        final StylesheetListPanel list = find(editor, StylesheetListPanel.class);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // Selects both views at once before the remove button is pressed.
                find(list, JList.class).setSelectionInterval(0, 1);
            }
        });
        // Queued rather than run here, because the click waits on a confirmation that the test
        // thread answers next.
        later(button(list, Languages.getString(844)));
        answer(JOptionPane.class, "OptionPane.yesButtonText");
        Stylesheet[] views = editor.getViews();
        assertEquals(1, views.length);
        // The view that is kept is the second one.
        assertTrue(views[0].getContent().contains("Two"));
    }

    @Test
    public void exportsWriteTheSchemaAndTheLayout() throws Exception
    {
        Editor editor = create(new Stylesheet[] {new Stylesheet("Main", view("Hello"))});
        // Each exported file must hold exactly the editor's current text.
        assertEquals(editor.getSchemaText(), read(export(editor, "[1047]", ".xsd")));
        assertEquals(editor.getXslt(), read(export(editor, "[1048]", ".xsl")));
    }

    @Test
    public void exportedScriptCarriesTheSettingsTheFileTheViewsAndTheSchema() throws Exception
    {
        Editor editor = create(new Stylesheet[] {new Stylesheet("Main", view("Hello"))});
        File xml = temp(".xml");
        Files.write(xml.toPath(), "<doc/>".getBytes("UTF-8"));
        File js = temp(".js");
        later(menuItem(editor, "[1034]"));
        Window wizard = LayoutEditorPanelTest.shown(ScriptPreviewDialog.class);
        // The wizard is driven by its button texts: 1042 then 28 opens the file dialog answered
        // with the XML file, 1042 then 218 opens the one answered with the script file, and 29
        // comes last, after which the script file is read.
        LayoutEditorPanelTest.click(wizard, Languages.getString(1042));
        LayoutEditorPanelTest.click(wizard, Languages.getString(28));
        answerFile(xml);
        LayoutEditorPanelTest.click(wizard, Languages.getString(1042));
        LayoutEditorPanelTest.click(wizard, Languages.getString(218));
        answerFile(js);
        LayoutEditorPanelTest.click(wizard, Languages.getString(29));
        String script = read(js);
        assertTrue(script, script.contains("new EditLiveXML(\"designer\",800, 600);\neditlivexml.setDownloadDirectory(\"/editlivexml/\");"));
        assertTrue(script, script.contains("editlivexml.setXML(\"<doc/>"));
        // Views and the schema are passed URL-encoded inside the script, so they are decoded
        // before comparing.
        assertTrue(script, decoded(script, "editlivexml.addViewAsText(\"Main\", \"").contains("<p>Hello</p>"));
        assertEquals(editor.getSchemaText(), decoded(script, "editlivexml.addXSDAsText(\""));
    }

    @Test
    public void missingFileIsReportedAndNotOpened() throws Exception
    {
        // Starts as true, so the assertion passes only when openDocument really returns false.
        final boolean[] opened = {true};
        // openDocument runs on its own thread because the error dialog it shows would otherwise
        // block the test thread, which has to press OK.
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                opened[0] = designer.openDocument("/nonexistent/none.els");
            }
        });
        t.start();
        answer(JOptionPane.class, "OptionPane.okButtonText");
        // Waits at most five seconds; if openDocument has not returned by then, opened is still
        // true and the assertion fails.
        t.join(5000);
        assertFalse(opened[0]);
    }

    @Test
    public void undoThenRedoRestoreTheSchemaOnEachSide() throws Exception
    {
        Editor editor = create(null);
        String before = editor.getSchemaText();
        // title, a simple element, becomes a complex one
        schemaAction(editor, 1, "[1060]");
        String after = editor.getSchemaText();
        assertFalse(before.equals(after));

        // The [250] item restores the first text and [211] the changed one. Once [211] has been
        // used it is disabled, and [250] still works after it.
        menu(editor, "[250]");
        assertEquals(before, editor.getSchemaText());
        menu(editor, "[211]");
        assertEquals(after, editor.getSchemaText());
        assertFalse(menuItem(editor, "[211]").isEnabled());
        menu(editor, "[250]");
        assertEquals(before, editor.getSchemaText());
    }

    @Test
    public void closingAChangedWindowAsksAndCancelKeepsIt() throws Exception
    {
        Editor editor = create(null);
        schemaAction(editor, 1, "[1060]");
        final JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(editor);

        // Closing a changed window asks first: cancel keeps it on screen, and no discards the
        // changes and disposes the window.
        close(frame);
        answer(JOptionPane.class, "OptionPane.cancelButtonText");
        assertTrue(frame.isShowing());

        close(frame);
        answer(JOptionPane.class, "OptionPane.noButtonText");
        assertFalse(frame.isDisplayable());
    }

    @Test
    public void newWindowClosesUnchangedWithoutAsking() throws Exception
    {
        // File > New, on the event thread as the menu runs it
        final Editor[] editor = new Editor[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                editor[0] = designer.createEditor(null, null, null);
            }
        });
        final JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(editor[0]);
        close(frame);
        // A frame that closes without asking is disposed within the pause. One that is still
        // displayable means a dialog is up, so it is answered before the test fails, keeping it
        // from blocking later tests.
        Thread.sleep(500);
        boolean asked = frame.isDisplayable();
        if (asked)
        {
            answer(JOptionPane.class, "OptionPane.noButtonText");
        }
        assertFalse(asked);
    }

    // helpers

    static File temp(String extension) throws Exception
    {
        File file = File.createTempFile("designer", extension);
        // Deleted when the test JVM exits.
        file.deleteOnExit();
        return file;
    }

    static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** The encoded text the script passes to the call. */
    static String decoded(String script, String call) throws Exception
    {
        int start = script.indexOf(call) + call.length();
        // The argument runs from just after call to the next "); and is URL-decoded, which also
        // turns + into a space.
        return URLDecoder.decode(script.substring(start, script.indexOf("\");", start)), "UTF-8");
    }

    static void later(final AbstractButton item)
    {
        // Clicks on the event thread without waiting, so a modal dialog opened by the click does
        // not block the caller.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                item.doClick();
            }
        });
    }

    /** Picks a File menu export and gives its file dialog a new file with the extension. */
    static File export(Editor editor, String item, String extension) throws Exception
    {
        File file = temp(extension);
        later(menuItem(editor, item));
        answerFile(file);
        return file;
    }

    /**
     * Waits for the file dialog and gives it the file: the toolkit's own dialog takes it with its
     * first button (OK), a native one when it is closed.
     */
    static void answerFile(final File file) throws Exception
    {
        final FileDialog dialog = (FileDialog) LayoutEditorPanelTest.shown(FileDialog.class);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                dialog.setDirectory(file.getParent());
                dialog.setFile(file.getName());
                Button ok = find(dialog, Button.class);
                if (ok != null)
                {
                    // An ActionEvent dispatched straight to the button fires its listeners the way
                    // a press would.
                    ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getLabel()));
                }
                else
                {
                    // A native dialog holds no AWT button; hiding it returns from its modal show
                    // with the file already set.
                    dialog.setVisible(false);
                }
            }
        });
        // the file is written once the dialog's caller goes on
        SwingUtilities.invokeAndWait(new Runnable()
        {
            // The empty task runs only after the event that opened the dialog has been fully
            // handled.
            public void run()
            {
            }
        });
    }

    static void close(final JFrame frame)
    {
        // Sent later, so a confirmation dialog raised by the close does not block the test thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            }
        });
    }

    /** Waits for the modal option pane and presses the button with the given UI text key. */
    static void answer(Class type, String key) throws Exception
    {
        // The button text comes from the look and feel, which is where JOptionPane takes its
        // button labels.
        final String label = UIManager.getString(key);
        // Checks every 100 ms for about ten seconds before giving up.
        for (int i = 0; i < 100; i++)
        {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
            {
                if (w instanceof JDialog && w.isShowing())
                {
                    final AbstractButton b = button((JDialog) w, label);
                    if (b != null)
                    {
                        SwingUtilities.invokeAndWait(new Runnable()
                        {
                            public void run()
                            {
                                b.doClick();
                            }
                        });
                        // The pause gives the dialog time to close and its caller time to go on.
                        Thread.sleep(300);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no dialog with " + label);
    }

    static AbstractButton button(Container c, String text)
    {
        // Searches depth-first in component order; the first button with exactly this text wins.
        for (Component k : c.getComponents())
        {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
            {
                return (AbstractButton) k;
            }
            if (k instanceof Container)
            {
                AbstractButton b = button((Container) k, text);
                if (b != null)
                {
                    return b;
                }
            }
        }
        return null;
    }

    static <T> T find(Container c, Class<T> type)
    {
        for (Component k : c.getComponents())
        {
            // A matching component is returned before its children are searched, so an outer match
            // beats an inner one.
            if (type.isInstance(k))
            {
                return type.cast(k);
            }
            if (k instanceof Container)
            {
                T t = find((Container) k, type);
                if (t != null)
                {
                    return t;
                }
            }
        }
        return null;
    }

    static JFrame frame(String title)
    {
        for (Frame f : Frame.getFrames())
        {
            // Only showing frames count, so a disposed window with the same title is skipped.
            if (f.isShowing() && title.equals(f.getTitle()))
            {
                return (JFrame) f;
            }
        }
        throw new AssertionError("no window " + title);
    }

    /** A new window for the test schema, built on the event thread as the program builds it. */
    static Editor create(final Stylesheet[] views) throws Exception
    {
        final Editor[] editor = new Editor[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                editor[0] = designer.createEditor(null, views, XSD);
            }
        });
        return editor[0];
    }

    static Editor editorOf(JFrame frame)
    {
        return find(frame.getContentPane(), Editor.class);
    }

    /** Right-clicks a row of the schema tree and picks the popup item with the given text. */
    static void schemaAction(Editor editor, final int row, final String item) throws Exception
    {
        final JTree tree = find(editor, JTree.class);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // Expanding the root makes row 1 its first child.
                tree.expandRow(0);
                Rectangle r = tree.getRowBounds(row);
                // The press carries the popup-trigger flag, so the tree opens its popup menu as it
                // would for a right click, 5 pixels inside the row.
                MouseEvent e = new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3);
                tree.dispatchEvent(e);
                // The popup item is looked for in the layered pane, where a lightweight popup is
                // placed.
                AbstractButton b = button(SwingUtilities.getRootPane(tree).getLayeredPane(), item);
                assertNotNull(item, b);
                b.doClick();
            }
        });
    }

    static JMenuItem menuItem(Editor editor, String text)
    {
        JMenuBar bar = editor.getMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
        {
            JMenu m = bar.getMenu(i);
            for (int j = 0; j < m.getItemCount(); j++)
            {
                // Only the direct items of each top-level menu are searched; getItem gives null
                // for separators, which are skipped.
                if (m.getItem(j) != null && text.equals(m.getItem(j).getText()))
                {
                    return m.getItem(j);
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    static void menu(Editor editor, String text) throws Exception
    {
        final JMenuItem item = menuItem(editor, text);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // Clicked on the event thread, and the test waits until the action has finished.
                item.doClick();
            }
        });
    }
}
