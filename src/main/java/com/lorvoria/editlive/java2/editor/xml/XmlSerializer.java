package com.lorvoria.editlive.java2.editor.xml;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

/**
 * XML serializer for stylesheets and editor documents. Characters the output encoding cannot hold
 * are written as character references (Xerces' serializer does this for text and attribute values
 * whatever the flag), so the bytes decode back to the same document in that encoding.
 */
public class XmlSerializer extends XMLSerializer {

    /**
     * @param format output encoding and indenting.
     * @param binaryEncode true for stylesheets, false for editor HTML; both keep every character.
     */
    public XmlSerializer(OutputFormat format, boolean binaryEncode) {
        super(format);
    }
}
