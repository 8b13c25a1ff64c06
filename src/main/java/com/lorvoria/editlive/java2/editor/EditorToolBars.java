/*
 * Builds a panel of non-floating tool bars from configuration lists. The constructor reads the
 * "toolbars" list and, for each entry, the list named "toolbars." plus that entry's name, passing
 * each item to addItem. Group items recurse back into addItem. Every other item is resolved and
 * registered, becomes a component wired to the returned action command, and is then handed to
 * putActionValue under that command.
 */
package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.common.ColorMenuItem;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.actions.ActionHandler;
import com.lorvoria.editlive.java2.editor.actions.DefaultCallbacks;
import com.lorvoria.editlive.java2.editor.actions.ListCallbacks;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The strip of tool bars built from the configuration's "toolbars": one tool bar per child, one
 * component per grandchild. A "toolbarComboBox" (tlbStyle, tlbSize, tlbFace) becomes a combo box,
 * a toggle a toggle button, a list a button that drops its items, anything else a button; an
 * element whose name ends in "Separator" a separator and one ending in "Group" the default actions
 * of that ActionHandler group. Each is registered with the ActionHandler, its key as the action
 * command.
 */
public class EditorToolBars extends JPanel
{
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.EditorToolBars");

    private ActionHandler actionHandler;

    public EditorToolBars(EditorCommandHandler editor)
    {
        actionHandler = editor.getActionHandler();
        // A grid of zero rows and one column gives each added tool bar its own full-width row, one
        // row per bar.
        setLayout(new GridLayout(0, 1));
        Vector toolbars = editor.getConfiguration().getList("toolbars");
        for (int i = 0; i < toolbars.size(); i++)
        {
            JToolBar toolBar = new JToolBar();
            toolBar.setFloatable(false);
            Vector items = editor.getConfiguration().getList("toolbars." + ((Hashtable) toolbars.get(i)).get("name"));
            for (int j = 0; j < items.size(); j++)
            {
                addItem((Hashtable) items.get(j), toolBar);
            }
            // A bar with no items, or whose items were all dropped (such as buttons with neither
            // icon nor text), is left out, so no empty strip shows.
            if (toolBar.getComponentCount() > 0)
            {
                add(toolBar);
            }
        }
    }

    private void addItem(Hashtable item, JToolBar toolBar)
    {
        // String.valueOf turns a missing XMLID into "null". Such an item matches none of the
        // checks below and becomes a plain button.
        String id = String.valueOf(item.get("XMLID")).toLowerCase();
        if (id.endsWith("separator"))
        {
            toolBar.addSeparator();
            return;
        }
        if (id.endsWith("group"))
        {
            // Group entries recurse, so a separator or a nested group inside a group is handled
            // the same way as one listed directly.
            for (Iterator i = actionHandler.getGroupIterator((String) item.get("name")); i.hasNext();)
            {
                addItem(new Hashtable((Hashtable) i.next()), toolBar);
            }
            return;
        }
        // Every later read (text, islist, iscolor, imageURL, enabled) comes from the resolved
        // table. All built components fire the command returned here.
        item = actionHandler.resolveAction(item);
        String actionCommand = actionHandler.registerAction(item);
        String text = (String) item.get("text");
        text = (text == null) ? null : text.replaceFirst("&", "");
        JComponent component;
        // && binds tighter than ||, so this reads as combo id OR (list AND not colour). For
        // example, islist=true with iscolor=true skips this branch and becomes a button with a
        // popup.
        if (id.equals("toolbarcombobox") || "true".equalsIgnoreCase((String) item.get("islist")) && !"true".equalsIgnoreCase((String) item.get("iscolor")))
        {
            item.put("callback", ListCallbacks.getCallback());
            JComboBox combo = new JComboBox();
            for (Iterator i = actionHandler.getComboItems(item).iterator(); i.hasNext();)
            {
                // Each combo entry is a String array whose second element is the text shown.
                combo.addItem(((String[]) i.next())[1]);
            }
            // Starts with nothing selected. The maximum size is pinned to the preferred size so
            // the tool bar's layout does not stretch the combo.
            combo.setSelectedIndex(-1);
            combo.setMaximumSize(combo.getPreferredSize());
            combo.setActionCommand(actionCommand);
            combo.addActionListener(actionHandler);
            component = combo;
        }
        else
        {
            final AbstractButton button;
            if ("true".equalsIgnoreCase((String) item.get("islist")))
            {
                // A colour list drops its colours below the button.
                item.put("callback", ListCallbacks.getCallback());
                button = new JButton();
                // The popup items carry the action command and the handler. The button itself only
                // shows the popup at its bottom-left edge.
                final JPopupMenu popup = new JPopupMenu();
                List colors = actionHandler.getComboItems(item);
                for (Iterator i = colors.iterator(); i.hasNext();)
                {
                    JMenuItem colorItem = new ColorMenuItem(((String[]) i.next())[1]);
                    colorItem.setActionCommand(actionCommand);
                    colorItem.addActionListener(actionHandler);
                    popup.add(colorItem);
                }
                button.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        popup.show(button, 0, button.getHeight());
                    }
                });
            }
            else
            {
                button = "true".equalsIgnoreCase((String) item.get("isToggle")) ? new JToggleButton() : new JButton();
                button.setSelected("true".equalsIgnoreCase((String) item.get("selected")));
                button.setActionCommand(actionCommand);
                button.addActionListener(actionHandler);
                item.put("callback", DefaultCallbacks.getCallback());
            }
            // Not focusable, so a click leaves keyboard focus where it was.
            button.setFocusable(false);
            String imageURL = (String) item.get("imageURL");
            if (imageURL != null && !imageURL.equals(""))
            {
                try
                {
                    // A malformed URL throws here and leaves the icon unset, so the text fallback
                    // below applies.
                    button.setIcon(new ImageIcon(new URL(imageURL)));
                }
                catch (Exception e)
                {
                    log.error("Failed to retrieve toolbar button image: " + imageURL, e);
                }
            }
            // Text is used only when there is no icon. A button with an icon still gets the text
            // as its tooltip.
            if (button.getIcon() == null)
            {
                // An item with neither icon nor text is dropped.
                if (text == null || text.equals(""))
                {
                    // The item's action was already registered, but this component is neither
                    // added nor passed to putActionValue.
                    return;
                }
                button.setText(text);
            }
            component = button;
        }
        component.setToolTipText(text);
        // Enabled unless the item says "false"; a missing value leaves it enabled.
        component.setEnabled(!"false".equalsIgnoreCase((String) item.get("enabled")));
        toolBar.add(component);
        actionHandler.putActionValue(actionCommand, component);
    }
}
