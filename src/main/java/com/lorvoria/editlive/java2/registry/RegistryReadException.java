package com.lorvoria.editlive.java2.registry;

/** The registry could not be read. */
public class RegistryReadException extends Exception
{
    public RegistryReadException()
    {
        super();
    }
}
