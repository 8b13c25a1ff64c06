/*
 * Inserts a new element as a sibling directly before or after a node that is given at construction
 * or looked up by id. execute stores the handler and picks insertBefore or insertAfter from the
 * position. Each of those climbs from the found node to its nearest element and asks an
 * ElementDialog for a name when none is set. It then splits the name into namespace and local
 * name, creates and places the element, lets the document manager populate it, and records its id.
 * reset announces that recorded id through the stored handler, so it needs execute to have run
 * first.
 */
package com.lorvoria.editlive.java2.editor.xml.actions;

import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.XMLAction;
import com.lorvoria.editlive.java2.editor.xml.XmlDocumentManager;
import com.lorvoria.editlive.java2.editor.xml.ui.ElementDialog;

import javax.swing.JComponent;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Action to insert a new node before or after another node in the document.
 */
public class InsertElementAction implements XMLAction
{
    // 0 inserts before the node, 1 inserts after it
    private int position = 0;
    /**
     * Fixed at construction or filled in from a confirmed dialog; once set, later executions reuse
     * it without asking again.
     */
    private String elementName = null;
    /**
     * When set, this node is used in place of the id lookup.
     */
    private Node anchorNode = null;
    /**
     * Stored by execute so that reset can dispatch its event; null until execute has run.
     */
    private EditorCommandHandler handler;
    /**
     * Id of the element created by the last successful insert; stays null if nothing was inserted.
     */
    private String insertedId;

    /**
     * A String spec fixes the element name and a Node spec fixes the anchor; any other spec leaves
     * both null, so the node comes from the id and the name from the dialog.
     */
    public InsertElementAction(int position, Object spec)
    {
        this.position = position;

        if(spec instanceof String)
        {
            elementName = (String)spec;
        }
        else if(spec instanceof Node)
        {
            anchorNode = (Node)spec;
        }
    }

    public boolean execute(javax.swing.JComponent comp, EditorCommandHandler handler, java.util.List params)
    {
        this.handler = handler;
        // Only the first parameter is read, and an empty list leaves the id null; insertAfter then
        // returns false, while insertBefore still tries the anchor or a lookup with null.
        String nodeId = null;
        if(params.size() > 0)
            nodeId = (String)params.get(0);

        switch(position)
        {
            case 0: return insertBefore(comp, handler, nodeId);
            case 1: return insertAfter(comp, handler, nodeId);
            // Any position other than 0 or 1 fails here rather than returning false.
            default: throw new IllegalArgumentException("Invalid position to insert an element.");
        }
    }

    protected boolean insertAfter(JComponent comp, EditorCommandHandler handler, String nodeId)
    {
        if(nodeId != null)
        {
            XmlDocumentManager xd = handler.getXmlManager();

            Node n = anchorNode;
            if(n == null)
                n = xd.getNodeById(nodeId);

            // An attribute moves to its owner element and any other non-element moves to its
            // parent; a node with no element ancestor ends as null and is reported as not found.
            while(n != null && !(n instanceof Element))
            {
                if(n instanceof Attr)
                    n = ((Attr)n).getOwnerElement();
                else
                    n = n.getParentNode();
            }

            if(n != null)
            {
                if(elementName == null || elementName.equals(""))
                {
                    // The dialog gets the same code as this method's position; only a confirmed
                    // dialog supplies a name, so cancelling leaves the name empty and the method
                    // returns false.
                    ElementDialog ed = new ElementDialog(comp, 1, n, handler);
                    ed.show();
                    if(ed.isConfirmed())
                        elementName = ed.getElementName();
                }

                if(elementName != null && !elementName.equals(""))
                {
                    String namespace = null;
                    String name = elementName;

                    // split at the last colon into namespace and local name
                    if(elementName.indexOf(":") >= 0)
                    {
                        int lastColon = elementName.lastIndexOf(":");
                        namespace = elementName.substring(0, lastColon);
                        name = elementName.substring(lastColon +1, elementName.length());
                        // A prefix of two quote characters means no namespace, so "\"\":para"
                        // gives namespace null and name "para", and "a:b:c" gives namespace "a:b"
                        // and name "c".
                        if(namespace.equals("\"\""))
                            namespace = null;
                    }

                    Element e = xd.createElement2(namespace, name, n.getParentNode());
                    // When n is the last child its next sibling is null, and DOM insertBefore with
                    // a null reference appends, so the new element still lands right after n.
                    n.getParentNode().insertBefore(e, n.getNextSibling());

                    // Population runs only after the element is in the tree, next to its siblings.
                    xd.populateElement(e);

                    insertedId = XmlDocumentManager.getLorvoriaId(e);

                    return true;
                }
            }
            else
            {
                log.debug("Could not find node: " + nodeId);
            }
        }

        return false;
    }

    protected boolean insertBefore(JComponent comp, EditorCommandHandler handler, String nodeId)
    {
        XmlDocumentManager xd = handler.getXmlManager();

        Node n = anchorNode;
        if(n == null)
            n = xd.getNodeById(nodeId);

        while(n != null && !(n instanceof Element))
        {
            if(n instanceof Attr)
                n = ((Attr)n).getOwnerElement();
            else
                n = n.getParentNode();
        }

        if(n != null)
        {
            if(elementName == null || elementName.equals(""))
            {
                ElementDialog ed = new ElementDialog(comp, 0, n, handler);
                ed.show();
                if(ed.isConfirmed())
                    elementName = ed.getElementName();
            }

            if(elementName != null && !elementName.equals(""))
            {
                String namespace = null;
                String name = elementName;

                // split at the last colon into namespace and local name
                if(elementName.indexOf(":") >= 0)
                {
                    int lastColon = elementName.lastIndexOf(":");
                    namespace = elementName.substring(0, lastColon);
                    name = elementName.substring(lastColon +1, elementName.length());
                    if(namespace.equals("\"\""))
                        namespace = null;
                }

                Element e = xd.createElement2(namespace, name, n.getParentNode());
                // Using n itself as the reference places the new element immediately before it.
                n.getParentNode().insertBefore(e, n);

                xd.populateElement(e);

                insertedId = XmlDocumentManager.getLorvoriaId(e);

                return true;
            }
        }
        else
        {
            log.debug("Could not find node: " + nodeId);
        }

        return false;
    }

    public void reset()
    {
        // Sends command event 231 carrying the id recorded by the last successful insert, which is
        // null if none succeeded.
        handler.dispatchCommandEvent(new CommandEvent(this, 231, insertedId, -1));
    }

    public boolean isEnabled()
    {
        return true;
    }
}
