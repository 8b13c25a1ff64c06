package com.lorvoria.editlive.java2.editor.views.table;

import com.lorvoria.editlive.common.EditorCommandHandler;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;

import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * Spacing and block selection of a cell: the cell's insets are the spacing it is given plus its
 * CSS padding and border, and a selection covering the whole cell tints the cell.
 */
public class TableCellDelegate {
    private final View view;
    private Insets spacing = new Insets(0, 0, 0, 0);
    private Insets insets = new Insets(0, 0, 0, 0);

    public TableCellDelegate(EditorCommandHandler commandHandler, Element element, TableCellView view) {
        this.view = view;
    }

    public void setSpacing(Insets spacing) {
        this.spacing = spacing;
    }

    /** Recomputes the insets from the spacing and the cell's current style. */
    public void refresh() {
        StyleSheet ss = ((HTMLDocument) view.getDocument()).getStyleSheet();
        StyleSheet.BoxPainter painter = ss.getBoxPainter(ss.getViewAttributes(view));
        insets = new Insets(spacing.top + (int) painter.getInset(View.TOP, view),
            spacing.left + (int) painter.getInset(View.LEFT, view),
            spacing.bottom + (int) painter.getInset(View.BOTTOM, view),
            spacing.right + (int) painter.getInset(View.RIGHT, view));
    }

    public Insets getInsets() {
        return insets;
    }

    public void paintSelection(Graphics g, Shape allocation) {
        if (view.getContainer() instanceof JTextComponent) {
            JTextComponent text = (JTextComponent) view.getContainer();
            if (text.getSelectionStart() <= view.getStartOffset() && text.getSelectionEnd() >= view.getEndOffset()) {
                Color c = text.getSelectionColor();
                g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 100));
                ((Graphics2D) g).fill(allocation);
            }
        }
    }
}
