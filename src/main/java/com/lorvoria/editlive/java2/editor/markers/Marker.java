package com.lorvoria.editlive.java2.editor.markers;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * One marker comment in the rendered view. The stylesheet transformxsl.xsl rewrites the user's
 * view so that its output carries comments of the form
 * <pre>
 *   eljmarker start type="annotation" id="lorvoriaID3#1" name="title" text="true" editable="true"
 *   eljmarker end type="annotation" id="lorvoriaID3#1"
 * </pre>
 * around the output made from each source node. The type is one of annotation (the output of a
 * node), synthetic (the end of an element's output, where its remove and insert buttons go),
 * optional (the place of an optional node that is not there, with applied, select and namespaces)
 * or xhtml (copied XHTML content). Any other comment is not a marker.
 */
public class Marker
{
    public static final String PREFIX = "eljmarker";

    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    private boolean marker;
    private boolean start;
    private Map attributes = new HashMap();

    public Marker(Node comment)
    {
        this(comment.getNodeValue());
    }

    public Marker(String text)
    {
        text = (text == null ? "" : text.trim());
        marker = text.startsWith(PREFIX + " ");
        if (!marker) return;
        start = text.startsWith(PREFIX + " start");
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find())
        {
            attributes.put(m.group(1), m.group(2));
        }
    }

    /**
     * The id of the source node, "" when the comment carries none.
     */
    public String getId()
    {
        String id = getAttribute("id");
        return (id == null ? "" : id);
    }

    public void setId(String id)
    {
        attributes.put("id", id);
    }

    public boolean isMarker()
    {
        return marker;
    }

    public boolean isStart()
    {
        return start;
    }

    public boolean isXhtml()
    {
        return "xhtml".equals(getAttribute("type"));
    }

    public boolean isAnnotation()
    {
        return "annotation".equals(getAttribute("type"));
    }

    public boolean isOptional()
    {
        return "optional".equals(getAttribute("type"));
    }

    public boolean isSynthetic()
    {
        return "synthetic".equals(getAttribute("type"));
    }

    public boolean isText()
    {
        return "true".equals(getAttribute("text"));
    }

    public boolean isEditable()
    {
        return "true".equals(getAttribute("editable"));
    }

    public String getElementName()
    {
        return getAttribute("name");
    }

    public String getAttribute(String name)
    {
        return (String) attributes.get(name);
    }
}
