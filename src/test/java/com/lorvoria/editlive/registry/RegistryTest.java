/*
 * Tests Registry over the system Preferences node Lorvoria: a property set by one instance is seen
 * by new ones, case-insensitively, and removal reports one entry and lasts; a missing key reads as
 * empty.
 */
package com.lorvoria.editlive.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Test;

public class RegistryTest
{
    /**
     * The nanoTime suffix keeps this key clear of other runs' entries in the shared system node.
     */
    private final String key = "registryTest" + System.nanoTime();

    @After
    public void restore() throws Exception
    {
        // Cleanup goes through Preferences directly, so it also runs when an assertion fails
        // before removal.
        Preferences prefs = Preferences.systemRoot().node("Lorvoria");
        prefs.remove(key);
        prefs.flush();
    }

    @Test
    public void propertyPersistsUntilRemoved() throws Exception
    {
        new Registry().setProperty(key, "one");

        Registry reopened = new Registry();
        assertEquals("one", reopened.getProperty2(key.toUpperCase()));
        assertTrue(reopened.containsKey(key.toLowerCase()));
        assertTrue(Collections.list(reopened.propertyNames2()).contains(key));

        assertEquals(1, reopened.removeProperty2(key));
        assertFalse(reopened.containsKey(key));
        assertFalse(new Registry().containsKey(key));
    }

    @Test
    public void missingKeyReadsAsEmpty() throws Exception
    {
        Registry registry = new Registry();
        assertFalse(registry.containsKey(key));
        assertEquals("", registry.getProperty2(key));
    }
}
