/*
 * isCellSelected finds the cells holding the dot and the mark by walking up from the character
 * element at each offset, then finds each cell's table ancestor, and asks TableGeometry for grid
 * rectangles. A cell counts when its rectangle meets the union of the dot and mark cells'
 * rectangles. Each caret change repaints the whole component so cell highlighting keeps up.
 */
package com.lorvoria.editlive.java2.editor.caret;

import com.lorvoria.editlive.java2.editor.geometry.TableGeometry;

import java.awt.Rectangle;

import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * A caret that selects table cells: when the dot and the mark lie in different cells of the same
 * table, every cell of the grid rectangle between those two cells counts as selected.
 */
public class TableCaret extends DefaultCaret
{
    public TableCaret()
    {
        // UIManager.getInt gives 0 when the key is missing, which leaves the caret not blinking.
        setBlinkRate(UIManager.getInt("TextPane.caretBlinkRate"));
    }

    public boolean isCellSelected(Element cell)
    {
        Element dotCell = getCell(getDot());
        Element markCell = getCell(getMark());
        // A caret outside any cell, or a selection inside one cell, selects no cells.
        if (dotCell == null || markCell == null || dotCell == markCell)
        {
            return false;
        }
        Element table = getTable(dotCell);
        // A cell of a nested table has a different table ancestor and is rejected.
        if (table == null || table != getTable(markCell) || table != getTable(cell))
        {
            return false;
        }
        TableGeometry geometry = new TableGeometry(table);
        // For example, a dot cell at column 0, row 0 and a mark cell at column 2, row 1 give the
        // area (0,0,3,2), so the cell at column 1, row 1 counts.
        Rectangle area = geometry.getCellBounds(dotCell).union(geometry.getCellBounds(markCell));
        Rectangle bounds = geometry.getCellBounds(cell);
        // A spanning cell that only partly overlaps the area still counts.
        return bounds != null && area.intersects(bounds);
    }

    /** Cell outlines change with the selection, so the whole component is repainted. */
    protected void fireStateChanged()
    {
        super.fireStateChanged();
        if (getComponent() != null)
        {
            getComponent().repaint();
        }
    }

    private Element getCell(int offset)
    {
        Document doc = getComponent() != null ? getComponent().getDocument() : null;
        if (!(doc instanceof HTMLDocument))
        {
            return null;
        }
        Element e = ((HTMLDocument) doc).getCharacterElement(offset);
        // The result is null when no TD or TH encloses the offset.
        while (e != null && !isTag(e, HTML.Tag.TD) && !isTag(e, HTML.Tag.TH))
        {
            e = e.getParentElement();
        }
        return e;
    }

    private static Element getTable(Element cell)
    {
        Element e = cell.getParentElement();
        while (e != null && !isTag(e, HTML.Tag.TABLE))
        {
            e = e.getParentElement();
        }
        return e;
    }

    private static boolean isTag(Element e, HTML.Tag tag)
    {
        // Tags are compared by identity because HTML.Tag instances are shared.
        return e.getAttributes().getAttribute(AttributeSet.NameAttribute) == tag;
    }
}
