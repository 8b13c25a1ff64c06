/*
 * Serves a 60 by 30 PNG from a local HTTP server and writes a 100 by 50 PNG to a temporary file.
 * It loads one HTML document into an EPane shown in a frame; the document holds file, http,
 * linked, custom-tag and equation images, a two-row table and links. setUp waits for the images to
 * load and keeps the pane's root view, which viewsOf walks to find views of an exact class. Events
 * raised through the handler are recorded for the click test. Tests that change the text or the
 * styles fetch root again before searching, because those changes rebuild the view tree.
 */
package com.lorvoria.editlive.java2.editor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorvoria.editlive.common.ActionTarget;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.EPane;
import com.lorvoria.editlive.java2.editor.caret.TableCaret;
import com.lorvoria.editlive.java2.editor.image.EditorImageView;
import com.lorvoria.editlive.java2.editor.views.table.TableCellView;
import com.lorvoria.editlive.java2.editor.views.table.TableRowView;
import com.lorvoria.editlive.java2.editor.views.table.TableView;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The kit's views for a document laid out in an editor pane: each element gets its view, sized
 * as the view computes, and a click on a custom tag's label reaches the targets as command 193.
 */
public class EditorViewsTest
{
    private HttpServer server;
    private JFrame frame;
    private JTextPane pane;
    /**
     * Every CommandEvent passed to the handler's action target, in order.
     */
    private final List events = new ArrayList();
    /**
     * Where viewsOf starts searching; it must be refreshed after anything that rebuilds the views.
     */
    private View root;

    @Before
    public void setUp() throws Exception
    {
        // The two sources have different sizes, 60 by 30 over HTTP and 100 by 50 from the file, so
        // a view's size shows which source it loaded.
        final byte[] png = png(60, 30);
        // Port 0 lets the system choose a free port, which is read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path, a.png and b.png alike, receives the same PNG bytes.
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        server.start();
        File file = File.createTempFile("views", ".png");
        file.deleteOnExit();
        ImageIO.write(image(100, 50), "png", file);
        String http = "http://127.0.0.1:" + server.getAddress().getPort();
        // In document order, the pictures are the file image with border 2, then a.png, then b.png
        // inside a link, and finally the alt-only img in the last paragraph. The elements with ids
        // elCustomTag1 and eq1 get markup from the handler's element sources. They are expected to
        // show as a label view and an equation view rather than as plain images.
        final String html = "<html><body><p><img src=\"" + file.toURI() + "\" border=\"2\">"
            + "<img src=\"" + http + "/a.png\"><a href=\"x.html\"><img src=\"" + http + "/b.png\"></a>"
            + " <img id=\"elCustomTag1\" src=\"c.gif\"> <img id=\"eq1\" src=\"d.gif\"></p>"
            + "<table cellspacing=4><tr><td colspan=2>wide</td></tr>"
            + "<tr><td style=\"vertical-align:top\">a</td><td>b</td></tr></table>"
            + "<p><a href=\"http://example.com/\">link</a> <a name=\"n\">anchor</a> <img alt=\"none\"></p></body></html>";
        SwingUtilities.invokeAndWait(() -> {
            EditorCommandHandler handler = new EditorCommandHandler();
            // Registered before the pane is built and the text is set, so the id lookups find them
            // when the views are created.
            handler.getElementSources().put("elCustomTag1", "<mytag size=\"2\">x</mytag>");
            handler.getElementSources().put("eq1", "math><mi>x</mi><mo>+</mo><mn>1</mn></math");
            handler.addActionTarget(new ActionTarget()
            {
                public void handleEvent(CommandEvent e)
                {
                    events.add(e);
                }
            });
            EPane epane = new EPane(handler);
            frame = new JFrame();
            frame.getContentPane().add(epane);
            frame.setSize(800, 600);
            frame.setVisible(true);
            pane = epane.getHTMLPane();
            pane.setText(html);
        });
        // The two http images load on their own threads.
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 seconds until three image views report a loaded image wider than 40. If
        // the wait runs out, it ends without error and the size tests fail.
        while (System.currentTimeMillis() < end && (countLoaded() < 3))
        {
            Thread.sleep(100);
        }
        // Layout is validated with the loaded sizes before the root view is kept.
        SwingUtilities.invokeAndWait(() -> {
            frame.validate();
            root = pane.getUI().getRootView(pane);
        });
    }

    @After
    public void tearDown() throws Exception
    {
        server.stop(0);
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    @Test
    public void testImagesAreSizedFromTheirFileOrUrlWithTheirBorder() throws Exception
    {
        List images = viewsOf(EditorImageView.class);
        // file image with border 2, http image, linked http image with the link border of 2
        assertEquals(104f, span(images, 0, View.X_AXIS), 0);
        assertEquals(54f, span(images, 0, View.Y_AXIS), 0);
        assertEquals(60f, span(images, 1, View.X_AXIS), 0);
        assertEquals(30f, span(images, 1, View.Y_AXIS), 0);
        assertEquals(64f, span(images, 2, View.X_AXIS), 0);
        // an image without a source shows its alt text right of the 38 pixel icon
        SwingUtilities.invokeAndWait(() -> {
            View none = (View) images.get(3);
            // Paints the alt-only view on a white image as wide as its preferred span. It then
            // counts non-white pixels from x 42, past the icon, inset 3 from the other edges.
            // getRGB returns white as -1 because the alpha byte is full.
            int w = (int) none.getPreferredSpan(View.X_AXIS);
            BufferedImage img = image(w, 60);
            Graphics g = img.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, w, 60);
            none.paint(g, new Rectangle(0, 0, w, 60));
            int inked = 0;
            for (int x = 42; x < w - 3; x++) for (int y = 3; y < 57; y++) inked += img.getRGB(x, y) == -1 ? 0 : 1;
            assertTrue(inked > 0);
        });
    }

    @Test
    public void testEquationAndCustomTagShowTheirPictures() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            // The equation and label views are each expected to take their preferred width
            // directly from their rendered image.
            MathMLImageView equation = (MathMLImageView) viewsOf(MathMLImageView.class).get(0);
            assertNotNull(equation.getImage());
            assertEquals(equation.getImage().getWidth(null), equation.getPreferredSpan(View.X_AXIS), 0);

            LabelEmptyView label = (LabelEmptyView) viewsOf(LabelEmptyView.class).get(0);
            assertEquals(label.getImage().getWidth(null), label.getPreferredSpan(View.X_AXIS), 0);

            // with no component the label is drawn in the default font
            ImageLabelPainter painter = new ImageLabelPainter(null, "<x>", null, null, null, null);
            painter.prepareImages(null);
            // A positive leading width shows that the label was measured even with every component
            // argument null.
            assertTrue(painter.getLeadingWidth() > 0);
        });
    }

    @Test
    public void testClickOnLabelSends193WithTheTag() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                View label = (View) viewsOf(LabelEmptyView.class).get(0);
                // The click lands 3 pixels in from the left and bottom of the caret rectangle at
                // the label's first offset. dispatchEvent delivers it synchronously on this
                // thread, so events is filled by the time invokeAndWait returns.
                Rectangle r = pane.modelToView(label.getStartOffset());
                pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 3, r.y + r.height - 3, 1, false));
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        CommandEvent e = null;
        // Keeps the last 193 event; its value is a map holding the custom tag's name and id.
        for (int i = 0; i < events.size(); i++)
        {
            if (((CommandEvent) events.get(i)).getCommandId() == 193)
            {
                e = (CommandEvent) events.get(i);
            }
        }
        assertNotNull(e);
        assertEquals("mytag", ((Map) e.getValue()).get("tag"));
        assertEquals("elCustomTag1", ((Map) e.getValue()).get("id"));
    }

    @Test
    public void testTableCellsTakeTheirColumnsAndSpans() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            // Row 0 is one cell spanning two columns and row 1 has two cells, so the grid has two
            // columns. Cell b, the third cell view, sits in column 1.
            TableView table = (TableView) viewsOf(TableView.class).get(0);
            assertEquals(2, table.getRowCount());
            assertTrue(table.getRow(0) instanceof TableRowView);
            int[] columns = table.getColumnSpans();
            assertEquals(2, columns.length);
            List cells = viewsOf(TableCellView.class);
            TableCellView wide = (TableCellView) cells.get(0);
            TableCellView b = (TableCellView) cells.get(2);
            assertEquals(1, b.getGridColumn());
            Rectangle area = new Rectangle(0, 0, 1000, 1000);
            // In a 1000 by 1000 area, the spanning cell's width is the sum of both columns and b's
            // width equals column 1.
            assertEquals(columns[0] + columns[1], table.getRow(0).getChildAllocation(0, area).getBounds().width);
            assertEquals(columns[1], table.getRow(1).getChildAllocation(1, area).getBounds().width);
            // cellspacing 4 on the table: 4 left of the first column, 2 on each shared side
            assertEquals(2, wide.getDelegate().getInsets().left - b.getDelegate().getInsets().left);
            assertEquals(wide.getDelegate().getInsets().left - 2, wide.getDelegate().getInsets().right);
        });
    }

    @Test
    public void testCellKeepsNoSplitSpaceOnceItsSplitTableIsGone() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                // A bottom-aligned cell holds a nested table whose rowspan 3 cell is expected to
                // produce a SplitTableView. The other cell's six lines make the row taller than
                // the first cell's own text.
                pane.setText("<table><tr><td valign=bottom>a<table><tr><td rowspan=3>x<br>y<br>z</td></tr></table></td>"
                    + "<td>b<br>c<br>d<br>e<br>f<br>g</td></tr></table>");
                // setText rebuilds the views, so root is fetched again before the search.
                root = pane.getUI().getRootView(pane);
                frame.validate();
                HTMLDocument doc = (HTMLDocument) pane.getDocument();
                // Removes the element behind the split table view and lays out again, so the cell
                // is laid out without the nested table.
                doc.removeElement(((View) viewsOf(SplitTableView.class).get(0)).getElement());
                frame.validate();
                String text = doc.getText(0, doc.getLength());
                // the cell's text sits at the bottom, beside the other cell's last line
                assertEquals(pane.modelToView(text.indexOf('g')).y, pane.modelToView(text.indexOf('a')).y);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void testCellsPaintTheirCssBorder() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            // the kind of rule the gridlines command (98) adds
            ((HTMLDocument) pane.getDocument()).getStyleSheet().addRule("td { border: 2px solid #ff0000 }");
            // updateUI rebuilds the views so the added rule is applied, and root is then fetched
            // from the new tree.
            pane.updateUI();
            root = pane.getUI().getRootView(pane);
            TableCellView b = (TableCellView) viewsOf(TableCellView.class).get(2);
            BufferedImage img = image(40, 30);
            Graphics g = img.getGraphics();
            g.setClip(0, 0, 40, 30);
            // Paints cell b alone at the origin of a 40 by 30 TYPE_INT_RGB image, which starts
            // black. x 1 stays black and x 2 is the first red border pixel.
            b.paint(g, new Rectangle(0, 0, 40, 30));
            // inside the cell spacing: 2 on the left of this cell
            assertEquals(0, img.getRGB(1, 15) & 0xffffff);
            assertEquals(0xff0000, img.getRGB(2, 15) & 0xffffff);
        });
    }

    @Test
    public void testCaretMovesBetweenCellsAndSelectsCells() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            List cells = viewsOf(TableCellView.class);
            Element wide = ((View) cells.get(0)).getElement();
            Element a = ((View) cells.get(1)).getElement();
            pane.setCaretPosition(a.getStartOffset());
            // Moving back one from the start of cell a should cross into the wide cell. Its text
            // wide has 4 characters, so the caret lands at that cell's start plus 4.
            pane.getActionMap().get(DefaultEditorKit.backwardAction).actionPerformed(new ActionEvent(pane, 0, ""));
            // back into the cell before, onto its last character (the line end after "wide")
            assertEquals(wide.getStartOffset() + 4, pane.getCaretPosition());

            TableCaret caret = (TableCaret) pane.getCaret();
            assertFalse(caret.isCellSelected(a));
            // The selection runs from inside the wide cell to inside b, which passes over all of
            // a. The caret should then report a as a selected cell.
            pane.select(wide.getStartOffset() + 1, ((View) cells.get(2)).getStartOffset() + 1);
            assertTrue(caret.isCellSelected(a));
        });
    }

    @Test
    public void testTextRunsAreAnchorViews() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            List runs = viewsOf(AnchorUnderlineView.class);
            List text = new ArrayList();
            for (int i = 0; i < runs.size(); i++)
            {
                View v = (View) runs.get(i);
                // Counts only runs whose attributes carry an A tag, meaning the http link and the
                // named anchor. The image inside the link is an EditorImageView, not an
                // AnchorUnderlineView, so it is not among runs.
                if (v.getElement().getAttributes().getAttribute(HTML.Tag.A) != null)
                {
                    text.add(v.getElement().getStartOffset() + "");
                }
            }
            assertEquals(2, text.size());
        });
    }

    /**
     * Counts on the event thread and refreshes root as it goes, so later searches see the current
     * tree.
     */
    private int countLoaded() throws Exception
    {
        final int[] n = new int[1];
        SwingUtilities.invokeAndWait(() -> {
            if (pane != null)
            {
                root = pane.getUI().getRootView(pane);
                List images = viewsOf(EditorImageView.class);
                for (int i = 0; i < images.size(); i++)
                {
                    EditorImageView v = (EditorImageView) images.get(i);
                    // A width above 40 is met by all three loaded sizes, 104, 60 and 64.
                    if (v.getImage() != null && v.getImage().getWidth(null) > 0 && v.getPreferredSpan(View.X_AXIS) > 40)
                    {
                        n[0]++;
                    }
                }
            }
        });
        return n[0];
    }

    private static float span(List views, int i, int axis)
    {
        return ((View) views.get(i)).getPreferredSpan(axis);
    }

    /** The views of exactly the class, in document order. */
    private List viewsOf(Class c)
    {
        List result = new ArrayList();
        collect(root, c, result);
        return result;
    }

    /**
     * Matching uses exact class equality, so a view of a subclass of c is not collected; parents
     * are visited before their children.
     */
    private static void collect(View v, Class c, List result)
    {
        if (v.getClass() == c)
        {
            result.add(v);
        }
        for (int i = 0; i < v.getViewCount(); i++)
        {
            collect(v.getView(i), c, result);
        }
    }

    private static BufferedImage image(int w, int h)
    {
        // TYPE_INT_RGB has no alpha channel, and its pixels start black.
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    }

    /**
     * Encodes a black w by h image as PNG bytes for the HTTP server to return.
     */
    private static byte[] png(int w, int h) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image(w, h), "png", out);
        return out.toByteArray();
    }
}
