package com.lorvoria.editlive.common.connection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The settings the editor's HTTP requests carry: the host page's cookie is sent with every http
 * and https request. Proxies come from the JVM's own settings.
 */
public class ConnectionContext
{
    private final String cookie;

    public ConnectionContext(String cookie)
    {
        this.cookie = cookie;
    }

    /**
     * Opens a connection to the URL with the context's request properties set. Other protocols
     * (file:, jar:) are opened as they are.
     */
    public URLConnection openConnection(URL url) throws IOException
    {
        URLConnection connection = url.openConnection();
        if (cookie != null && cookie.length() > 0 && url.getProtocol().startsWith("http"))
        {
            connection.setRequestProperty("Cookie", cookie);
        }
        return connection;
    }
}
