/*
 * Removes the nodes whose ids are passed in, or the one node whose id is fixed at construction. An
 * attribute is detached from its owner element, and any other node is removed from its parent.
 */
package com.lorvoria.editlive.java2.editor.xml.actions;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.XMLAction;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class RemoveNodeAction implements XMLAction
{
    /**
     * When non-null, this id replaces whatever parameters execute receives.
     */
    private String nodeId;

    public RemoveNodeAction(String nodeId)
    {
        this.nodeId = nodeId;
    }

    public boolean execute(javax.swing.JComponent comp, EditorCommandHandler handler, java.util.List params)
    {
        // a fixed node id replaces the ids passed in
        if(nodeId != null)
        {
            // A new list is built, so the caller's list is left unchanged.
            params = new java.util.LinkedList();
            params.add(nodeId);
        }

        boolean removed = false;
        for(java.util.Iterator iter = params.iterator(); iter.hasNext();)
        {
            String id = (String)iter.next();
            // Ids that match no node are skipped; the result is true if at least one node was
            // removed.
            Node n = handler.getXmlManager().getNodeById(id);

            if(n != null)
            {
                if(n instanceof Attr)
                {
                    Attr a = (Attr)n;
                    a.getOwnerElement().removeAttributeNode(a);
                    removed = true;
                }
                else
                {
                    // Any non-attribute node found is expected to have a parent.
                    n.getParentNode().removeChild(n);
                    removed = true;
                }
            }
        }

        return removed;
    }

    public void reset()
    {
    }

    public boolean isEnabled()
    {
        return true;
    }
}
