package com.lorvoria.editlive.java2.registry;

/** The registry could not be written. */
public class RegistryWriteException extends Exception
{
    public RegistryWriteException()
    {
        super();
    }
}
