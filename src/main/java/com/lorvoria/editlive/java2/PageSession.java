package com.lorvoria.editlive.java2;

import com.lorvoria.editlive.applet.AppletHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The applets live in this JVM, kept per page id. A null page id is a key like any other.
 */
public class PageSession
{
    private static final Map pages = new HashMap();

    public static synchronized void register(AppletHost applet, String pageId)
    {
        List applets = (List) pages.get(pageId);
        if (applets == null)
        {
            applets = new ArrayList();
            pages.put(pageId, applets);
        }
        if (!applets.contains(applet))
        {
            applets.add(applet);
        }
    }

    public static synchronized void unregister(AppletHost applet, String pageId)
    {
        List applets = (List) pages.get(pageId);
        if (applets != null)
        {
            applets.remove(applet);
            if (applets.isEmpty())
            {
                pages.remove(pageId);
            }
        }
    }
}
