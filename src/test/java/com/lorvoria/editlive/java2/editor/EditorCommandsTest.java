/*
 * Tests the editor's default commands on documents loaded into an EditLiveBean. Each test creates
 * a bean with build, sets the selection and sends a CommandEvent with send, then checks the HTML
 * from body. build and send both run on the Swing event thread through invokeAndWait, and the bean
 * field carries the test's bean between them. Commands that open a dialog are answered by a thread
 * from answer, which fills the dialog's text field and clicks OK. The WebDAV test runs a local
 * HTTP server that keeps what is PUT and returns it on GET.
 */
package com.lorvoria.editlive.java2.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvoria.editlive.EditLiveBean;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.java2.editor.content.CustomProperties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.Test;

/**
 * The commands of ActionHandler's default actions on a document in the pane, sent as the
 * handler sends them.
 */
public class EditorCommandsTest
{
    /**
     * Set by build on the event thread and read afterwards; invokeAndWait returns only after the
     * runnable has run.
     */
    private EditLiveBean bean;

    private void build(final String html) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                bean = new EditLiveBean();
                bean.setHtml(html);
            }
        });
    }

    /** Sends the command with the selection set first. */
    private void send(final int start, final int end, final int command, final Object value, final int intValue) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // The selection is set first because the commands act on the pane's current
                // selection; equal start and end give a caret.
                bean.getHtmlPane().select(start, end);
                bean.dispatchEvent(new CommandEvent(this, command, value, intValue));
            }
        });
    }

    private String body()
    {
        // Runs of whitespace collapse to one space, so expected strings need no exact line breaks.
        // Cutting at "<body" drops the head, so the result starts with the body tag and the checks
        // for an index above 0 find matches after it.
        String html = bean.getHtml().replaceAll("\\s+", " ");
        return html.substring(html.indexOf("<body"));
    }

    /** Types the answer into the next dialog's text field and presses its OK button. */
    private Thread answer(final String text)
    {
        // Polls every 100 ms, up to about ten seconds, for a showing JDialog, answers the first
        // one on the event thread and ends. If none shows, it ends without acting. It must be
        // started before the command is sent, since send does not return until the dispatch
        // finishes.
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    for (int i = 0; i < 100; i++)
                    {
                        Thread.sleep(100);
                        Window[] windows = Window.getWindows();
                        for (int w = 0; w < windows.length; w++)
                        {
                            if (windows[w] instanceof JDialog && windows[w].isShowing())
                            {
                                final Container dialog = ((JDialog) windows[w]).getContentPane();
                                SwingUtilities.invokeAndWait(new Runnable()
                                {
                                    public void run()
                                    {
                                        press(dialog, text);
                                    }
                                });
                                return;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        };
        t.start();
        return t;
    }

    /**
     * Walks the tree depth first, setting each JTextField to the text and clicking each button
     * labeled with the look and feel's OK text. Text fields and buttons are not descended into,
     * and a field placed after the OK button in the tree is set only after the click.
     */
    private static void press(Container c, String text)
    {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] instanceof JTextField)
            {
                ((JTextComponent) children[i]).setText(text);
            }
            else if (children[i] instanceof AbstractButton && UIManager.getString("OptionPane.okButtonText").equals(((AbstractButton) children[i]).getText()))
            {
                ((AbstractButton) children[i]).doClick();
            }
            else if (children[i] instanceof Container)
            {
                press((Container) children[i], text);
            }
        }
    }

    @Test
    public void toggleAppliedAndRemoved() throws Exception
    {
        build("<html><body><p>one two</p></body></html>");
        // The expected "<b>one</b>" shows that offsets 1 to 4 cover "one". Sending the same
        // command on the same selection again removes the b element.
        send(1, 4, 40, null, 0);
        assertTrue(body(), body().indexOf("<b>one</b>") > 0);
        send(1, 4, 40, null, 0);
        assertFalse(body(), body().indexOf("<b>") > 0);
    }

    @Test
    public void alignmentAndList() throws Exception
    {
        build("<html><body><p>one</p><p>two</p></body></html>");
        // With a caret, each command acts on the paragraph holding it: offset 2 is in "one" and
        // offset 6 in "two". The alignment may be written as a style or as an attribute, so either
        // form passes.
        send(2, 2, 37, null, 0);
        send(6, 6, 64, null, 0);
        assertTrue(body(), body().indexOf("<p style=\"text-align: center;\">one</p>") > 0 || body().indexOf("<p align=\"center\">one</p>") > 0);
        assertTrue(body(), body().indexOf("<ol><li>two</li> </ol>") > 0);
    }

    @Test
    public void listOverTheLastParagraph() throws Exception
    {
        build("<html><body><p>one</p><p>two</p></body></html>");
        // A selection from "one" into "two" turns both paragraphs into items of one list.
        send(2, 6, 65, null, 0);
        assertTrue(body(), body().indexOf("<ul><li>one</li> <li>two</li> </ul>") > 0);
    }

    @Test
    public void tableRowInsertedAndCellsMerged() throws Exception
    {
        build("<html><body><table><tr><td>a</td><td>b</td></tr></table></body></html>");
        // With the caret in cell a, the first command adds a second row. The selection across both
        // cells then merges them into one cell with colspan 2, their text joined with or without a
        // space.
        send(1, 1, 51, null, 0);
        assertEquals(body(), 2, body().split("<tr>").length - 1);
        send(1, 4, 49, null, 0);
        assertTrue(body(), body().indexOf("<td colspan=\"2\">a b</td>") > 0 || body().indexOf("<td colspan=\"2\">ab</td>") > 0);
    }

    @Test
    public void indentTwiceThenOutdentGivesTheHtmlBack() throws Exception
    {
        build("<html><body><p>one</p><ul><li>two</li></ul></body></html>");
        String before = body();
        // Two commands on "one" nest two blockquotes. The list item at offset 5 is then indented
        // and outdented, and two outdents of "one" must give back the exact starting body.
        send(1, 1, 72, null, 0);
        send(1, 1, 72, null, 0);
        assertEquals(body(), 2, body().split("<blockquote>").length - 1);
        send(5, 5, 72, null, 0);
        send(5, 5, 73, null, 0);
        send(1, 1, 73, null, 0);
        send(1, 1, 73, null, 0);
        assertEquals(before, body());
    }

    @Test
    public void gridlinesLeaveTheSavedHtmlAndOwnRules() throws Exception
    {
        build("<html><head><style type=\"text/css\">td { padding: 8px }</style></head><body><table><tr><td>a</td></tr></table></body></html>");
        String before = bean.getHtml();
        // With "true", the document's style sheet gets a dashed border style on the td rule, yet
        // getHtml stays equal to the starting HTML. With "false" it stays equal as well, so the
        // page's own padding rule is kept.
        send(1, 1, 98, "true", 0);
        assertEquals("dashed", String.valueOf(((HTMLDocument) bean.getHtmlPane().getDocument()).getStyleSheet().getRule("td").getAttribute(CSS.Attribute.BORDER_TOP_STYLE)));
        assertEquals(before, bean.getHtml());
        send(1, 1, 98, "false", 0);
        assertEquals(before, bean.getHtml());
    }

    @Test
    public void scriptOfTheDocumentTurnedOff() throws Exception
    {
        build("<html><body><p>a<sup>two</sup></p></body></html>");
        // Offsets 2 to 5 cover "two" inside the sup, and the command must leave no sup in the
        // body.
        send(2, 5, 99, null, 0);
        assertFalse(body(), body().indexOf("sup") > 0);
    }

    @Test
    public void pasteInsideAParagraphStaysInIt() throws Exception
    {
        build("<html><body><p>one <b>two</b></p><p>four</p></body></html>");
        // The first command takes the bold "two" at 5 to 8, and the second puts it in at caret 10
        // inside "four". The bold run must land within that paragraph, between f and our.
        send(5, 8, 32, null, 0);
        send(10, 10, 33, null, 0);
        assertTrue(body(), body().indexOf("<p>f<b>two</b>our</p>") > 0);
    }

    @Test
    public void hyperlinkInsertedWithItsHref() throws Exception
    {
        build("<html><body><p>see here</p></body></html>");
        // The URL is the value and the int value is 1; offsets 5 to 9 cover "here", which must
        // become the link text.
        send(5, 9, 82, "http://example.org/", 1);
        assertTrue(body(), body().indexOf("<a href=\"http://example.org/\">here</a>") > 0);
    }

    @Test
    public void designAndSourceRoundTrip() throws Exception
    {
        build("<html><body><p>one</p></body></html>");
        // With "false" the source pane's text holds the HTML and is edited there on the event
        // thread; with "true" the edit must show in the design document's body.
        send(0, 0, 30, "false", 0);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // The EPane holding the HTML pane is found as its ancestor, and getSourcePane
                // gives the text component with the source.
                JTextComponent source = ((EPane) SwingUtilities.getAncestorOfClass(EPane.class, bean.getHtmlPane())).getSourcePane();
                assertTrue(source.getText().indexOf("<p>") >= 0);
                source.setText(source.getText().replace("one", "<i>changed</i>"));
            }
        });
        send(0, 0, 29, "true", 0);
        assertTrue(body(), body().indexOf("<i>changed</i>") > 0);
    }

    @Test
    public void propertiesOfConsecutiveInlineElementsCoverThemAll() throws Exception
    {
        build("<html><body><p><b>one</b><b>two</b></p></body></html>");
        HTMLDocument doc = (HTMLDocument) bean.getHtmlPane().getDocument();
        // Offsets 1 and 4 fall in the first and second b element; taken together, their text
        // content must be "onetwo".
        Map properties = CustomProperties.getElementsProperties(Arrays.asList(doc.getCharacterElement(1), doc.getCharacterElement(4)), HTML.Tag.B);
        assertEquals("onetwo", properties.get("textcontent"));
    }

    @Test
    public void webDavSaveAndReopen() throws Exception
    {
        // A one-element array so the handler, an inner class, can update it; it starts empty, so a
        // GET before any PUT returns no body.
        final String[] stored = {""};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange x) throws java.io.IOException
            {
                InputStream in = x.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Reads the whole request body byte by byte until read returns -1.
                for (int b; (b = in.read()) >= 0;)
                {
                    body.write(b);
                }
                if (x.getRequestMethod().equals("PUT"))
                {
                    stored[0] = body.toString("UTF-8");
                }
                byte[] out = x.getRequestMethod().equals("GET") ? stored[0].getBytes("UTF-8") : new byte[0];
                // A length of -1 tells the server there is no response body; PUT is answered with
                // 201 and other methods with 200.
                x.sendResponseHeaders(x.getRequestMethod().equals("PUT") ? 201 : 200, out.length == 0 ? -1 : out.length);
                x.getResponseBody().write(out);
                x.close();
            }
        });
        server.start();
        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/doc.html";
            build("<html><body><p>saved text</p></body></html>");
            // The answer thread types the URL into the dialog the command opens, and join waits
            // for it before the stored body is checked. After the next command the body no longer
            // has the text, and reopening from the URL must bring it back.
            Thread t = answer(url);
            send(0, 0, 191, null, 0);
            t.join();
            assertTrue(stored[0], stored[0].indexOf("saved text") > 0);
            send(0, 0, 79, null, 0);
            assertFalse(body().indexOf("saved text") > 0);
            t = answer(url);
            send(0, 0, 192, null, 0);
            t.join();
            assertTrue(body(), body().indexOf("saved text") > 0);
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void undoTakesBackAWholeCommand() throws Exception
    {
        build("<html><body><p>one</p></body></html>");
        String before = body();
        // A single undo after one indent must restore the body exactly, so the whole command is
        // taken back in one step.
        send(2, 2, 72, null, 0);
        send(2, 2, 3, null, 0);
        assertEquals(before, body());
    }

    @Test
    public void undoOnAfterACommand() throws Exception
    {
        build("<html><body><p>one</p></body></html>");
        send(1, 4, 40, null, 0);
        // After one command, the first item of the menu at index 1 must be enabled.
        assertTrue(bean.getMenuBar().getMenu(1).getItem(0).isEnabled());
    }

    @Test
    public void undoAfterAnEdit() throws Exception
    {
        build("<html><body><p>one</p></body></html>");
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // Offset 4 is just after "one". The text goes in through the pane directly, not as
                // a command, and the command at caret 4 must take it out again.
                bean.getHtmlPane().setCaretPosition(4);
                bean.getHtmlPane().replaceSelection(" more");
            }
        });
        assertTrue(body().indexOf("one more") > 0);
        send(4, 4, 3, null, 0);
        assertFalse(body(), body().indexOf("more") > 0);
    }
}
