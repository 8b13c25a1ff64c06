/*
 * Checks that XMLFormatter.format re-indents a document, keeps its declaration, attributes and
 * non-ASCII text, writes characters the encoding cannot hold as character references, and returns
 * malformed input as it came.
 */
package com.lorvoria.editlive.java2.editor.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XMLFormatterTest
{
    /**
     * The expected text after the declaration is a newline, each element on its own line with
     * children indented by four spaces, and a closing newline.
     */
    private static final String INDENTED = "\n<order>\n    <name a=\"\u00c4\">\u00c4 \u20ac</name>\n</order>\n";

    @Test
    public void reindentsKeepingEveryCharacter()
    {
        // The same body is expected from this compact input and from the next one, whose newline
        // and two spaces between elements are dropped.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + INDENTED,
            XMLFormatter.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><order><name a=\"\u00c4\">\u00c4 \u20ac</name></order>", "UTF-8"));
        // The euro sign is not in ISO-8859-1: it is written as a character reference.
        assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + INDENTED.replace("\u20ac", "&#x20ac;"),
            XMLFormatter.format("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<order>  <name a=\"\u00c4\">\u00c4 \u20ac</name></order>", "ISO-8859-1"));
    }

    @Test
    public void returnsMalformedInputUnchanged()
    {
        // With a null encoding and an unclosed element, the expected result is the input string
        // itself.
        assertEquals("<order><name></order>", XMLFormatter.format("<order><name></order>", null));
    }
}
