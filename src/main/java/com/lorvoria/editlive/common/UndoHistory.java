package com.lorvoria.editlive.common;

import java.util.ArrayList;
import java.util.List;

import com.lorvoria.designer.listener.BlankComponent;

/**
 * A linear undo history of states. Each entry added holds the state from before a change. Undo
 * returns the entries from the newest back; redo then returns, oldest first, the entries that
 * follow the state undo last returned. A {@link BlankComponent} marks a reset: undo stops there and
 * returns the marker each time without going past it.
 */
public class UndoHistory
{
    private final List entries = new ArrayList();

    /** Entries below this index can be undone; the entry at it is the state undo last returned. */
    private int position = 0;

    /**
     * Adds an entry at the current position. With <code>discardRedo</code> the entries that redo
     * could still return are dropped first.
     */
    public void add(HistoryEntry entry, boolean discardRedo)
    {
        if (discardRedo)
        {
            entries.subList(position, entries.size()).clear();
        }
        entries.add(position++, entry);
    }

    /**
     * Returns the state to go back to, or null when there is none.
     */
    public HistoryEntry undo()
    {
        if (position == 0)
        {
            return null;
        }
        HistoryEntry entry = (HistoryEntry) entries.get(position - 1);
        if (!(entry instanceof BlankComponent))
        {
            position--;
        }
        return entry;
    }

    /**
     * Returns the state to go forward to, or null when there is none.
     */
    public HistoryEntry redo()
    {
        if (position + 1 >= entries.size())
        {
            return null;
        }
        HistoryEntry entry = (HistoryEntry) entries.get(position + 1);
        if (!(entry instanceof BlankComponent))
        {
            position++;
        }
        return entry;
    }

    /** True when undo would return a state other than a reset marker. */
    public boolean getUndoState()
    {
        return position > 0 && !(entries.get(position - 1) instanceof BlankComponent);
    }

    /** True when redo would return a state other than a reset marker. */
    public boolean getRedoState()
    {
        return position + 1 < entries.size() && !(entries.get(position + 1) instanceof BlankComponent);
    }
}
