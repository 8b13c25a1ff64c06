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
        if (isEncodable(ui)) {
            super.write(ui);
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
            byte b[] = String.valueOf((char) ui).getBytes(encoding);
            String s = new String(b, encoding);
            if (s.charAt(0) != ui)
                return false;
        } catch (Exception e) {
            log.error("Failed to determine if character is supported.  Assuming unsupported.", e);
            return false;
        }
        return true;
    }
}
