/*
 * Holds what element nodes of the schema tree share: occurrence bounds, a nillable flag and an
 * ordered list of attribute nodes. The constructor that takes a Xerces element declaration fills
 * the attribute list through SchemaTreeModel.createNode when the declared type is complex. Setters
 * call nodeChanged only when the value really differs. startTag and appendAttributes supply pieces
 * of the schema text that a subclass writes out.
 */
package com.lorvoria.designer.schema.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSTypeDefinition;

public abstract class ElementBase extends SchemaNode
{
    /**
     * Both bounds default to 1, and startTag leaves a bound of 1 out of the output.
     */
    private int minOccurs = 1;
    private int maxOccurs = 1;
    private boolean nillable = false;

    /**
     * Attribute nodes in insertion order; SchemaTreeModel numbers them as the first children of
     * this element.
     */
    private List attributes = new ArrayList();

    public ElementBase(String name)
    {
        setName(name);
    }

    ElementBase(XSElementDeclaration xse)
    {
        this(xse.getName());
        XSTypeDefinition xsTypeDef = xse.getTypeDefinition();

        if(xsTypeDef.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE)
        {
            XSComplexTypeDefinition xsComplexTypeDef = (XSComplexTypeDefinition)xsTypeDef;
            XSObjectList xolAttributes = xsComplexTypeDef.getAttributeUses();

            // Each attribute use of the complex type becomes a SchemaAttribute child, in the order
            // Xerces lists them; an element of simple type gets no attributes.
            for(int i = 0; i < xolAttributes.getLength(); i++)
            {
                addAttribute((SchemaAttribute)SchemaTreeModel.createNode((XSAttributeUse)xolAttributes.item(i)));
            }
        }
    }

    public boolean isRepeating()
    {
        // A nillable element counts as repeating whatever its bounds, matching startTag, which
        // writes such an element as unbounded.
        return (getMaxOccurs() > 1 || isNillable());
    }

    public boolean isOptional()
    {
        return (getMinOccurs() < 1);
    }

    public void addAttribute(SchemaAttribute attrib)
    {
        int index = 0;

        // If the attribute already sits under a parent, its position there is looked up and passed
        // to setParent; an attribute with no parent gets 0.
        if(attrib.getParent() != null)
            index = attrib.getModel().getIndexOfChild(attrib.getParent(), attrib);

        attributes.add(attrib);
        attrib.setParent(this, index);
    }

    public boolean removeAttribute(SchemaAttribute attrib)
    {
        if(attributes.contains(attrib))
        {
            // The index is read before removal because getIndexOfChild throws once the attribute
            // is no longer in the list; with no model the index stays 0.
            int index = 0;

            if(getModel() != null)
                index = getModel().getIndexOfChild(this, attrib);

            boolean answer = attributes.remove(attrib);

            if(answer)
                attrib.setParent(null, index);

            return answer;
        }
        else
            return false;
    }

    public int getAttributeCount()
    {
        return attributes.size();
    }

    public Iterator attributeIterator()
    {
        return attributes.iterator();
    }

    public SchemaAttribute getAttribute(int index)
    {
        return (SchemaAttribute)attributes.get(index);
    }

    public int getMaxOccurs()
    {
        return maxOccurs;
    }

    public int getMinOccurs()
    {
        return minOccurs;
    }

    public void setMaxOccurs(int max)
    {
        int oldMax = maxOccurs;
        maxOccurs = max;

        // Setting the same value again fires nothing, so no tree event is sent for it.
        if(oldMax != max)
            nodeChanged();
    }

    public void setMinOccurs(int min)
    {
        int oldMin = minOccurs;
        minOccurs = min;

        if(oldMin != min)
            nodeChanged();

    }

    public boolean isNillable()
    {
        return nillable;
    }

    public void setNillable(boolean nillable)
    {
        boolean oldNillable = this.nillable;

        this.nillable = nillable;

        if(oldNillable != nillable)
            nodeChanged();
    }

    /**
     * The start of the element's declaration, up to its occurrence; unbounded counts as nillable.
     */
    String startTag()
    {
        StringBuffer sb = new StringBuffer("<xsd:element name=\"" + getName() + "\"");

        // Example: minOccurs 0, maxOccurs 3, not nillable gives <xsd:element name="n"
        // minOccurs="0" maxOccurs="3"; if nillable, maxOccurs="unbounded" replaces the 3. The tag
        // is left open for the caller to finish.
        if(getMinOccurs() != 1)
            sb.append(" minOccurs=\"" + getMinOccurs() + "\"");

        if(isNillable())
            sb.append(" maxOccurs=\"unbounded\"");
        else if(getMaxOccurs() != 1)
            sb.append(" maxOccurs=\"" + getMaxOccurs() + "\"");

        return sb.toString();
    }

    void appendAttributes(StringBuffer sb)
    {
        // Each attribute adds its own toString text, in list order.
        for(Iterator it = attributeIterator(); it.hasNext();)
            sb.append(it.next());
    }

    void detach()
    {
        // The element is detached first, then each of its attributes one by one.
        super.detach();

        Iterator it;
        if(attributes != null)
            for(it = attributeIterator(); it.hasNext();)
                ((SchemaAttribute)it.next()).detach();

    }
}
