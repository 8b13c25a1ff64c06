package com.lorvoria.editlive.java2.editor.xml.ui.highlight;

import java.awt.Color;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * Highlighter that paints each validation error in its own colour.
 */
public class ErrorHighlighter extends DefaultHighlighter
{
    /**
     * Highlights are painted over their whole range before the views, so that they also show
     * behind the fields of the view, which paint no layered highlights.
     */
    public ErrorHighlighter()
    {
        setDrawsLayeredHighlights(false);
    }

    public Object addColoredHighlight(int start, int end, Color color, Highlighter.HighlightPainter painter)
        throws BadLocationException
    {
        if (painter instanceof ErrorHighlightPainter)
        {
            ((ErrorHighlightPainter) painter).setColor(color);
        }
        return addHighlight(start, end, painter);
    }
}
