/*
 * Checks that EditorFlags keeps one HTML.Tag per name. A new name gets an EditorFlags block tag,
 * and repeated createTag or getTag calls return that same instance.
 */
package com.lorvoria.editlive.java2.editor.html;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.swing.text.html.HTML;

import org.junit.Test;

public class EditorFlagsTest
{
    @Test
    public void oneSharedTagPerName()
    {
        assertNull(EditorFlags.getTag("flags-test", false));
        HTML.Tag tag = EditorFlags.createTag("flags-test", true);
        assertTrue(tag instanceof EditorFlags);
        assertTrue(tag.isBlock());
        assertSame(tag, EditorFlags.createTag("flags-test", true));
        // Passing false the second time still returns the first tag; the names p and td resolve to
        // Swing's own constants.
        assertSame(tag, EditorFlags.createTag("flags-test", false));
        assertSame(tag, EditorFlags.getTag("flags-test", false));
        assertSame(HTML.Tag.P, EditorFlags.getTag("p", false));
        assertSame(HTML.Tag.TD, EditorFlags.createTag("td", false));
    }
}
