package com.lorvoria.designer.schema.model;

/**
 * Named type definitions written into every schema after the root element.
 */
public class SchemaDefinitions
{
    /**
     * The XHTML content type: any XHTML elements mixed with text.
     */
    public static String getDefinitions()
    {
        return "<xsd:complexType name=\"xhtml\" mixed=\"true\"><xsd:sequence>"
            + "<xsd:any namespace=\"http://www.w3.org/1999/xhtml\" processContents=\"lax\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>"
            + "</xsd:sequence></xsd:complexType>";
    }
}
