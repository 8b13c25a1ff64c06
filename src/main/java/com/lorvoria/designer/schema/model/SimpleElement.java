package com.lorvoria.designer.schema.model;

import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;

/**
 * An element holding a value of a data type, or XHTML content, and no child elements.
 */
public class SimpleElement extends ElementBase
    implements CopyNode
{
    private SchemaDataType dataType = SchemaDataType.DEFAULT_BASE_TYPE;

    private String defaultValue;

    public SimpleElement(String name)
    {
        super(name);
    }

    /**
     * The type is a simple type, a complex type with simple content, or a sequence of one
     * wildcard, which is XHTML content.
     */
    SimpleElement(XSElementDeclaration xse)
    {
        super(xse);

        XSTypeDefinition type = xse.getTypeDefinition();

        if(type.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE)
            dataType = SchemaDataType.fromXS((XSSimpleTypeDefinition)type);
        else if(((XSComplexTypeDefinition)type).getContentType() == XSComplexTypeDefinition.CONTENTTYPE_SIMPLE)
            dataType = SchemaDataType.fromXS(((XSComplexTypeDefinition)type).getSimpleType());
        else
            dataType = SchemaDataType.XHTML;

        if(xse.getConstraintType() == XSConstants.VC_DEFAULT)
            defaultValue = xse.getConstraintValue();
    }

    public int getType()
    {
        return 2;
    }

    public SchemaDataType getDataType()
    {
        return dataType;
    }

    public void setDataType(SchemaDataType dataType)
    {
        this.dataType = dataType;
        nodeChanged();
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
        nodeChanged();
    }

    /**
     * A plain built-in is referred to by name; facets give an anonymous simple type; attributes
     * give a complex type extending the value type, or restricting xsd:anyType when facets are
     * set too. XHTML content refers to my:xhtml, or repeats its content beside attributes.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(startTag());

        if(defaultValue != null && defaultValue.length() > 0 && !dataType.isXhtml())
            sb.append(" default=\"" + escape(defaultValue) + "\"");

        if(dataType.isXhtml())
        {
            if(getAttributeCount() == 0)
                return sb.append(" type=\"my:xhtml\"/>").toString();

            // the content is written out, since an extension of my:xhtml would no longer load
            // as a single wildcard
            String definition = SchemaDefinitions.getDefinitions();
            sb.append("><xsd:complexType mixed=\"true\">");
            sb.append(definition.substring(definition.indexOf("<xsd:sequence>"), definition.indexOf("</xsd:complexType>")));
            appendAttributes(sb);
            sb.append("</xsd:complexType>");
        }
        else if(getAttributeCount() == 0)
        {
            if(!dataType.hasFacets())
                return sb.append(" type=\"" + dataType.getTypeName() + "\"/>").toString();

            sb.append(">");
            sb.append(dataType.toSimpleType());
        }
        else if(!dataType.hasFacets())
        {
            sb.append("><xsd:complexType><xsd:simpleContent><xsd:extension base=\"" + dataType.getTypeName() + "\">");
            appendAttributes(sb);
            sb.append("</xsd:extension></xsd:simpleContent></xsd:complexType>");
        }
        else
        {
            sb.append("><xsd:complexType><xsd:simpleContent><xsd:restriction base=\"xsd:anyType\">");
            sb.append(dataType.toSimpleType());
            appendAttributes(sb);
            sb.append("</xsd:restriction></xsd:simpleContent></xsd:complexType>");
        }

        sb.append("</xsd:element>");
        return sb.toString();
    }
}
