/*
 * Draws and caches an image strip of node controls for a schema node, which the button views paint
 * and use for sizing. The strip always holds a remove icon, and for non-optional nodes it also
 * holds an insert icon and an insertMessage label. createButtons redraws only when the node's name
 * or its optional or repeating flag differs from the cached values. destroyButtons clears the
 * image and sets both sizes to zero, which removes the strip from the views' layout. The two icons
 * are static, so every instance shares them once they are loaded.
 */
package com.lorvoria.designer.layout.eljviews;

import com.lorvoria.designer.schema.model.SchemaNode;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Transparency;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class ButtonUtils {

    private static final int PADDING = 4; // the spacing between the 2 icons and text

    /**
     * Stays null until createButtons runs, and becomes null again after destroyButtons.
     */
    private Image buttons = null;

    /**
     * Together with optional and repeating, this is the cache key that createButtons checks before
     * redrawing.
     */
    private String nodeName;
    private boolean optional;
    private boolean repeating;
    private Font font;
    private FontMetrics fontMetrics;

    /**
     * Both sizes stay zero while there is no strip.
     */
    private int buttonHeight = 0;
    private int buttonWidth = 0;

    private static Icon insertIcon;
    private static Icon removeIcon;

    public ButtonUtils() { }

    public void destroyButtons() {
        buttonHeight = 0;
        buttonWidth = 0;
        buttons = null;
        nodeName = null;
    }

    public void createButtons(Container container, SchemaNode node) {
        // Rebuilds only when there is no image or the node name, optional or repeating flag differs.
        if (buttons == null || !node.getName().equals(nodeName) || node.isOptional() != optional || node.isRepeating() != repeating) {
            nodeName = node.getName();
            optional = node.isOptional();
            repeating = node.isRepeating();

            initFonts(container);
            // The label is a Languages string looked up with the node name, and its width is
            // measured with the cached metrics.
            String insertMessage = Languages.getString(1020, nodeName);
            int addNodeWidth = SwingUtilities.computeStringWidth(fontMetrics, insertMessage);
            buttonHeight = fontMetrics.getHeight();

            if (insertIcon == null) {
                insertIcon = new ImageIcon(getClass().getResource("/com/lorvoria/editlive/java2/editor/images/insertAfter16.gif"));
            }
            int insertButtonWidth = addNodeWidth + insertIcon.getIconWidth();
            buttonHeight = Math.max(insertIcon.getIconHeight(), buttonHeight);

            int removeButtonWidth = 0;

            if (removeIcon == null) {
                removeIcon = new ImageIcon(getClass().getResource("/com/lorvoria/editlive/java2/editor/images/remove16.gif"));
            }
            removeButtonWidth += removeIcon.getIconWidth();

            // An optional node shows only the remove icon, and its height replaces the font-based
            // height. Otherwise the height is the tallest of the text and the two icons. With
            // 16-pixel icons, a 15-pixel line height and a 60-pixel label, the width is
            // 60+16+16+4+2 = 98 and the height is 16. An optional node's width is 16+2 = 18.
            if (node.isOptional()) {
                // just stick remove button in
                buttonHeight = removeIcon.getIconHeight();
                buttonWidth = removeButtonWidth + 2;
            } else {
                buttonHeight = Math.max(removeIcon.getIconHeight(), buttonHeight);
                buttonWidth = insertButtonWidth + removeButtonWidth + ButtonUtils.PADDING + 2;
            }

            // Adds one pixel above and below, because icons are painted at y=1. The 16-pixel
            // example becomes 18 tall.
            buttonHeight += 2;

            GraphicsConfiguration graphicsConfig = null;
            if (container != null) {
                graphicsConfig = container.getGraphicsConfiguration();
            }
            // This falls back to the default screen when there is no container, or when the
            // container has no configuration yet.
            if (graphicsConfig == null) {
                graphicsConfig = GraphicsEnvironment.getLocalGraphicsEnvironment().
                getDefaultScreenDevice().getDefaultConfiguration();
            }
            buttons = graphicsConfig.createCompatibleImage(buttonWidth, buttonHeight, Transparency.BITMASK);

            Graphics2D offscreen = (Graphics2D)buttons.getGraphics();
            offscreen.setColor(new Color(0, 0, 0, 0));
            offscreen.fillRect(0, 0, buttonWidth, buttonHeight);
            offscreen.setColor(Color.black);

            // Icons start at x=1, or at x=3 for repeating nodes.
            int x = 1;
            if (node.isRepeating()) {
                x += 2;
            }

            offscreen.setFont(font);
            offscreen.setColor(Color.blue);
            removeIcon.paintIcon(container, offscreen, x, 1);
            x += removeIcon.getIconWidth();

            if (!node.isOptional()) {

                insertIcon.paintIcon(container, offscreen, x, 1);
                x += insertIcon.getIconWidth();
                // The baseline is placed at 1 plus the maximum ascent, so the tops of the text and
                // the icons line up at y=1.
                offscreen.drawString(insertMessage, x, 1 + fontMetrics.getMaxAscent());
                x += addNodeWidth + ButtonUtils.PADDING;

            }
            offscreen.dispose();
        }
    }

    /**
     * The font is taken from the first container seen, which must be non-null on that call. Later
     * containers do not change the font or its metrics.
     */
    private void initFonts(Container container) {
        if (font == null) {
            font = container.getFont();
        }
        if (fontMetrics == null) {
            fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
        }
    }


    public int getButtonHeight() {
        return buttonHeight;
    }

    public Image getButtons() {
        return buttons;
    }

    public int getButtonWidth() {
        return buttonWidth;
    }

    public Font getFont() {
        return font;
    }

}
