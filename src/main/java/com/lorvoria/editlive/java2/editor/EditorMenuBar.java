package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.actions.ActionHandler;
import com.lorvoria.editlive.java2.editor.context.ContextPopupMenu;

import java.awt.Toolkit;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/**
 * The editor's menu bar, built from the configuration's "menubar": one menu per child, one item
 * per grandchild. A "menuItemGroup" stands for the default actions of its ActionHandler group, and
 * an element whose name ends in "Separator" for a separator. Items are built as the shortcut menu
 * builds its items, and get the action's shortcut with the menu shortcut key.
 */
public class EditorMenuBar extends JMenuBar implements SubMenuItem.MenuItemBuilder
{
    private ActionHandler actionHandler;
    private ContextPopupMenu itemBuilder;

    public EditorMenuBar(EditorCommandHandler editor)
    {
        actionHandler = editor.getActionHandler();
        // Only its addItem is used, so it builds no shortcut menu of its own.
        itemBuilder = new ContextPopupMenu(editor)
        {
            protected void buildMenu()
            {
            }
        };
        Vector menus = editor.getConfiguration().getList("menubar");
        for (int i = 0; i < menus.size(); i++)
        {
            Hashtable menuTable = (Hashtable) menus.get(i);
            String text = (String) menuTable.get("text");
            if (text == null)
            {
                text = (String) menuTable.get("name");
            }
            JMenu menu = new JMenu(text.replaceFirst("&", ""));
            if (text.indexOf('&') >= 0 && text.indexOf('&') < text.length() - 1)
            {
                menu.setMnemonic(text.charAt(text.indexOf('&') + 1));
            }
            Vector items = editor.getConfiguration().getList("menubar." + menuTable.get("name"));
            for (int j = 0; j < items.size(); j++)
            {
                addItem((Hashtable) items.get(j), menu);
            }
            if (menu.getMenuComponentCount() > 0)
            {
                add(menu);
            }
        }
    }

    public boolean addItem(Hashtable item, JComponent component)
    {
        JMenu menu = (JMenu) component;
        String id = (String) item.get("XMLID");
        int count = menu.getMenuComponentCount();
        if (id != null && id.toLowerCase().endsWith("separator"))
        {
            if (count > 0 && !(menu.getMenuComponent(count - 1) instanceof JSeparator))
            {
                menu.addSeparator();
            }
            return true;
        }
        if ("menuItemGroup".equalsIgnoreCase(id))
        {
            for (Iterator i = actionHandler.getGroupIterator((String) item.get("name")); i.hasNext();)
            {
                addItem(new Hashtable((Hashtable) i.next()), menu);
            }
            return true;
        }
        if (!itemBuilder.addItem(item, menu))
        {
            return false;
        }
        JMenuItem menuItem = (JMenuItem) menu.getMenuComponent(count);
        Object shortcut = actionHandler.resolveActionByKey(menuItem.getActionCommand()).get("shortcut");
        if (shortcut instanceof String)
        {
            menuItem.setAccelerator(KeyStroke.getKeyStroke((String) shortcut));
        }
        else if (shortcut instanceof KeyStroke && !(menuItem instanceof JMenu))
        {
            KeyStroke key = (KeyStroke) shortcut;
            menuItem.setAccelerator(KeyStroke.getKeyStroke(key.getKeyCode(), key.getModifiers() | Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        }
        return true;
    }
}
