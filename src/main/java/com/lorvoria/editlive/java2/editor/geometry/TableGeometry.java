package com.lorvoria.editlive.java2.editor.geometry;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

/**
 * The grid of a table element: each cell is placed at the first free column of its row, and its
 * row and column spans fill the grid. Rows and cells inside wrapper elements count; those of
 * nested tables do not.
 */
public class TableGeometry
{
    private final List grid = new ArrayList();
    private final Map bounds = new HashMap();

    public TableGeometry(Element table)
    {
        List rows = new ArrayList();
        collect(table, HTML.Tag.TR, rows);
        for (int row = 0; row < rows.size(); row++)
        {
            List cells = new ArrayList();
            collect((Element) rows.get(row), null, cells);
            int col = 0;
            for (int i = 0; i < cells.size(); i++)
            {
                Element cell = (Element) cells.get(i);
                while (getCellAt(row, col) != null)
                {
                    col++;
                }
                int colSpan = getSpan(cell, HTML.Attribute.COLSPAN);
                int rowSpan = Math.min(getSpan(cell, HTML.Attribute.ROWSPAN), rows.size() - row);
                bounds.put(cell, new Rectangle(col, row, colSpan, rowSpan));
                for (int r = row; r < row + rowSpan; r++)
                {
                    for (int c = col; c < col + colSpan; c++)
                    {
                        put(r, c, cell);
                    }
                }
                col += colSpan;
            }
        }
    }

    /** The cell's place in the grid: x is its column, y its row, and the size its spans. */
    public Rectangle getCellBounds(Element cell)
    {
        return (Rectangle) bounds.get(cell);
    }

    /** The cell covering the row and column, or null outside the table or on an empty place. */
    public Element getCellAt(int row, int col)
    {
        if (row < 0 || col < 0 || row >= grid.size())
        {
            return null;
        }
        List cols = (List) grid.get(row);
        return col < cols.size() ? (Element) cols.get(col) : null;
    }

    private void put(int row, int col, Element cell)
    {
        while (grid.size() <= row)
        {
            grid.add(new ArrayList());
        }
        List cols = (List) grid.get(row);
        while (cols.size() <= col)
        {
            cols.add(null);
        }
        cols.set(col, cell);
    }

    /** Collects the TR elements (tag TR) or the TD/TH elements (tag null) below e. */
    private static void collect(Element e, HTML.Tag tag, List result)
    {
        for (int i = 0; i < e.getElementCount(); i++)
        {
            Element child = e.getElement(i);
            Object name = child.getAttributes().getAttribute(AttributeSet.NameAttribute);
            if (tag != null ? name == tag : (name == HTML.Tag.TD || name == HTML.Tag.TH))
            {
                result.add(child);
            }
            else if (name != HTML.Tag.TABLE)
            {
                collect(child, tag, result);
            }
        }
    }

    private static int getSpan(Element cell, HTML.Attribute attribute)
    {
        Object value = cell.getAttributes().getAttribute(attribute);
        if (value != null)
        {
            try
            {
                return Math.max(1, Integer.parseInt(value.toString().trim()));
            }
            catch (NumberFormatException e)
            {
            }
        }
        return 1;
    }
}
