package com.lorvoria.editlive.common;

/** Listens to the command events of one component. */
public interface CommandListener
{
    void handleEvent(CommandEvent e);
}
