package com.lorvoria.editlive.java2.editor.content;

import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.java2.editor.HtmlWriter;

/**
 * Builds the command events that hosts send into the editor.
 */
public class ActionFactory
{
    private ActionFactory()
    {
    }

    /**
     * A custom action event (82/0) for an action named "customaction:command:function"; its
     * function name is the page function that receives the result.
     */
    public static CommandEvent createEvent(Object source, String actionName)
    {
        CommandEvent event = new CommandEvent(source, 82, actionName, 0);
        String[] parts = actionName.split(":", 3);
        if (parts.length == 3)
        {
            event.setFunctionName(parts[2]);
        }
        return event;
    }

    /** An event that inserts the text at the caret (82/2), escaped as HTML. */
    public static CommandEvent createInsertTextEvent(Object source, String text)
    {
        return new CommandEvent(source, 82, HtmlWriter.escape(text, false, false), 2);
    }
}
