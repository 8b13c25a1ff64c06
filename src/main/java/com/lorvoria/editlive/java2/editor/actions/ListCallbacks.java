package com.lorvoria.editlive.java2.editor.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;

/**
 * The callback of list actions: a combo box, or a menu of items that all carry the list's action
 * command. Items are shown by their text and sent by their name, as getComboItems pairs them.
 */
public class ListCallbacks implements ListCallback, EnableCallback {
    private static final ListCallbacks callback = new ListCallbacks();

    public static Object getCallback() {
        return callback;
    }

    public Hashtable getSelectedAction(ActionEvent event, ActionHandler handler) {
        return handler.getActionByKey(event.getActionCommand());
    }

    public Object getSelectedValue(ActionEvent event, ActionHandler handler, int[] intValue) {
        Object source = event.getSource();
        String text = null;
        if (source instanceof JComboBox) {
            Object item = ((JComboBox) source).getSelectedItem();
            text = (item == null) ? null : item.toString();
        } else if (source instanceof AbstractButton) {
            text = ((AbstractButton) source).getText();
        }
        String[] pair = findItem(handler, handler.resolveActionByKey(event.getActionCommand()), text, 1);
        return (pair == null) ? text : pair[0];
    }

    /**
     * Shows the value at the caret: the item whose name (or text) is the value is selected, without
     * sending a command. A value that matches no item clears a combo box.
     */
    public void update(Object value, int intValue, ActionHandler handler, Object actionValue, Hashtable action) {
        String name = (value == null) ? null : value.toString();
        String[] pair = findItem(handler, action, name, 0);
        String text = (pair != null) ? pair[1] : name;
        if (actionValue instanceof JComboBox) {
            JComboBox combo = (JComboBox) actionValue;
            combo.removeActionListener(handler);
            combo.setSelectedItem(null);
            for (int i = 0; i < combo.getItemCount(); i++) {
                if (combo.getItemAt(i).toString().equalsIgnoreCase(text)) {
                    combo.setSelectedIndex(i);
                }
            }
            combo.addActionListener(handler);
        } else if (actionValue instanceof JMenu) {
            JMenu menu = (JMenu) actionValue;
            for (int i = 0; i < menu.getItemCount(); i++) {
                if (menu.getItem(i) != null) {
                    menu.getItem(i).setSelected(menu.getItem(i).getText().equalsIgnoreCase(text));
                }
            }
        }
    }

    public void setEnabled(boolean enable, Object actionValue, Hashtable action, ActionHandler handler) {
        if (actionValue instanceof Component) {
            ((Component) actionValue).setEnabled(enable);
        }
    }

    /**
     * The {name, text} pair of the action's items whose entry at index equals the given string
     * (ignoring case), or null.
     */
    private String[] findItem(ActionHandler handler, Hashtable action, String s, int index) {
        if (action == null || s == null) {
            return null;
        }
        for (Iterator i = handler.getComboItems(action).iterator(); i.hasNext();) {
            String[] pair = (String[]) i.next();
            if (s.equalsIgnoreCase(pair[index])) {
                return pair;
            }
        }
        return null;
    }
}
