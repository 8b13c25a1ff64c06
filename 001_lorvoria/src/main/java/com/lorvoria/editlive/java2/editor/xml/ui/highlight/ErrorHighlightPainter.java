package com.lorvoria.editlive.java2.editor.xml.ui.highlight;

import java.awt.Color;

import javax.swing.text.DefaultHighlighter;

/**
 * Paints the range of one validation error and keeps its message.
 */
public class ErrorHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter
{
    private String message;
    private Color color;

    public ErrorHighlightPainter(String message)
    {
        super(null);
        this.message = message;
    }

    public String getMessage()
    {
        return message;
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
