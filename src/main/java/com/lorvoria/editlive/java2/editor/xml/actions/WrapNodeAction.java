package com.lorvoria.editlive.java2.editor.xml.actions;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.XMLAction;
import com.lorvoria.editlive.java2.editor.xml.XmlDocumentManager;
import com.lorvoria.editlive.java2.editor.xml.ui.ElementDialog;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Action to replace a node with a new element that takes over its children.
 */
public class WrapNodeAction implements XMLAction
{
    private String elementSpec = null;
    private Node targetNode = null;

    public WrapNodeAction(Object spec)
    {
        if(spec instanceof String)
        {
            elementSpec = (String)spec;
        }
        else if(spec instanceof Node)
        {
            targetNode = (Node)spec;
        }
    }

    public boolean execute(javax.swing.JComponent comp, EditorCommandHandler handler, java.util.List params)
    {
        String nodeId = (String)params.get(0);

        XmlDocumentManager xd = handler.getXmlManager();

        Node n = targetNode;
        if(n == null)
            n = xd.getNodeById(nodeId);

        // The dialog is asked before n is checked. A confirmed non-empty name is stored in the
        // field and reused by later executes.
        if(elementSpec == null || elementSpec.equals(""))
        {
            ElementDialog ed = new ElementDialog(comp, 2, n, handler);
            ed.show();
            if(ed.isConfirmed())
            {
                if(ed.getElementName() != null && !ed.getElementName().equals(""))
                    elementSpec = ed.getElementName();
            }
        }

        if(elementSpec != null && !elementSpec.equals(""))
        {
            String namespace = null;
            String name = elementSpec;

            // split at the last colon into namespace and local name
            if(elementSpec.indexOf(":") >= 0)
            {
                int lastColon = elementSpec.lastIndexOf(":");
                namespace = elementSpec.substring(0, lastColon);
                name = elementSpec.substring(lastColon +1, elementSpec.length());
                if(namespace.equals("\"\""))
                    namespace = null;
            }

            Node parent = null;
            if(n != null)
            {
                // n is passed as context because the new element takes n's place; for text, its
                // element is.
                Element e = xd.createElement2(namespace, name, n instanceof Element ? n : n.getParentNode());

                // An element n is replaced and discarded, not nested in e; text n is wrapped in e.
                parent = n.getParentNode();
                parent.replaceChild(e, n);

                // populateElement runs only after e is in the tree: e gets the required content of
                // its type; content that n brings takes the place of the required children, and
                // n's attributes (not its id) carry over.
                xd.populateElement(e);
                while(e.getFirstChild() != null && (n.getFirstChild() != null || !(n instanceof Element)))
                    e.removeChild(e.getFirstChild());
                NamedNodeMap attrs = n.getAttributes();
                for(int i = 0; attrs != null && i < attrs.getLength(); i++)
                    if(!attrs.item(i).getNodeName().equals("ephoxid"))
                        e.setAttributeNodeNS((Attr)attrs.item(i).cloneNode(true));

                // The next sibling is read before moving each child, because removing a child
                // clears its sibling link.
                Node child = n.getFirstChild();
                while(child != null)
                {
                    Node nextChild = child.getNextSibling();
                    n.removeChild(child);
                    e.appendChild(child);
                    child = nextChild;
                }

                if(!(n instanceof Element))
                    e.appendChild(n);

                return true;
            }
        }

        return false;
    }

    public void reset()
    {
    }

    public boolean isEnabled()
    {
        return true;
    }
}
