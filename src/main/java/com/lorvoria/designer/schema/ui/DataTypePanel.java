/*
 * Builds a panel where the user picks a base type for a schema data type from a combo box and
 * edits its facets in a FacetEditor below it. The initial type comes from the "datatype" entry of
 * the properties map, which must be present. Picking a combo entry pushes a fresh SchemaDataType
 * into the facet editor and then forwards the combo's event to every registered selection
 * listener. createDataType later builds the final type from the combo choice and the facets that
 * are ticked in the editor.
 */
package com.lorvoria.designer.schema.ui;

import com.lorvoria.designer.schema.model.SchemaDataType;
import com.lorvoria.editlive.languages.Languages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Data type selection & editing panel
 */
class DataTypePanel extends JPanel
{
    /**
     * Read only while the UI is built: "datatype" gives the initial type and "type" filters the
     * combo entries, so it must be assigned before buildUi runs.
     */
    private Map properties;

    private JComboBox typeCombo;
    private FacetEditor facetEditor;
    /**
     * Holds the ActionListeners added through addSelectionListener, kept in the order they were
     * added.
     */
    private List listeners = new ArrayList();

    public DataTypePanel(Map properties)
    {
        this.properties = properties;
        buildUi();
    }

    /**
     * Matches the combo text against the built-in types, ignoring case, and keeps
     * DEFAULT_BASE_TYPE when nothing matches, for example when the combo has no selection and
     * selected is null. NO_NAMESPACE_TYPE gets a null namespace and every other base type gets the
     * XML Schema namespace. The facet editor then adds its ticked, enabled facets onto the new
     * instance.
     */
    public SchemaDataType createDataType()
    {
        String selected = (String)typeCombo.getSelectedItem();
        SchemaDataType baseType = SchemaDataType.DEFAULT_BASE_TYPE;

        for (int index = 0; index < SchemaDataType.BUILT_IN_TYPES.length; index++)
        {
            if (SchemaDataType.BUILT_IN_TYPES[index].getName().equalsIgnoreCase(selected))
            {
                baseType = SchemaDataType.BUILT_IN_TYPES[index];
                break;
            }
        }

        String namespace;
        if (baseType == SchemaDataType.NO_NAMESPACE_TYPE)
        {
            namespace = null;
        }
        else
        {
            namespace = "http://www.w3.org/2001/XMLSchema";
        }

        SchemaDataType created = new SchemaDataType(selected, namespace, baseType);
        facetEditor.writeFacets(created);
        return created;
    }

    private void fireActionPerformed(ActionEvent e)
    {
        // Each listener receives the combo's own event, in registration order; a listener added
        // twice is called twice.
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext())
        {
            ActionListener listener = (ActionListener)iterator.next();
            listener.actionPerformed(e);
        }
    }

    public void addSelectionListener(ActionListener listener)
    {
        listeners.add(listener);
    }

    private void buildUi()
    {
        JPanel choicePanel = new JPanel();

        // Must be non-null, or the getBaseType call below throws.
        SchemaDataType dataType = (SchemaDataType)properties.get("datatype");

        typeCombo = new JComboBox();
        // The combo is filled before the stored base type's name is selected, because
        // setSelectedItem only picks an item that is already in the list.
        populateTypes();
        typeCombo.setSelectedItem(dataType.getBaseType().getName());
        // Added after the initial selection so that selecting the stored name does not fire this
        // listener while facetEditor is still null.
        typeCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String baseTypeName = (String)typeCombo.getSelectedItem();

                SchemaDataType selectedType = new SchemaDataType(baseTypeName, "http://www.w3.org/2001/XMLSchema", SchemaDataType.DEFAULT_BASE_TYPE);
                facetEditor.setDataType(selectedType);
                fireActionPerformed(e);
            }
        });

        choicePanel.add(new JLabel(Languages.getString(1005)));
        choicePanel.add(typeCombo);

        facetEditor = new FacetEditor(dataType);

        setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // The choice row takes a whole grid row; the facet editor goes on the next row and takes
        // all the extra space through its weights and BOTH fill.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets.top = 20;
        gridBagConstraints.insets.left = 20;
        gridBagConstraints.insets.right = 20;
        add(choicePanel, gridBagConstraints);

        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets.top = 8;
        gridBagConstraints.insets.bottom = 20;
        add(facetEditor, gridBagConstraints);
    }

    private void populateTypes()
    {
        for (int index = 0; index < SchemaDataType.BUILT_IN_TYPES.length; index++)
        {
            SchemaDataType dataType = SchemaDataType.BUILT_IN_TYPES[index];
            // NO_NAMESPACE_TYPE is left out only when the "type" property is the Integer 3; every
            // other built-in type is always listed.
            if (dataType != SchemaDataType.NO_NAMESPACE_TYPE || properties.get("type") == null || ((Integer)properties.get("type")).intValue() != 3)
            {
                typeCombo.addItem(dataType.getName());
            }
        }
    }
}
