package com.lorvoria.editlive.java2.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the resource at a URL into memory.
 */
public class HttpDownload
{
    private URL url;
    private byte[] data;

    /**
     * @param connectionSettings the editor's connection settings; the JDK's URL handlers already
     *        apply the proxy and cookie settings of the running program.
     */
    public HttpDownload(Object connectionSettings, URL url)
    {
        this.url = url;
    }

    public void execute() throws IOException
    {
        InputStream in = url.openStream();
        try
        {
            data = in.readAllBytes();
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
