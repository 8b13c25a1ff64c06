package com.lorvoria.editlive.java2.editor.xml.ui.views;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Thin grey frame with a small inner margin, drawn around the text components of form fields.
 */
public class FieldBorder implements Border {
    private static final Insets INSETS = new Insets(2, 3, 2, 3);

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.setColor(Color.gray);
        g.drawRect(x, y, width - 1, height - 1);
    }

    public Insets getBorderInsets(Component c) {
        return (Insets) INSETS.clone();
    }

    public boolean isBorderOpaque() {
        return false;
    }
}
