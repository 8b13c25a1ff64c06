package com.lorvoria.editlive.java2.editor.xml.ui.highlight;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.DefaultCaret;
import javax.swing.text.Position;

/**
 * A caret that can also select whole nodes of the XML document: the view range of a selected node
 * is shown as the selection, and its id is kept until the caret is moved again.
 */
public class SelectionCaret extends DefaultCaret
{
    private List nodeIds = new ArrayList();
    private boolean selecting = false;

    /**
     * A copy of the ids of the selected nodes; callers may change it freely.
     */
    public List getNodeIds()
    {
        return new ArrayList(nodeIds);
    }

    public void select(String id, int start, int end)
    {
        selecting = true;
        try
        {
            nodeIds.clear();
            nodeIds.add(id);
            setDot(start);
            moveDot(end);
            setSelectionVisible(true);
        }
        finally
        {
            selecting = false;
        }
    }

    public void reset()
    {
        nodeIds.clear();
    }

    public void setDot(int dot, Position.Bias bias)
    {
        if (!selecting) nodeIds.clear();
        super.setDot(dot, bias);
    }

    public void moveDot(int dot, Position.Bias bias)
    {
        if (!selecting) nodeIds.clear();
        super.moveDot(dot, bias);
    }
}
