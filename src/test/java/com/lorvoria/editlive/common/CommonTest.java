/*
 * Tests UndoHistory and OrderedHashtable. UndoHistory is driven through add, undo and redo and
 * queried with getUndoState and getRedoState, including how a BlankComponent entry bounds undo.
 * OrderedHashtable must give its keys in order of first insertion across overwrite, remove and
 * copy.
 */
package com.lorvoria.editlive.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import org.junit.Test;

import com.lorvoria.designer.listener.BlankComponent;

public class CommonTest
{
    /**
     * An entry with the given text and zeros for both numbers, enough where only identity and text
     * are checked.
     */
    private static HistoryEntry entry(String text)
    {
        return new HistoryEntry(text, 0, 0);
    }

    @Test
    public void undoGoesBackNewestFirstAndRedoForward()
    {
        UndoHistory history = new UndoHistory();
        HistoryEntry a = entry("a"), b = entry("b"), c = entry("c");
        history.add(a, true);
        history.add(b, true);
        history.add(c, true);
        assertFalse(history.getRedoState());

        // undo returns entries newest first and null once past the oldest.
        assertSame(c, history.undo());
        assertSame(b, history.undo());
        assertSame(a, history.undo());
        assertNull(history.undo());
        assertFalse(history.getUndoState());

        // After undo has returned a, redo starts from the entry after a, so it returns b, then c,
        // then null.
        assertSame(b, history.redo());
        assertSame(c, history.redo());
        assertNull(history.redo());

        // Back at c, undo returns b again; a new change then drops what redo could still return.
        assertSame(b, history.undo());
        assertTrue(history.getRedoState());
        history.add(entry("b2"), true);
        assertFalse(history.getRedoState());
        assertEquals("b2", history.undo().getText());
        assertSame(a, history.undo());
    }

    @Test
    public void undoStopsAtBlankComponent()
    {
        UndoHistory history = new UndoHistory();
        history.add(entry("before reset"), true);
        BlankComponent blank = new BlankComponent();
        history.add(blank, true);
        HistoryEntry s0 = entry("s0");
        history.add(s0, true);

        // After s0, getUndoState is false, yet undo still returns blank, and again on the next
        // call: undo stops at the BlankComponent and never returns the entry added before it.
        assertSame(s0, history.undo());
        assertFalse(history.getUndoState());
        assertSame(blank, history.undo());
        assertSame(blank, history.undo());
        assertFalse(history.getRedoState());
    }

    @Test
    public void orderedHashtableKeepsInsertionOrder()
    {
        OrderedHashtable table = new OrderedHashtable();
        table.put("z", "1");
        table.put("a", "2");
        table.put("m", "3");
        // Putting "z" again keeps its first place, while removing "a" and putting it back moves it
        // to the end. The copy constructor keeps the source's order.
        table.put("z", "4");
        assertEquals(Arrays.asList("z", "a", "m"), Collections.list(table.keys()));
        table.remove("a");
        table.put("a", "5");
        assertEquals(Arrays.asList("z", "m", "a"), Collections.list(table.keys()));
        Hashtable copy = new OrderedHashtable(table);
        assertEquals(Arrays.asList("z", "m", "a"), Collections.list(copy.keys()));
    }
}
