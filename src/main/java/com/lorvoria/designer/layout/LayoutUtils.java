package com.lorvoria.designer.layout;

import com.lorvoria.editlive.java2.editor.html.EditorFlags;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

public final class LayoutUtils
{
    private LayoutUtils()
    {
    }

    /**
     * Builds the select path from the enclosing contextchange elements.
     * Returns null for an absolute select or when there is no context.
     */
    public static String getSelectPath(Element ele)
    {
        String val = (String) ele.getAttributes().getAttribute("select");

        if (val != null && val.startsWith("/"))
        {
            return null;
        }

        String path = "";

        // Walks up the ancestors and prepends each contextchange "element" value, stopping after
        // an absolute one. Inner "b" under outer "/a" gives "b/", then "/a/b/", which is returned
        // as "/a/b".
        while (ele != null)
        {
            // The starting element is tested too, so a contextchange element contributes its own
            // path.
            while (ele != null && ele.getAttributes().getAttribute(AttributeSet.NameAttribute) !=
                      CONTEXT_CHANGE_TAG)
            {
                ele = ele.getParentElement();
            }

            if (ele != null)
            {
                String relPath = (String) ele.getAttributes().getAttribute("element");

                // A contextchange with no element attribute adds nothing, but the walk continues
                // past it.
                if (relPath != null)
                {
                    if (!relPath.endsWith("/"))
                    {
                        path = relPath + "/" + path;
                    }
                    else
                    {
                        path = relPath + path;
                    }

                    if (relPath.startsWith("/"))
                        break;
                }

                ele = ele.getParentElement();
            }
        }

        // Null when no enclosing contextchange gave a path.
        if (path.equals(""))
        {
            return null;
        }

        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);

        return path;
    }

    /**
     * The ancestor walk compares tags with != by reference, so elements must carry this same
     * instance.
     */
    public static final HTML.Tag CONTEXT_CHANGE_TAG = EditorFlags.createTag("contextchange", true);


    /**
     * The xpath relative to the context path when it lies below it ("." for the context itself),
     * so that a field in a repeated context selects each instance's value; else the xpath.
     */
    public static String getRelativePath(String context, String xpath)
    {
        if (context == null || context.length() == 0)
        {
            return xpath;
        }
        if (xpath.equals(context))
        {
            return ".";
        }
        return xpath.startsWith(context + "/") ? xpath.substring(context.length() + 1) : xpath;
    }

    /**
     * Plain substring test. The spaced word operators keep names like "order" or "first-name" from
     * matching, but any "+" or "=" counts. "price * 2" is true and "item-count" is false.
     */
    public static boolean containsExpression(String value)
    {
        String[] EXPRESSION_TOKENS = new String[]
                                      { "(", ")", " and ", " or ", "=", " * ", " div ", " mod ", "+", " - "};

        for (int i = 0; i < EXPRESSION_TOKENS.length; i++)
        {
            if (value.indexOf(EXPRESSION_TOKENS[i]) >= 0)
            {
                return true;
            }
        }

        return false;
    }
}
