package com.lorvoria.editlive.java2.editor.content;

import com.lorvoria.editlive.common.CommandEvent;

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
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c);
            }
        }
        return new CommandEvent(source, 82, sb.toString(), 2);
    }
}
