/*
 * Reindents an XML string by parsing it with Xerces into a DOM and serializing it back with an
 * indenting output format and namespaces enabled. Any failure is logged, and the input is returned
 * unchanged.
 */
package com.lorvoria.editlive.java2.editor.xml;

import java.io.ByteArrayOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DOMInputImpl;
import org.apache.xerces.parsers.DOMParserImpl;
import org.apache.xerces.util.SymbolTable;
import org.w3c.dom.Document;

public class XMLFormatter {
    private static final Log log = LogFactory.getLog(XMLFormatter.class);

    private XMLFormatter() {
    }

    public static String format(String xml, String encoding) {
        try {
            // A null encoding means UTF-8. The same encoding labels the parsed input and the
            // output format, and it also decodes the serialized bytes back into a String.
            if (encoding == null) {
                encoding = "UTF-8";
            }
            SymbolTable st = new SymbolTable();
            DOMParserImpl xerces = new DOMParserImpl(st);
            Document doc =
                xerces.parse(
                    new DOMInputImpl(
                        null,
                        null,
                        null,
                        xml,
                        encoding
                    )
                );

            org.apache.xml.serialize.XMLSerializer ser = new XmlSerializer(new org.apache.xml.serialize.OutputFormat(doc, encoding, true), true);
            ser.setNamespaces(true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ser.setOutputByteStream(baos);
            ser.serialize(doc);
            return new String(baos.toByteArray(), encoding);
        } catch (Exception e) {
            log.error("Failed to reformat xml.", e);
            return xml;
        }
    }
}
