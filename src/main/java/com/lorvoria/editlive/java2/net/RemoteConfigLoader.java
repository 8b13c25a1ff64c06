package com.lorvoria.editlive.java2.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the text of a URL: a configuration, schema or stylesheet held on the server.
 */
public class RemoteConfigLoader
{
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.net.RemoteConfigLoader");

    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']");

    /**
     * Returns the text of the URL, or null when it cannot be read.
     */
    public String load(String url)
    {
        try
        {
            return fetch(url);
        }
        catch (IOException e)
        {
            log.error("Failed to read " + url, e);
            return null;
        }
    }

    /**
     * Returns the text of the URL. The charset is the one the response names, else the one the
     * XML declaration names, else UTF-8.
     *
     * @throws IOException when the URL cannot be read
     */
    public String fetch(String url) throws IOException
    {
        URLConnection connection = new URL(url).openConnection();
        InputStream in = connection.getInputStream();
        byte[] bytes;
        try
        {
            bytes = in.readAllBytes();
        }
        finally
        {
            in.close();
        }
        String charset = "UTF-8";
        Matcher m = connection.getContentType() == null ? null : CHARSET.matcher(connection.getContentType());
        if (m != null && m.find())
        {
            charset = m.group(1);
        }
        else
        {
            m = ENCODING.matcher(new String(bytes, "ISO-8859-1"));
            if (m.find())
            {
                charset = m.group(1);
            }
        }
        if (!Charset.isSupported(charset))
        {
            charset = "UTF-8";
        }
        return new String(bytes, charset);
    }
}
