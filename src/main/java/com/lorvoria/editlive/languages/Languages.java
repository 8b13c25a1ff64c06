package com.lorvoria.editlive.languages;

/**
 * The user interface text. The text behind each id is kept out of this code base: a string is
 * shown as its id in brackets, followed by its arguments.
 */
public class Languages
{
    private static String locale;

    private Languages()
    {
    }

    public static String getString(int id)
    {
        return "[" + id + "]";
    }

    public static String getString(int id, String arg)
    {
        return getString(id, new String[] {arg});
    }

    public static String getString(int id, String[] args)
    {
        StringBuffer sb = new StringBuffer(getString(id));
        for (int i = 0; args != null && i < args.length; i++) {
            sb.append(' ').append(args[i]);
        }
        return sb.toString();
    }

    public static void setLocale(String newLocale)
    {
        locale = newLocale;
    }
}
