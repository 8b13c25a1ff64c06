package com.lorvoria.editlive.java2.editor.views;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * Extra decorations of an inline run, painted over its text. No decoration kind is defined for
 * the editor, so there is nothing to update or paint.
 */
public class DecorationPainter {
    public DecorationPainter(Element element, View view) {
    }

    public void updateDecorations() {
    }

    public void paintDecorations(Graphics g, Rectangle alloc) {
    }
}
