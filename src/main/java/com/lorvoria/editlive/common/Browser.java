package com.lorvoria.editlive.common;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.StringTokenizer;

/**
 * Opens pages in the system's web browser.
 */
public class Browser
{
    private Browser()
    {
    }

    public static final String BROWSER_PROPERTY = "com.lorvoria.editlive.browser";

    /**
     * Shows the URL in the system's browser. Without a desktop browser, the browser command named
     * by the setting com.lorvoria.editlive.browser (a command line, default "xdg-open") is run
     * with the URL as its last argument.
     *
     * @throws IOException when there is no browser to open it
     */
    public static void openUrl(String url) throws IOException, URISyntaxException
    {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
        {
            StringTokenizer st = new StringTokenizer(System.getProperty(BROWSER_PROPERTY, "xdg-open"));
            String[] cmd = new String[st.countTokens() + 1];
            for (int i = 0; i < cmd.length - 1; i++)
            {
                cmd[i] = st.nextToken();
            }
            cmd[cmd.length - 1] = url;
            Runtime.getRuntime().exec(cmd);
            return;
        }
        Desktop.getDesktop().browse(new URI(url));
    }
}
