package com.lorvoria.editlive.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Helpers for maps whose values are collections of the values added under each key.
 */
public class CollectionMaps
{
    private CollectionMaps()
    {
    }

    /**
     * Adds the value to the collection kept under the key, creating it on first use. A value is
     * kept once per key.
     */
    public static void addToCollection(Object key, Object value, Map map)
    {
        Collection values = (Collection) map.get(key);
        if (values == null)
        {
            values = new HashSet();
            map.put(key, values);
        }
        values.add(value);
    }

    /**
     * Adds the value to the end of the list kept under the key, creating it on first use.
     */
    public static void addToList(Object key, Object value, Map map)
    {
        List values = (List) map.get(key);
        if (values == null)
        {
            values = new ArrayList();
            map.put(key, values);
        }
        values.add(value);
    }
}
