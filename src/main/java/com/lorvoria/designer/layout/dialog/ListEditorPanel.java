/*
 * Edits an ordered list of strings in a panel: a JList over a DefaultListModel, plus buttons that
 * add, remove and move entries. The constructor turns each starting item's backslash-comma into a
 * plain comma, and getEscapedItems reverses that when the items are read back. Button presses
 * reach actionPerformed, which dispatches on the action command to addItem, removeSelected or
 * moveSelected. Each of these changes the model and then refreshes the buttons' enabled states
 * through valueChanged, which the list also calls on every selection change. setEnabled passes the
 * new state to the child components and then re-derives the button states.
 */
package com.lorvoria.designer.layout.dialog;

import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.languages.Languages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Reusable panel for defining the items in a list.
 */
public class ListEditorPanel extends JPanel implements ActionListener, ListSelectionListener
{
    /**
     * The view over model; its selection decides where addItem inserts and what removeSelected and
     * moveSelected act on.
     */
    private JList list;
    /**
     * Holds the entries as strings, in display order.
     */
    private DefaultListModel model;
    private JButton addButton;
    private JButton removeButton;
    private JButton upButton;
    private JButton downButton;

    /**
     * I need an initial dataset as a List
     *
     * @param initial what should go in the list
     */
    public ListEditorPanel(List initial)
    {
        // initial must not be null, nor may any of its elements, since each element is converted
        // with toString.
        initialize(initial);
    }

    /**
     * Populate all or required UI
     *
     * @param initial the initial setting for the list
     */
    private void initialize(List initial)
    {
        model = new DefaultListModel();

        Iterator dataIt = initial.iterator();
        String nextItem;

        while(dataIt.hasNext())
        {
            nextItem = dataIt.next().toString();
            // Drops the backslash of each backslash-comma pair, searching again from the start
            // after each removal, so a stored "a\,b\,c" becomes "a,b,c".
            while(nextItem.indexOf("\\,") >= 0)
            {
                nextItem = nextItem.substring(0, nextItem.indexOf("\\,")) +
                        nextItem.substring(nextItem.indexOf("\\,") + 1);
            }
            model.addElement(nextItem);
        }

        // The panel listens to its own list, so selection changes switch remove, up and down on
        // and off.
        list = new JList(model);
        list.addListSelectionListener(this);
        JScrollPane scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        addButton = new JButton(Languages.getString(1052));
        addButton.addActionListener(this);
        addButton.setActionCommand("add");
        addButton.setName("add");

        removeButton = new JButton(Languages.getString(844));
        removeButton.addActionListener(this);
        removeButton.setActionCommand("remove");
        removeButton.setName("remove");
        // Remove, up and down start disabled because nothing is selected yet; valueChanged enables
        // them once a selection exists.
        removeButton.setEnabled(false);

        upButton = new JButton(Languages.getString(837));
        upButton.addActionListener(this);
        upButton.setActionCommand("up");
        upButton.setName("up");
        upButton.setEnabled(false);

        downButton = new JButton(Languages.getString(838));
        downButton.addActionListener(this);
        downButton.setActionCommand("down");
        downButton.setName("down");
        downButton.setEnabled(false);

        // Gives all four buttons the same preferred size.
        UIUtils.setPrefSize(new JComponent[]{addButton, removeButton, upButton, downButton}, UIUtils.BUTTON_SIZE);

        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // The scroll pane takes all extra space (weights 1, fill BOTH); the buttons added after it
        // have zero weight and keep their preferred sizes.
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets.right = 12;
        this.add(scrollPane, gbc);

        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets.right = 4;
        add(addButton, gbc);

        gbc.insets.top = 4;
        this.add(removeButton, gbc);

        // The larger top inset (16 against 4) sets the move buttons apart from add and remove.
        gbc.insets.top = 12 + 4;
        this.add(upButton, gbc);
        
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.insets.top = 4;
        this.add(downButton, gbc);
    }

    /**
     * Handle button's actions
     *
     * @param e details of action
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        // A null or unknown command is ignored.
        String command = e.getActionCommand();
        if(command == null)
            return;

        if(command.equals("add"))
        {
            addItem();
        }
        else if(command.equals("remove"))
        {
            removeSelected();
        }
        else if(command.equals("up"))
        {
            moveSelected( -1);
        }
        else if(command.equals("down"))
        {
            moveSelected(1);
        }
    }

    protected void addItem()
    {
        // A null reply means the user cancelled, so nothing is added; an empty reply is still
        // added as an entry.
        String newItem = JOptionPane.showInputDialog(this, Languages.getString(1080), Languages.getString(1052), JOptionPane.QUESTION_MESSAGE);

        if(newItem != null)
        {
            int[] indices = list.getSelectedIndices();
            // With a selection, the new item goes right after the last selected row: selecting
            // rows 1 and 3 inserts at 4. With no selection it is appended.
            if(indices.length == 0)
                model.addElement(newItem);
            else
                model.add(indices[indices.length - 1] + 1, newItem);
        }

        // Passing null works because valueChanged ignores its argument and rereads the selection.
        valueChanged(null);
    }

    protected Object[] removeSelected()
    {
        // Values are read before any removal, in ascending index order, and returned so the caller
        // can see what was dropped.
        Object[] removed = list.getSelectedValues();
        int[] indices = list.getSelectedIndices();

        for (int i = indices.length - 1; i >= 0; i--)
        {
            // Removing by index from the highest down drops the selected entries themselves, even
            // where equal strings stand earlier.
            model.remove(indices[i]);
        }

        valueChanged(null);

        return removed;
    }

    protected void moveSelected(int offset)
    {
        int[] indices = list.getSelectedIndices();
        // The whole selection moves one step only if its first and last rows stay within
        // 0..size-1; otherwise nothing changes.
        if(indices.length == 0 || indices[0] + offset < 0 || indices[indices.length - 1] + offset >= model.getSize())
            return; // nothing selected, or that's as far as we can go in that direction already

        // Read before removal, in ascending index order, so toMove[i] pairs with indices[i].
        Object toMove[] = list.getSelectedValues();

        // Remove them
        for (int i = indices.length - 1; i >= 0; i--)
        {
            // Removing from the highest index down keeps the lower indices valid while the loop
            // runs.
            model.remove(indices[i]);
        }

        // Add the list elements in their new positions
        for (int i = 0; i < indices.length; i++)
        {
            // Reinserting in ascending order puts each value at its old index plus offset. For
            // example, moving rows 1 and 2 of [A,B,C,D] by -1 first leaves [A,D]; then B goes in
            // at 0 and C at 1, giving [B,C,A,D].
            indices[i] = indices[i] + offset;
            model.add(indices[i], toMove[i]);
        }

        // Reselect the list elements in their new positions
        list.setSelectedIndices(indices);
    }

    public void setEnabled(boolean newValue)
    {
        super.setEnabled(newValue);

        // Every child, the scroll pane and all four buttons, takes the new state.
        for(int i = 0; i < this.getComponentCount(); i++)
        {
            getComponent(i).setEnabled(newValue);
        }

        if(newValue)
        {
            // Enabling every child would turn on remove, up and down even with no selection, so
            // those states are recomputed from the selection.
            valueChanged(null);
        }
    }

    public Object[] getEscapedItems()
    {
        // Inverse of the unescaping in initialize: a backslash goes before every comma, so "a,b"
        // becomes "a\,b". Each item is cast to String, and initialize and addItem only ever add
        // strings.
        Object[] retValue = model.toArray();

        for(int i = 0; i < retValue.length; i++)
        {
            String item = (String)retValue[i];
            int next = 0;
            while(item.indexOf(",", next) >= 0)
            {
                next = item.indexOf(",", next);
                item = item.substring(0, next) + "\\" + item.substring(next);
                // Steps past the inserted backslash and the comma, so the same comma isn't found
                // again.
                next += 2;
            }

            retValue[i] = item;
        }

        return retValue;
    }

    public void valueChanged(ListSelectionEvent e)
    {
        int[] indices = list.getSelectedIndices();
        // -1 and the model size are starting values for the max and min over the selection;
        // lastSelectedIndex still -1 means nothing is selected.
        int lastSelectedIndex = -1;
        int firstSelectedIndex = list.getModel().getSize();

        for(int i = 0; i < indices.length; i++)
        {
            lastSelectedIndex = Math.max(lastSelectedIndex, indices[i]);
            firstSelectedIndex = Math.min(firstSelectedIndex, indices[i]);
        }
        if(lastSelectedIndex == -1 || !isEnabled())
        {
            // Nothing selected, or the panel is disabled
            upButton.setEnabled(false);
            downButton.setEnabled(false);
            removeButton.setEnabled(false);
        }
        else
        {
            removeButton.setEnabled(true);
            // With four rows and rows 1 and 3 selected, first is 1 and last is 3, so up is on,
            // down is off (3 is the last row) and remove is on.
            upButton.setEnabled(firstSelectedIndex != 0);
            downButton.setEnabled(lastSelectedIndex != list.getModel().getSize() - 1);
        }
    }
    
    
    
}
