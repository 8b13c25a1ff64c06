package com.lorvoria.editlive.java2;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the text that passes between the editor and its host: percent encoding of
 * parameters, URLs and HTML fragments.
 */
public class ContentUtils
{
    private static final Pattern BODY =
        Pattern.compile("<body[^>]*>(.*)</body\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern ENCODING =
        Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']");

    private ContentUtils()
    {
    }

    /**
     * Decodes percent-encoded UTF-8 text (such as an applet parameter). Null stays null, and text
     * that is not validly encoded is returned as it is.
     */
    public static String decode(String text)
    {
        try
        {
            return decode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return text;
        }
    }

    /**
     * Decodes percent-encoded text whose bytes are in the given charset. Null stays null, and
     * text that is not validly encoded is returned as it is.
     */
    public static String decode(String text, String charset) throws UnsupportedEncodingException
    {
        if (text == null)
        {
            return null;
        }
        try
        {
            return URLDecoder.decode(text, charset);
        }
        catch (IllegalArgumentException e)
        {
            return text;
        }
    }

    /**
     * Percent-encodes the text's bytes in the charset (UTF-8 when null). Letters, digits,
     * <code>-_.*</code> and the characters in <code>keep</code> (may be null) stay as they are;
     * everything else, ':' included, is encoded, so the result fits in a ':'-separated list and
     * in a quoted script string, and comes back through {@link #decode(String, String)}.
     */
    public static String encode(String text, String keep, String charset)
    {
        if (text == null)
        {
            return null;
        }
        try
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);
                if ((c < 128 && Character.isLetterOrDigit(c)) || "-_.*".indexOf(c) >= 0
                    || (keep != null && keep.indexOf(c) >= 0))
                {
                    sb.append(c);
                    continue;
                }
                int end = Character.isHighSurrogate(c) && i + 1 < text.length() ? i + 2 : i + 1;
                byte[] bytes = text.substring(i, end).getBytes(charset == null ? "UTF-8" : charset);
                for (int j = 0; j < bytes.length; j++)
                {
                    sb.append('%').append(Character.toUpperCase(Character.forDigit((bytes[j] >> 4) & 0xF, 16)))
                      .append(Character.toUpperCase(Character.forDigit(bytes[j] & 0xF, 16)));
                }
                i = end - 1;
            }
            return sb.toString();
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalArgumentException("Unsupported encoding: " + charset);
        }
    }

    /**
     * Escapes the text for a double-quoted script string.
     */
    public static String escape(String text)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Resolves a reference against a base URL. A null base, or one that is not a URL, leaves the
     * reference as it is.
     */
    public static String resolveUrl(String base, String relative)
    {
        if (base == null)
        {
            return relative;
        }
        try
        {
            return new URL(new URL(base), relative).toExternalForm();
        }
        catch (MalformedURLException e)
        {
            return relative;
        }
    }

    /**
     * Returns the text of a document sent inline by the host. Plain markup (starting with '<') is
     * kept; otherwise the text is percent-decoded with the charset its XML declaration names
     * (UTF-8 when none).
     */
    public static String decodeText(String text)
    {
        if (text == null || text.trim().startsWith("<"))
        {
            return text;
        }
        String decoded = decode(text);
        Matcher m = ENCODING.matcher(decoded);
        if (m.find())
        {
            try
            {
                return decode(text, m.group(1));
            }
            catch (UnsupportedEncodingException e)
            {
                return decoded;
            }
        }
        return decoded;
    }

    /**
     * Turns "\r\n" and lone "\r" line breaks into "\n".
     */
    public static String normalizeLineBreaks(String text)
    {
        return text.replaceAll("\r\n?", "\n");
    }

    /**
     * Makes a fragment to insert: line breaks normalized and, for a whole document, only what is
     * inside its body.
     */
    public static String cleanContent(String content)
    {
        String text = normalizeLineBreaks(content);
        Matcher m = BODY.matcher(text);
        return m.find() ? m.group(1) : text;
    }

    /**
     * Cleans the fragment as {@link #cleanContent(String)} does and then hands it to the host's
     * filter, a {@link Function} from String to String.
     *
     * @param base reserved for the base URL of the content; may be null
     */
    public static String filterContent(String content, String base, Object filter)
    {
        return (String) ((Function) filter).apply(cleanContent(content));
    }
}
