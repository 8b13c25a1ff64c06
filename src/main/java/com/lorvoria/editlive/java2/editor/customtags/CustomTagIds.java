package com.lorvoria.editlive.java2.editor.customtags;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Ids and sources for the script and custom tags that the editor shows in place of their content.
 */
public class CustomTagIds
{
    /** The number the next custom tag id ends with. */
    public static int customTagCount = 0;
    private static int scriptCount = 0;

    private CustomTagIds()
    {
    }

    /** The number the next script tag id ends with. */
    public static synchronized int nextScriptId()
    {
        return scriptCount++;
    }

    /** The src of the element shown for a tag with the given label or content. */
    public static String createSource(String content)
    {
        try
        {
            return "customtag:" + URLEncoder.encode(content == null ? "" : content, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
