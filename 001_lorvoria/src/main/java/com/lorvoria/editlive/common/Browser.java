package com.lorvoria.editlive.common;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens pages in the system's web browser.
 */
public class Browser
{
    private Browser()
    {
    }

    /**
     * Shows the URL in the system's browser.
     *
     * @throws IOException when there is no browser to open it
     */
    public static void openUrl(String url) throws IOException, URISyntaxException
    {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
        {
            throw new IOException("No browser available to open " + url);
        }
        Desktop.getDesktop().browse(new URI(url));
    }
}
