package com.lorvoria.editlive.java2.registry;

/** The registry was not loaded when it was built. */
public class RegistryNotLoadedException extends Exception
{
    public RegistryNotLoadedException()
    {
        super();
    }
}
