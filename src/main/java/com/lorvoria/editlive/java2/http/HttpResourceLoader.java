package com.lorvoria.editlive.java2.http;

import com.lorvoria.editlive.common.connection.ConnectionContext;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fetches an image on its own thread and then runs the callback on the event dispatch thread, so
 * the callback always comes after start() has returned. Images that loaded are kept in a cache
 * shared by all loaders, keyed by URL.
 */
public class HttpResourceLoader implements Runnable
{
    private static Log log = LogFactory.getLog(HttpResourceLoader.class);

    private static final Map cache = Collections.synchronizedMap(new HashMap());

    private final ConnectionContext context;
    private final URL url;
    private final Runnable onLoaded;
    private volatile boolean canceled;
    private Image image;

    public HttpResourceLoader(ConnectionContext context, URL url, Runnable onLoaded)
    {
        this.context = context;
        this.url = url;
        this.onLoaded = onLoaded;
    }

    public boolean isCached(URL url)
    {
        return cache.containsKey(url.toString());
    }

    public Image getCachedImage(URL url)
    {
        return (Image) cache.get(url.toString());
    }

    public void start()
    {
        Thread thread = new Thread(this, "HttpResourceLoader " + url);
        thread.setDaemon(true);
        thread.start();
    }

    /** A cancelled loader does not run its callback. */
    public void cancel()
    {
        canceled = true;
    }

    /** The loaded image, or null when the fetch failed. */
    public Image getImage()
    {
        return image;
    }

    public void run()
    {
        try
        {
            InputStream in = context != null ? context.openConnection(url).getInputStream() : url.openStream();
            byte[] data;
            try
            {
                data = in.readAllBytes();
            }
            finally
            {
                in.close();
            }
            // A Toolkit image reports its size to the view's image observer as it is decoded.
            image = Toolkit.getDefaultToolkit().createImage(data);
            cache.put(url.toString(), image);
        }
        catch (IOException e)
        {
            log.info("Failed to load image " + url + ": " + e);
            image = null;
        }
        if (!canceled)
        {
            SwingUtilities.invokeLater(onLoaded);
        }
    }
}
