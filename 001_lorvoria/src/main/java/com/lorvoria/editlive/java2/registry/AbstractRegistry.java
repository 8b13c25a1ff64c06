package com.lorvoria.editlive.java2.registry;

import java.util.Enumeration;

/**
 * A persistent store of string properties. Keys are matched without regard to case.
 */
public abstract class AbstractRegistry
{
    public abstract boolean containsKey(String key) throws RegistryReadException;

    /** Returns the value of the key, or an empty String when the key is not mapped. */
    public abstract String getProperty2(String key) throws RegistryReadException;

    /** Adds or replaces a property and stores it at once. */
    public abstract void setProperty(String key, String value) throws RegistryWriteException;

    /** Removes a property from the store; returns 1 on success, 0 on failure. */
    public abstract int removeProperty2(String key);

    public abstract Enumeration propertyNames2() throws RegistryReadException;
}
