/*
 * Renders an optional leading and trailing label, each an icon and/or text, into cached
 * transparent images that the label views draw before and after their content; the views size
 * themselves from the cached widths and heights. prepareImages must run before sizing or painting.
 * Until it does, every size is zero and the paint methods draw nothing. A rendered image is kept
 * and not rendered again. When an attribute tag is given, a label is skipped wherever the
 * neighbouring character carries the same tag value, so adjacent runs of one value show a single
 * pair of labels. Clicks are forwarded to the LabelClickListener, and one command event stores a
 * map and notifies the command handler.
 */
package com.lorvoria.editlive.java2.editor.views;

import com.lorvoria.editlive.common.ActionTarget;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.CommandListener;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.LabelClickListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

/**
 * A class that renders a leading and trailing label cache and provides
 * necessary painting and event handling
 */
public class ImageLabelPainter implements CommandListener, ActionTarget {
    /**
     * Cached label sizes mirror the rendered images and are zero when a label has no image.
     */
    private int trailingHeight;
    private int trailingWidth;
    private BufferedImage trailingImage;
    private int leadingHeight;
    private int leadingWidth;
    private BufferedImage leadingImage;

    private Font font;
    private FontMetrics fontMetrics;

    private Icon leadingIcon;
    private String leadingText;
    private Icon trailingIcon;
    private String trailingText;

    /**
     * May be null, in which case clicks are ignored.
     */
    private LabelClickListener listener;
    private HTML.Tag attributeTag;
    private EditorCommandHandler commandHandler;
    private View view;
    private Map attributeMap;
    /**
     * Set from the constructor: true exactly when an attribute tag was given, enabling the
     * neighbour comparison in prepareImages.
     */
    private boolean useAttributes;

    /**
     * A painter for the given labels. With an attribute tag (an inline custom tag) the labels of
     * adjacent runs of one tag value are shown once, which needs the view set with setView.
     */
    public ImageLabelPainter(Icon leadingIcon, String leadingText, Icon trailingIcon, String trailingText,
        LabelClickListener listener, HTML.Tag attributeTag) {
        this.leadingIcon = leadingIcon;
        this.leadingText = leadingText;
        this.trailingIcon = trailingIcon;
        this.trailingText = trailingText;
        this.listener = listener;
        this.attributeTag = attributeTag;
        this.useAttributes = attributeTag != null;
    }

    /**
     * Required before prepareImages when an attribute tag is used; each label view calls it from
     * its constructor.
     */
    public void setView(View view) {
        this.view = view;
    }

    /**
     * The font is taken from the first component seen and kept afterwards. Components with other
     * fonts do not change it. Without a component the label font of the look and feel is used.
     */
    private void ensureFont(Component c) {
        if (font == null) {
            font = c != null ? c.getFont() : UIManager.getFont("Label.font");
        }
        if (fontMetrics == null) {
            fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
        }
    }

    /**
     * Example: a 16x16 icon with text 30 pixels wide and a font height of 15 gives 16 + 4 + 30 =
     * 50 by max(16, 15) = 16. With no icon and null or empty text, a dimension is zero and null is
     * returned.
     */
    private BufferedImage renderImage(Component c, GraphicsConfiguration gc, Icon icon, String label) {
        int iconW = 0;
        int iconH = 0;

        if (icon != null) {
            iconW = icon.getIconWidth();
            iconH = icon.getIconHeight();
        }

        int textW = 0;
        int textH = 0;
        if (label != null) {
            ensureFont(c);
            textW = SwingUtilities.computeStringWidth(fontMetrics, label);
            textH = fontMetrics.getHeight();
        }
        int xInset = 0;
        int yInset = 0;

        int w;
        int h = Math.max(iconH, textH);
        if (iconW > 0 && textW > 0) {
            w = iconW + 4 + textW;
        }
        else {
            w = iconW + textW;
        }
        if (w > 0 && h > 0) {
            // BITMASK transparency lets the background stay see-through while icon and text pixels
            // are opaque.
            BufferedImage image = gc.createCompatibleImage(w, h, Transparency.BITMASK);
            Graphics2D graphics = (Graphics2D) image.getGraphics();
            graphics.setColor(new Color(0, 0, 0, 0));
            graphics.setFont(font);
            graphics.fillRect(0, 0, w, h);

            int x = xInset;
            if (icon != null) {
                icon.paintIcon(c, graphics, 0, 0);
                x += iconW + 4;
            }
            if (label != null) {
                graphics.setColor(Color.black);
                // The text starts after the icon and its 4-pixel gap, with the baseline one pixel
                // below the font's maximum ascent.
                graphics.drawString(label, x, 1+fontMetrics.getMaxAscent());
            }
            graphics.dispose();
            return image;
        }
        return null;
    }

    public void prepareImages(Component c) {
        GraphicsConfiguration gc = null;
        boolean prepLead = true;
        boolean prepTrail = true;

        if (useAttributes) {
            DefaultStyledDocument doc = (DefaultStyledDocument) view.getDocument();
            // Reads the characters just before and just after this view, so the labels can be
            // omitted where the same tag value continues.
            AttributeSet leadAttr = doc.getCharacterElement(view.getStartOffset() - 1).getAttributes();
            AttributeSet trailAttr = doc.getCharacterElement(view.getEndOffset()).getAttributes();

            Object attr = view.getElement().getAttributes().getAttribute(attributeTag);

            // Example: two adjacent views with equal tag values give the first no trailing label
            // and the second no leading label.
            prepLead = !(leadAttr.getAttribute(attributeTag) != null
                && (leadAttr.getAttribute(attributeTag).equals(attr)));

            prepTrail = !(trailAttr.getAttribute(attributeTag) != null
                && (trailAttr.getAttribute(attributeTag).equals(attr)));
        }

        // The graphics configuration is looked up only when an image is still to be rendered; the
        // component's own one is used first, then the default screen's.
        if ((prepTrail && trailingImage == null) || (prepLead && leadingImage == null)) {
            if (c != null) {
                gc = c.getGraphicsConfiguration();
            }

            if (gc == null) {
                gc = (GraphicsEnvironment.getLocalGraphicsEnvironment()).getDefaultScreenDevice().getDefaultConfiguration();
            }
        }

        if (prepTrail && trailingImage == null) {
            // A null result leaves the image unset, so a later call tries to render it again.
            trailingImage = renderImage(c, gc, trailingIcon, trailingText);
            if (trailingImage != null) {
                trailingWidth = trailingImage.getWidth();
                trailingHeight = trailingImage.getHeight();
            }
            else {
                trailingWidth = trailingHeight = 0;
            }
        }
        if (prepLead && leadingImage == null) {
            leadingImage = renderImage(c, gc, leadingIcon, leadingText);
            if (leadingImage != null) {
                leadingWidth = leadingImage.getWidth();
                leadingHeight = leadingImage.getHeight();
            }
            else {
                leadingWidth = leadingHeight = 0;
            }
        }
    }

    public void paintLeading(Component component, Graphics g, int x, int y) {
        if (leadingImage != null) {
            g.drawImage(leadingImage, x, y, component);
        }
    }

    public void paintTrailing(Component component, Graphics g, int x, int y) {
        if (trailingImage != null) {
            g.drawImage(trailingImage, x, y, component);
        }
    }

    public void handleMouse(MouseEvent e) {
        if (listener != null) {
            listener.labelClicked(this, e);
        }
    }

    public int getTrailingHeight() {
        return trailingHeight;
    }

    public int getTrailingWidth() {
        return trailingWidth;
    }

    public int getLeadingHeight() {
        return leadingHeight;
    }

    public int getLeadingWidth() {
        return leadingWidth;
    }

    public Image getLeadingImage() {
        return leadingImage;
    }

    /**
     * Only command id 193 is handled; its value is stored as a map, and the change is reported to
     * the command handler, which the views pass in from setParent.
     */
    public void handleEvent(CommandEvent e) {
        int id = e.getCommandId();
        if (id == 193) {
            attributeMap = (Map) e.getValue();
            commandHandler.componentChanged(this);
        }
    }

    public void setCommandHandler(EditorCommandHandler commandHandler) {
        this.commandHandler = commandHandler;
    }

    /**
     * The four label parts are compared by reference, so painters are equal only when they share
     * the same icon and string instances; the listener and tag are ignored.
     */
    public boolean equals(Object obj) {
        if (obj instanceof ImageLabelPainter) {
            ImageLabelPainter that = (ImageLabelPainter) obj;
            return that.leadingIcon == this.leadingIcon
                && that.trailingIcon == this.trailingIcon
                && that.leadingText == this.leadingText
                && that.trailingText == this.trailingText;
        }
        return false;
    }

    /**
     * Identity hashes of the same four references keep hashCode consistent with equals.
     */
    public int hashCode() {
        return System.identityHashCode(leadingIcon) ^ System.identityHashCode(trailingIcon)
            ^ System.identityHashCode(leadingText) ^ System.identityHashCode(trailingText);
    }
}
