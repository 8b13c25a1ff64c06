package com.lorvoria.editlive.java2.editor.actions;

import com.lorvoria.editlive.common.CommandEvent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;

/**
 * The callback of plain items and toggles: the registered component (a menu item or a button)
 * follows the enable and toggle signals of its action.
 */
public class DefaultCallbacks implements ToggleCallback, EnableCallback {
    private static final DefaultCallbacks callback = new DefaultCallbacks();

    /**
     * One shared instance serves every item, since the component comes with each call.
     */
    public static Object getCallback() {
        return callback;
    }

    /**
     * The value "eljSelected" stands for the clicked toggle's new state, "true" or "false"; any
     * other value is sent as configured.
     */
    public Object getToggleValue(ActionEvent event, ActionHandler handler, int[] intValue) {
        Hashtable action = handler.resolveActionByKey(event.getActionCommand());
        Object value = (action == null) ? null : action.get("value");
        if ("eljSelected".equals(value) && event.getSource() instanceof AbstractButton) {
            return String.valueOf(((AbstractButton) event.getSource()).isSelected());
        }
        return value;
    }

    public void toggleOn(CommandEvent event, Hashtable action, Object actionValue, ActionHandler handler) {
        setSelected(actionValue, true, action);
    }

    public void toggleOff(CommandEvent event, Hashtable action, Object actionValue, ActionHandler handler) {
        setSelected(actionValue, false, action);
    }

    public void setEnabled(boolean enable, Object actionValue, Hashtable action, ActionHandler handler) {
        if (actionValue instanceof Component) {
            ((Component) actionValue).setEnabled(enable);
        }
    }

    /**
     * A menu item with an "offText" shows it while off, as the builders do.
     */
    private void setSelected(Object actionValue, boolean selected, Hashtable action) {
        if (!(actionValue instanceof AbstractButton)) {
            return;
        }
        AbstractButton button = (AbstractButton) actionValue;
        button.setSelected(selected);
        if (button instanceof JMenuItem && action.get("offText") != null && action.get("text") != null) {
            String text = (String) (selected ? action.get("text") : action.get("offText"));
            button.setText(text.replaceFirst("&", ""));
        }
    }
}
