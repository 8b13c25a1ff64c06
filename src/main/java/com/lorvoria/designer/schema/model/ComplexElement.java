/*
 * Models an element whose content is a sequence of child elements, kept in one list beside the
 * attributes the base class holds. It is built either by name or from a Xerces element
 * declaration, whose model group is flattened into direct children, nested groups included.
 * addChild, insertChild and removeChild read the child's model index before changing the list and
 * pass it to setParent, which tells the tree model; toString writes the element and its children
 * as XML Schema text.
 */
package com.lorvoria.designer.schema.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTerm;

/**
 * An element holding child elements, written as a sequence.
 */
public class ComplexElement extends ElementBase
{
    private List children = new ArrayList();

    public ComplexElement(String name)
    {
        super(name);
    }

    ComplexElement(XSElementDeclaration xse)
    {
        super(xse);

        // The cast assumes the declaration has a complex type; a null particle, as for empty
        // content, leaves the element with no children.
        XSParticle particle = ((XSComplexTypeDefinition)xse.getTypeDefinition()).getParticle();

        if(particle != null)
            addParticles(particle.getTerm());
    }

    /**
     * Adds the element terms of a model group, nested groups included, with their occurrence.
     */
    private void addParticles(XSTerm term)
    {
        // Wildcard terms are neither model groups nor element declarations, so they stop here and
        // add no child.
        if(!(term instanceof XSModelGroup))
            return;

        XSObjectList particles = ((XSModelGroup)term).getParticles();

        for(int i = 0; i < particles.getLength(); i++)
        {
            XSParticle particle = (XSParticle)particles.item(i);

            if(particle.getTerm() instanceof XSElementDeclaration)
            {
                ElementBase child = (ElementBase)SchemaTreeModel.createNode(particle.getTerm());
                child.setMinOccurs(particle.getMinOccurs());

                if(particle.getMaxOccursUnbounded())
                    child.setNillable(true);
                else
                    child.setMaxOccurs(particle.getMaxOccurs());

                addChild(child);
            }
            else
                addParticles(particle.getTerm());
        }
    }

    public int getType()
    {
        return 1;
    }

    public int getElementCount()
    {
        return children.size();
    }

    public ElementBase getElement(int index)
    {
        return (ElementBase)children.get(index);
    }

    public Iterator childIterator()
    {
        return children.iterator();
    }

    public void addChild(ElementBase child)
    {
        // Read before the add, while the model still finds the child under its old parent, so
        // setParent can report the removal at that index; it stays 0 when the child has no parent
        // or no model.
        int oldIndex = 0;

        if(child.getParent() != null && child.getModel() != null)
            oldIndex = child.getModel().getIndexOfChild(child.getParent(), child);

        children.add(child);
        child.setParent(this, oldIndex);
    }

    /**
     * index is a tree index, which counts the attributes first.
     */
    public void insertChild(int index, ElementBase child)
    {
        int oldIndex = 0;

        if(child.getParent() != null && child.getModel() != null)
            oldIndex = child.getModel().getIndexOfChild(child.getParent(), child);

        // With two attributes, tree index 3 becomes list position 1; an index below the attribute
        // count throws.
        children.add(index - getAttributeCount(), child);
        child.setParent(this, oldIndex);
    }

    public void removeChild(ElementBase child)
    {
        if(children.contains(child))
        {
            int index = 0;

            // The index must be taken before the removal, after which the model no longer finds
            // the child; a child not in the list is ignored.
            if(getModel() != null)
                index = getModel().getIndexOfChild(this, child);

            children.remove(child);
            child.setParent(null, index);
        }
    }

    void detach()
    {
        super.detach();

        // Each child is detached too, so no node of a removed subtree keeps its model.
        for(Iterator it = childIterator(); it.hasNext();)
            ((ElementBase)it.next()).detach();
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(startTag());
        sb.append("><xsd:complexType><xsd:sequence>");

        for(Iterator it = childIterator(); it.hasNext();)
            sb.append(it.next());

        sb.append("</xsd:sequence>");
        // Attribute declarations follow the sequence, since XML Schema places them after the
        // content model of a complex type.
        appendAttributes(sb);
        sb.append("</xsd:complexType></xsd:element>");
        return sb.toString();
    }
}
