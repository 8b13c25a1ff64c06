package com.lorvoria.editlive.java2.editor.xml.ui.highlight;

import java.awt.Color;

import javax.swing.text.DefaultHighlighter;

/**
 * Paints the range of one validation error in the color of its severity.
 */
public class ErrorHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter
{
    private Color color;

    public ErrorHighlightPainter(String message)
    {
        super(null);
    }

    public void setColor(Color color)
    {
        this.color = color;
    }

    public Color getColor()
    {
        return color;
    }
}
