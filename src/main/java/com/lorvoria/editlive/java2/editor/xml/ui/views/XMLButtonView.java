/*
 * Renders a button element inline in the HTML pane and lets a double-click open its properties. A
 * single JButton is never added to the pane. A CellRendererPane stamps it into the view's
 * rectangle on each paint. setParent attaches that pane to the host container and removes it
 * again. Layout sizes the view from the button's preferred size after re-reading the label, and
 * the element occupies its range as one unit for caret mapping.
 */
package com.lorvoria.editlive.java2.editor.xml.ui.views;

import com.lorvoria.editlive.EditLiveBean;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.ValueComponent;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Graphics;
import java.awt.Shape;
import java.awt.event.MouseEvent;

import javax.swing.CellRendererPane;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

/**
 * Shows a button element as a push button labelled with its text attribute. A double-click asks
 * the editor for the element's properties (custom properties dialog for the "button" tag).
 */
public class XMLButtonView extends View implements ValueComponent {
    /**
     * Hosts the stamped button so painting does not need the button to be a real child of the text
     * component.
     */
    private final CellRendererPane rendererPane = new CellRendererPane();
    private final JButton button = new JButton();

    public XMLButtonView(Element elem, Object params) {
        super(elem);
    }

    private void updateText() {
        // The HTML parser keeps a known attribute name such as "text" under its HTML.Attribute.
        Object text = getElement().getAttributes().getAttribute(HTML.Attribute.TEXT);
        if (text == null) {
            text = getElement().getAttributes().getAttribute("text");
        }
        // A blank label becomes a space so the button keeps the height of a button with text.
        button.setText(text == null || text.toString().length() == 0 ? " " : text.toString());
    }

    public void setParent(View p) {
        // The renderer pane is removed before super.setParent(null), because getContainer goes
        // through the parent and returns null once it is cleared.
        if (p == null && getContainer() != null) {
            getContainer().remove(rendererPane);
        }
        super.setParent(p);
        if (p != null && getContainer() != null) {
            getContainer().add(rendererPane);
            updateText();
        }
    }

    public float getPreferredSpan(int axis) {
        // The label is refreshed here so attribute edits change the size on the next layout.
        updateText();
        Dimension size = button.getPreferredSize();
        return axis == View.X_AXIS ? size.width : size.height;
    }

    public void paint(Graphics g, Shape a) {
        Rectangle r = a.getBounds();
        rendererPane.paintComponent(g, button, getContainer(), r.x, r.y, r.width, r.height, true);
    }

    public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
        if (pos < getStartOffset() || pos > getEndOffset()) {
            throw new BadLocationException("" + pos + " not in range " + getStartOffset() + "," + getEndOffset(), pos);
        }
        Rectangle bounds = a.getBounds();
        // The caret sits at the left edge, or at the right edge for the end offset; for bounds
        // x=10, width=40 at the end offset this gives x=50, width=0.
        if (pos == getEndOffset()) {
            bounds.x += bounds.width;
        }
        bounds.width = 0;
        return bounds;
    }

    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
        // Any point inside maps to the start offset, so the whole button acts as a single caret
        // position.
        bias[0] = Position.Bias.Forward;
        return getStartOffset();
    }

    public void mouseClicked(MouseEvent e) {
        Container c = getContainer();
        if (e.getClickCount() == 2 && !e.isPopupTrigger() && c != null) {
            EditLiveBean bean = (EditLiveBean) SwingUtilities.getAncestorOfClass(EditLiveBean.class, c);
            if (bean != null) {
                // Moving the caret to the element first makes the dispatched command act on this
                // button.
                bean.getHtmlPane().setCaretPosition(getStartOffset());
                bean.dispatchEvent(new CommandEvent(this, 82, "button", 11));
            }
        }
    }

    /**
     * Only clicks act; the other mouse callbacks are left empty.
     */
    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public Cursor getCursorForView() {
        return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }
}
