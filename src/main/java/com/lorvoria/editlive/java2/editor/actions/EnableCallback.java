package com.lorvoria.editlive.java2.editor.actions;

import java.util.Hashtable;

/**
 * Enables or disables the component registered for an action. Every callback stored in an
 * action table implements this, because ActionHandler casts each one to it in its view and
 * table-selection passes.
 */
public interface EnableCallback {
    /**
     * @param enable the new enabled state
     * @param actionValue the component stored with ActionHandler.putActionValue, or null
     * @param action the registered action table
     * @param handler the handler sending the signal
     */
    void setEnabled(boolean enable, Object actionValue, Hashtable action, ActionHandler handler);
}
