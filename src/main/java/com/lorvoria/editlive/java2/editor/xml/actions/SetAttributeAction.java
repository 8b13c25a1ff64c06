/*
 * Sets an attribute, named at construction, on an element taken either from the constructor's node
 * or from an id lookup. The name is split at its last colon into namespace and local name, and a
 * leading "@" is dropped from the local name. The document manager creates the attribute, and
 * setAttributeNodeNS adds it to the element, replacing any attribute with the same namespace and
 * local name.
 */
package com.lorvoria.editlive.java2.editor.xml.actions;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.XMLAction;
import com.lorvoria.editlive.java2.editor.xml.XmlDocumentManager;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Action to modify an attribute on an existing node. Handles when an attribute already exists.
 */
public class SetAttributeAction implements XMLAction
{
    /**
     * Set only by a String spec; when it is null or empty, execute does nothing and returns false.
     */
    private String attributeName = null;
    /**
     * Resolved once at construction; when null, each execute looks the element up by id instead.
     */
    private Element element = null;

    public SetAttributeAction(Object spec)
    {
        if(spec instanceof String)
        {
            attributeName = (String)spec;
        }
        else if(spec instanceof Element)   // Element node
        {
            element = (Element)spec;
        }
        else if(spec instanceof Attr)   // Attribute node
        {
            element = ((Attr)spec).getOwnerElement();
        }
        else if(spec instanceof Node)   // Any other node: use the enclosing element
        {
            Node n = (Node)spec;
            // Climbs to the nearest element ancestor; if there is none, element stays null and the
            // id lookup is used.
            while(n != null && n.getNodeType() != Node.ELEMENT_NODE)
            {
                n = n.getParentNode();
            }
            element = (Element)n;
        }
    }

    public boolean execute(javax.swing.JComponent comp, EditorCommandHandler handler, java.util.List params)
    {
        // Requires a String as the first parameter; otherwise it returns false before any lookup.
        if(params.size() == 0 || !(params.get(0) instanceof String))
            return false;

        String nodeId = (String)params.get(0);

        if(nodeId != null)
        {
            XmlDocumentManager xd = handler.getXmlManager();

            // A fixed element takes precedence, but a non-null id is still needed to get here.
            Element e = element;
            if(e == null)
                e = xd.getElementById(nodeId);

            if(e != null)
            {
                if(attributeName != null && !attributeName.equals(""))
                {
                    String namespace = null;
                    String name = attributeName;

                    // split at the last colon into namespace and local name
                    if(attributeName.indexOf(":") >= 0)
                    {
                        // Example: "urn:x:lang" has its last colon at 5,
                        // giving namespace "urn:x" and name "lang".
                        int lastColon = attributeName.lastIndexOf(":");
                        namespace = attributeName.substring(0, lastColon);
                        name = attributeName.substring(lastColon +1, attributeName.length());
                        // Two quote characters as the prefix mean no namespace.
                        if(namespace.equals("\"\""))
                            namespace = null;
                    }

                    // Stripped after the split, so both "ns:@lang" and "@lang" end with the local
                    // name "lang".
                    if(name.startsWith("@"))
                        name = name.substring(1);

                    // Created with e as context; setAttributeNodeNS then replaces any existing
                    // attribute of that namespace and local name, which is how an existing
                    // attribute is handled.
                    Attr a = xd.createAttribute(namespace, name, e);
                    e.setAttributeNodeNS(a);

                    return true;
                }
            }
            else
            {
                log.debug("Could not find node: " + nodeId);
            }
        }

        return false;
    }

    public void reset()
    {
    }

    public boolean isEnabled()
    {
        return true;
    }
}
