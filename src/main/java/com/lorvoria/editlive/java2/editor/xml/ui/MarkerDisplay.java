package com.lorvoria.editlive.java2.editor.xml.ui;

import com.lorvoria.editlive.java2.editor.markers.Marker;

import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Makes the display of a marked value in the rendered view.
 */
public class MarkerDisplay
{
    /**
     * An eljmarker element (the value output by the view for a node) is replaced by a span that
     * holds the value (a no-break space when empty), so the value can be edited in place; the span
     * is returned. Text nodes are shown as they are, and null is returned for them.
     */
    public static Node createDisplay(XSTypeDefinition type, Node node, String id, Marker marker)
    {
        if (node.getNodeType() != Node.ELEMENT_NODE) return null;

        Element span = node.getOwnerDocument().createElement("span");
        while (node.getFirstChild() != null)
        {
            span.appendChild(node.getFirstChild());
        }
        // An empty value keeps a place in the view, where its field is shown.
        if (span.getTextContent().equals("")) span.appendChild(node.getOwnerDocument().createTextNode("\u00a0"));
        node.getParentNode().replaceChild(span, node);
        return span;
    }
}
