package com.lorvoria.editlive.java2.editor.actions;

import java.awt.event.ActionEvent;
import java.util.Hashtable;

/**
 * The callback of a list action (a combo box or a menu of items): gives the item picked and
 * shows the value its update signal carries.
 */
public interface ListCallback {
    /**
     * @return the action table the picked item stands for
     */
    Hashtable getSelectedAction(ActionEvent event, ActionHandler handler);

    /**
     * @param intValue one-element array the callback may set the event's int value in
     * @return the value of the picked item
     */
    Object getSelectedValue(ActionEvent event, ActionHandler handler, int[] intValue);

    void update(Object value, int intValue, ActionHandler handler, Object actionValue, Hashtable action);
}
