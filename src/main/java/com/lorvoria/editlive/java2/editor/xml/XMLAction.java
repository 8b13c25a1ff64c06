package com.lorvoria.editlive.java2.editor.xml;

import com.lorvoria.editlive.common.EditorCommandHandler;

import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An action that can be executed.
 */
public interface XMLAction {
    /**
     * Interface fields are implicitly public static final, so every implementation shares this one
     * logger.
     */
    static final Log log = LogFactory.getLog(XMLAction.class);

    /**
     * Executes this action
     * @param docComponent The xml editor pane to execute on
     * @param commandHandler The command handler of the editor
     * @param args The arguments to execute this action with
     * @return True if successfully, false otherwise
     */
    boolean execute(final JComponent docComponent, final EditorCommandHandler commandHandler, final List args);

    /**
     * Resets this action.
     */
    void reset();

    /**
     * Whether this action is enabled or not.
     * @return true if this action is enabled
     */
    boolean isEnabled();

    /**
     * Whether the editor's text selection is cleared before this action runs.
     */
    default boolean clearsSelection() {
        return false;
    }
}
