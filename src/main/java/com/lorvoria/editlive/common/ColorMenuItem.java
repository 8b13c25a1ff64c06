package com.lorvoria.editlive.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;

/**
 * A menu entry of a colour list: the colour's text (such as "#ff0000") beside a swatch of it.
 */
public class ColorMenuItem extends JCheckBoxMenuItem
{
    public ColorMenuItem(String color)
    {
        super(color);
        try
        {
            setIcon(new Swatch(Color.decode(color)));
        }
        catch (NumberFormatException e)
        {
            // Not a "#rrggbb" value: the text alone is shown.
        }
    }

    private static class Swatch implements Icon
    {
        private final Color color;

        Swatch(Color color)
        {
            this.color = color;
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            g.setColor(color);
            g.fillRect(x, y, getIconWidth(), getIconHeight());
            g.setColor(Color.gray);
            g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
        }

        public int getIconWidth()
        {
            return 12;
        }

        public int getIconHeight()
        {
            return 12;
        }
    }
}
