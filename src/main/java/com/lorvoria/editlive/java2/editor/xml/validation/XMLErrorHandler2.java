/*
 * Receives DOM validation errors. When a command handler is present, it drops unusable or filtered
 * messages and sends each remaining error as command event 213 carrying a ValidationError. Without
 * a handler it only logs the error at debug level.
 */
package com.lorvoria.editlive.java2.editor.xml.validation;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.CommandEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;

public class XMLErrorHandler2 implements DOMErrorHandler
{

    private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.validation.XMLErrorHandler");
    private EditorCommandHandler commandHandler;
    private ValidationContext context;


    public XMLErrorHandler2()
    {
    }

    public XMLErrorHandler2(EditorCommandHandler commandHandler)
    {
        this.commandHandler = commandHandler;
    }

    public boolean handleError(DOMError error)
    {
        if (commandHandler != null)
        {
            // Errors with no related node are skipped, because ValidationError reads the node from
            // the error's location.
            if (error.getLocation() == null || error.getLocation().getRelatedNode() == null) return true;
            // Errors about the internal 'ephoxid' attribute are ignored.
            if (error.getMessage() != null && error.getMessage().indexOf("'ephoxid'") < 0)
            {
                if (error.getMessage().indexOf("[attributes] of element ") >= 0 && error.getMessage().indexOf("must be empty") >= 0)
                    return true;
                ValidationError validationError = new ValidationError(error, context);
                commandHandler.dispatchCommandEvent(new CommandEvent(this, 213, validationError, -1));
            }
        } else
        {
            LOG.debug(error + "   " + error.getMessage());
        }
        // Returning true in every case tells the DOM processor to keep going after this error.
        return true;
    }
}
