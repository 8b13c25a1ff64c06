package com.lorvoria.editlive.js;

import netscape.javascript.JSObject;

/**
 * Calls into the page that holds the applet, through its LiveConnect window.
 */
public class JavaScriptBridge
{
    /**
     * Starts the page's submit function.
     */
    public static void init(JSObject win)
    {
        win.call("EditLiveCommonStatic_submitFunction", new Object[0]);
    }

    /**
     * Sets the page's form field of the given name to the value.
     */
    public static void storeSchema(JSObject win, String userAgent, String fieldName, String value)
    {
        win.call("setFormValue", new Object[] {fieldName, value});
    }
}
