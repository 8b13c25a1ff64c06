package com.lorvoria.editlive.java2.editor.views;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * Takes the place of a row child that holds no table cell. It has no size and paints nothing;
 * all of its positions map to its left edge.
 */
public class PlaceholderView extends View {
    public PlaceholderView(Element elem) {
        super(elem);
    }

    public float getPreferredSpan(int axis) {
        return 0;
    }

    public void paint(Graphics g, Shape allocation) {
    }

    public Shape modelToView(int pos, Shape a, Position.Bias b) {
        Rectangle r = a.getBounds();
        return new Rectangle(r.x, r.y, 0, r.height);
    }

    public int viewToModel(float x, float y, Shape a, Position.Bias[] biasReturn) {
        biasReturn[0] = Position.Bias.Forward;
        return getStartOffset();
    }
}
