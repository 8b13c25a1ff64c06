/*
 * Replaces the handler's stylesheet source with an array held since construction and, only when it
 * differs, dispatches a command event carrying it. Errors are logged, execute always returns
 * false, and the action reports itself as disabled.
 */
package com.lorvoria.editlive.java2.editor.xml.actions;

import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.XMLAction;

/**
 * Action to set the stylesheet.
 */
public class SetStylesheetAction implements XMLAction
{
    private Object[] stylesheet;

    public SetStylesheetAction(Object[] stylesheet)
    {
        this.stylesheet = stylesheet;
    }

    public boolean execute(javax.swing.JComponent comp, EditorCommandHandler handler, java.util.List params)
    {
        try
        {
            // The comparison is by reference, so a different array with equal contents still
            // counts as a change.
            if(stylesheet != handler.getStylesheetSource())
            {
                handler.setStylesheetSource(stylesheet);

                // The event with code 96 goes out only after the new source has been set.
                handler.dispatchCommandEvent(new CommandEvent(this, 96, stylesheet, -1));
            }
        }
        catch(Exception e)
        {
            log.error("Could not set XSLT.", e);
        }

        // Returns false whether or not the stylesheet changed.
        return false;
    }

    public void reset()
    {
    }

    public boolean isEnabled()
    {
        return false;
    }
}
