package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.java2.editor.actions.ActionHandler;

import java.awt.Component;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A submenu whose items are the toolbar items of its action (the children of its configuration
 * node, and the style list). Its action command is set after construction, so the items are
 * built each time the submenu opens, through the builder that made it.
 */
public class SubMenuItem extends JMenu implements MenuListener
{
    /**
     * Builds one menu entry from an item table and adds it to the given menu.
     */
    public interface MenuItemBuilder
    {
        boolean addItem(Hashtable item, JComponent menu);
    }

    private ActionHandler actionHandler;
    private MenuItemBuilder builder;

    public SubMenuItem(ActionHandler actionHandler, MenuItemBuilder builder)
    {
        this.actionHandler = actionHandler;
        this.builder = builder;
        addMenuListener(this);
    }

    /**
     * The entries of the last opening are unregistered before the new ones are built.
     */
    public void menuSelected(MenuEvent e)
    {
        Component[] old = getMenuComponents();
        for (int i = 0; i < old.length; i++)
        {
            if (old[i] instanceof JMenuItem)
            {
                actionHandler.unregisterAction(((JMenuItem) old[i]).getActionCommand());
            }
        }
        removeAll();
        Object command = actionHandler.resolveActionByKey(getActionCommand()).get("eventCommand");
        for (Iterator i = actionHandler.getToolbarItems(getActionCommand()).iterator(); i.hasNext();)
        {
            // An entry is a plain item sending this submenu's command, even where it was copied
            // from the submenu's own action.
            Hashtable item = new Hashtable((Hashtable) i.next());
            item.remove("isSubMenu");
            if (item.get("eventCommand") == null)
            {
                item.put("eventCommand", command);
            }
            builder.addItem(item, this);
        }
    }

    public void menuDeselected(MenuEvent e)
    {
    }

    public void menuCanceled(MenuEvent e)
    {
    }
}
