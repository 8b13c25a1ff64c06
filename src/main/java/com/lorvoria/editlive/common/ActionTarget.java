package com.lorvoria.editlive.common;

/** Receives the command events that the editor dispatches. */
public interface ActionTarget
{
    void handleEvent(CommandEvent e);
}
