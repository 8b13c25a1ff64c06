package com.lorvoria.editlive.java2;

/**
 * Finds the page window for hosts without LiveConnect, where the window is reached through a
 * script process and is known by its script location.
 */
public class WindowLookup
{
    /**
     * The script location of the window, "window" when none is given.
     */
    public static Object find(String jsWindowLoc)
    {
        if (jsWindowLoc == null || jsWindowLoc.length() == 0)
        {
            return "window";
        }
        return jsWindowLoc;
    }
}
