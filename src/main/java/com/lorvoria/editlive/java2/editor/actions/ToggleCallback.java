package com.lorvoria.editlive.java2.editor.actions;

import com.lorvoria.editlive.common.CommandEvent;

import java.awt.event.ActionEvent;
import java.util.Hashtable;

/**
 * The callback of a toggle action: gives the value sent when the toggle is clicked and shows the
 * on and off signals on the registered component.
 */
public interface ToggleCallback {
    /**
     * @param intValue one-element array the callback may set the event's int value in
     * @return the value of the command event sent for the click
     */
    Object getToggleValue(ActionEvent event, ActionHandler handler, int[] intValue);

    void toggleOn(CommandEvent event, Hashtable action, Object actionValue, ActionHandler handler);

    void toggleOff(CommandEvent event, Hashtable action, Object actionValue, ActionHandler handler);
}
