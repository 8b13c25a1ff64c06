/*
 * Stand-in for the commercial spelling engine's com.wintertree.ssce.StringWordParser (the engine
 * cannot be had): the words of a string. A word is a run of letters and digits, with apostrophes
 * inside it; toString() is the whole text with the edits made.
 */
package com.wintertree.ssce;

public class StringWordParser implements WordParser
{
    private final StringBuffer text;
    private int cursor;

    /** The engine's flag (how to treat markup) has no meaning for plain text here. */
    public StringWordParser(String text, boolean flag)
    {
        this.text = new StringBuffer(text);
        setCursor(0);
    }

    public boolean hasMoreElements()
    {
        return cursor < text.length();
    }

    public String getWord()
    {
        return text.substring(cursor, wordEnd(cursor));
    }

    public void nextWord()
    {
        cursor = wordStart(wordEnd(cursor));
    }

    public int getCursor()
    {
        return cursor;
    }

    public void setCursor(int offset)
    {
        int start = Math.max(0, Math.min(offset, text.length()));
        // Back to the start of a word the offset falls in.
        while (start > 0 && start < text.length() && isWordChar(start) && isWordChar(start - 1))
        {
            start--;
        }
        cursor = wordStart(start);
    }

    public void replaceWord(String word)
    {
        text.replace(cursor, wordEnd(cursor), word);
    }

    public int deleteWord(StringBuffer deleted)
    {
        int offset = cursor;
        int end = wordEnd(cursor);
        deleted.append(text.substring(offset, end));
        text.delete(offset, end);
        cursor = wordStart(offset);
        return offset;
    }

    public void deleteText(int count)
    {
        text.delete(cursor, Math.min(text.length(), cursor + count));
    }

    public void insertText(int offset, String s)
    {
        text.insert(offset, s);
    }

    /** The dialog selects the word in the text component itself. */
    public void highlightWord()
    {
    }

    public String toString()
    {
        return text.toString();
    }

    private int wordStart(int from)
    {
        while (from < text.length() && !isWordChar(from))
        {
            from++;
        }
        return from;
    }

    private int wordEnd(int from)
    {
        while (from < text.length() && isWordChar(from))
        {
            from++;
        }
        return from;
    }

    private boolean isWordChar(int i)
    {
        char c = text.charAt(i);
        if (Character.isLetterOrDigit(c))
        {
            return true;
        }
        return (c == '\'' || c == '\u2019') && i > 0 && i + 1 < text.length()
            && Character.isLetter(text.charAt(i - 1)) && Character.isLetter(text.charAt(i + 1));
    }
}
