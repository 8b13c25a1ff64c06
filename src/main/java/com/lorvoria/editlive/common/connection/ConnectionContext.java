package com.lorvoria.editlive.common.connection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * How the editor connects for the resources a document names, such as its images. The editor
 * has no connection settings of its own, so connections use the running program's (its proxy
 * settings among them).
 */
public class ConnectionContext
{
    public URLConnection openConnection(URL url) throws IOException
    {
        return url.openConnection();
    }
}
