package com.lorvoria.editlive.common;

import java.util.EventObject;

/**
 * A command sent through the editor: a command number, a value, an int value (the sub-command
 * or flag) and a handled flag that stops the editor's own processing.
 */
public class CommandEvent extends EventObject
{
    private final int command;
    private final Object value;
    private final int intValue;
    private boolean handled;
    private String functionName;

    public CommandEvent(Object source, int command, Object value, int intValue)
    {
        super(source);
        this.command = command;
        this.value = value;
        this.intValue = intValue;
    }

    public int getCommandId()
    {
        return command;
    }

    public Object getValue()
    {
        return value;
    }

    public String getStringValue()
    {
        return value == null ? null : value.toString();
    }

    public int getIntValue()
    {
        return intValue;
    }

    public boolean isHandled()
    {
        return handled;
    }

    public void setHandled(boolean handled)
    {
        this.handled = handled;
    }

    /** The page function to call back with this event's result, if any. */
    public String getFunctionName()
    {
        return functionName;
    }

    public void setFunctionName(String functionName)
    {
        this.functionName = functionName;
    }

    public String toString()
    {
        return "CommandEvent[" + command + "," + intValue + "," + value + "]";
    }
}
