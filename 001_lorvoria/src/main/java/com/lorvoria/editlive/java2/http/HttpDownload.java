package com.lorvoria.editlive.java2.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the resource at a URL into memory.
 */
public class HttpDownload
{
    private Object connectionSettings;
    private URL url;
    private byte[] data;

    /**
     * @param connectionSettings the editor's connection settings; the JDK's URL handlers already
     *        apply the proxy and cookie settings of the running program.
     */
    public HttpDownload(Object connectionSettings, URL url)
    {
        this.connectionSettings = connectionSettings;
        this.url = url;
    }

    public void execute() throws IOException
    {
        URLConnection connection = url.openConnection();
        InputStream in = connection.getInputStream();
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
            data = out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }

    public byte[] getData()
    {
        return data;
    }
}
