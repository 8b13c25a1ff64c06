package com.lorvoria.editlive.java2.registry;

/**
 * A persistent store of string properties. Keys are matched without regard to case.
 */
public abstract class AbstractRegistry
{
    /** Returns the value of the key, or an empty String when the key is not mapped. */
    public abstract String getProperty2(String key) throws RegistryReadException;

    /** Adds or replaces a property and stores it at once. */
    public abstract void setProperty(String key, String value) throws RegistryWriteException;
}
