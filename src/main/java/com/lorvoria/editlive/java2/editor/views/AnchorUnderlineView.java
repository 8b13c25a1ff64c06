/*
 * An inline HTML view that draws a dotted blue underline under named anchors and hands any further
 * decoration to a decoration painter after the text is drawn. A named anchor is an A tag that has
 * a NAME but no HREF. setPropertiesFromAttributes recomputes the named-anchor flag and refreshes
 * the decorations whenever attributes change, and paint reads that flag. viewToModel hit-tests by
 * walking character widths through getOffsetAtPixel. getNextVisualPositionFrom moves the caret one
 * character at a time inside the view and returns -1 when the move has to leave it; up and down
 * moves go through viewToModel.
 */
package com.lorvoria.editlive.java2.editor.views;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.TabExpander;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.InlineView;

public class AnchorUnderlineView extends InlineView {
    /**
     * When non-null this overrides the inherited foreground; setPropertiesFromAttributes clears it
     * to null on every attribute refresh.
     */
    private Color foreground = null;
    private Element element;
    /**
     * True only when the element's A attribute set has a NAME and no HREF; set in
     * setPropertiesFromAttributes and read by paint.
     */
    private boolean namedAnchor = false;
    /**
     * Built in the constructor from the element; setPropertiesFromAttributes checks it for null,
     * so a refresh that runs before the constructor assigns it skips the decoration update.
     */
    private DecorationPainter decorations;

    public AnchorUnderlineView(Element element) {
        super(element);
        this.element = element;
        decorations = new DecorationPainter(this.element, this);
    }

    public Color getForeground() {
        if (foreground != null) {
            return foreground;
        }
        else {
            return super.getForeground();
        }
    }

    /**
     * Only x matters: the pixel is measured from the allocation's left edge, with rounding, so a
     * click past the middle of a character lands after it. The bias is always forward.
     */
    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
        GlyphView v = this;

        FontMetrics metrics = getFontMetrics();
        Rectangle alloc;
        if (a instanceof Rectangle) {
            alloc = (Rectangle) a;
        }
        else {
            alloc = a.getBounds();
        }
        int p0 = v.getStartOffset();
        int p1 = v.getEndOffset();
        TabExpander expander = v.getTabExpander();
        Segment s = v.getText(p0, p1);
        p0 = p0 + getOffsetAtPixel(s, metrics, alloc.x, (int) x, expander, p0, true);
        // Example: for a view covering 10..15, a click right of the last glyph makes
        // getOffsetAtPixel return the full count 5, so p0 becomes 15; it is pulled back to 14.
        if (p0 == p1) {
            // Don't allow an exact hit if we are at the end.
            p0 -= 1;
        }

        bias[0] = Position.Bias.Forward;
        return p0;
    }

    /**
     * Returns the offset within the segment of the character under the given pixel position.
     */
    public static final int getOffsetAtPixel(Segment s, FontMetrics metrics, int x, int pixelPosition, TabExpander expander, int startOffset, boolean round) {
        // Pixels at or left of the view's left edge map to offset 0 without measuring.
        if (x >= pixelPosition) {
            return 0;
        }

        int currentX = x;
        int nextX = currentX;

        char[] txt = s.array;
        int txtOffset = s.offset;
        int n = s.count;
        int txtEnd = s.offset + s.count;
        for (int i = s.offset; i < txtEnd; i++) {
            if (txt[i] == '\t') {
                if (expander != null) {
                    // The expander gets the tab's document offset (startOffset plus its index in
                    // the segment) so tab stops line up with the surrounding text.
                    nextX = (int) expander.nextTabStop(nextX, startOffset + i - txtOffset);
                }
                else {
                    nextX += metrics.charWidth(' ');
                }
            }
            else {
                nextX += metrics.charWidth(txt[i]);
            }
            if ((pixelPosition >= currentX) && (pixelPosition < nextX)) {
                // found hit location
                if (round) {
                    // round to the closest character
                    int ch1 = pixelPosition - currentX;
                    int ch2 = nextX - pixelPosition;
                    // Rounding example: a character spanning x 20..30 clicked at 26 gives ch1 6
                    // and ch2 4, so the offset after it is returned; a click at 24 gives 4 and 6,
                    // so the offset before it is returned.
                    if (ch1 >= ch2) {
                        return i - txtOffset + 1;
                    }
                    else {
                        return i - txtOffset;
                    }
                }
                else {
                    return i - txtOffset;
                }
            }
            // This character's right edge becomes the next one's left edge; if no character
            // contains the pixel, the loop ends and the full count is returned, which is the
            // position after the last character.
            currentX = nextX;
        }
        // didn't find hit location
        return n;
    }

    /*
     * Moves within this view; up and down use the caret's magic position.
     */
    public int getNextVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet) throws BadLocationException {
        View v = this;
        int startOffset = v.getStartOffset();
        int endOffset = v.getEndOffset();

        // A result of -1 means there is no position inside this view in that direction, and the
        // move is left to the caller.
        switch (direction) {
        case NORTH:
        case SOUTH:
            // pos -1 means the caret is entering this view from another line, so the caret's magic
            // x decides where it lands.
            if (pos == -1) {
                JTextComponent text = (JTextComponent) v.getContainer();
                if (text instanceof JTextComponent) {
                    Point magicPoint;
                    Caret caret = (text != null) ? text.getCaret() : null;
                    magicPoint = (caret != null) ? caret.getMagicCaretPosition() : null;
                    if (magicPoint == null) {
                        biasRet[0] = Position.Bias.Forward;
                        return startOffset;
                    }
                    else {
                        Rectangle alloc;
                        if (a instanceof Rectangle) {
                            alloc = (Rectangle) a;
                        }
                        else {
                            alloc = a.getBounds();
                        }

                        // The magic x is hit-tested at the allocation's top only when it falls
                        // within this view's width; otherwise the case falls through to -1.
                        if ((magicPoint.x >= alloc.x) && (magicPoint.x < (alloc.x + alloc.width))) {
                            return v.viewToModel(magicPoint.x, alloc.y, a, biasRet);
                        }
                    }
                }
                else {
                    return pos;
                }
            }
            break;
        case EAST:
            // A view starting at the document's length holds no characters, so the only move
            // allowed is entering it at its start.
            if (startOffset == v.getDocument().getLength()) {
                if (pos == -1) {
                    biasRet[0] = Position.Bias.Forward;
                    return startOffset;
                }
            }
            else {
                if (pos == -1) {
                    biasRet[0] = Position.Bias.Forward;
                    return startOffset;
                }
                else if (pos != endOffset) {
                    // From the second-to-last offset the method returns -1 rather than the end
                    // offset, so moving right never stops on the end offset from inside. Example:
                    // for a view covering 10..15, pos 13 gives 14, while pos 14 gives -1.
                    // LabelInlineView builds on this -1.
                    if ((pos + 1) == endOffset) {
                        return -1;
                    }
                    biasRet[0] = Position.Bias.Forward;
                    return pos + 1;
                }
            }
            break;
        case WEST:
            if (startOffset == v.getDocument().getLength()) {
                if (pos == -1) {
                    biasRet[0] = Position.Bias.Forward;
                    return startOffset;
                }
            }
            else {
                if (pos == -1) {
                    biasRet[0] = Position.Bias.Forward;
                    // Entering from the right lands on endOffset - 1, so the end offset is not
                    // reachable this way either; at startOffset the move returns -1.
                    return endOffset - 1;
                }
                else if (pos != startOffset) {
                    biasRet[0] = Position.Bias.Forward;
                    return pos - 1;
                }
            }
            break;
        default:
            throw new IllegalArgumentException("Bad direction: " + direction);
        }
        return -1;
    }

    protected void setPropertiesFromAttributes() {
        // Clearing the override before the superclass runs means getForeground then returns the
        // superclass value.
        foreground = null;
        super.setPropertiesFromAttributes();
        if (decorations != null) {
            decorations.updateDecorations();
        }
        // The A tag is stored as a nested attribute set on the character element; without one,
        // namedAnchor is false.
        AttributeSet attr = (AttributeSet) element.getAttributes().getAttribute(HTML.Tag.A);
        namedAnchor = attr != null && attr.getAttribute(HTML.Attribute.HREF) == null
            && attr.getAttribute(HTML.Attribute.NAME) != null;
    }

    /*
     Named anchors get a dotted blue underline.
    */
    public void paint(Graphics g, Shape a) {
        int x;
        int y;

        // Get initial values
        Rectangle rect = (a instanceof Rectangle) ? (Rectangle) a : a.getBounds();

        // Text is painted first so the underline is drawn over it.
        super.paint(g, rect);

        if (namedAnchor) {
            int start = getStartOffset();
            int end = getEndOffset();
            View parent = getParent();
            // When this view ends where its parent ends, trailing whitespace is trimmed from the
            // underlined range. Example: for "top  " the end moves back by 2, so only "top" is
            // underlined.
            if (parent != null && parent.getEndOffset() == end) {
                Segment s = getText(start, end);
                while (s.count > 0 && Character.isWhitespace(s.array[s.offset + s.count - 1])) {
                    end -= 1;
                    s.count -= 1;
                }
            }

            x = rect.x;
            int startOffset = getStartOffset();

            if (startOffset != start) {
                int leadWidth = (int) getGlyphPainter().getSpan(this, startOffset, start, getTabExpander(), x);
                x += leadWidth;
            }
            int underlineWidth = (int) getGlyphPainter().getSpan(this, start, end, getTabExpander(), x);
            // The underline sits one pixel below the baseline: allocation bottom minus the glyph
            // descent, plus 1.
            y = rect.y + rect.height - (int) getGlyphPainter().getDescent(this);
            y += 1; // 1 pixel lower than bottom of text

            Graphics2D graphics = (Graphics2D) g;
            graphics.setColor(Color.blue);

            // The original stroke is saved and put back after the line so later painting is not
            // dotted; the pattern is 3 pixels drawn, 3 pixels skipped.
            Stroke s = graphics.getStroke();
            float[] pattern = {3.0f,3.0f};
            graphics.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 0f, pattern, 0.0f));
            graphics.drawLine(x, y, x + underlineWidth, y);
            graphics.setStroke(s);
        }
        // Decorations are painted for every view, not only for named anchors, and last, so they
        // lie on top of the text and the underline.
        decorations.paintDecorations(g, rect);
    }
}
