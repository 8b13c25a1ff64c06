package com.lorvoria.designer.schema.model;

/**
 * A node that holds a value: a simple element or an attribute, with its data type and default
 * value.
 */
public interface CopyNode
{
    public SchemaDataType getDataType();

    public void setDataType(SchemaDataType dataType);

    /**
     * The same as getDataType.
     */
    public SchemaDataType getSchemaType();

    public String getDefaultValue();

    public void setDefaultValue(String defaultValue);

    /**
     * SchemaDataType.COPY when the value is XHTML content to be copied rather than read, else the
     * data type.
     */
    public Object getCopyType();
}
