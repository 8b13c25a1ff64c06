/*
 * Lays out one table row along the x axis, placing each cell at the column offset and width that
 * the enclosing TableView computes and adding the widths of the extra columns a column-spanning
 * cell covers. Row-spanning cells get the combined height of the rows they cover, while the row's
 * own width requirements come from the table, not from its cells. Loading creates views for TD and
 * TH children directly, collects cells nested inside other elements and appends them after the
 * direct children, and gives a placeholder to each element that holds no cell. Replacing children
 * asks the table to rebuild its grid.
 */
package com.lorvoria.editlive.java2.editor.views.table;

import com.lorvoria.editlive.java2.editor.html.EditorFlags;
import com.lorvoria.editlive.java2.editor.views.PlaceholderView;
import com.lorvoria.editlive.java2.editor.views.ViewNavigation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SizeRequirements;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.BlockView;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * A view for a table row.
 */
public class TableRowView extends BlockView {

    /**
     * One bit per grid column: flag sets a bit, isFlagged reads it and clearFlags discards the
     * whole set.
     */
    private BitSet occupiedColumns = new BitSet();

    /**
     * Position of this row among the table's children; used to find the rows a row-spanning cell
     * covers and the previous row in preferenceChanged.
     */
    private int rowIndex = 0;
    private int columnCount = 0;
 
    private Color background;
   
    /** Whether height changes are passed on to the previous row. */
    private boolean needsPropagation = false;

    /**
     * Creates a row view laid out along the x axis.
     *
     * @param elem the element to create a view for.
     */
     public TableRowView(Element elem) {
        this(elem, View.X_AXIS);
    }

    /**
     * Creates a TableRowView.
     */
    public TableRowView (Element elem, int axis) {
        super(elem, axis);
    }


    /**
     * Refreshes every cell below this row, then marks both axes as changed so the row is laid out
     * again.
     */
    public void refreshRows() {
        propagateRefresh(this);
        super.preferenceChanged(null, true, true);
    }
    
    /**
     * Recursion stops at each TableCellView, so cells nested inside other cells are reached only
     * through that cell's own refreshLayout.
     */
    private void propagateRefresh(View v) {
        for(int i = 0; i < v.getViewCount(); i++) {
            if(v.getView(i) instanceof TableCellView) {
                ((TableCellView)(v.getView(i))).refreshLayout();
            } else {
                propagateRefresh(v.getView(i));
            }
        }
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }


    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }


    public int getColumnCount() {
        return columnCount;
    }

    public boolean isFlagged(int column) {
        return occupiedColumns.get(column);
    }


    public void flag(int column) {
        occupiedColumns.set(column);
    }


    public void clearFlags() {
        // A new empty set replaces the old one rather than clearing it in place.
        occupiedColumns = new BitSet(); 
    }


    public void replace(int offset, int length, View[] views) {
        super.replace(offset, length, views);

        // The grid is rebuilt only when the direct parent is a TableView, although getTable would
        // also find a more distant ancestor.
        if (getParent() instanceof TableView) {
            (getTable()).updateGrid();
        }
    }


    /**
     * Does not call the superclass layout: each cell's offset and span come from the table's
     * column arrays. For example, with column spans {50, 60, 70}, a cell at grid column 1 with
     * colspan 3 gets offset offsetsOfColumns[1] and span 60 + 70 = 130, because column 3 lies past
     * the last column and is skipped.
     */
    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets,
                                   int[] spans) {
        int n = getViewCount();

        int[] spanOfColumns = getTable().getColumnSpans();
        int[] offsetsOfColumns = getTable().getColumnOffsets();

        for (int i = 0; i < n; i++) {
            View v = getView(i);

            if (v instanceof TableCellView) {
                TableCellView cell = (TableCellView)v;
                int column = cell.getGridColumn();
                int colSpan = TableView.getColumnSpan(cell);
                spans[i] = spanOfColumns[column];
                offsets[i] = offsetsOfColumns[column];
                if (colSpan > 1) {
                    int maxColumn = spanOfColumns.length;
                    for (int j = 1; j < colSpan; j++) {
                        if (column + j < maxColumn) {
                            spans[i] += spanOfColumns[column + j];
                        }
                    }
                }
            } else {
                // A child named by an EditorFlags value wraps cells; its span is the sum of the
                // cells inside it and its offset is left as passed in. Other non-cell children
                // keep the values already in the arrays.
                Object name = v.getElement().getAttributes().getAttribute(AttributeSet.NameAttribute);
                if(name instanceof EditorFlags) {
                    spans[i] = sumSpans(v, spanOfColumns, offsetsOfColumns);
                }
            }
        }
    }
    
    /**
     * Adds up the column widths of every cell under v, including extra columns for colspan, and
     * descends only into children whose name is an EditorFlags value.
     */
    private int sumSpans(View v, int[] spanOfColumns, int[] offsetsOfColumns) {
        int retVal = 0;
        for(int i = 0; i < v.getViewCount(); i++) {
            View c = v.getView(i);
            
            if(c instanceof TableCellView) {
                TableCellView cell = (TableCellView)c;
                int column = cell.getGridColumn();
                int colSpan = TableView.getColumnSpan(cell);
                
                retVal += spanOfColumns[column];
                if (colSpan > 1) {
                    int maxColumn = spanOfColumns.length;
                    for (int j = 1; j < colSpan; j++) {
                        if (column + j < maxColumn) {
                            retVal += spanOfColumns[column + j];
                        }
                    }
                }
            } else {
                Object name = c.getElement().getAttributes().getAttribute(AttributeSet.NameAttribute);
                if(name instanceof EditorFlags) {
                    retVal += sumSpans(c, spanOfColumns, offsetsOfColumns);
                }
            }
        }
        return retVal;
    }
    
    /**
     * Returns the nearest TableView ancestor, or null when there is none; the layout and size
     * methods dereference the result, so they need the row to sit inside a table.
     */
    private TableView getTable() {
        View p = getParent();
        while(p != null && !(p instanceof TableView)) {
            p = p.getParent();
        }
        return (TableView)p;
    }

    protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        super.layoutMinorAxis(targetSpan, axis, offsets, spans);

        // Cells spanning several rows take the span of all those rows.
        int n = getViewCount();
        // The table's row count clips row spans that run past the last row.
        TableView table = getTable();
        for (int i = 0; i < n; i++) {
            View v = getView(i);
            int rowSpan = TableView.getRowSpan(v);
            if (rowSpan > 1) {
                // A multi-row cell spans the rows from this row to rowIndex + span - 1, clipped
                // to the last row. For example, rowIndex 2 and a span of 3 in a 4-row table give
                // rows 2 to 3.
                int endRow = rowIndex + rowSpan - 1;
                int last = table.getRowCount() - 1;
                if (endRow > last) {
                    endRow = last;
                }
                spans[i] = (table.getSpanOfRows(rowIndex, endRow));
            }
        }

    }

    /**
     * Return the minimum span along an axis.
     */
    public float getMinimumSpan(int axis) {
        // The minimum width comes from the table only when the parent is a TableView directly,
        // while getPreferredSpan asks getTable with no such check.
        if ((axis == View.X_AXIS) && (getParent() instanceof TableView)) {
            TableView table = getTable();
            return table.getWidthRequirements().minimum;
        }

        return super.getMinimumSpan(axis);
    }

    /**
     * Return the maximum span along an axis.
     */
    public float getMaximumSpan(int axis) {
        if (axis == View.X_AXIS) {
            return Integer.MAX_VALUE;
        }

        return super.getMaximumSpan(axis);
    }

    /**
     * Return the preferred span along an axis.
     */
    public float getPreferredSpan(int axis) {
        if (axis == View.X_AXIS) {
            TableView table = getTable();
            return table.getWidthRequirements().preferred;
        }
        return super.getPreferredSpan(axis);
    }

    /**
     * Calculate the cells requirements on the minor axis.
     */
    protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
        // Accumulates in longs, and each child span is cast to int before it is compared.
        long min = 0L;
        long pref = 0L;
        long max = 0L;
        int n = getViewCount();

        for (int i = 0; i < n; i++) {
            View v = getView(i);

            if (TableView.getRowSpan(v) > 1) {
                // row-span cells should not be used to calculate the
                // minimum requirements or the spans could be too wide.
                max = Math.max((int) v.getMaximumSpan(axis), max);
            } else {
                min = Math.max((int) v.getMinimumSpan(axis), min);
                pref = Math.max((int) v.getPreferredSpan(axis), pref);
                max = Math.max((int) v.getMaximumSpan(axis), max);
            }
         }

        // New requirements are centred at 0.5; a passed-in object keeps whatever alignment it
        // already had.
        if (r == null) {
            r = new SizeRequirements();
            r.alignment = 0.5f;
        }

        r.preferred = (int) pref;
        r.minimum = (int) min;
        r.maximum = (int) max;

        return r;
    }

    public void preferenceChanged(View child, boolean width, boolean height) {
        super.preferenceChanged(child, width, height);

        // Only height changes are forwarded, and only when setNeedsPropagation(true) has been
        // called.
        if (needsPropagation && height) {
            TableView table = getTable();
        
            // Walks back from the previous index to the first non-null child of the table and
            // stops there. That child is notified only if it is a TableRowView.
            for (int i = rowIndex - 1; i >= 0; i--) {
                View v = table.getView(i);
                if (v != null) {
                    if (v instanceof TableRowView) {
                        v.preferenceChanged(null, false, true);
                    }
                    return;
                }
            }
        }
    }
    
    public int getResizeWeight(int axis) {
            return 1;
    }
    
    
    public void paint(Graphics g, Shape allocation) {
        if(background != null) {
            // The background fills the whole allocation before super.paint, so the cells and their
            // borders are drawn over it.
            g.setColor(background);
            ((Graphics2D)g).fill(allocation);
        }
        super.paint(g, allocation);
    }


    /**
     * Returns the first child whose allocation contains the point, or null. childAllocation then
     * narrows alloc in place to that child's area, so the caller gets the child's bounds back.
     */
    public View viewAt (int x, int y, Rectangle alloc) {
    
        final int n = getViewCount();
        
        for (int i = 0; i < n; i++) {
            Shape ca = getChildAllocation(i, alloc);
            if (ca.contains(x, y)) {
                childAllocation(i, alloc);
    
                return getView(i);
            }
        }

        return null;
    }
    
    public int getNextVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet) throws BadLocationException{
        return ViewNavigation.getNextVisualPosition(this, pos, b, a, direction, biasRet);
    }

    
    
    public void setNeedsPropagation(boolean b) {
        needsPropagation = b;
    }
    
    /**
     * Loads children for the view.
     *
     * @param f the view factory
     */
    protected void loadChildren(ViewFactory f) {
        // With no factory the row stays empty.
        if (f == null) {
            return;
        }
        
        Element elem = getElement();
        int n = elem.getElementCount();

        if (n > 0) {
            View[] added = new View[n];
            List nestedCells = new LinkedList();
            int nadded = 0;

            for (int i = 0; i < elem.getElementCount(); i++) {
                Element e = elem.getElement(i);

                // Once any nested cell has been found, later direct TD and TH elements also go
                // through loadCell. They then join nestedCells, so document order is kept among
                // the cells appended after the direct views.
                if (nestedCells.size() == 0) {
                    Object name = e.getAttributes().getAttribute(AttributeSet.NameAttribute);
                    if (name == HTML.Tag.TD || name == HTML.Tag.TH) {
                        added[nadded++] = f.create(e);
                        continue;
                    }
                }

                // Elements holding no cells get a placeholder view.
                if (!loadCell(f, e, nestedCells)) {
                    added[nadded++] = new PlaceholderView(e);
                }
            }
            
            // Without nested cells the array holds one view per element and is used as it is.
            // Otherwise an exact-size array is built, with the direct views first and the nested
            // cells after them.
            if (nestedCells.size() <= 0 && nadded >= n) {
                replace(0, 0, added);
            } else {
                View[] allViews = new View[nestedCells.size() + nadded];
                System.arraycopy(added, 0, allViews, 0, nadded);
                // Add cells found inside other elements.
                Iterator iter = nestedCells.iterator();
                while(iter.hasNext()) {
                    allViews[nadded++] = (View)iter.next();
                }
                replace(0, 0, allViews);
            }
        }
    }

    /**
     * Recursively creates views for the cells found within the element and
     * adds them to the list. Returns whether any cell was found.
     */    
    protected boolean loadCell(ViewFactory f, Element e, List nestedCells) {
        // The recursive call is evaluated before the OR, so every subtree is searched even after a
        // cell has been found.
        boolean foundCell = false;
        Object name = e.getAttributes().getAttribute(AttributeSet.NameAttribute);
        if (name == HTML.Tag.TD || name == HTML.Tag.TH) {
            View v = f.create(e);
            nestedCells.add(v);
            foundCell = true;
        } else {
            int n = e.getElementCount();
            for(int i = 0; i < n; i++) {
                foundCell = loadCell(f, e.getElement(i), nestedCells) || foundCell;
            }
        }
        return foundCell;
    }
    
    protected void setPropertiesFromAttributes() {
        super.setPropertiesFromAttributes();
        StyleSheet ss = ((HTMLDocument)getDocument()).getStyleSheet();
        // The background comes from the style sheet's view attributes for this row, and paint uses
        // it.
        background = ss.getBackground(ss.getViewAttributes(this));
    }
}
