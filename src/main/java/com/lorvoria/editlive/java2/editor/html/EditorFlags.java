package com.lorvoria.editlive.java2.editor.html;

import java.util.HashMap;
import java.util.Map;

import javax.swing.text.html.HTML;

/**
 * The tags the editor knows beyond HTML's own (custom tags such as "value-of" or "xpath"). There
 * is one shared instance per name, so tags are compared with <code>==</code>; the instance also
 * serves as the element's name attribute.
 */
public class EditorFlags extends HTML.Tag
{
    private static final Map tags = new HashMap();

    protected EditorFlags(String name, boolean block)
    {
        super(name, block, block);
    }

    /**
     * Returns the tag of the name: HTML's own tag, or the editor's tag made on the first call for
     * the name (a block tag when <code>block</code> is true).
     */
    public static synchronized HTML.Tag createTag(String name, boolean block)
    {
        HTML.Tag tag = getTag(name, block);
        if (tag == null)
        {
            tag = new EditorFlags(name, block);
            tags.put(name, tag);
        }
        return tag;
    }

    /**
     * Returns HTML's own tag of the name or the editor's tag already made for it, or null when
     * there is neither. The block flag does not change which instance is found.
     */
    public static synchronized HTML.Tag getTag(String name, boolean block)
    {
        HTML.Tag tag = (HTML.Tag) tags.get(name);
        return tag != null ? tag : javax.swing.text.html.HTML.getTag(name);
    }
}
