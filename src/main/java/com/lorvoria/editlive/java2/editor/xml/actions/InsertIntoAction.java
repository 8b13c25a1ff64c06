/*
 * Adds a new child element inside a node that is given at construction or found by id. The name
 * spec is split into namespace and local name, and the element is created with the target as
 * context. NodePositioner then chooses where among the existing children it belongs according to
 * the target's element declaration, and the document manager populates it. No dialog is shown, so
 * without a name spec nothing is inserted.
 */
package com.lorvoria.editlive.java2.editor.xml.actions;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.XMLAction;
import com.lorvoria.editlive.java2.editor.xml.XmlDocumentManager;
import com.lorvoria.editlive.java2.editor.xml.validation.NodePositioner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Action to insert a new node into an existing node in the document.
 */
public class InsertIntoAction implements XMLAction
{
    private static final Log log =
            LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.actions.InsertInto");

    private String elementSpec = null;
    private Node targetNode = null;

    public InsertIntoAction(Object spec)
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
        // The first parameter is read unconditionally, so an empty list throws even when a target
        // node was fixed at construction.
        String nodeId = (String)params.get(0);

        XmlDocumentManager xd = handler.getXmlManager();

        Node n = targetNode;
        if(n == null)
            n = xd.getNodeById(nodeId);

        if(n != null)
        {
            // A null or empty spec returns false with no prompt for a name.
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
                    // Example: "\"\":item" yields no namespace and the name "item".
                    if(namespace.equals("\"\""))
                        namespace = null;
                }

                // Unlike the sibling inserts, the context passed is the target itself, because the
                // new element becomes its child.
                Element e = xd.createElement2(namespace, name, n);
                // The result is the existing child to insert before; null means the new element
                // goes at the end.
                Node sibling = NodePositioner.findInsertionPoint(e, n, xd.getElementDeclaration(n));
                log.debug("Insert before: " + sibling);
                if(sibling != null)
                    n.insertBefore(e, sibling);
                else
                    n.appendChild(e);

                // Population follows placement so the element is already under its parent.
                xd.populateElement(e);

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
    }

    public boolean isEnabled()
    {
        return true;
    }
}
