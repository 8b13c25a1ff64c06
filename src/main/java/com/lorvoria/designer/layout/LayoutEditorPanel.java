/*
 * Edits XSLT stylesheets as HTML inside an EditLiveBean editor and turns that HTML back into
 * stylesheets. The constructor converts the first stylesheet, or a blank template, to HTML through
 * ContextChangeXslBuilder.processFile. It also rewrites the editor configuration, registers the
 * custom tag views and wires up the listeners. getSerializedSource runs the other way and wraps
 * the editor HTML as a stylesheet with the schema namespace; actionPerformed and
 * getTransformedXslts use it to copy edits into the StylesheetListPanel before switching,
 * exporting or returning stylesheets. Schema nodes dropped on the HTML pane become fragments built
 * by transformer.modes and transformer.generate and are inserted with command 82. handleEvent
 * takes editor command events and passes custom actions and tag edits to dialogs, whose results go
 * back as command 82 with value 10.
 */
package com.lorvoria.designer.layout;

import com.lorvoria.designer.AbstractPlatform;
import com.lorvoria.designer.DesignerCallback;
import com.lorvoria.designer.layout.dialog.FieldPropertiesDialog;
import com.lorvoria.designer.layout.dialog.XmlActionDialog;
import com.lorvoria.designer.layout.dialogs.ButtonInserter;
import com.lorvoria.designer.layout.dialogs.ValueOfSelector;
import com.lorvoria.designer.layout.eljviews.ButtonDivView;
import com.lorvoria.designer.layout.eljviews.ButtonRowView;
import com.lorvoria.designer.layout.eljviews.FieldView;
import com.lorvoria.designer.layout.view.Stylesheet;
import com.lorvoria.designer.layout.view.StylesheetListPanel;
import com.lorvoria.designer.schema.SchemaController;
import com.lorvoria.designer.schema.model.SchemaNode;
import com.lorvoria.designer.xpath.XPathUtils;
import com.lorvoria.editlive.EditLiveBean;
import com.lorvoria.editlive.common.ActionTarget;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.java2.ContentUtils;
import com.lorvoria.editlive.java2.editor.content.ActionFactory;
import com.lorvoria.editlive.java2.editor.xml.ui.views.XMLButtonView;
import com.lorvoria.editlive.languages.Languages;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.w3c.dom.Document;

/**
 * Serves as the drop target for the HTML pane, the listener for the stylesheet list and an
 * ActionTarget that receives editor command events through handleEvent.
 */
public class LayoutEditorPanel extends JPanel implements DropTargetListener, ActionListener, ActionTarget
{

    /**
     * Our logger.
     */
    private static final Log log = LogFactory.getLog("com.lorvoria.designer.layout.Layout");
    private EditLiveBean editor;
    /**
     * Converts stylesheets to HTML and back, and builds the fragments for dropped nodes; the
     * constructor, setSource, getSerializedSource, dropNode and insertNode all share it.
     */
    private ContextChangeXslBuilder transformer;
    /**
     * Created with the field, so getXsltList can be used early in the constructor, before the
     * editor exists.
     */
    private StylesheetListPanel xsltList = new StylesheetListPanel();

    /**
     * Supplies the schema namespace used when serializing, and is handed to the tag views and the
     * dialogs.
     */
    private SchemaController schemaManager;
    private AbstractPlatform designer;


    /**
     * The configuration document is changed in place by applyConfig. If the editor turns out
     * expired, the wiring after the rebuild is skipped and the panel holds no child component;
     * isLocked reports this case.
     */
    public LayoutEditorPanel(AbstractPlatform designer,
                             DesignerCallback callback,
                             Document config,
                             SchemaController schemaManager, Stylesheet[] stylesheets, String encoding, String document, ActionTarget target)
            throws LayoutException, IOException, JaxenException
    {
        this.designer = designer;
        this.schemaManager = schemaManager;

        //init the transformer
        transformer = new ContextChangeXslBuilder(encoding, this.schemaManager);

        Stylesheet stylesheet;
        // A null or empty array still leaves the list with one entry: a blank stylesheet with the
        // localized name, whose template outputs an empty html, head and body.
        if (stylesheets == null || stylesheets.length == 0)
        {
            //no stylesheets given, start with an empty one
            stylesheet = new Stylesheet(Languages.getString(51), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                        "<xs:stylesheet xmlns:xs=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">\n"
                     + "    <xs:template match=\"/\">\n"
                     + "        <html>\n"
                     + "            <head>\n"
                     + "            </head>\n"
                     + "            <body>\n"
                     + "            </body>\n"
                     + "        </html>\n"
                     + "    </xs:template>"
                     + "</xs:stylesheet>");

            getXsltList().addStylesheet(stylesheet);
        }
        else
        {
            // The first stylesheet is the one shown in the editor; all of them are added to the
            // list in their given order.
            stylesheet = stylesheets[0];
            //init xslt list
            for (int i = 0; i < stylesheets.length; i++)
            {
                getXsltList().addStylesheet(stylesheets[i]);
            }
        }

        String raw = stylesheet.getContent();

        // Used when the stylesheet content is null or blank, so the editor still starts with one
        // empty paragraph; processFile runs only on non-blank content.
        String processed = "<html><head></head><body><p></p></body></html>";
        if (raw == null) {
            raw = "";
        }

        //set up from input
        if (!raw.trim().equals(""))
        {
            processed = transformer.processFile(raw);
        }

        log.debug("HTML: " + processed);

        //now create the editor
        editor = new EditLiveBean(processed, null, 600, 400, applyConfig(config), false);

        // The outside target is registered whether or not the editor has expired, while this panel
        // registers itself only inside the check below.
        editor.addListener(target);

        // One argument array is shared by the value-of, copy-of, contextchange and tr views.
        Object[] contextInitArgs = new Object[] {schemaManager, this};
        // value-of and copy-of share FieldView, and the button view gets no init arguments.
        editor.runCommandWithFlag("value-of", FieldView.class.getName(), contextInitArgs);
        editor.runCommandWithFlag("copy-of", FieldView.class.getName(), contextInitArgs);
        editor.runCommandWithFlag("button", XMLButtonView.class.getName(), null);
        editor.runCommand("contextchange", ButtonDivView.class.getName(), contextInitArgs);
        // A table row in a contextchange gets the button cell of its contextchange.
        editor.runCommandWithFlag("tr", ButtonRowView.class.getName(), contextInitArgs);
        // Comes after all the view registrations. Moving it earlier would rebuild before they are
        // in place.
        editor.rebuild();

        if (!editor.isExpired())
        {
            if (document != null)
            {
                // Inserted only after the rebuild, so the extra HTML is handled by the registered
                // views.
                editor.insertHtml(document);
            }


            editor.registerObject(callback.getJSObject());

            //remove all menu and tool bars
            editor.setMenuBarVisible(false);
            editor.setToolBarVisible(false);

            editor.addListener(this);

            setLayout(new BorderLayout());

            //drop target for dragging nodes
            new DropTarget(editor.getHtmlPane(), DnDConstants.ACTION_COPY_OR_MOVE, this);

            add(editor);

            // Stylesheet list events arrive in actionPerformed and are told apart by their event
            // ID.
            getXsltList().addStylesheetListener(this);
        }
    }

    /**
     * The event ID picks the action. 0 switches to the stylesheet whose content is the action
     * command, 1 exports the action command as a stylesheet, and 2 only copies the current edits
     * into the selected stylesheet.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getID() == 0)
        {
            //switch stylesheet
            try
            {
                // The current HTML is serialized into the selected stylesheet before setSource
                // replaces the editor HTML; in the reverse order the unsaved edits would be lost.
                getXsltList().setSelectedContent(getSerializedSource());
                setSource(e.getActionCommand());
            }
            catch (Exception ex)
            {
                log.error("Failed to transform source.", ex);
            }
        }
        else if (e.getID() == 1)
        {
            //transform and export the current xslt
            try
            {
                getXsltList().setSelectedContent(getSerializedSource());

                // The export goes out as command 82 with int value 0, carrying an unnamed
                // Stylesheet whose content is the action command.
                editor.dispatchEvent(new CommandEvent(this, 82, new Stylesheet("", e.getActionCommand()), 0));
            }
            catch (Exception ex)
            {
                log.error("Failed to export XSLT.", ex);
            }
        }
        else if (e.getID() == 2)
        {
            try
            {
                getXsltList().setSelectedContent(getSerializedSource());
            }
            catch (Exception ex)
            {
                log.error("Failed to sync views.", ex);
            }
        }
    }

    public JMenuBar getMenuBar()
    {
        return editor.getMenuBar();
    }

    public JComponent getEditorComponent()
    {
        return editor.getEditorComponent();
    }

    public boolean isModified()
    {
        // Reports the editor's dirty flag.
        return editor.isDirty();
    }

    public void dragEnter(DropTargetDragEvent dtde)
    {
        // Only drags that carry a schema node are accepted.
        if (dtde.isDataFlavorSupported(SchemaNode.SCHEMA_NODE_FLAVOR))
        {
            dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        }
        else
        {
            dtde.rejectDrag();
        }
    }

    public void dragOver(DropTargetDragEvent dtde)
    {
        // While a schema node is dragged, the caret follows the pointer so the user sees where the
        // drop will land.
        if (dtde.isDataFlavorSupported(SchemaNode.SCHEMA_NODE_FLAVOR))
        {
            Point point = dtde.getLocation();

            try
            {
                int location = editor.getHtmlPane().viewToModel(point);
                editor.getHtmlPane().getCaret().setVisible(true);
                editor.getHtmlPane().setCaretPosition(location);
                dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
            }
            catch (Exception ex)
            {
                log.debug("Failed to set caret position.", ex);
                // When the caret can't be placed, the drag is still answered, with ACTION_NONE
                // instead of a rejection.
                dtde.acceptDrag(DnDConstants.ACTION_NONE);
            }
        }
        else
        {
            dtde.rejectDrag();
        }
    }

    public void dropActionChanged(DropTargetDragEvent dtde)
    {
    }

    public void drop(DropTargetDropEvent dtde)
    {
        if (dtde.isDataFlavorSupported(SchemaNode.SCHEMA_NODE_FLAVOR))
        {
            try
            {
                // The drop has to be accepted before the transferable data is read.
                dtde.acceptDrop(DnDConstants.ACTION_COPY);
                Point point = dtde.getLocation();
                int location = editor.getHtmlPane().viewToModel(point);
                editor.getHtmlPane().getCaret().setVisible(true);
                // The caret is moved to the drop point because insertNode reads the caret
                // position, not the point, to decide where content goes.
                editor.getHtmlPane().setCaretPosition(location);
                SchemaNode data = (SchemaNode) dtde.getTransferable().getTransferData(SchemaNode.SCHEMA_NODE_FLAVOR);

                // The location passed here is used only to place the popup menu of layout options.
                dropNode(data, dtde.getLocation());
                dtde.dropComplete(true);
            }
            catch (Exception ex)
            {
                log.error("Failed to accept drop.", ex);
                dtde.dropComplete(false);
            }
        }
        else
        {
            dtde.rejectDrop();
        }
    }

    public void dragExit(DropTargetEvent dte)
    {
    }

    /**
     * Dropping a node from the schema tree
     * @param newNode The node being dropped.
     * @param point Drop location.
     */
    public void dropNode(final SchemaNode newNode, Point point)
    {
        // With no point given, the caret's screen position is used. If modelToView fails, point
        // stays null and the popup opens at 0,0 of the pane.
        JTextPane pane = editor.getHtmlPane();

        if (point == null)
        {
            //no location given, use the caret position
            try
            {
                Rectangle caretBounds = pane.modelToView(pane.getCaretPosition()).getBounds();

                point = caretBounds.getLocation();
            }
            catch (BadLocationException ex)
            {
                log.error("Failed to convert model to view.", ex);
            }
        }

        // The number of layout modes decides the action: one mode inserts at once, none does
        // nothing, and more than one shows a popup with one item per mode.
        Collection modes = transformer.modes(newNode);

        //give the user a choice if there are multiple alternatives
        if (modes.size() == 1)
        {
            //default - just insert node
            insertNode(newNode, (String) modes.iterator().next());
        }
        else if (modes.size() == 0)
        {
            //no layout options
            log.debug("Could not insert node as no layout options were available.");
            return;
        }
        else
        {
            //more than one option - display popup menu to pick one
            JPopupMenu menu = new JPopupMenu();

            for (Iterator it = modes.iterator(); it.hasNext();)
            {
                JMenuItem item = new JMenuItem((String) it.next());

                item.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // The item's text is passed back as the mode, so each label has to be
                        // exactly the mode string returned by modes.
                        insertNode(newNode, ((JMenuItem) e.getSource()).getText());
                    }
                });

                menu.add(item);
            }

            // Insertion happens later, when the user picks an item, and uses the caret position at
            // that moment.
            menu.show(pane, point == null ? 0 : point.x, point == null ? 0 : point.y);
        }
    }

    /**
     * Inserts a node into the html by generating an xslt fragment and dispatching
     * to the editor.
     * @param newNode Node being inserted.
     * @param mode The layout option to insert the node with.
     */
    public void insertNode(SchemaNode newNode, String mode)
    {
        JTextPane pane = editor.getHtmlPane();

        // The paragraph element at the caret is the context that generate builds the fragment for.
        Element current = ((HTMLDocument) pane.getDocument()).getParagraphElement(pane.getCaretPosition());

        String content = transformer.generate(newNode, current, mode);

        log.debug("Insert: " + content);

        // The cleaned fragment is sent as command 82 with int value 2.
        editor.dispatchEvent(new CommandEvent(this, 82,
                                              ContentUtils.cleanContent(content), 2));
    }

    /**
     * @return The editor's HTML serialized as an xslt stylesheet.
     */
    public String getSerializedSource() throws IOException, JaxenException
    {
        String raw = editor.getHtml();
        // The schema namespace is added when the HTML is wrapped back into a stylesheet.
        return transformer.wrapStylesheet(raw, schemaManager.getSchemaNamespace());
    }

    /**
     * Replaces the HTML in the editor, after parsing the xslt into html.
     * @param content Stylesheet to parse.
     */
    public void setSource(String content) throws LayoutException, IOException, JaxenException
    {
        // Null or blank content gives the editor empty HTML, unlike the constructor, which falls
        // back to a document with one empty paragraph.
        String processed = "";

        if (content == null) {
            content = "";
        }

        //set up from input
        if (!content.trim().equals(""))
        {
            processed = transformer.processFile(content);
        }

        editor.setHtml(processed);
    }

    public Stylesheet[] getTransformedXslts() throws IOException, JaxenException
    {
        // The selected stylesheet is refreshed from the editor first, so the returned array
        // includes edits that were not yet copied to the list.
        xsltList.setSelectedContent(getSerializedSource());
        return xsltList.getStylesheets();
    }

    public StylesheetListPanel getXsltList()
    {
        return xsltList;
    }


    /**
     * Changes the given document in place and returns the same object. A JaxenException is logged,
     * and the document is then returned with only the steps done before it.
     */
    private Document applyConfig(Document config)
    {
        try
        {
            // The html filter is set to write XML with lowercase tags and attributes, and the tab
            // placement and the source editor are turned off.
            XPathUtils.setXPathValue(config, "/*/htmlFilter/@outputXML", "true");
            XPathUtils.setXPathValue(config, "/*/htmlFilter/@outputXHTML", "false");

            XPathUtils.setXPathValue(config, "/*/htmlFilter/@uppercaseTags", "false");
            XPathUtils.setXPathValue(config, "/*/htmlFilter/@uppercaseAttributes", "false");
            XPathUtils.setXPathValue(config, "/*/htmlFilter/@commentStyles", "false");

            XPathUtils.setXPathValue(config, "/*/wysiwygEditor/@tabPlacement", "off");
            XPathUtils.setXPathValue(config, "/*/sourceEditor/@enabled", "false");

            Collection menuItemGroups = XPathUtils.selectNodes(config, "/*/menubar//menuItemGroup");

            //remove source menu
            for (Iterator it = menuItemGroups.iterator(); it.hasNext(); )
            {
                org.w3c.dom.Element group = (org.w3c.dom.Element) it.next();
                String name = group.getAttribute("name");

                // Any menu item group whose name ends with sourceview, in any letter case, is
                // removed from its parent.
                if (name != null && name.toLowerCase().endsWith("sourceview"))
                {
                    group.getParentNode().removeChild(group);
                }
            }

            // These queries run after the source groups are removed, so those groups' items are
            // not converted. Only grandchildren of menubar, toolbars and shortcutMenu are matched;
            // deeper items are left alone.
            Collection menuItems = XPathUtils.selectNodes(config, "/*/menubar/*/*");
            Collection toolbarItems = XPathUtils.selectNodes(config, "/*/toolbars/*/*");
            Collection shortcutItems = XPathUtils.selectNodes(config, "/*/shortcutMenu/*/*");

            //add custom actions
            for (Iterator it = menuItems.iterator(); it.hasNext();)
            {
                applyCustomItem("customMenuItem", (org.w3c.dom.Element) it.next());
            }

            //add custom actions to toolbar
            for (Iterator it = toolbarItems.iterator(); it.hasNext();)
            {
                applyCustomItem("customToolbarItem", (org.w3c.dom.Element) it.next());
            }


            //add custom actions to shortcut menu
            for (Iterator it = shortcutItems.iterator(); it.hasNext();)
            {
                applyCustomItem("shrtMenuItem", (org.w3c.dom.Element) it.next());
            }
        }
        catch (JaxenException ex)
        {
            log.error("Failed to process config file.", ex);
        }

        return config;
    }

    /**
     * Items that getMenuLabel doesn't know are left unchanged. A known item is replaced in its
     * parent by a new element named tagName with the same name and value. For example, exportXSLT
     * gets action raiseEvent and no enableintag.
     */
    private void applyCustomItem(String tagName, org.w3c.dom.Element menuItem)
    {
        String text = getMenuLabel(menuItem);

        if (text == null)
        {
            return;
        }

        org.w3c.dom.Element custItem = menuItem.getOwnerDocument().createElement(tagName);

        // constant used to set the custom action
        String action = "raiseEvent";
        // name of the tag that this custom action will be enabled in
        String enableInTag = null;


        String name = menuItem.getAttribute("name");
        String value = name;

        // special handling for the properties dialogs
        if (name.toLowerCase().endsWith("properties") || name.equalsIgnoreCase("editExpression"))
        {
            // Of the names that reach this point, only controlProperties and editExpression take
            // this branch. Both get customPropertiesDialog and are enabled only inside value-of
            // tags.
            action = "customPropertiesDialog";

            if (name.equalsIgnoreCase("controlProperties") || name.equalsIgnoreCase("editExpression"))
            {
                enableInTag = "value-of";
            }
        }

        if (enableInTag != null)
        {
            custItem.setAttribute("enableintag", enableInTag);
        }

        custItem.setAttribute("name", name);
        custItem.setAttribute("action", action);
        custItem.setAttribute("value", value);
        custItem.setAttribute("text", text);

        menuItem.getParentNode().replaceChild(custItem, menuItem);
    }

    private String getMenuLabel(org.w3c.dom.Element menuItem)
    {
        // Matches seven known item names, ignoring case, to localized labels; null tells
        // applyCustomItem to skip the item.
        String name = menuItem.getAttribute("name");

        if (name.equalsIgnoreCase("exportXSLT"))
        {
            return Languages.getString(1048);
        }
        else if (name.equalsIgnoreCase("exportXSD"))
        {
            return Languages.getString(1047);
        }
        else if (name.equalsIgnoreCase("exportJS"))
        {
            return Languages.getString(1034);
        }
        else if (name.equalsIgnoreCase("controlProperties"))
        {
            return Languages.getString(1070);
        }
        else if (name.equalsIgnoreCase("setNamespace"))
        {
            return Languages.getString(1119);
        }
        else if (name.equalsIgnoreCase("insertExpression"))
        {
            return Languages.getString(1120);
        }
        else if (name.equalsIgnoreCase("editExpression"))
        {
            return Languages.getString(1121);
        }

        return null;
    }

    public void insertText(String s)
    {
        // Text is inserted at the editor's caret through an insert-text event built by
        // ActionFactory.
        editor.dispatchEvent(ActionFactory.createInsertTextEvent(this, s));
    }

    public void handleEvent(CommandEvent ce)
    {
        // Every event starts as handled, and the flag is cleared for commands this panel doesn't
        // take, so the editor can deal with them.
        ce.setHandled(true);

        switch (ce.getCommandId())
        {
            case 82:
                // Command 82 is taken only with int value 0, where the value is a custom action
                // name; the handled flag then follows handleCustomAction.
                if (ce.getIntValue() == 0)
                {
                    ce.setHandled(handleCustomAction(ce.getValue()));
                }
                else
                {
                    ce.setHandled(false);
                }
                break;
            case 193:
                // For command 193 the value is a map of tag attributes, and the event stays marked
                // as handled.
                editTag((Map) ce.getValue());
                break;
            default:
                ce.setHandled(false);
        }
    }

    public void forwardEditEvent(CommandEvent commandEvent)
    {
        editor.dispatchEvent(commandEvent);
    }

    protected boolean handleCustomAction(Object actionName)
    {
        // String.valueOf turns a null action into "null", which matches no action and returns
        // false.
        if ("insertButton".equalsIgnoreCase(String.valueOf(actionName)))
        {
            ButtonInserter inserter = new ButtonInserter();
            inserter.insertButton(designer, editor, schemaManager);
            return true;
        }
        else if ("insertExpression".equalsIgnoreCase(String.valueOf(actionName)))
        {
            ValueOfSelector.insertValueOf(designer, JOptionPane.getFrameForComponent(this), editor, schemaManager);
            return true;
        }
        else
        {
            return false;
        }
    }


    protected void editTag(Map tagAttributes)
    {
        // Only value-of and button tags open a dialog; for any other tag results stays null and
        // nothing is sent.
        String tagName = (String) tagAttributes.get("tag");

        Map results = null;

        if (tagName.equals("value-of"))
        {
            String select = (String) tagAttributes.get("select");

            // A select holding an operator or bracket token counts as an expression and opens the
            // XPath selector; count(a) matches on "(". A plain path opens the field properties
            // dialog instead.
            if (select != null && LayoutUtils.containsExpression(select))
            {
                String newSel = ValueOfSelector.selectXPath(designer, JOptionPane.getFrameForComponent(this), schemaManager, select);

                // A null from the selector, such as a cancelled dialog, leaves the tag unchanged.
                if (newSel != null)
                {
                    // The map passed in is reused and changed in place, with only select replaced.
                    results = tagAttributes;
                    results.put("select", newSel);

                }
            }
            else
            {
                JTextPane pane = editor.getHtmlPane();

                // The context is the path built from the contextchange elements around the start
                // of the selection, so the dialog can offer paths relative to it.
                String context = LayoutUtils.getSelectPath(((HTMLDocument) pane.getDocument()).getCharacterElement(pane.getSelectionStart()));

                FieldPropertiesDialog dialog = new FieldPropertiesDialog(designer, JOptionPane.getFrameForComponent(this), schemaManager, tagAttributes, context);

                dialog.show();

                results = dialog.getResult();
            }
        }
        else if (tagName.equals("button"))
        {
            XmlActionDialog dialog = new XmlActionDialog(JOptionPane.getFrameForComponent(this), designer, schemaManager, tagAttributes);
            dialog.show();
            results = dialog.getResult();
        }

        if (results != null)
        {
            // Edited attributes go back to the editor as command 82 with int value 10.
            editor.dispatchEvent(new CommandEvent(this, 82, results, 10));
        }
    }

    public boolean isLocked()
    {
        // True when the editor bean has expired; the constructor then skipped the listeners, drop
        // target and layout.
        return editor.isExpired();
    }
}
