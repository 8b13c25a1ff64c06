package com.lorvoria.editlive.applet;

/**
 * The calls the page's script makes on an applet that hosts an editor.
 */
public interface AppletHost
{
    /**
     * Runs a custom action named by the page, such as customaction:getXSLT:callback.
     */
    void performCustomAction(String actionName);

    /**
     * Stores the editor's content into the page.
     */
    void storeSource();

    /**
     * Starts the page's submit.
     */
    void callSubmit();

    /**
     * The applet's name on the page.
     */
    String getAppletName();
}
