/*
 * Tests the string helpers of ContentUtils. These cover encode and decode round trips in given
 * charsets, decoding of null and malformed text, URL resolution against a base, escaping for a
 * quoted script string, and keeping only the body of a page.
 */
package com.lorvoria.editlive.java2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContentUtilsTest
{
    @Test
    public void encodedTextComesBackThroughDecode() throws Exception
    {
        // The UTF-8 text includes a surrogate pair outside the basic plane, and the ISO-8859-1
        // text only Latin-1 characters, so each charset can hold its text.
        String[] charsets = {"UTF-8", "ISO-8859-1"};
        String[] texts = {"<?xml version=\"1.0\"?>\n<xs:a b=\"1 + 2 % 3\">Gr\u00fc\u00dfe \u65e5\u672c \ud83d\ude00</xs:a>",
                          "<xs:a>caf\u00e9 & \"x\"</xs:a>"};
        for (int i = 0; i < charsets.length; i++)
        {
            String encoded = ContentUtils.encode(texts[i], null, charsets[i]);
            // The encoded form must hold no colon, double quote or newline; the assertion message
            // shows the encoded text on failure.
            assertTrue(encoded, encoded.indexOf(':') < 0 && encoded.indexOf('"') < 0 && encoded.indexOf('\n') < 0);
            assertEquals(texts[i], ContentUtils.decode(encoded, charsets[i]));
        }
        // decode without a charset gives the UTF-8 encoded text back.
        assertEquals(texts[0], ContentUtils.decode(ContentUtils.encode(texts[0], null, "UTF-8")));
    }

    @Test
    public void decodeKeepsNullAndBadlyEncodedText()
    {
        assertEquals(null, ContentUtils.decode(null));
        // A percent sign without two hex digits after it is returned unchanged rather than causing
        // a failure.
        assertEquals("100%", ContentUtils.decode("100%"));
    }

    @Test
    public void resolvesRelativeAbsoluteAndParentReferences()
    {
        String base = "http://example.org/app/page.html";
        // A relative reference resolves against the base's directory, "../" goes up one level, an
        // absolute URL is kept, and a null base returns the reference as it is.
        assertEquals("http://example.org/app/schema/a.xsd", ContentUtils.resolveUrl(base, "schema/a.xsd"));
        assertEquals("http://example.org/a.xsd", ContentUtils.resolveUrl(base, "../a.xsd"));
        assertEquals("https://other.org/b.xsl", ContentUtils.resolveUrl(base, "https://other.org/b.xsl"));
        assertEquals("file:/tmp/x/c.xml", ContentUtils.resolveUrl("file:/tmp/x/y/", "../c.xml"));
        assertEquals("a.xsd", ContentUtils.resolveUrl(null, "a.xsd"));
    }

    @Test
    public void escapesForQuotedScriptString()
    {
        // A backslash goes before each double quote and backslash, and a newline becomes backslash
        // n.
        assertEquals("a\\\"b\\\\c\\nd", ContentUtils.escape("a\"b\\c\nd"));
    }

    @Test
    public void contentKeepsOnlyTheBodyWithNormalizedLineBreaks()
    {
        // Only the text between the body tags is kept; the tag is matched in any case and with
        // attributes. CRLF and a lone CR both become LF, and text with no body tag comes back as
        // it is.
        assertEquals("\n<p>x</p>\n", ContentUtils.cleanContent("<html><BODY class=\"a\">\r\n<p>x</p>\r</body></html>"));
        assertEquals("<value-of select=\"a\"/>", ContentUtils.cleanContent("<value-of select=\"a\"/>"));
    }
}
