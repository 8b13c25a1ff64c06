/*
 * An image view whose picture is the painter's leading label image rather than a loaded picture,
 * used for an element with no text content. loadImage prepares the label images, takes the leading
 * one and marks loading as finished and not failed, even when that image is null. setParent hands
 * the enclosing EPane's command handler to the painter, and clicks go to the painter's listener.
 */
package com.lorvoria.editlive.java2.editor.views;

import com.lorvoria.editlive.common.Refreshable;
import com.lorvoria.editlive.common.connection.ConnectionContext;
import com.lorvoria.editlive.common.ValueComponent;
import com.lorvoria.editlive.java2.editor.EPane;
import com.lorvoria.editlive.java2.editor.image.EditorImageView;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.JTextPane;
import javax.swing.text.Element;
import javax.swing.text.View;

public class LabelEmptyView extends EditorImageView implements ValueComponent, Refreshable {
    private ImageLabelPainter decorator;

    public LabelEmptyView(ConnectionContext context, Element elem, ImageLabelPainter decorator) {
        super(context, elem);
        this.decorator = decorator;
        decorator.setView(this);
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

    /**
     * Replaces the superclass loading entirely; nothing is fetched, and the image is ready as soon
     * as this returns.
     */
    public void loadImage() {
        decorator.prepareImages(getContainer());
        image = decorator.getLeadingImage();
        loaded = true;
        failed = false;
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

    public Cursor getCursorForView() {
        return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }
}
