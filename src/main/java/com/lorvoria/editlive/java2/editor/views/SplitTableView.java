package com.lorvoria.editlive.java2.editor.views;

import com.lorvoria.editlive.java2.editor.views.table.TableView;

import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * A table nested in a cell whose row spans may reach past its last row. Those cells are cut at
 * the last row, so their content runs out below the table: the enclosing cell reserves the extra
 * height (getBottomExtra) for as many such cells as getBottomSplit counts. A table never reaches
 * above its first row, so the top extra is always 0.
 */
public class SplitTableView extends TableView {
    public SplitTableView(Element elem) {
        super(elem);
    }

    public float getTopExtra() {
        return 0;
    }

    public int getTopSplit() {
        return 0;
    }

    public int getBottomSplit() {
        return overflowCells.size();
    }

    /** The most any cut cell needs below the table. */
    public float getBottomExtra() {
        float extra = 0;
        for (int i = 0; i < overflowCells.size(); i++) {
            Object[] entry = (Object[]) overflowCells.get(i);
            View cell = (View) entry[0];
            int row = ((Integer) entry[1]).intValue();
            int covered = getSpanOfRows(row, getRowCount() - 1);
            extra = Math.max(extra, cell.getPreferredSpan(Y_AXIS) - covered);
        }
        return extra;
    }
}
