package com.lorvoria.editlive.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * A Hashtable whose keys are enumerated in the order they were first put.
 */
public class OrderedHashtable extends Hashtable
{
    private final List order = new ArrayList();

    public OrderedHashtable()
    {
        super();
    }

    /** Copies the map, taking its keys in the order that the map enumerates them. */
    public OrderedHashtable(Map map)
    {
        super();
        Enumeration keys = map instanceof Hashtable
            ? ((Hashtable) map).keys() : Collections.enumeration(map.keySet());
        while (keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            put(key, map.get(key));
        }
    }

    public synchronized Object put(Object key, Object value)
    {
        Object old = super.put(key, value);
        if (old == null)
        {
            order.add(key);
        }
        return old;
    }

    public synchronized Object remove(Object key)
    {
        Object old = super.remove(key);
        if (old != null)
        {
            order.remove(key);
        }
        return old;
    }

    public synchronized void clear()
    {
        super.clear();
        order.clear();
    }

    public synchronized Enumeration keys()
    {
        return Collections.enumeration(new ArrayList(order));
    }
}
