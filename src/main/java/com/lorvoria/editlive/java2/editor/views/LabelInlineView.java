/*
 * An inline text view that reserves horizontal room for a leading label before its text and a
 * trailing label after it. It draws the labels at the allocation's edges and narrows the
 * allocation it passes to the superclass, so text, caret, hit tests and child allocations fall
 * between them. Two depth counters stop the adjustment from being applied twice when a superclass
 * method calls back into an overridden one. shiftForDecoration and adjustSpan each adjust only at
 * depth zero and increment their counter, and every caller must decrement it afterwards through
 * exitShift or exitMeasure. paint records the full allocation, which the click, hit-test and caret
 * methods use to locate the labels; the end offset is reachable with backward bias, which puts the
 * caret just left of the trailing label.
 */
package com.lorvoria.editlive.java2.editor.views;

import com.lorvoria.editlive.common.Refreshable;
import com.lorvoria.editlive.common.ValueComponent;
import com.lorvoria.editlive.java2.editor.EPane;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

public class LabelInlineView extends AnchorUnderlineView implements ValueComponent, Refreshable {
    /**
     * Nesting depth of shiftForDecoration; non-zero means the allocation passed down has already
     * been narrowed.
     */
    private int shiftDepth;
    private int measureDepth;

    private ImageLabelPainter decorator;
    /**
     * The last full allocation given to paint; it stays empty until the first paint.
     */
    private Rectangle allocation;

    public LabelInlineView(Element elem, ImageLabelPainter decorator) {
        super(elem);
        this.decorator = decorator;
        decorator.setView(this);
        allocation = new Rectangle();
    }

    public void setPropertiesFromAttributes() {
        super.setPropertiesFromAttributes();
        decorator.prepareImages(getContainer());
    }

    /**
     * Example: text preferring 80 pixels with labels 16 and 20 wide gives 116; the height is the
     * largest of the text and the two label heights.
     */
    public float getPreferredSpan(int axis) {
        float size = super.getPreferredSpan(axis);
        size = adjustSpan(axis, size);
        exitMeasure();
        return size;
    }

    private float adjustSpan(int axis, float span) {
        if (measureDepth == 0) {
            if (axis == X_AXIS) {
                span += decorator.getLeadingWidth() + decorator.getTrailingWidth();
            }
            else {
                span = Math.max(Math.max(decorator.getLeadingHeight(), decorator.getTrailingHeight()), span);
            }
        }
        measureDepth++;
        return span;
    }

    private void exitMeasure() {
        measureDepth--;
    }

    private void exitShift() {
        shiftDepth--;
    }

    public void paint(Graphics g, Shape s) {
        final Rectangle r = toRectangle(s);
        decorator.paintLeading(getContainer(), g, r.x, r.y);
        int x = r.x + r.width - decorator.getTrailingWidth();
        decorator.paintTrailing(getContainer(), g, x, r.y);
        // Recorded before shifting, because toRectangle returns a Rectangle argument itself and
        // shiftForDecoration then moves it in place.
        allocation.setBounds(r);
        super.paint(g, shiftForDecoration(s));
        exitShift();
    }

    public void setParent(final View parent) {
        super.setParent(parent);
        JTextPane pane = (JTextPane) getContainer();
        if (pane != null) {
            Container p = pane.getParent();
            while (p != null && !(p instanceof EPane)) {
                p = p.getParent();
            }
            if (p != null) {
                decorator.setCommandHandler(((EPane) p).getCommandHandler());
            }
        }
    }

    public void mouseClicked(MouseEvent e) {
        // Only clicks on the label areas reach the listener; clicks on the text are ignored.
        if (isNearStart(e.getX()) || isNearEnd(e.getX())) {
            decorator.handleMouse(e);
        }
    }

    private boolean isNearStart(float x) {
        return x < allocation.x + decorator.getLeadingWidth();
    }

    private boolean isNearEnd(float x) {
        return x > allocation.x + allocation.width - decorator.getTrailingWidth();
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    private Rectangle toRectangle(Shape s) {
        if (s instanceof Rectangle) {
            return (Rectangle) s;
        }
        return s.getBounds();
    }

    /**
     * Example: an allocation at x 10, width 100, with labels 16 and 20 becomes x 26, width 64.
     */
    private Shape shiftForDecoration(Shape a) {
        if (shiftDepth == 0) {
            Rectangle rect = toRectangle(a);
            rect.translate(decorator.getLeadingWidth(), 0);
            rect.setSize(rect.width - (decorator.getLeadingWidth() + decorator.getTrailingWidth()), rect.height);
            a = rect;
        }
        shiftDepth++;
        return a;
    }

    public Shape getChildAllocation(int index, Shape a) {
        Shape childAlloc = super.getChildAllocation(index, shiftForDecoration(a));
        exitShift();
        return childAlloc;
    }


    public int getNextVisualPositionFrom(int pos, Position.Bias bias, Shape s, int direction, Position.Bias[] biasRet) throws BadLocationException {
        int newPos;
        try {
            // The finally block keeps the depth balanced even when the superclass throws.
            newPos = super.getNextVisualPositionFrom(pos, bias, shiftForDecoration(s), direction, biasRet);
        }
        finally {
            exitShift();
        }
        // From the last character with no next position, move to the end
        // of the view with a backward bias.
        if (newPos == -1 && pos == getEndOffset() - 1) {
            biasRet[0] = Position.Bias.Backward;
            newPos = getEndOffset();
        }
        return newPos;
    }

    public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
        Shape shape;
        try {
            shape = super.modelToView(pos, shiftForDecoration(a), b);
        }
        finally {
            exitShift();
        }
        // A caret at the end with backward bias becomes a zero-width line, the allocation's full
        // height, just left of the trailing label.
        if (pos == getEndOffset() && b == Position.Bias.Backward) {
            final Rectangle caretRect = toRectangle(shape);
            caretRect.x = allocation.x + allocation.width - decorator.getTrailingWidth();
            caretRect.y = allocation.y;
            caretRect.width = 0;
            caretRect.height = allocation.height;
        }
        return shape;
    }

    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
        // A pixel over the trailing label maps to the end offset with backward bias, matching
        // modelToView.
        if (isNearEnd(x)) {
            bias[0] = Position.Bias.Backward;
            return getEndOffset();
        }
        int offset = super.viewToModel(x, y, shiftForDecoration(a), bias);
        exitShift();
        return offset;
    }

    /**
     * Views are equal when their painters are, that is when they share the same label icon and
     * text instances, whatever their elements.
     */
    public boolean equals(Object o) {
        if (o instanceof LabelInlineView) {
            LabelInlineView that = (LabelInlineView) o;
            return decorator.equals(that.decorator);
        }
        return false;
    }

    public int hashCode() {
        return decorator.hashCode();
    }

    public Cursor getCursorForView() {
        return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }
}
