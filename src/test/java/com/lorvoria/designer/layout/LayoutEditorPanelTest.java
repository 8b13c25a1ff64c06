/*
 * Drives a LayoutEditorPanel that open builds over the order schema and one stylesheet, then
 * checks the stylesheet it saves. Actions run on the Swing event thread; those that open modal
 * dialogs are posted with invokeLater, so the test thread can wait in shown, fill fields through
 * find, and press buttons with click. saved() lets pending event-thread work finish, then runs the
 * panel's first transformed stylesheet back through ContextChangeXslBuilder.processFile, so tests
 * count fields, context changes and tables in the layout HTML. open sets the panel and schema
 * fields that every test then uses.
 */
package com.lorvoria.designer.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvoria.designer.AbstractPlatform;
import com.lorvoria.designer.DesignerCallback;
import com.lorvoria.designer.layout.dialog.FieldPropertiesDialog;
import com.lorvoria.designer.layout.dialog.XPathDialog;
import com.lorvoria.designer.layout.dialog.XmlActionDialog;
import com.lorvoria.designer.layout.eljviews.ButtonCellView;
import com.lorvoria.designer.layout.eljviews.ButtonDivView;
import com.lorvoria.designer.layout.eljviews.FieldView;
import com.lorvoria.designer.layout.view.Stylesheet;
import com.lorvoria.designer.schema.SchemaController;
import com.lorvoria.designer.schema.model.SchemaNode;
import com.lorvoria.designer.schema.ui.ElementPropertiesDialog;
import com.lorvoria.designer.schema.ui.SchemaTreeDialog;
import com.lorvoria.editlive.common.ActionTarget;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.languages.Languages;
import com.lorvoria.editlive.java2.editor.xml.ui.views.XMLButtonView;

import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The layout editor as the designer window drives it: the stylesheet shown with its field views,
 * a schema node inserted at the caret, and the layout saved as a stylesheet and shown again.
 */
public class LayoutEditorPanelTest
{
    private static final String XSL = "http://www.w3.org/1999/XSL/Transform";

    /**
     * Set by open; each test works on its own panel.
     */
    private LayoutEditorPanel panel;
    /**
     * Set by open; tests look up schema nodes with it by XPath.
     */
    private SchemaController schema;

    /**
     * body goes inside the root template's html body, and templates is appended as further
     * top-level templates; the my prefix is bound to urn:order, the target namespace of ORDER_XSD.
     */
    private void open(String body, String templates) throws Exception
    {
        AbstractPlatform platform = AbstractPlatform.create(null);
        // A callback that opens and creates nothing, so the panel can run without a designer
        // window.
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
        // The panel's configuration is the default configuration read from the classpath.
        Document config = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(getClass().getResourceAsStream("/com/lorvoria/designer/defaultConfig.xml"));
        schema = new SchemaController(new StringReader(ContextChangeXslBuilderTest.ORDER_XSD), platform);
        Stylesheet sheet = new Stylesheet("Main", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xs:stylesheet xmlns:xs=\"" + XSL
            + "\" version=\"1.0\" xmlns:my=\"urn:order\"><xs:template match=\"/\"><html><head></head><body>" + body
            + "</body></html></xs:template>" + templates + "</xs:stylesheet>");
        // The single stylesheet is the panel's only view, and commands sent to the action target
        // are ignored.
        panel = new LayoutEditorPanel(platform, callback, config, schema, new Stylesheet[] {sheet}, "UTF-8", null,
            new ActionTarget()
            {
                public void handleEvent(CommandEvent e)
                {
                }
            });
    }

    /**
     * Walks the view tree depth first and records each view's class, the root first.
     */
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
        // the combo's select finds no node and it has no items
        open("<p>Name: <value-of xmlns=\"" + XSL + "\" select=\"/my:order/my:name\"/> <button text=\"Send\"/>"
            + "<value-of xmlns=\"" + XSL + "\" select=\"/my:order/my:none\" displayas=\"combo\"/></p>"
            + "<table><xs:apply-templates select=\"/my:order/my:item\"/></table>",
            "<xs:template match=\"/my:order/my:item\"><tr><td><value-of xmlns=\"" + XSL + "\" select=\"my:sku\"/></td></tr></xs:template>");
        // Filled on the event thread and read after invokeAndWait returns.
        final List views = new ArrayList();
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                JTextPane pane = (JTextPane)findPane(panel);
                // Giving the root view a size lays out the tree before it is walked.
                pane.getUI().getRootView(pane).setSize(600, 400);
                collect(pane.getUI().getRootView(pane), views);
            }
        });
        // The list of every view class found is the failure message.
        assertTrue(views.toString(), views.contains(FieldView.class));
        assertTrue(views.toString(), views.contains(ButtonDivView.class));
        // the repeated row's insert and remove strip, in a cell of its own
        assertTrue(views.toString(), views.contains(ButtonCellView.class));
        // The button element is drawn by XMLButtonView.
        assertTrue(views.toString(), views.contains(XMLButtonView.class));
    }

    /** A stylesheet written elsewhere, its fields in the prefixed form, loads and saves like the designer's own. */
    @Test
    public void prefixedFieldsAreLoadedAndSaved() throws Exception
    {
        // Fields use the xs:value-of form instead of value-of in the default namespace.
        open("<p><xs:value-of select=\"/my:order/my:name\"/></p><table><xs:apply-templates select=\"/my:order/my:item\"/></table>",
            "<xs:template match=\"/my:order/my:item\"><tr><td><xs:value-of select=\"my:sku\"/></td></tr></xs:template>");
        Document saved = ContextChangeXslBuilderTest.parse(panel.getSerializedSource());
        org.w3c.dom.NodeList fields = saved.getElementsByTagNameNS(XSL, "value-of");
        // Both fields survive saving, in document order: the root's name and then the item's sku.
        assertEquals(2, fields.getLength());
        assertEquals("/my:order/my:name", ((Element)fields.item(0)).getAttribute("select"));
        assertEquals("my:sku", ((Element)fields.item(1)).getAttribute("select"));
    }

    /** A schema node dropped on the layout is inserted, and the drag source is told the drop succeeded. */
    @Test
    public void droppedNodeIsAcceptedAndCompleted() throws Exception
    {
        open("<p>Items</p>", "");
        // Records, in order, what the panel calls on the drop event.
        final List calls = new ArrayList();
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                JTextPane pane = (JTextPane)findPane(panel);
                pane.setSize(600, 400);
                // The drop arrives as a move with copy or move allowed; the overrides stand in for
                // a real drag session.
                panel.drop(new DropTargetDropEvent(pane.getDropTarget().getDropTargetContext(), new Point(1, 1),
                    DnDConstants.ACTION_MOVE, DnDConstants.ACTION_COPY_OR_MOVE)
                {
                    public boolean isDataFlavorSupported(DataFlavor flavor)
                    {
                        // Flavor checks go to the schema's transferable so the panel sees the same
                        // flavors it would on a real drop.
                        return getTransferable().isDataFlavorSupported(flavor);
                    }

                    public Transferable getTransferable()
                    {
                        // Each call builds a fresh transferable for the name node.
                        return schema.createTransferable(schema.selectByXPath("/my:order/my:name"));
                    }

                    public void acceptDrop(int action)
                    {
                        calls.add("accept " + action);
                    }

                    public void dropComplete(boolean success)
                    {
                        calls.add("complete " + success);
                    }
                });
            }
        });
        // The panel accepts the drop as a copy, not the move it was offered, and only then reports
        // success.
        assertEquals("[accept " + DnDConstants.ACTION_COPY + ", complete true]", calls.toString());
        assertEquals(1, saved().getElementsByTagNameNS(XSL, "value-of").getLength());
    }

    /**
     * Searches depth first under c, not including c itself, and returns the first JTextPane or
     * null.
     */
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
        // Index 1 of the item's modes is its repeat mode; the builder here is used only to list
        // modes.
        final String repeat = (String)new ContextChangeXslBuilder(null, null).modes(item).toArray()[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                JTextPane pane = (JTextPane)findPane(panel);
                // The loop has no break, so the caret ends at the last p element, one before its
                // end offset, which is inside the paragraph.
                ElementIterator it = new ElementIterator(pane.getDocument());
                for (javax.swing.text.Element e = it.first(); e != null; e = it.next())
                {
                    if ("p".equals(e.getAttributes().getAttribute(StyleConstants.NameAttribute).toString()))
                    {
                        pane.setCaretPosition(e.getEndOffset() - 1);
                    }
                }
                // Inserts the repeating item at the caret in repeat mode, on the event thread.
                panel.insertNode(item, repeat);
            }
        });

        // Saved, shown again from the saved stylesheet, and saved again.
        for (int i = 0; i < 2; i++)
        {
            // The first pass checks the saved insertion; the second checks the save after
            // setSource reloaded it.
            String saved = panel.getTransformedXslts()[0].getContent();
            Document html = ContextChangeXslBuilderTest.parse(new ContextChangeXslBuilder(null, null).processFile(saved));
            // @id, sku and note, the repeating note in its own contextchange
            assertEquals(saved, 3, html.getElementsByTagNameNS(XSL, "value-of").getLength());
            // One context change for the item and one for its repeating note.
            assertEquals(saved, 2, html.getElementsByTagNameNS("*", "contextchange").getLength());
            // The repeat mode lays the item out in a single table.
            assertEquals(saved, 1, html.getElementsByTagNameNS("*", "table").getLength());
            // Reloading the saved stylesheet makes the second pass test a save of a reload.
            panel.setSource(saved);
        }
    }

    @Test
    public void insertedExpressionIsSavedAsAField() throws Exception
    {
        open("<p>Name</p>", "");
        // Posted later because the command opens a modal XPathDialog that would block
        // invokeAndWait.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                panel.handleEvent(new CommandEvent(this, 82, "insertExpression", 0));
            }
        });
        // Waits until the dialog is on screen before filling it.
        final Window shown = shown(XPathDialog.class);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ((JTextArea)find(shown, JTextArea.class)).setText("/my:order/my:name");
                ((AbstractButton)find(shown, AbstractButton.class, Languages.getString(200))).doClick();
            }
        });
        assertEquals(1, saved().getElementsByTagNameNS(XSL, "value-of").getLength());
    }

    @Test
    public void insertedButtonIsSavedWithItsAction() throws Exception
    {
        open("<p>Name</p>", "");
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                panel.handleEvent(new CommandEvent(this, 82, "insertButton", 0));
            }
        });
        // The insert button command opens XmlActionDialog modally; the test thread waits here for
        // it.
        final Window dialog = shown(XmlActionDialog.class);
        // the node the button adds, picked in the schema tree
        click(dialog, Languages.getString(851) + "...");
        // The node button opens SchemaTreeDialog, which is also modal.
        final Window nodes = shown(SchemaTreeDialog.class);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                JTree tree = (JTree)find(nodes, JTree.class);
                // Selects the tree's last visible row; the refersto check below expects this to be
                // the item node.
                tree.setSelectionPath(tree.getPathForRow(tree.getRowCount() - 1));
                ((AbstractButton)find(nodes, AbstractButton.class, Languages.getString(200))).doClick();
            }
        });
        // The label holds quotes, angle brackets and an ampersand, so the saved attribute must
        // escape them and give them back unchanged.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ((JTextField)find(dialog, JTextField.class)).setText("Add \"1\" <&>");
                ((AbstractButton)find(dialog, AbstractButton.class, Languages.getString(200))).doClick();
            }
        });
        // The saved button is found by its plain name.
        Element button = (Element)saved().getElementsByTagName("button").item(0);
        assertEquals("Add \"1\" <&>", button.getAttribute("text"));
        // The action and node chosen in the dialog end up as attributes on the button.
        assertEquals("xmlInsertAtCurrent", button.getAttribute("action"));
        assertEquals("/my:order/my:item", button.getAttribute("refersto"));
    }

    /** Control properties on a field: shown as a combo with an item added through the list editor. */
    @Test
    public void fieldPropertiesAreSavedOnTheField() throws Exception
    {
        open("<p>Name: <value-of xmlns=\"" + XSL + "\" select=\"/my:order/my:name\"/></p>", "");
        // Places the caret on the field and raises the control properties command.
        editField("controlProperties");
        final Window dialog = shown(FieldPropertiesDialog.class);
        // The combo option is chosen by its localized label.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ((JComboBox)find(dialog, JComboBox.class)).setSelectedItem(Languages.getString(1075));
            }
        });
        // The list editor's add button opens a JOptionPane input dialog.
        click(dialog, Languages.getString(1052));
        final Window input = shown(JOptionPane.class);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ((JTextField)find(input, JTextField.class)).setText("red, dark");
            }
        });
        // The input dialog's OK button is found by the look and feel's own label.
        click(input, UIManager.getString("OptionPane.okButtonText"));
        click(dialog, Languages.getString(200));
        Element field = (Element)saved().getElementsByTagNameNS(XSL, "value-of").item(0);
        assertEquals("combo", field.getAttribute("displayas"));
        // The comma in "red, dark" is escaped with a backslash in the saved attribute, so the text
        // stays one item.
        assertEquals("red\\, dark", field.getAttribute("items"));
    }

    /** A default value given to a combo field's node is listed once, however often the field is updated. */
    @Test
    public void comboListsItsNodesDefaultOnce() throws Exception
    {
        // The combo starts with the single item red.
        open("<p><value-of xmlns=\"" + XSL + "\" select=\"/my:order/my:name\" displayas=\"combo\" items=\"red\"/></p>", "");
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Action 32 on the name node opens the ElementPropertiesDialog waited for below;
                // it is posted later because the dialog is modal.
                schema.performAction(32, schema.selectByXPath("/my:order/my:name"));
            }
        });
        final Window dialog = shown(ElementPropertiesDialog.class);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ((JTextField)find(dialog, JTextField.class, "defaultValue")).setText("blue");
            }
        });
        click(dialog, Languages.getString(200));
        final List items = new ArrayList();
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // the field's combo is painted through the pane's renderer
                JTextPane pane = (JTextPane)findPane(panel);
                pane.setSize(600, 400);
                // Painting into an offscreen image runs the pane's renderer, which puts the
                // field's combo inside the pane where find can reach it.
                pane.paint(new java.awt.image.BufferedImage(600, 400, java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics());
                JComboBox combo = (JComboBox)find(pane, JComboBox.class);
                for (int i = 0; i < combo.getItemCount(); i++)
                {
                    items.add(combo.getItemAt(i));
                }
            }
        });
        // The node's default is added after the existing item, once.
        assertEquals("[red, blue]", items.toString());
    }

    /** Edit expression on a field whose select is an expression, through XPathDialog. */
    @Test
    public void editedExpressionReplacesTheSelect() throws Exception
    {
        // The select is an expression, not a plain path, which is what brings up the expression
        // editor.
        open("<p>Name: <value-of xmlns=\"" + XSL + "\" select=\"concat(/my:order/my:name, '!')\"/></p>", "");
        editField("editExpression");
        final Window dialog = shown(XPathDialog.class);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ((JTextArea)find(dialog, JTextArea.class)).setText("count(/my:order/my:item)");
            }
        });
        click(dialog, Languages.getString(200));
        Element field = (Element)saved().getElementsByTagNameNS(XSL, "value-of").item(0);
        // The edited expression replaces the whole select.
        assertEquals("count(/my:order/my:item)", field.getAttribute("select"));
    }

    /** The saved layout as HTML, once the event thread is done. */
    private Document saved() throws Exception
    {
        // An empty task queued with invokeAndWait returns only after earlier event-thread work,
        // including clicks posted by click, has run.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
            }
        });
        // The content of the first transformed stylesheet, the panel's only view.
        String saved = panel.getTransformedXslts()[0].getContent();
        return ContextChangeXslBuilderTest.parse(new ContextChangeXslBuilder(null, null).processFile(saved));
    }

    /** The caret on the first field, then the menu item's edit command, as the editor raises it. */
    private void editField(final String item) throws Exception
    {
        // Puts the caret at the start of the first value-of element in the pane's document.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                JTextPane pane = (JTextPane)findPane(panel);
                ElementIterator it = new ElementIterator(pane.getDocument());
                for (javax.swing.text.Element e = it.first(); e != null; e = it.next())
                {
                    if ("value-of".equals(e.getAttributes().getAttribute(StyleConstants.NameAttribute).toString()))
                    {
                        pane.setCaretPosition(e.getStartOffset());
                        break;
                    }
                }
            }
        });
        // Posted later because the edit command opens a modal dialog; 82 and 11 are passed on as
        // given.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                panel.forwardEditEvent(new CommandEvent(this, 82, item, 11));
            }
        });
    }

    /** Presses a button later on the event thread, as a modal dialog it opens would block. */
    public static void click(Window w, String text) throws Exception
    {
        // The button is found on the calling thread, so a missing button shows up before anything
        // is posted.
        final AbstractButton b = (AbstractButton)find(w, AbstractButton.class, text);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                b.doClick();
            }
        });
    }

    /** Waits for a shown window that is, or holds, a component of the type. */
    public static Window shown(Class type) throws Exception
    {
        // Polls up to 100 times, 100 ms apart, about ten seconds in all, before failing with the
        // type's name.
        for (int i = 0; i < 100; i++)
        {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
            {
                // Returns the first showing window that is of the type or contains a component of
                // it, in Window.getWindows order.
                if (w.isShowing() && (type.isInstance(w) || find(w, type) != null))
                {
                    return w;
                }
            }
        }
        throw new AssertionError("no " + type.getName());
    }

    /**
     * Searches depth first under c, not including c itself; with a text, buttons must match by
     * getText and other components by getName, and only the first text is used.
     */
    static java.awt.Component find(java.awt.Container c, Class type, String... text)
    {
        for (java.awt.Component k : c.getComponents())
        {
            if (type.isInstance(k) && (text.length == 0 || text[0].equals(k instanceof AbstractButton ? ((AbstractButton)k).getText() : k.getName())))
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
