/*
 * Tests the trial period kept by EditorCommandHandler and its XML configuration reader. The trial
 * start is stored under TRIAL_KEY in the system preferences node; keep and restore save and put
 * back that value around each test. Registry writes and reads the start. An AbstractRegistry that
 * throws on read checks how isTrialOver treats a store it cannot read. The last test checks how
 * sections of a configuration string come back through getConfiguration.
 */
package com.lorvoria.editlive.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvoria.editlive.java2.registry.AbstractRegistry;
import com.lorvoria.editlive.java2.registry.RegistryReadException;
import com.lorvoria.editlive.registry.Registry;

import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The trial: its start recorded in the Registry, its 30 days, and a store that fails.
 */
public class EditorCommandHandlerTest
{
    /**
     * One day in milliseconds; the long literal makes the whole product long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Preferences prefs = Preferences.systemRoot().node("Lorvoria");
    private String old;

    @Before
    public void keep()
    {
        // Null when the key is absent, which restore turns into a remove.
        old = prefs.get(EditorCommandHandler.TRIAL_KEY, null);
    }

    @After
    public void restore() throws Exception
    {
        if (old == null) prefs.remove(EditorCommandHandler.TRIAL_KEY);
        else prefs.put(EditorCommandHandler.TRIAL_KEY, old);
        prefs.flush();
    }

    /**
     * Writes the start through a new Registry, then asks a newly built handler, so each call reads
     * the stored value again.
     */
    private static boolean expiredWithStart(long start) throws Exception
    {
        new Registry().setProperty(EditorCommandHandler.TRIAL_KEY, String.valueOf(start));
        return new EditorCommandHandler().isExpired();
    }

    @Test
    public void firstBuildRecordsTheStart() throws Exception
    {
        // With no start stored, building the handler must record one: the value lies between the
        // times taken before and after, and the trial is not expired.
        prefs.remove(EditorCommandHandler.TRIAL_KEY);
        prefs.flush();
        long before = System.currentTimeMillis();
        assertFalse(new EditorCommandHandler().isExpired());
        long start = Long.parseLong(new Registry().getProperty2(EditorCommandHandler.TRIAL_KEY));
        assertTrue(start >= before && start <= System.currentTimeMillis());
    }

    @Test
    public void thirtyDaysFromTheStart() throws Exception
    {
        long now = System.currentTimeMillis();
        assertFalse(expiredWithStart(now - 29 * DAY));
        // A start 29 days back is within the trial, and 30 days plus one minute back is past it.
        // The minute keeps the second case clear of the exact limit.
        assertTrue(expiredWithStart(now - 30 * DAY - 60000));
    }

    @Test
    public void aStoreThatCannotBeReadCountsAsExpired()
    {
        AbstractRegistry broken = new AbstractRegistry()
        {
            public String getProperty2(String key) throws RegistryReadException
            {
                throw new RegistryReadException();
            }

            public void setProperty(String key, String value)
            {
            }
        };
        // isTrialOver takes the store and the current time, so the rule is checked without the
        // real store; a read failure counts as expired.
        assertTrue(EditorCommandHandler.isTrialOver(broken, System.currentTimeMillis()));
    }

    @Test
    public void configurationReaderGivesEmptyListsForMissingSections() throws Exception
    {
        EditorCommandHandler handler = new EditorCommandHandler();
        // Only htmlFilter and one toolbar are given, and getList returns empty lists for the
        // missing menubar and shortcutMenu.shrtMenu. Toolbar items are reached by "toolbars." plus
        // the toolbar name, and each item is a Hashtable whose XMLID is the element's tag. getNode
        // finds an item by its name attribute, and attributes read as dotted properties.
        handler.configureFromXml("<c><htmlFilter indentContent='true'/><toolbars><toolbar name='t'><b name='x' text='X'/></toolbar></toolbars></c>", null);
        assertTrue(handler.isAvailable());
        assertEquals(0, handler.getConfiguration().getList("menubar").size());
        assertEquals(0, handler.getConfiguration().getList("shortcutMenu.shrtMenu").size());
        assertEquals("b", ((java.util.Hashtable) handler.getConfiguration().getList("toolbars.t").get(0)).get("XMLID"));
        assertEquals("X", ((org.w3c.dom.Element) handler.getConfiguration().getNode("toolbars.t", "x")).getAttribute("text"));
        assertEquals("true", handler.getConfiguration().getProperty("htmlFilter.indentContent"));
    }
}
