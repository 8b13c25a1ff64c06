package com.lorvoria.editlive.java2.editor.views;

import java.awt.Shape;

import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * Caret movement through the children of a composite view, kept inside the view: the child
 * holding the position is asked first, then its neighbours along the direction of movement
 * (entered with -1). Up and down never pass to a neighbour of a horizontal box such as a table
 * row. -1 means the move leaves the view.
 */
public class ViewNavigation {
    public static int getNextVisualPosition(View v, int pos, Position.Bias b, Shape a, int direction,
        Position.Bias[] biasRet) throws BadLocationException {
        int n = v.getViewCount();
        if (n == 0) {
            return -1;
        }
        boolean backward = direction == SwingConstants.NORTH || direction == SwingConstants.WEST;
        boolean vertical = direction == SwingConstants.NORTH || direction == SwingConstants.SOUTH;
        boolean acrossOnly = vertical && v instanceof BoxView && ((BoxView) v).getAxis() == View.X_AXIS;

        int index;
        if (pos == -1) {
            index = backward ? n - 1 : 0;
        } else {
            index = v.getViewIndex(pos, b);
            if (index < 0) {
                index = Math.min(n - 1, Math.max(0, v.getViewIndex(Math.max(v.getStartOffset(), pos - 1), b)));
            }
        }
        while (index >= 0 && index < n) {
            Shape childAlloc = v.getChildAllocation(index, a);
            int next = v.getView(index).getNextVisualPositionFrom(pos, b, childAlloc, direction, biasRet);
            if (next != -1) {
                return next;
            }
            if (acrossOnly) {
                break;
            }
            index += backward ? -1 : 1;
            pos = -1;
        }
        return -1;
    }
}
