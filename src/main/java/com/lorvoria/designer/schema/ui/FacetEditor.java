/*
 * Edits the facets of a schema data type: an enumeration list with add, edit and remove buttons,
 * plus checkbox and text field pairs for bounds, digit counts and lengths. loadFacets copies a
 * type's facets into the controls, and writeFacets copies each ticked and enabled facet back onto
 * any given type. updateEnabledState reads the allowed facet bit flags of the current dataType to
 * enable controls, and it picks which of two cards to show. Every listener callback ends in
 * updateEnabledState, so enablement follows each tick, list change and selection change.
 */
package com.lorvoria.designer.schema.ui;

import com.lorvoria.designer.schema.model.SchemaDataType;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.languages.Languages;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Edits the data type facets for a data type
 */
class FacetEditor extends JPanel implements ActionListener, ListSelectionListener
{
    /**
     * Only updateEnabledState reads this, to decide what is enabled; writeFacets writes to its
     * argument, not to this field.
     */
    private SchemaDataType dataType;

    private JCheckBox enumCheck;
    private JList enumList;
    private DefaultListModel enumModel;
    private JButton addButton;
    private JButton removeButton;
    private JButton editButton;

    private JCheckBox minInclusiveCheck;
    private JTextField minInclusiveField;
    private JCheckBox maxInclusiveCheck;
    private JTextField maxInclusiveField;

    private JCheckBox totalDigitsCheck;
    private JTextField totalDigitsField;

    private JCheckBox exactLengthCheck;
    private JTextField exactLengthField;

    private JCheckBox fractionDigitsCheck;
    private JTextField fractionDigitsField;
    private JCheckBox minLengthCheck;

    private JTextField minLengthField;
    private JCheckBox maxLengthCheck;

    private JTextField maxLengthField;

    private JCheckBox minExclusiveCheck;
    private JTextField minExclusiveField;
    private JCheckBox maxExclusiveCheck;
    private JTextField maxExclusiveField;

    /**
     * Shows either the "stringFacets" card or the "orderedFacets" card inside facetCards; the
     * names must match those used in updateEnabledState.
     */
    private CardLayout cardLayout;
    private JPanel facetCards;

    public FacetEditor(SchemaDataType dataType)
    {
        // Assigned before buildLayout because buildLayout calls updateEnabledState, which reads
        // dataType.
        this.dataType = dataType;
        buildLayout();
        loadFacets(this.dataType);
    }

    /**
     * Switches to another data type. Facets that are ticked and that the new type allows are first
     * copied onto it, then the field contents are refreshed from it.
     */
    public void setDataType(SchemaDataType dataType)
    {
        this.dataType = dataType;
        // Runs before writeFacets, so the copy is filtered by checkbox enablement from the new type.
        updateEnabledState();
        writeFacets(this.dataType);
        // Refreshes the controls from the new type: any facet it returns null for is unticked and
        // blanked, so text left in facets the type does not allow is dropped.
        loadFacets(this.dataType);
    }

    public void writeFacets(SchemaDataType dataType)
    {
        // A tick is ignored when its checkbox is disabled, so a tick left over from a type that
        // does not allow the facet is not written. The same numeric codes appear in
        // updateEnabledState and loadFacets, and they must match in all three methods.
        if (enumCheck.isSelected() && enumCheck.isEnabled())
        {
            // Each list entry is added as its own facet under the same code, in list order; a
            // ticked but empty list adds nothing.
            for (int index = 0; index < enumModel.getSize(); index++)
            {
                dataType.addFacet(1, (String)enumModel.get(index));
            }
        }

        if (minInclusiveCheck.isSelected() && minInclusiveCheck.isEnabled())
        {
            // The field text is passed on as it is, with no check, so a ticked but empty field
            // adds an empty value.
            dataType.addFacet(64, minInclusiveField.getText());
        }

        if (maxInclusiveCheck.isSelected() && maxInclusiveCheck.isEnabled())
        {
            dataType.addFacet(128, maxInclusiveField.getText());
        }

        if (minExclusiveCheck.isSelected() && minExclusiveCheck.isEnabled())
        {
            dataType.addFacet(16, minExclusiveField.getText());
        }

        if (maxExclusiveCheck.isSelected() && maxExclusiveCheck.isEnabled())
        {
            dataType.addFacet(32, maxExclusiveField.getText());
        }

        if (totalDigitsCheck.isSelected() && totalDigitsCheck.isEnabled())
        {
            dataType.addFacet(256, totalDigitsField.getText());
        }

        if (exactLengthCheck.isSelected() && exactLengthCheck.isEnabled())
        {
            dataType.addFacet(2, exactLengthField.getText());
        }

        if (fractionDigitsCheck.isSelected() && fractionDigitsCheck.isEnabled())
        {
            dataType.addFacet(512, fractionDigitsField.getText());
        }

        if (minLengthCheck.isSelected() && minLengthCheck.isEnabled())
        {
            dataType.addFacet(4, minLengthField.getText());
        }

        if (maxLengthCheck.isSelected() && maxLengthCheck.isEnabled())
        {
            dataType.addFacet(8, maxLengthField.getText());
        }
    }

    private void updateEnabledState()
    {
        // A bit mask of the facet codes this type allows, tested flag by flag with hasFacet.
        int facets = dataType.getAllowedFacets();

        enumCheck.setEnabled(hasFacet(facets, 1));
        // Add works only while the enumeration is both allowed and ticked.
        boolean enumEnabled = enumCheck.isSelected() && enumCheck.isEnabled();

        addButton.setEnabled(enumEnabled);
        // Remove needs at least one selected row. Edit needs exactly one, because it replaces a
        // single index.
        removeButton.setEnabled(enumEnabled && enumList.getSelectedIndex() != -1);
        editButton.setEnabled(enumEnabled && enumList.getSelectedIndex() != -1 && enumList.getSelectedIndices().length == 1);

        minInclusiveCheck.setEnabled(hasFacet(facets, 64));
        // A text field is editable only while its checkbox is both ticked and enabled, the same
        // test writeFacets uses.
        minInclusiveField.setEnabled(minInclusiveCheck.isSelected() && minInclusiveCheck.isEnabled());

        maxInclusiveCheck.setEnabled(hasFacet(facets, 128));
        maxInclusiveField.setEnabled(maxInclusiveCheck.isSelected() && maxInclusiveCheck.isEnabled());

        minExclusiveCheck.setEnabled(hasFacet(facets, 16));
        minExclusiveField.setEnabled(minExclusiveCheck.isSelected() && minExclusiveCheck.isEnabled());

        maxExclusiveCheck.setEnabled(hasFacet(facets, 32));
        maxExclusiveField.setEnabled(maxExclusiveCheck.isSelected() && maxExclusiveCheck.isEnabled());

        totalDigitsCheck.setEnabled(hasFacet(facets, 256));
        totalDigitsField.setEnabled(totalDigitsCheck.isSelected() && totalDigitsCheck.isEnabled());

        exactLengthCheck.setEnabled(hasFacet(facets, 2));
        exactLengthField.setEnabled(exactLengthCheck.isSelected() && exactLengthCheck.isEnabled());

        fractionDigitsCheck.setEnabled(hasFacet(facets, 512));
        fractionDigitsField.setEnabled(fractionDigitsCheck.isSelected() && fractionDigitsCheck.isEnabled());

        minLengthCheck.setEnabled(hasFacet(facets, 4));
        minLengthField.setEnabled(minLengthCheck.isSelected() && minLengthCheck.isEnabled());

        maxLengthCheck.setEnabled(hasFacet(facets, 8));
        maxLengthField.setEnabled(maxLengthCheck.isSelected() && maxLengthCheck.isEnabled());

        // Types that allow the exact-length flag show the length card, and all others show the
        // ordered card. A type that allows neither shows the ordered card with every control
        // disabled.
        if (exactLengthCheck.isEnabled())
        {
            cardLayout.show(facetCards, "stringFacets");
        }
        else
        {
            cardLayout.show(facetCards, "orderedFacets");
        }
    }

    private void buildLayout()
    {
        // Build enum editor

        enumCheck = new JCheckBox(Languages.getString(1085));
        enumCheck.addActionListener(this);

        enumModel = new DefaultListModel();
        enumList = new JList(enumModel);
        enumList.addListSelectionListener(this);
        enumList.setVisibleRowCount(4);
        // The prototype string sets the list's preferred cell width, so the list width does not
        // depend on its contents; it is never shown.
        enumList.setPrototypeCellValue("This is a reasonably long prototype value");
        // Long entries are clipped rather than scrolled sideways, since horizontal scrolling is
        // turned off.
        JScrollPane scroller = new JScrollPane(enumList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        addButton = new JButton(Languages.getString(1052));
        addButton.addActionListener(this);
        removeButton = new JButton(Languages.getString(844));
        removeButton.addActionListener(this);
        editButton = new JButton(Languages.getString(35));
        editButton.addActionListener(this);
        // All three buttons get the same preferred size, so they line up as one column.
        UIUtils.setPrefSize(new JComponent[]{addButton, removeButton, editButton}, UIUtils.BUTTON_SIZE);

        // Build min inclusive editor

        minInclusiveCheck = new JCheckBox(Languages.getString(1087));
        minInclusiveCheck.addActionListener(this);
        minInclusiveField = new JTextField();

        // Build max inclusive editor

        maxInclusiveCheck = new JCheckBox(Languages.getString(1086));
        maxInclusiveCheck.addActionListener(this);
        maxInclusiveField = new JTextField();

        // Build min exclusive editor

        minExclusiveCheck = new JCheckBox(Languages.getString(1109));
        minExclusiveCheck.addActionListener(this);
        minExclusiveField = new JTextField();

        // Build max exclusive editor

        maxExclusiveCheck = new JCheckBox(Languages.getString(1110));
        maxExclusiveCheck.addActionListener(this);
        maxExclusiveField = new JTextField();

        // Build total digits editor

        totalDigitsCheck = new JCheckBox(Languages.getString(1088));
        totalDigitsCheck.addActionListener(this);
        totalDigitsField = new JTextField();

        // Build exact length editor

        exactLengthCheck = new JCheckBox(Languages.getString(1105));
        exactLengthCheck.addActionListener(this);
        exactLengthField = new JTextField();

        // Build fraction digits editor

        fractionDigitsCheck = new JCheckBox(Languages.getString(1106));
        fractionDigitsCheck.addActionListener(this);
        fractionDigitsField = new JTextField();

        // Build min length editor

        minLengthCheck = new JCheckBox(Languages.getString(1107));
        minLengthCheck.addActionListener(this);
        minLengthField = new JTextField();

        // Build max length editor

        maxLengthCheck = new JCheckBox(Languages.getString(1108));
        maxLengthCheck.addActionListener(this);
        maxLengthField = new JTextField();

        // Create the various facet panels

        JPanel stringPanel = buildStringPanel();
        JPanel orderedPanel = buildOrderedPanel();
        cardLayout = new CardLayout();
        facetCards = new JPanel(cardLayout);
        // These card names must stay equal to the names passed to cardLayout.show in
        // updateEnabledState.
        facetCards.add(stringPanel, "stringFacets");
        facetCards.add(orderedPanel, "orderedFacets");

        // Set enable state on facets

        updateEnabledState();

        // Add components

        setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets.bottom = 2;
        add(enumCheck, gridBagConstraints);

        // The list spans two columns and three rows and takes all the spare space; the three
        // buttons stack in the third column beside it.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets.bottom = 0;
        add(scroller, gridBagConstraints);

        // Fixing gridx to 2 puts each button in the same column, and each one lands on the next
        // row.
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.insets.left = 4;
        add(addButton, gridBagConstraints);
        gridBagConstraints.insets.top = 4;
        add(editButton, gridBagConstraints);
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        add(removeButton, gridBagConstraints);

        // The card panel starts again at column 0 and takes the remaining width and height below
        // the list.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets.top = 6;
        gridBagConstraints.insets.left = 0;
        add(facetCards, gridBagConstraints);
    }

    /**
     * Lays out one row per facet: a checkbox in the first column and its field stretched across
     * the rest of the row. Only the last row gets weighty 1 with NORTH anchors, so spare height
     * goes below it and the rows stay packed at the top.
     */
    private JPanel buildOrderedPanel()
    {
        JPanel facetPanel = new JPanel();
        facetPanel.setLayout(new GridBagLayout());

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        facetPanel.add(maxInclusiveCheck, gridBagConstraints);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets.left = 4;
        facetPanel.add(maxInclusiveField, gridBagConstraints);

        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.insets.top = 4;
        gridBagConstraints.insets.left = 0;
        facetPanel.add(minInclusiveCheck, gridBagConstraints);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets.left = 4;
        facetPanel.add(minInclusiveField, gridBagConstraints);

        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.insets.left = 0;
        facetPanel.add(maxExclusiveCheck, gridBagConstraints);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets.left = 4;
        facetPanel.add(maxExclusiveField, gridBagConstraints);

        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.insets.left = 0;
        facetPanel.add(minExclusiveCheck, gridBagConstraints);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets.left = 4;
        facetPanel.add(minExclusiveField, gridBagConstraints);

        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.insets.left = 0;
        facetPanel.add(totalDigitsCheck, gridBagConstraints);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets.left = 4;
        facetPanel.add(totalDigitsField, gridBagConstraints);
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.insets.left = 0;
        facetPanel.add(fractionDigitsCheck, gridBagConstraints);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets.left = 4;
        facetPanel.add(fractionDigitsField, gridBagConstraints);

        return facetPanel;
    }

    /**
     * Uses the same row pattern as the ordered card, with the three length facets, the last row
     * taking the spare height.
     */
    private JPanel buildStringPanel()
    {
        JPanel facetPanel = new JPanel();
        facetPanel.setLayout(new GridBagLayout());

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        facetPanel.add(exactLengthCheck, gridBagConstraints);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets.left = 4;
        facetPanel.add(exactLengthField, gridBagConstraints);

        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.insets.top = 6;
        gridBagConstraints.insets.left = 0;
        facetPanel.add(minLengthCheck, gridBagConstraints);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets.left = 4;
        facetPanel.add(minLengthField, gridBagConstraints);

        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.insets.left = 0;
        facetPanel.add(maxLengthCheck, gridBagConstraints);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets.left = 4;
        facetPanel.add(maxLengthField, gridBagConstraints);

        return facetPanel;
    }

    private void loadFacets(SchemaDataType dataType)
    {
        // Both branches clear the model first, so entries from an earlier type never mix with the
        // new ones.
        List enumeration = dataType.getEnumerationValues();
        if (enumeration != null && enumeration.size() > 0)
        {
            enumCheck.setSelected(true);
            enumModel.clear();
            Iterator iterator = enumeration.iterator();
            while (iterator.hasNext())
            {
                enumModel.addElement(iterator.next());
            }
        }
        else
        {
            enumCheck.setSelected(false);
            enumModel.clear();
        }

        // The codes passed to getFacet must match the codes writeFacets uses for the same
        // controls, or values would move between fields on a round trip.
        bindFacet(minInclusiveCheck, minInclusiveField, dataType.getFacet(64));
        bindFacet(maxInclusiveCheck, maxInclusiveField, dataType.getFacet(128));
        bindFacet(minExclusiveCheck, minExclusiveField, dataType.getFacet(16));
        bindFacet(maxExclusiveCheck, maxExclusiveField, dataType.getFacet(32));
        bindFacet(totalDigitsCheck, totalDigitsField, dataType.getFacet(256));
        bindFacet(exactLengthCheck, exactLengthField, dataType.getFacet(2));
        bindFacet(fractionDigitsCheck, fractionDigitsField, dataType.getFacet(512));
        bindFacet(minLengthCheck, minLengthField, dataType.getFacet(4));
        bindFacet(maxLengthCheck, maxLengthField, dataType.getFacet(8));

        // Run last, so field and button enablement reflects the ticks that were just set.
        updateEnabledState();
    }

    /**
     * A null facet means the type does not have it: the box is unticked and the field cleared, so
     * old text does not survive.
     */
    private void bindFacet(JCheckBox checkBox, JTextField field, String facet)
    {
        if (facet != null)
        {
            checkBox.setSelected(true);
            field.setText(facet);
        }
        else
        {
            checkBox.setSelected(false);
            field.setText("");
        }
    }

    // Tests whether the facet bit is set in the allowed facet flags
    private boolean hasFacet(int flags, int flag)
    {
        // With flags = 64 | 128 = 192, hasFacet(192, 64) gives 64 > 0, which is true, and
        // hasFacet(192, 2) gives 0, which is false. The > 0 test is meant for positive single-bit
        // flags.
        return (flags & flag) > 0;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == addButton)
        {
            // showInputDialog returns null when the dialog is cancelled, so nothing is added; an
            // empty string confirmed with OK is added as an entry.
            String newEnum = JOptionPane.showInputDialog(
                addButton, Languages.getString(1080),
                Languages.getString(1052), JOptionPane.QUESTION_MESSAGE);
            if (newEnum != null)
            {
                enumModel.addElement(newEnum);
            }
            updateEnabledState();
        }
        else if (e.getSource() == removeButton)
        {
            // Each selected value is removed by equality through removeElement, which deletes the
            // first equal entry in the model.
            Object[] values = enumList.getSelectedValues();
            if (values != null)
            {
                for (int index = 0; index < values.length; index++)
                {
                    enumModel.removeElement(values[index]);
                }
            }
        }
        else if (e.getSource() == editButton)
        {
            // The dialog starts with the selected value. A non-null result replaces the entry at
            // the selected index through a remove followed by an add, so the entry keeps its
            // position in the list.
            Object newValue = JOptionPane.showInputDialog(
                editButton, Languages.getString(1089),
                Languages.getString(35), JOptionPane.QUESTION_MESSAGE, null, null, enumList.getSelectedValue());
            if (newValue != null)
            {
                int selectedIndex = enumList.getSelectedIndex();
                enumModel.remove(selectedIndex);
                enumModel.add(selectedIndex, newValue);
            }
        }
        // Reached for every source, including the checkboxes, so ticking or unticking a facet at
        // once enables or disables its field or the enumeration buttons.
        updateEnabledState();
    }

    public void valueChanged(ListSelectionEvent e)
    {
        // A change in list selection only affects whether remove and edit are enabled, and this
        // recomputes that.
        updateEnabledState();
    }
}
