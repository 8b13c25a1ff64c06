package com.lorvoria.editlive.java2.editor.xml;

import javax.xml.parsers.SAXParserFactory;

import org.apache.xml.serializer.SerializationHandler;
import org.apache.xml.serializer.ToXMLSAXHandler;
import org.apache.xml.serializer.ToXMLStream;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.xml.sax.InputSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.w3c.dom.Document;

public class XsltcTransformer {
    private static final Log log = LogFactory.getLog(XsltcTransformer.class);

    /**
     * One factory is shared by all instances. The static block below configures it once for every
     * parser it creates.
     */
    private static final SAXParserFactory saxParserFactory = new SAXParserFactoryImpl();

    private javax.xml.parsers.SAXParser saxParser;
    private org.xml.sax.XMLReader xmlReader;
    private org.apache.xalan.xsltc.dom.XSLTCDTMManager dtmManager;

    static {
        try {
            // If namespaces cannot be enabled, the failure is only logged and parsing goes ahead
            // without them.
            saxParserFactory.setFeature("http://xml.org/sax/features/namespaces", true);
        } catch (Exception e) {
            log.error("SAX Parser does not support namespaces.", e);
        }
    }

    /**
     * Each instance holds its own parser and reader. Use one instance per thread.
     */
    public XsltcTransformer() throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException {
        this.dtmManager = org.apache.xalan.xsltc.dom.XSLTCDTMManager.newInstance();

        this.saxParser = saxParserFactory.newSAXParser();
        this.xmlReader = saxParser.getXMLReader();
    }

    /**
     * Perform a parse of the source xml
     */
    private org.apache.xalan.xsltc.DOM parse(String source, org.apache.xalan.xsltc.runtime.AbstractTranslet translet) {
        // The source is parsed from memory, so no encoding detection from bytes takes place.
        Reader r = new StringReader(source);

        return (org.apache.xalan.xsltc.dom.SAXImpl) dtmManager.getDTM(
                new javax.xml.transform.sax.SAXSource(xmlReader, new InputSource(r)),
                false,
                null,
                true,
                false,
                translet.hasIdCall()
        );
    }

    /**
     * Parse the XML into a given Document.
     */
    public void parseInto(String xml, org.apache.xalan.xsltc.runtime.AbstractTranslet translet, Document destinationDocument) throws org.apache.xalan.xsltc.TransletException {
        org.apache.xalan.xsltc.DOM parsed = parse(xml, translet);
        transformInto(parsed, translet, destinationDocument);
    }

    /**
     * Transforms the given xml and returns the serialized output.
     */
    public String transform(String xml, org.apache.xalan.xsltc.runtime.AbstractTranslet translet, String encoding) throws Exception {
        // Output goes through EscapingStringWriter into an in-memory buffer; the writer escapes
        // what the encoding cannot hold. (The serializer itself would write each half of a
        // character outside the basic plane as a character reference in any encoding but UTF-16.)
        SerializationHandler out = new ToXMLStream();
        out.setOmitXMLDeclaration(true);
        out.setEncoding("UTF-16");
        StringWriter sw = new StringWriter();
        out.setWriter(new EscapingStringWriter(sw, encoding));
        org.apache.xalan.xsltc.DOM parsed = parse(xml, translet);
        translet.transform(parsed, out);
        return sw.toString();
    }

    protected void transformInto(org.apache.xalan.xsltc.DOM parsed, org.apache.xalan.xsltc.runtime.AbstractTranslet translet, Document destinationDocument) throws org.apache.xalan.xsltc.TransletException {
        // The encoding for DOM output comes from translet, not from a parameter.
        String encoding = translet._encoding;
        org.apache.xml.utils.DOMBuilder builder = new org.apache.xml.utils.DOMBuilder(destinationDocument);
        ToXMLSAXHandler out = new ToXMLSAXHandler(builder, encoding);
        translet.transform(parsed, out);
    }
}
