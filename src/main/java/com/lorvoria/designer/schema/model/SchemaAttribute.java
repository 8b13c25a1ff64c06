/*
 * Holds one attribute declaration of the schema tree: its name, data type, default value and
 * whether it is optional. These are read from a Xerces attribute use or set through setters that
 * each tell the model of the change, and toString writes them back as an xsd:attribute.
 */
package com.lorvoria.designer.schema.model;

import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSConstants;

/**
 * An attribute of an element, with its data type, default value and use.
 */
public class SchemaAttribute extends SchemaNode
    implements CopyNode
{
    private SchemaDataType dataType = SchemaDataType.DEFAULT_BASE_TYPE;

    private String defaultValue;

    private boolean optional = true;

    public SchemaAttribute(String name)
    {
        setName(name);
    }

    SchemaAttribute(XSAttributeUse xsa)
    {
        this(xsa.getAttrDeclaration().getName());
        optional = !xsa.getRequired();
        dataType = SchemaDataType.fromXS(xsa.getAttrDeclaration().getTypeDefinition());

        // Only a default constraint is copied; a fixed value is left out.
        if(xsa.getConstraintType() == XSConstants.VC_DEFAULT)
            defaultValue = xsa.getConstraintValue();
    }

    public int getType()
    {
        return 3;
    }

    public boolean isOptional()
    {
        return optional;
    }

    public void setOptional(boolean optional)
    {
        this.optional = optional;
        nodeChanged();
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
     * A default value is written only for an optional attribute, as XML Schema asks.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer("<xsd:attribute name=\"" + getName() + "\" use=\"" + (optional ? "optional" : "required") + "\"");

        if(optional && defaultValue != null && defaultValue.length() > 0)
            sb.append(" default=\"" + escape(defaultValue) + "\"");

        // Without facets the type is named inline, so a required sku of type int gives
        // <xsd:attribute name="sku" use="required" type="xsd:int"/>; with facets an anonymous
        // simple type is nested instead.
        if(!dataType.hasFacets())
            return sb.append(" type=\"" + dataType.getTypeName() + "\"/>").toString();

        sb.append(">");
        sb.append(dataType.toSimpleType());
        sb.append("</xsd:attribute>");
        return sb.toString();
    }
}
