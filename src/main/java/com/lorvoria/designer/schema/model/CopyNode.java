package com.lorvoria.designer.schema.model;

/**
 * A node that holds a value: a simple element or an attribute, with its data type and default
 * value.
 */
public interface CopyNode
{
    public SchemaDataType getDataType();

    public void setDataType(SchemaDataType dataType);

    public String getDefaultValue();

    public void setDefaultValue(String defaultValue);
}
