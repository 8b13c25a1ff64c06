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
    private char highSurrogate = 0;

    public EscapingStringWriter(Writer wr, String encoding) {
        super(wr);
        this.encoding = encoding;
    }

    public void write(char[] chs, int st, int nbr) throws IOException {
        for (int ui = st; ui < (nbr + st); ui++)
            write(chs[ui]);
    }

    public void write(char[] chs) throws IOException {
        for (int ui = 0; ui < chs.length; ui++)
            write(chs[ui]);
    }

    public void write(int ui) throws IOException {
        // The two halves of a surrogate pair are written, or escaped, as the one character they
        // stand for.
        if (Character.isHighSurrogate((char) ui)) {
            highSurrogate = (char) ui;
            return;
        }
        if (highSurrogate != 0 && Character.isLowSurrogate((char) ui)) {
            ui = Character.toCodePoint(highSurrogate, (char) ui);
        }
        highSurrogate = 0;
        if (isEncodable(ui)) {
            out.write(Character.toChars(ui));
        } else {
            super.write("&#" + Integer.toString(ui) + ";");
        }
    }

    public void write(String str, int st, int nbr) throws IOException {
        for (int ui = st; ui < (nbr + st); ui++)
            write(str.charAt(ui));
    }

    public void write(String str) throws IOException {
        for (int ui = 0; ui < str.length(); ui++)
            write(str.charAt(ui));
    }

    private boolean isEncodable(int ui) {
        // Always escape non-breaking spaces.
        if (ui == 160) {
            return false;
        } // if
        try {
            byte b[] = new String(Character.toChars(ui)).getBytes(encoding);
            String s = new String(b, encoding);
            if (s.codePointAt(0) != ui)
                return false;
        } catch (Exception e) {
            log.error("Failed to determine if character is supported.  Assuming unsupported.", e);
            return false;
        }
        return true;
    }
}
