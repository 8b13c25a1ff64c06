/*
 * Drives an EditLiveBean the way a host program does. The tests build it from the bundled or a
 * given configuration, load HTML with setHtml and read it back with getHtml and getBodyHtml. They
 * also insert content at the caret, send CommandEvents through dispatchEvent, register views for
 * custom tags, and check listeners, bar visibility, focus forwarding and trial expiry. A rule runs
 * each test on the Swing event thread, except tests whose names start with "focus", which handle
 * the thread themselves. The trial test saves and restores the system preferences node it touches.
 */
package com.lorvoria.editlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorvoria.editlive.common.ActionTarget;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Graphics;
import java.awt.Shape;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.BlockView;
import javax.swing.text.html.HTML;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The jobs of the bean as a program uses it.
 */
public class EditLiveBeanTest
{
    /**
     * Tests that need offsets into this page find them by searching the document text rather than
     * assuming them.
     */
    private static final String PAGE = "<html><body><p>Hi <b>there</b></p></body></html>";

    /** Swing is used from its event thread only; the focus test waits for that thread itself. */
    @Rule
    public TestRule onEventThread = (base, description) -> description.getMethodName().startsWith("focus") ? base : new Statement()
    {
        public void evaluate() throws Throwable
        {
            // The one-element array carries a throwable out of the lambda, which can only capture
            // effectively final locals. Catching inside and rethrowing after invokeAndWait fails
            // the test with the original error rather than one wrapped in an
            // InvocationTargetException.
            Throwable[] thrown = new Throwable[1];
            SwingUtilities.invokeAndWait(() ->
            {
                try
                {
                    base.evaluate();
                }
                catch (Throwable t)
                {
                    thrown[0] = t;
                }
            });
            if (thrown[0] != null) throw thrown[0];
        }
    };

    /** A view registered for a custom inline tag. */
    public static class TagView extends View
    {
        /**
         * Holds the argument the bean passed when creating the view, so a test can check which
         * value reached the constructor.
         */
        public final Object arg;

        public TagView(Element e, Object arg)
        {
            super(e);
            this.arg = arg;
        }

        /**
         * A fixed span of 10 on either axis gives the view a size without layout. paint draws
         * nothing, and the model-view mapping returns the allocation or the start offset, which is
         * enough for layout to run.
         */
        public float getPreferredSpan(int axis)
        {
            return 10;
        }

        public void paint(Graphics g, Shape a)
        {
        }

        public Shape modelToView(int pos, Shape a, Position.Bias b)
        {
            return a;
        }

        public int viewToModel(float x, float y, Shape a, Position.Bias[] bias)
        {
            return getStartOffset();
        }
    }

    /** A view registered for a custom block tag. */
    public static class BlockTagView extends BlockView
    {
        /**
         * Lays its children out top to bottom as a block; the argument is not used.
         */
        public BlockTagView(Element e, Object arg)
        {
            super(e, View.Y_AXIS);
        }
    }

    private static Document xml(String text) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
    }

    /**
     * Builds a bean from the given configuration DOM with the last constructor flag true;
     * registeredViewsShowForTheirTags calls the constructor itself with false.
     */
    private static EditLiveBean bean(String config) throws Exception
    {
        return new EditLiveBean("", null, 400, 300, xml(config), true);
    }

    @Test
    public void buildsWithTheBundledConfiguration()
    {
        // The no-argument constructor reads the bundled configuration. The menu bar's parent must
        // be the bean itself, both here and after rebuild.
        EditLiveBean bean = new EditLiveBean();
        assertFalse(bean.isExpired());
        assertNotNull(bean.getHtmlPane());
        assertTrue(bean.getMenuBar().getMenuCount() > 0);
        assertSame(bean, bean.getMenuBar().getParent());

        bean.rebuild();
        assertNotNull(bean.getHtmlPane());
        assertSame(bean, bean.getMenuBar().getParent());
    }

    @Test
    public void givenDomWithOutputXmlGivesWellFormedXml() throws Exception
    {
        // With outputXML set to 'true', getHtml gives well-formed XML. The uppercase tags,
        // unquoted attribute, nbsp entity and unclosed BR and IMG come out lowercase, quoted, as
        // &#160; and self-closed, and the result parses with root element html.
        EditLiveBean bean = bean("<c><htmlFilter outputXML='true'/></c>");
        bean.setHtml("<HTML><BODY><P ALIGN=center>a&nbsp;&amp;<BR>b <I>c</I><IMG SRC=x.gif></P><PRE>1\n2</PRE></BODY></HTML>");

        String html = bean.getHtml();
        Document parsed = xml(html);
        assertEquals("html", parsed.getDocumentElement().getTagName());
        assertEquals("<p align=\"center\">a&#160;&amp;<br/>b <i>c</i><img src=\"x.gif\"/></p>\n<pre>1\n2</pre>", bean.getBodyHtml().trim());
    }

    @Test
    public void setHtmlThenGetHtmlAndBody()
    {
        EditLiveBean bean = new EditLiveBean();
        bean.setHtml(PAGE);
        // Loading content with setHtml leaves the bean not dirty.
        assertTrue(bean.getHtml().toLowerCase().startsWith("<html>"));
        assertEquals("<p>Hi <b>there</b></p>", bean.getBodyHtml().trim());
        assertFalse(bean.isDirty());
    }

    @Test
    public void equationsComeBackAsMathML()
    {
        EditLiveBean bean = new EditLiveBean();
        String body = "<p>a <math><mi>x</mi></math> b <math display=\"block\"><mn>2</mn></math></p>";
        bean.setHtml("<html><body>" + body + "</body></html>");
        // Each equation is held in the pane's document as an element whose SRC attribute starts
        // with "mathml:". The body has an inline and a block math element, so two are counted, and
        // getBodyHtml writes both back as the same MathML markup.
        int equations = 0;
        for (ElementIterator i = new ElementIterator(bean.getHtmlPane().getDocument()); i.next() != null;)
        {
            equations += String.valueOf(i.current().getAttributes().getAttribute(HTML.Attribute.SRC)).startsWith("mathml:") ? 1 : 0;
        }
        assertEquals(2, equations);
        assertEquals(body, bean.getBodyHtml().trim());
    }

    @Test
    public void insertHtmlAndSetContentGoInAtTheCaret() throws Exception
    {
        EditLiveBean bean = bean("<c><htmlFilter outputXML='true'/></c>");
        bean.setHtml(PAGE);
        JTextPane pane = bean.getHtmlPane();
        // The offset comes from searching the pane's text, so hi + 1 puts the caret between H and
        // i.
        int hi = pane.getDocument().getText(0, pane.getDocument().getLength()).indexOf("Hi");

        pane.setCaretPosition(hi + 1);
        // The inline HTML goes in at the caret inside the word, and this edit marks the bean
        // dirty.
        bean.insertHtml("<i>x</i>");
        assertEquals("<p>H<i>x</i>i <b>there</b></p>", bean.getBodyHtml().trim());
        assertTrue(bean.isDirty());

        pane.setCaretPosition(hi);
        // setContent also inserts at the caret: at hi the value-of element lands before "H",
        // self-closed in the XML output.
        bean.setContent("<value-of select=\"a/b\" />");
        assertEquals("<p><value-of select=\"a/b\"/>H<i>x</i>i <b>there</b></p>", bean.getBodyHtml().trim());

        // A block goes beside the paragraph, not into it.
        pane.setCaretPosition(hi);
        bean.insertHtml("<p>new</p>");
        // The new paragraph comes before the one holding the caret, separated from it by a newline
        // in the output.
        assertEquals("<p>new</p>\n<p><value-of select=\"a/b\"/>H<i>x</i>i <b>there</b></p>", bean.getBodyHtml().trim());
    }

    @Test
    public void formattedTextReadsBackAsWritten() throws Exception
    {
        EditLiveBean bean = new EditLiveBean();
        // The head style block, the span with both class and style, and the font element are
        // markup a round trip could alter. The command then gets value "5" with "small" selected.
        bean.setHtml("<html><head><style>p { color: red }</style></head><body><p><span class=\"k\" style=\"color: #0000ff\">blue</span>"
                + " <font size=\"5\" color=\"green\">big</font> small</p></body></html>");
        JTextPane pane = bean.getHtmlPane();
        int small = pane.getDocument().getText(0, pane.getDocument().getLength()).indexOf("small");
        pane.select(small, small + 5);
        bean.dispatchEvent(new CommandEvent(bean, 74, "5", 0));

        // Loading the output of getHtml and reading it again must give the same string, so
        // repeated saves and loads do not keep changing the markup.
        String html = bean.getHtml();
        bean.setHtml(html);
        assertEquals(html, bean.getHtml());
        // one span each, and the size command's HTML size 5 in points
        assertEquals("<p><span class=\"k\" style=\"color: #0000ff;\">blue</span> <font size=\"5\" color=\"green\">big</font>"
                + " <span style=\"font-size: 18pt;\">small</span></p>", bean.getBodyHtml().trim());
    }

    @Test
    public void aBlockInsertedInTheLastParagraphGoesAfterItWithNothingBehind() throws Exception
    {
        EditLiveBean bean = bean("<c><htmlFilter outputXML='true'/></c>");
        bean.setHtml("<html><body><p>one</p><p>two</p></body></html>");
        // The document length minus one puts the caret near the end of the document, in the last
        // paragraph.
        bean.getHtmlPane().setCaretPosition(bean.getHtmlPane().getDocument().getLength() - 1);
        // The table sent with this command goes after the last paragraph with nothing following
        // it. The output keeps a line break after the cell and after the row.
        bean.dispatchEvent(new CommandEvent(bean, 82, "<table><tr><td>t</td></tr></table>", 2));
        assertEquals("<p>one</p>\n<p>two</p>\n<table><tr><td>t</td>\n</tr>\n</table>", bean.getBodyHtml().trim());
    }

    @Test
    public void registeredViewsShowForTheirTags() throws Exception
    {
        // Unlike the bean helper, this passes false. TagView is given to value-of with argument
        // "init", and BlockTagView to contextchange with null. rebuild is called after both and
        // before the content is loaded.
        EditLiveBean bean = new EditLiveBean("", null, 400, 300, xml("<c><htmlFilter outputXML='true'/></c>"), false);
        bean.runCommandWithFlag("value-of", TagView.class.getName(), "init");
        bean.runCommand("contextchange", BlockTagView.class.getName(), null);
        bean.rebuild();
        bean.setHtml("<html><body><contextchange select=\"x\"><p>a <value-of select=\"y\"> b</p></contextchange></body></html>");

        List views = new ArrayList();
        // Giving the root view a size lays out the view tree, which collect then walks to find the
        // custom views.
        View root = bean.getHtmlPane().getUI().getRootView(bean.getHtmlPane());
        root.setSize(400, 300);
        collect(root, views);
        TagView tag = null;
        boolean block = false;
        for (int i = 0; i < views.size(); i++)
        {
            if (views.get(i) instanceof TagView) tag = (TagView) views.get(i);
            if (views.get(i) instanceof BlockTagView) block = true;
        }
        assertNotNull(tag);
        assertEquals("init", tag.arg);
        assertTrue(block);
        assertEquals("<contextchange select=\"x\"><p>a <value-of select=\"y\"/> b</p>\n</contextchange>", bean.getBodyHtml().trim());
    }

    /**
     * Adds the view, then each child recursively in order, giving a preorder list of the whole
     * tree.
     */
    private static void collect(View view, List views)
    {
        views.add(view);
        for (int i = 0; i < view.getViewCount(); i++)
        {
            collect(view.getView(i), views);
        }
    }

    @Test
    public void listenersGetEventsInOrderAndCanStopTheEditor()
    {
        EditLiveBean bean = new EditLiveBean();
        bean.setHtml(PAGE);
        final List seen = new ArrayList();
        // Listeners are called in the order they were added, and the second marks the event
        // handled when its value is "stop".
        bean.addListener(new ActionTarget()
        {
            public void handleEvent(CommandEvent e)
            {
                seen.add("first " + e.getCommandId());
            }
        });
        bean.addListener(new ActionTarget()
        {
            public void handleEvent(CommandEvent e)
            {
                seen.add("second " + e.getCommandId());
                e.setHandled("stop".equals(e.getValue()));
            }
        });
        bean.addListener(new ActionTarget()
        {
            public void handleEvent(CommandEvent e)
            {
                seen.add("third " + e.getCommandId());
            }
        });

        bean.dispatchEvent(new CommandEvent(this, 82, "stop", 2));
        // A handled event stops the chain: the third listener never sees it, and the command does
        // not run, so "stop" never reaches the body. With "go" all three listeners see the event
        // and the command runs.
        assertEquals("[first 82, second 82]", seen.toString());
        assertFalse(bean.getBodyHtml().contains("stop"));

        bean.dispatchEvent(new CommandEvent(this, 82, "go", 2));
        assertTrue(seen.contains("third 82"));
        assertTrue(bean.getBodyHtml().contains("go"));
    }

    @Test
    public void menuAndToolBarVisibility()
    {
        EditLiveBean bean = new EditLiveBean(false);
        // Hiding both bars before rebuild leaves the menu bar and the editor component without a
        // parent. Making them visible again gives both a parent without another rebuild.
        bean.setMenuBarVisible(false);
        bean.setToolBarVisible(false);
        bean.rebuild();
        assertEquals(null, bean.getMenuBar().getParent());
        assertEquals(null, bean.getEditorComponent().getParent());

        bean.setMenuBarVisible(true);
        bean.setToolBarVisible(true);
        assertSame(bean, bean.getMenuBar().getParent());
        assertTrue(bean.getEditorComponent().getParent() != null);
    }

    @Test
    public void focusOfThePaneReachesTheBeansListeners() throws Exception
    {
        // The focus listener runs on the event thread while the test waits on its own thread, so
        // results come back through a list and a one-element array.
        final List sources = new ArrayList();
        final EditLiveBean[] bean = new EditLiveBean[1];
        final JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() ->
        {
            bean[0] = new EditLiveBean();
            bean[0].rebuild();
            frame.getContentPane().add(bean[0]);
            frame.pack();
            frame.setVisible(true);
            bean[0].addFocusListener(new FocusAdapter()
            {
                public void focusGained(FocusEvent e)
                {
                    sources.add(e.getSource());
                }
            });
            bean[0].getHtmlPane().requestFocus();
        });
        try
        {
            // Polls up to 50 times at 100 ms, about five seconds, for the first focus event. The
            // extra 200 ms lets a second event arrive, so the count of exactly one shows the
            // pane's focus is reported once, with the bean as source.
            for (int i = 0; i < 50 && sources.isEmpty(); i++)
            {
                Thread.sleep(100);
            }
            Thread.sleep(200);
            assertEquals(1, sources.size());
            assertSame(bean[0], sources.get(0));
        }
        finally
        {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test
    public void pastTheTrialOnlyTheExpiredLabelShows() throws Exception
    {
        // The trial start is stored under TRIAL_KEY in this system preferences node. The old value
        // is saved, then put back or removed if there was none, so the store is left as it was.
        Preferences prefs = Preferences.systemRoot().node("Lorvoria");
        String old = prefs.get(EditorCommandHandler.TRIAL_KEY, null);
        try
        {
            // Sets the start 31 days back in milliseconds, past the trial; the long literal keeps
            // the product from overflowing int.
            prefs.put(EditorCommandHandler.TRIAL_KEY, String.valueOf(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000));
            prefs.flush();
            EditLiveBean bean = new EditLiveBean();
            assertTrue(bean.isExpired());
            // An expired bean holds a single component, a label whose text comes from Languages.
            assertEquals(1, bean.getComponentCount());
            assertEquals(Languages.getString(265), ((JLabel) bean.getComponent(0)).getText());
        }
        finally
        {
            if (old == null) prefs.remove(EditorCommandHandler.TRIAL_KEY);
            else prefs.put(EditorCommandHandler.TRIAL_KEY, old);
            prefs.flush();
        }
    }
}
