/*
 * Moves a node one step up or down among its siblings by removing it and reinserting it at the new
 * position. Whitespace-only text siblings are stepped over, so the node swaps places with the
 * nearest meaningful sibling.
 */
package com.lorvoria.editlive.java2.editor.xml.actions;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.XMLAction;

import org.w3c.dom.Node;

/**
 * Action to move a node up or down among its siblings.
 */
public class MoveNodeAction implements XMLAction
{
    // 0 moves the node up, 1 moves it down
    private int direction;

    public MoveNodeAction(int direction)
    {
        this.direction = direction;
    }

    public boolean execute(javax.swing.JComponent comp, EditorCommandHandler handler, java.util.List params)
    {
        String nodeId = (String)params.get(0);
        Node n = handler.getXmlManager().getNodeById(nodeId);

        if(n != null)
        {
            Node parent = n.getParentNode();

            // skip whitespace-only text nodes
            Node sibling = n;
            // The loop always takes at least one step, then keeps going while the sibling is a
            // text node whose trimmed value is empty.
            do
            {
                if(direction == 0)
                    sibling = sibling.getPreviousSibling();
                else
                    sibling = sibling.getNextSibling();
            }
            while(sibling != null && sibling.getNodeType() == Node.TEXT_NODE &&
                   String.valueOf(sibling.getNodeValue()).trim().equals(""));

            // To land after the found sibling, the reference must be the node after it; if that is
            // null, n is appended at the end.
            if(direction == 1 && sibling != null)
                sibling = sibling.getNextSibling();

            // return false if there is no node to swap with
            if(direction == 0 && sibling == null)
                return false;

            if(parent != null)
            {
                // n is removed first; the reference sibling is never n itself, so it stays valid
                // for the insert.
                parent.removeChild(n);

                if(sibling != null) parent.insertBefore(n, sibling);
                else parent.appendChild(n);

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
