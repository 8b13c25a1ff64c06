package com.lorvoria.editlive.java2.editor.markup;

/**
 * A cell's CSS width: a number of pixels, or a percentage of the table when relative.
 */
public class CellWidth
{
    private final float value;
    private final boolean relative;

    private CellWidth(float value, boolean relative)
    {
        this.value = value;
        this.relative = relative;
    }

    /**
     * Parses the width value's text, such as "50", "50px" or "30%". Returns null for no value or
     * one that is not a number.
     */
    public static CellWidth parse(Object width)
    {
        if (width == null)
        {
            return null;
        }
        String s = width.toString().trim();
        boolean relative = s.endsWith("%");
        if (relative)
        {
            s = s.substring(0, s.length() - 1);
        }
        else if (s.endsWith("px"))
        {
            s = s.substring(0, s.length() - 2);
        }
        try
        {
            return new CellWidth(Float.parseFloat(s.trim()), relative);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    public boolean isRelative()
    {
        return relative;
    }

    public float getValue()
    {
        return value;
    }
}
