package com.lorvoria.editlive.common;

/**
 * One step of an {@link UndoHistory}: a text with the start and end of the range it covers.
 */
public class HistoryEntry
{
    private final String text;
    private final int start;
    private final int end;

    public HistoryEntry(String text, int start, int end)
    {
        this.text = text;
        this.start = start;
        this.end = end;
    }

    public String getText()
    {
        return text;
    }
}
