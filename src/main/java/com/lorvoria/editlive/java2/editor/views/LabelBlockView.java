/*
 * A vertical block view that stacks the painter's leading label above its children and the
 * trailing label below them. It adds both label heights to its height requirements and keeps its
 * width at least that of the wider label. Layout squeezes the children into the remaining height
 * and moves them down by the leading height. Paint draws the labels at the top and bottom edges
 * after the children. setParent finds the enclosing EPane and hands its command handler to the
 * painter, and clicks go to the painter's listener.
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
import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

public class LabelBlockView extends BlockViewBase implements ValueComponent, Refreshable {
    private ImageLabelPainter decorator;

    public LabelBlockView(Element elem, ImageLabelPainter decorator) {
        super(elem, Y_AXIS);
        this.decorator = decorator;
        // The painter keeps this view to compare neighbouring characters' tag values when
        // preparing its images.
        decorator.setView(this);
    }

    public void setPropertiesFromAttributes() {
        super.setPropertiesFromAttributes();
        // Images are prepared on every attribute refresh, so the label sizes are ready before
        // requirements are computed.
        decorator.prepareImages(getContainer());
    }

    protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements result) {
        return adjustRequirements(axis, super.calculateMajorAxisRequirements(axis, result));
    }

    protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements result) {
        return adjustRequirements(axis, super.calculateMinorAxisRequirements(axis, result));
    }

    /**
     * Example: labels 16 and 16 high over children preferring 40 give 72; for width, children at
     * 100 and a 50-pixel label stay at 100.
     */
    private SizeRequirements adjustRequirements(int axis, SizeRequirements size) {
        if (axis == Y_AXIS) {
            int additional = decorator.getLeadingHeight() + decorator.getTrailingHeight();
            size.minimum += additional;
            size.preferred += additional;
            size.maximum += additional;
        }
        else {
            int max = Math.max(decorator.getLeadingWidth(), decorator.getTrailingWidth());
            size.minimum = Math.max(size.minimum, max);
            size.preferred = Math.max(size.preferred, max);
            size.maximum = Math.max(size.maximum, max);
        }
        return size;
    }

    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        if (axis == Y_AXIS) {
            // Example: a target height of 100 with labels 16 and 16 lays the children out in 68
            // pixels starting at offset 16.
            super.layoutMajorAxis(targetSpan - (decorator.getLeadingHeight() + decorator.getTrailingHeight()), axis, offsets, spans);
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] += decorator.getLeadingHeight();
            }
        }
        else {
            super.layoutMajorAxis(targetSpan, axis, offsets, spans);
        }
    }

    public void paint(Graphics g, Shape s) {
        super.paint(g, s);
        Rectangle r;
        if (s instanceof Rectangle) {
            r = (Rectangle) s;
        }
        else {
            r = s.getBounds();
        }
        decorator.paintLeading(getContainer(), g, r.x, r.y);
        // The trailing label sits flush against the bottom edge of the allocation.
        int y = r.y + r.height - decorator.getTrailingHeight();
        decorator.paintTrailing(getContainer(), g, r.x, y);
    }

    public void setParent(final View parent) {
        super.setParent(parent);
        // Walks AWT parents to the first EPane; when there is none, the painter's command handler
        // stays unset.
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
        decorator.handleMouse(e);
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
        return super.viewToModel(x, y, a, bias);
    }

    /**
     * An arrow cursor is shown instead of the text cursor.
     */
    public Cursor getCursorForView() {
        return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }
}
