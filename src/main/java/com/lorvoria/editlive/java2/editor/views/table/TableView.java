package com.lorvoria.editlive.java2.editor.views.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.BlockView;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

/**
 * View for a table. It places every cell in the grid of rows and columns (row and column spans
 * taken into account), works out the column widths from the cells, and gives the rows the
 * column offsets and spans they lay their cells out with. Rows inside wrapper elements are part
 * of the grid; rows of nested tables are not.
 */
public class TableView extends BlockView {
    private List rows = new ArrayList();
    /** Cells whose row span reaches past the last row, each with its first row: {cell, row}. */
    protected List overflowCells = new ArrayList();
    /** Cells spanning rows within the table: {cell, first row, last row}. */
    private List multiRowCells = new ArrayList();
    /** Height added to each row (by view index) for the cells spanning rows. */
    private int[] rowExtra = new int[0];
    private int[] columnSpans = new int[0];
    private int[] columnOffsets = new int[0];
    private SizeRequirements[] columnRequirements = new SizeRequirements[0];
    private SizeRequirements widthRequirements = new SizeRequirements();

    public TableView(Element elem) {
        super(elem, View.Y_AXIS);
    }

    public static int getColumnSpan(View cell) {
        return getSpan(cell, HTML.Attribute.COLSPAN);
    }

    public static int getRowSpan(View cell) {
        return getSpan(cell, HTML.Attribute.ROWSPAN);
    }

    private static int getSpan(View cell, HTML.Attribute attribute) {
        Object value = cell.getElement().getAttributes().getAttribute(attribute);
        if (value != null) {
            try {
                return Math.max(1, Integer.parseInt(value.toString().trim()));
            } catch (NumberFormatException e) {
            }
        }
        return 1;
    }

    public int[] getColumnSpans() {
        return columnSpans;
    }

    public int[] getColumnOffsets() {
        return columnOffsets;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** The row view at the grid row, or null. */
    public View getRow(int row) {
        return row >= 0 && row < rows.size() ? (View) rows.get(row) : null;
    }

    public SizeRequirements getWidthRequirements() {
        return widthRequirements;
    }

    /**
     * The height of the rows from row0 to row1, both included, as laid out.
     */
    public int getSpanOfRows(int row0, int row1) {
        int i0 = indexOf(getRow(row0));
        int i1 = indexOf(getRow(row1));
        if (i0 >= 0 && i1 >= i0) {
            return getOffset(Y_AXIS, i1) + getSpan(Y_AXIS, i1) - getOffset(Y_AXIS, i0);
        }
        // Rows inside wrapper views: their preferred heights.
        int span = 0;
        for (int i = row0; i <= row1 && i < rows.size(); i++) {
            span += (int) getRow(i).getPreferredSpan(Y_AXIS);
        }
        return span;
    }

    private int indexOf(View row) {
        for (int i = 0; i < getViewCount(); i++) {
            if (getView(i) == row) {
                return i;
            }
        }
        return -1;
    }

    public void replace(int offset, int length, View[] views) {
        super.replace(offset, length, views);
        updateGrid();
    }

    /**
     * Gives each row its grid row index and each cell its column index, and flags in every row
     * the columns its cells (and the row-spanning cells of earlier rows) occupy.
     */
    public void updateGrid() {
        rows.clear();
        overflowCells.clear();
        multiRowCells.clear();
        collect(this, TableRowView.class, rows);
        int n = rows.size();
        for (int i = 0; i < n; i++) {
            TableRowView row = (TableRowView) rows.get(i);
            row.clearFlags();
            row.setRowIndex(i);
            row.setNeedsPropagation(false);
        }
        int columns = 0;
        for (int i = 0; i < n; i++) {
            TableRowView row = (TableRowView) rows.get(i);
            List cells = new ArrayList();
            collect(row, TableCellView.class, cells);
            int col = 0;
            for (int c = 0; c < cells.size(); c++) {
                TableCellView cell = (TableCellView) cells.get(c);
                while (row.isFlagged(col)) {
                    col++;
                }
                cell.setGridColumn(col);
                int colSpan = getColumnSpan(cell);
                int rowSpan = getRowSpan(cell);
                if (i + rowSpan > n) {
                    overflowCells.add(new Object[] {cell, Integer.valueOf(i)});
                } else if (rowSpan > 1) {
                    multiRowCells.add(new Object[] {cell, Integer.valueOf(i), Integer.valueOf(i + rowSpan - 1)});
                }
                for (int r = i; r < Math.min(n, i + rowSpan); r++) {
                    TableRowView spanned = (TableRowView) rows.get(r);
                    for (int k = col; k < col + colSpan; k++) {
                        spanned.flag(k);
                    }
                    if (r > i) {
                        spanned.setNeedsPropagation(true);
                    }
                }
                col += colSpan;
                columns = Math.max(columns, col);
            }
        }
        for (int i = 0; i < n; i++) {
            ((TableRowView) rows.get(i)).setColumnCount(columns);
        }
        if (columnSpans.length != columns) {
            columnSpans = new int[columns];
            columnOffsets = new int[columns];
        }
    }

    /** Adds the views of the type below v, not looking into them nor into nested tables. */
    private static void collect(View v, Class type, List result) {
        for (int i = 0; i < v.getViewCount(); i++) {
            View child = v.getView(i);
            if (type.isInstance(child)) {
                result.add(child);
            } else if (!(child instanceof TableView)) {
                collect(child, type, result);
            }
        }
    }

    /**
     * The width a table needs is the sum of its columns. A table with no CSS width is no wider
     * than that.
     */
    protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
        calculateColumnRequirements(axis);
        widthRequirements = SizeRequirements.getTiledSizeRequirements(columnRequirements);
        r = super.calculateMinorAxisRequirements(axis, r);
        if (getAttributes().getAttribute(CSS.Attribute.WIDTH) == null) {
            r.maximum = Math.max(r.minimum, r.preferred);
        }
        return r;
    }

    /**
     * Cells stretch to the height of their row, so a table is given no more height than it
     * needs unless CSS sets its height.
     */
    protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
        r = super.calculateMajorAxisRequirements(axis, r);
        // A cell spanning rows that needs more height than those rows have gives the difference
        // to the last of them.
        rowExtra = new int[getViewCount()];
        int extra = 0;
        for (int m = 0; m < multiRowCells.size(); m++) {
            Object[] entry = (Object[]) multiRowCells.get(m);
            int first = indexOf(getRow(((Integer) entry[1]).intValue()));
            int last = indexOf(getRow(((Integer) entry[2]).intValue()));
            if (first >= 0 && last >= first) {
                int have = 0;
                for (int i = first; i <= last; i++) {
                    have += (int) getView(i).getPreferredSpan(axis) + rowExtra[i];
                }
                int need = (int) ((View) entry[0]).getPreferredSpan(axis) - have;
                if (need > 0) {
                    rowExtra[last] += need;
                    extra += need;
                }
            }
        }
        r.minimum += extra;
        r.preferred += extra;
        if (getAttributes().getAttribute(CSS.Attribute.HEIGHT) == null) {
            r.maximum = Math.max(r.minimum, r.preferred);
        }
        return r;
    }

    /**
     * Single-column cells set their column's requirements; a cell spanning columns then widens
     * those columns evenly where they fall short of it.
     */
    private void calculateColumnRequirements(int axis) {
        SizeRequirements[] reqs = new SizeRequirements[columnSpans.length];
        for (int i = 0; i < reqs.length; i++) {
            reqs[i] = new SizeRequirements(0, 0, 0, 0.5f);
        }
        List multi = new ArrayList();
        for (int i = 0; i < rows.size(); i++) {
            List cells = new ArrayList();
            collect((View) rows.get(i), TableCellView.class, cells);
            for (int c = 0; c < cells.size(); c++) {
                TableCellView cell = (TableCellView) cells.get(c);
                int col = cell.getGridColumn();
                if (col < 0 || col >= reqs.length) {
                    continue;
                }
                if (getColumnSpan(cell) > 1) {
                    multi.add(cell);
                    continue;
                }
                reqs[col].minimum = Math.max(reqs[col].minimum, (int) cell.getMinimumSpan(axis));
                reqs[col].preferred = Math.max(reqs[col].preferred, (int) cell.getPreferredSpan(axis));
                reqs[col].maximum = Math.max(reqs[col].maximum, (int) cell.getMaximumSpan(axis));
            }
        }
        for (int m = 0; m < multi.size(); m++) {
            TableCellView cell = (TableCellView) multi.get(m);
            int col0 = cell.getGridColumn();
            int col1 = Math.min(reqs.length, col0 + getColumnSpan(cell));
            int min = 0;
            int pref = 0;
            for (int c = col0; c < col1; c++) {
                min += reqs[c].minimum;
                pref += reqs[c].preferred;
            }
            int addMin = Math.max(0, (int) cell.getMinimumSpan(axis) - min) / (col1 - col0);
            int addPref = Math.max(0, (int) cell.getPreferredSpan(axis) - pref) / (col1 - col0);
            for (int c = col0; c < col1; c++) {
                reqs[c].minimum += addMin;
                reqs[c].preferred += addPref;
                reqs[c].maximum = Math.max(reqs[c].maximum, (int) cell.getMaximumSpan(axis));
            }
        }
        for (int i = 0; i < reqs.length; i++) {
            reqs[i].preferred = Math.max(reqs[i].preferred, reqs[i].minimum);
            reqs[i].maximum = Math.max(reqs[i].maximum, reqs[i].preferred);
        }
        columnRequirements = reqs;
    }

    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        int extra = 0;
        for (int i = 0; i < rowExtra.length; i++) {
            extra += rowExtra[i];
        }
        super.layoutMajorAxis(Math.max(0, targetSpan - extra), axis, offsets, spans);
        int shift = 0;
        for (int i = 0; i < spans.length; i++) {
            offsets[i] += shift;
            if (i < rowExtra.length) {
                spans[i] += rowExtra[i];
                shift += rowExtra[i];
            }
        }
    }

    /** Lays out the columns across the width before the rows take their width. */
    protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        if (columnRequirements.length == columnSpans.length) {
            SizeRequirements.calculateTiledPositions(targetSpan, null, columnRequirements, columnOffsets, columnSpans);
        }
        // The rows lay their cells out on the new columns even where their own width stays.
        for (int i = 0; i < rows.size(); i++) {
            ((TableRowView) rows.get(i)).layoutChanged(X_AXIS);
        }
        super.layoutMinorAxis(targetSpan, axis, offsets, spans);
    }
}
