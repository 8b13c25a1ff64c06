package com.lorvoria.editlive.java2.editor.xml.actions;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.XMLAction;
import com.lorvoria.editlive.java2.editor.xml.XmlDocumentManager;
import com.lorvoria.editlive.java2.editor.xml.ui.ElementDialog;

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
                int parts = elementSpec.indexOf(":");
                parts = elementSpec.lastIndexOf(":");
                namespace = elementSpec.substring(0, parts);
                name = elementSpec.substring(parts +1, elementSpec.length());
                if(namespace.equals("\"\""))
                    namespace = null;
            }

            Node parent = null;
            if(n != null)
            {
                // n is passed as context because the new element takes n's place.
                Node e = xd.createElement2(namespace, name, n);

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

                // n itself is replaced and discarded, not nested in e; only its children carry
                // over, and its attributes do not.
                parent = n.getParentNode();
                parent.replaceChild(e, n);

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
