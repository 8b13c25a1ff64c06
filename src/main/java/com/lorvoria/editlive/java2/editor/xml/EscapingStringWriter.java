/*
 * Passes text through to the wrapped writer one character at a time and replaces each character
 * the named encoding cannot round-trip with a decimal reference such as "&#233;". All array and
 * string overloads feed into write(int), which keeps a pending high surrogate between calls so
 * that a pair is tested and escaped as one code point.
 */
package com.lorvoria.editlive.java2.editor.xml;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Escapes characters that the target encoding cannot represent as numeric character references.
 */
public class EscapingStringWriter extends FilterWriter {
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.EscapingStringWriter");
    private String encoding;
    /**
     * Zero means no high surrogate is pending.
     */
    private char highSurrogate = 0;

    public EscapingStringWriter(Writer wr, String encoding) {
        super(wr);
        this.encoding = encoding;
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        for (int i = off; i < (len + off); i++)
            write(cbuf[i]);
    }

    public void write(char[] cbuf) throws IOException {
        for (int i = 0; i < cbuf.length; i++)
            write(cbuf[i]);
    }

    public void write(int c) throws IOException {
        // The two halves of a surrogate pair are written, or escaped, as the one character they
        // stand for.
        if (Character.isHighSurrogate((char) c)) {
            highSurrogate = (char) c;
            return;
        }
        if (highSurrogate != 0 && Character.isLowSurrogate((char) c)) {
            // For example, U+D83D followed by U+DE00 combine to 128512, which is written as
            // "&#128512;" when it cannot be encoded.
            c = Character.toCodePoint(highSurrogate, (char) c);
        }
        highSurrogate = 0;
        if (isEncodable(c)) {
            out.write(Character.toChars(c));
        } else {
            // The reference text goes back through write(int) via the string overloads, where its
            // ASCII characters are checked again and normally pass through unchanged.
            super.write("&#" + Integer.toString(c) + ";");
        }
    }

    public void write(String str, int off, int len) throws IOException {
        for (int i = off; i < (len + off); i++)
            write(str.charAt(i));
    }

    public void write(String str) throws IOException {
        for (int i = 0; i < str.length(); i++)
            write(str.charAt(i));
    }

    private boolean isEncodable(int codePoint) {
        // Always escape non-breaking spaces.
        if (codePoint == 160) {
            return false;
        } // if
        try {
            // Encodes and then decodes the character; a different first code point means the
            // encoding substituted it. With US-ASCII, 233 decodes as '?' (63), so it is escaped.
            byte b[] = new String(Character.toChars(codePoint)).getBytes(encoding);
            String s = new String(b, encoding);
            if (s.codePointAt(0) != codePoint)
                return false;
        } catch (Exception e) {
            // Any failure, such as an unknown encoding name, makes the character count as not
            // encodable, so it is escaped.
            log.error("Failed to determine if character is supported.  Assuming unsupported.", e);
            return false;
        }
        return true;
    }
}
