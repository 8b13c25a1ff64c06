/*
 * Builds a context menu holding one item for each action flag that is set in a bit mask, with the
 * label and icon for each item taken from the controller. Choosing an item sends its action id
 * back to the controller, along with the menu's target object and the component the menu was last
 * shown over. Until show has run, that component is null.
 */
package com.lorvoria.designer.schema.popup;

import com.lorvoria.designer.schema.SchemaController;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SchemaPopup extends JPopupMenu implements ActionListener {

    private static final Log log = LogFactory.getLog("com.lorvoria.designer.schema.context.SchemaPopup");

    private SchemaController controller;

    private Object target;

    private int actionMask;

    private Component invoker;

    public SchemaPopup(SchemaController controller, int actionMask, Object target) {
        this.controller = controller;
        this.target = target;
        this.actionMask = actionMask;
        buildMenuItems();
    }

    protected void buildMenuItems() {
        // Clearing first means a second call rebuilds the menu rather than adding duplicates.
        // Items follow the order of SchemaController.actionFlags; for example, a mask of 24 adds
        // the items for flags 8 and 16, if both are in that array.
        removeAll();
        for (int i = 0; i < SchemaController.actionFlags.length; i++) {
            if ((actionMask & SchemaController.actionFlags[i]) > 0) {
                add(createMenuItem(SchemaController.actionFlags[i]));
            }
        }
    }

    private JMenuItem createMenuItem(int actionId) {
        JMenuItem answer = new JMenuItem(controller.getActionName(actionId));
        answer.setIcon(controller.getActionIcon(actionId));
        // The id is stored as a decimal string, and actionPerformed parses it back into the int
        // the controller expects.
        answer.setActionCommand(String.valueOf(actionId));
        answer.addActionListener(this);
        return answer;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            int action = Integer.parseInt(e.getActionCommand());
            controller.performAction(action, target, invoker);
        } catch (NumberFormatException ex) {
            log.error("Invalid action: " + e, ex);
        }
    }

    public void show(Component invoker, int x, int y) {
        // Remembered here so that performAction receives the component the menu actually appeared
        // over.
        this.invoker = invoker;
        super.show(invoker, x, y);
    }
}
