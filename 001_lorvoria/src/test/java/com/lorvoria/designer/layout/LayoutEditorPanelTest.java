package com.lorvoria.designer.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvoria.designer.AbstractPlatform;
import com.lorvoria.designer.DesignerCallback;
import com.lorvoria.designer.layout.dialog.XPathDialog;
import com.lorvoria.designer.layout.eljviews.ButtonCellView;
import com.lorvoria.designer.layout.eljviews.ButtonDivView;
import com.lorvoria.designer.layout.eljviews.FieldView;
import com.lorvoria.designer.layout.view.Stylesheet;
import com.lorvoria.designer.schema.SchemaController;
import com.lorvoria.designer.schema.model.SchemaNode;
import com.lorvoria.editlive.common.ActionTarget;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.languages.Languages;
import com.lorvoria.editlive.java2.editor.xml.ui.views.XMLButtonView;

import java.awt.Window;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The layout editor as the designer window drives it: the stylesheet shown with its field views,
 * a schema node inserted at the caret, and the layout saved as a stylesheet and shown again.
 */
public class LayoutEditorPanelTest
{
    private static final String XSL = "http://www.w3.org/1999/XSL/Transform";

    private LayoutEditorPanel panel;
    private SchemaController schema;

    private void open(String body, String templates) throws Exception
    {
        AbstractPlatform platform = AbstractPlatform.create(null);
        DesignerCallback callback = new DesignerCallback()
        {
            public boolean openDocument(String document)
            {
                return false;
            }

            public void newDocument()
            {
            }

            public void incrementProgress(int amount)
            {
            }

            public Object getJSObject()
            {
                return null;
            }
        };
        Document config = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(getClass().getResourceAsStream("/com/lorvoria/designer/defaultConfig.xml"));
        schema = new SchemaController(new StringReader(ContextChangeXslBuilderTest.ORDER_XSD), platform);
        Stylesheet sheet = new Stylesheet("Main", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xs:stylesheet xmlns:xs=\"" + XSL
            + "\" version=\"1.0\" xmlns:my=\"urn:order\"><xs:template match=\"/\"><html><head></head><body>" + body
            + "</body></html></xs:template>" + templates + "</xs:stylesheet>");
        panel = new LayoutEditorPanel(platform, callback, config, schema, new Stylesheet[] {sheet}, "UTF-8", null,
            new ActionTarget()
            {
                public void handleEvent(CommandEvent e)
                {
                }
            });
    }

    private static void collect(View v, List views)
    {
        views.add(v.getClass());
        for (int i = 0; i < v.getViewCount(); i++)
        {
            collect(v.getView(i), views);
        }
    }

    @Test
    public void fieldsAndContextsGetTheirViews() throws Exception
    {
        open("<p>Name: <value-of xmlns=\"" + XSL + "\" select=\"/my:order/my:name\"/> <button text=\"Send\"/></p>"
            + "<table><xs:apply-templates select=\"/my:order/my:item\"/></table>",
            "<xs:template match=\"/my:order/my:item\"><tr><td><value-of xmlns=\"" + XSL + "\" select=\"my:sku\"/></td></tr></xs:template>");
        final List views = new ArrayList();
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                JTextPane pane = (JTextPane)findPane(panel);
                pane.getUI().getRootView(pane).setSize(600, 400);
                collect(pane.getUI().getRootView(pane), views);
            }
        });
        assertTrue(views.toString(), views.contains(FieldView.class));
        assertTrue(views.toString(), views.contains(ButtonDivView.class));
        // the repeated row's insert and remove strip, in a cell of its own
        assertTrue(views.toString(), views.contains(ButtonCellView.class));
        assertTrue(views.toString(), views.contains(XMLButtonView.class));
    }

    static java.awt.Component findPane(java.awt.Container c)
    {
        for (int i = 0; i < c.getComponentCount(); i++)
        {
            java.awt.Component child = c.getComponent(i);
            if (child instanceof JTextPane)
            {
                return child;
            }
            if (child instanceof java.awt.Container)
            {
                java.awt.Component found = findPane((java.awt.Container)child);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void insertedNodeIsSavedAndShownAgain() throws Exception
    {
        open("<p>Items</p>", "");
        final SchemaNode item = schema.selectByXPath("/my:order/my:item");
        final String repeat = (String)new ContextChangeXslBuilder(null, null).modes(item).toArray()[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                JTextPane pane = (JTextPane)findPane(panel);
                ElementIterator it = new ElementIterator(pane.getDocument());
                for (javax.swing.text.Element e = it.first(); e != null; e = it.next())
                {
                    if ("p".equals(e.getAttributes().getAttribute(StyleConstants.NameAttribute).toString()))
                    {
                        pane.setCaretPosition(e.getEndOffset() - 1);
                    }
                }
                panel.insertNode(item, repeat);
            }
        });

        // Saved, shown again from the saved stylesheet, and saved again.
        for (int i = 0; i < 2; i++)
        {
            String saved = panel.getTransformedXslts()[0].getContent();
            Document html = ContextChangeXslBuilderTest.parse(new ContextChangeXslBuilder(null, null).processFile(saved));
            // @id, sku and note, the repeating note in its own contextchange
            assertEquals(saved, 3, html.getElementsByTagNameNS(XSL, "value-of").getLength());
            assertEquals(saved, 2, html.getElementsByTagNameNS("*", "contextchange").getLength());
            assertEquals(saved, 1, html.getElementsByTagNameNS("*", "table").getLength());
            panel.setSource(saved);
        }
    }

    @Test
    public void insertedExpressionIsSavedAsAField() throws Exception
    {
        open("<p>Name</p>", "");
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                panel.handleEvent(new CommandEvent(this, 82, "insertExpression", 0));
            }
        });
        XPathDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++)
        {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
            {
                if (w instanceof XPathDialog && w.isShowing())
                {
                    dialog = (XPathDialog)w;
                }
            }
        }
        final XPathDialog shown = dialog;
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ((JTextArea)find(shown, JTextArea.class)).setText("/my:order/my:name");
                ((AbstractButton)find(shown, AbstractButton.class, Languages.getString(200))).doClick();
            }
        });
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
            }
        });
        String saved = panel.getTransformedXslts()[0].getContent();
        Document html = ContextChangeXslBuilderTest.parse(new ContextChangeXslBuilder(null, null).processFile(saved));
        assertEquals(saved, 1, html.getElementsByTagNameNS(XSL, "value-of").getLength());
    }

    static java.awt.Component find(java.awt.Container c, Class type, String... text)
    {
        for (java.awt.Component k : c.getComponents())
        {
            if (type.isInstance(k) && (text.length == 0 || text[0].equals(((AbstractButton)k).getText())))
            {
                return k;
            }
            if (k instanceof java.awt.Container)
            {
                java.awt.Component found = find((java.awt.Container)k, type, text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
