package com.lorvoria.editlive.java2.editor.html;

import com.lorvoria.editlive.java2.editor.markers.Marker;

import javax.swing.text.Element;
import javax.swing.text.html.HTML;

/**
 * The comment held by a comment element of the view. Marker comments are keyed by the id of the
 * source node they mark.
 */
public class CommentData
{
    private String key;

    public CommentData(Element element)
    {
        Object text = element.getAttributes().getAttribute(HTML.Attribute.COMMENT);
        if (text != null)
        {
            Marker marker = new Marker(text.toString());
            if (marker.isMarker() && !marker.getId().equals("")) key = marker.getId();
        }
    }

    public boolean hasKey()
    {
        return key != null;
    }

    public String getKey()
    {
        return key;
    }
}
