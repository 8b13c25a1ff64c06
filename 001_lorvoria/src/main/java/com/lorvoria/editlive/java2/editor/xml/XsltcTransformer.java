package com.lorvoria.editlive.java2.editor.xml;

import a.a.b.c;

import com.lorvoria.b.a.c.c.r;
import com.lorvoria.b.a.c.c.y;
import com.lorvoria.b.a.c.c.z;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.a.a.l;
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
    private static final c saxParserFactory = new SAXParserFactoryImpl();

    private a.a.b.d saxParser;
    private org.a.a.b_2 xmlReader;
    private com.lorvoria.b.a.b.h.d.a_2 parserFactory;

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
    public XsltcTransformer() throws a.a.b.g, org.a.a.c {
        this.parserFactory = com.lorvoria.b.a.b.h.d.a_2.do_();

        this.saxParser = saxParserFactory.newSAXParser();
        this.xmlReader = saxParser.getXMLReader();
    }

    /**
     * Perform a parse of the source xml
     */
    private com.lorvoria.b.a.b.h.b_2 parse(String source, com.lorvoria.b.a.b.h.c.d config) {
        // The source is parsed from memory, so no encoding detection from bytes takes place.
        Reader r = new StringReader(source);

        com.lorvoria.b.a.b.h.b_2 doc = (com.lorvoria.b.a.b.h.d.c) parserFactory.a(
                new a.a.a.c.e(xmlReader, new l(r)),
                false,
                null,
                true,
                false,
                config.a()
        );
        return doc;
    }

    /**
     * Parse the XML into a given Document.
     */
    public void parseInto(String xml, com.lorvoria.b.a.b.h.c.d config, Document destinationDocument) throws com.lorvoria.b.a.b.h.a_2 {
        com.lorvoria.b.a.b.h.b_2 parsed = parse(xml, config);
        transformInto(parsed, config, destinationDocument);
    }

    /**
     * Transforms the given xml and returns the serialized output.
     */
    public String transform(String xml, com.lorvoria.b.a.b.h.c.d config, String encoding) throws Exception {
        // Output goes through EscapingStringWriter into an in-memory buffer, using the same
        // encoding that was given to out.
        r out = new z();
        out.case_(true);
        out.c(encoding);
        StringWriter sw = new StringWriter();
        out.if__10(new EscapingStringWriter(sw, encoding));
        com.lorvoria.b.a.b.h.b_2 parsed = parse(xml, config);
        config.a(parsed, out);
        return sw.toString();
    }

    protected void transformInto(com.lorvoria.b.a.b.h.b_2 parsed, com.lorvoria.b.a.b.h.c.d config, Document destinationDocument) throws com.lorvoria.b.a.b.h.a_2 {
        // The encoding for DOM output comes from config, not from a parameter.
        String encoding = config.byte_;
        com.lorvoria.b.a.c.a.i builder = new com.lorvoria.b.a.c.a.i(destinationDocument);
        y out = new y(builder, encoding);
        config.a(parsed, out);
    }
}
