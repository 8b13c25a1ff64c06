package com.lorvoria.editlive.common;

import java.util.Iterator;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helpers that reach the page hosting the editor.
 */
public class EditorUtils
{
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.common.EditorUtils");

    private EditorUtils()
    {
    }

    /**
     * Calls the page's script function of the given name with the values as its arguments,
     * through the first browser window registered with the handler. Without a window nothing is sent.
     */
    public static void sendValue(EditorCommandHandler handler, String callback, String[] values)
    {
        for (Iterator i = handler.getRegisteredObjects().iterator(); i.hasNext();)
        {
            Object window = i.next();
            if (window instanceof JSObject)
            {
                ((JSObject) window).call(callback, values);
                return;
            }
        }
        log.warn("No page to send the value to: " + callback);
    }
}
