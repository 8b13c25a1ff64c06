/*
 * A modal dialog that edits one map of settings for an XML action: the action, a text value and a
 * reference to a schema node. populate copies the starting map into the controls. Choosing the
 * remove action disables the node reference, and the reference button asks the SchemaController
 * for a node and shows its name. OK builds result as a copy of the starting map, adding or
 * overwriting action, text and xmlns, plus value and refersto while the reference is enabled;
 * Cancel or Escape sets result to null. getResult reads that map after the dialog closes.
 */
package com.lorvoria.designer.layout.dialog;

import com.lorvoria.designer.AbstractPlatform;
import com.lorvoria.designer.schema.SchemaController;
import com.lorvoria.designer.schema.model.SchemaNode;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Provide the editing of the XML element properties
 */
public class XmlActionDialog extends JDialog
{
    /* The actions we provide */
    private static final String[] actionLabels =new String[]{Languages.getString(309), Languages.getString(844)};
    /**
     * Parallel to actionLabels: the combo index picks the key at the same position, so both arrays
     * must keep the same length and order.
     */
    private static final String[] actionKeys = new String[]{"xmlInsertAtCurrent", "xmlRemove"};

    /* Place to put the result for later extraction */
    private Map result;

    /* All the values we originally combined into the component */
    private Map initialValues;
    /**
     * Supplies the namespace prefix for value and the node picker used by the reference button.
     */
    private SchemaController schema;

    /* UI Elements we have reflections on later */
    private JComboBox actionBox;
    /**
     * This field shows the chosen node's name and goes into the result.
     */
    private JLabel nodeNameLabel = new JLabel();
    /**
     * Filled from the map's text entry and becomes the result's text.
     */
    private JTextField textField = new JTextField();
    /**
     * Its enabled state tracks the action, off for xmlRemove and on otherwise, and OK writes value
     * only while it is on.
     */
    private JButton referenceButton;
    /**
     * The node picked in this dialog; it is null until one is chosen, even when populate showed a
     * name from the starting map.
     */
    private SchemaNode referenced;

    /**
     * Create a new dialog to setup an XML editing element
     *
     * @param owner the main window
     * @param initial the initial values
     */
    public XmlActionDialog(Frame owner, AbstractPlatform platform, SchemaController schema, Map initial)
    {
        super(owner, Languages.getString(1063), true);
        this.schema = schema;
        initialValues = initial;
        buildUi(platform);
    }

    /**
     * Create the user interface
     *
     * @param platform the look and feel approach
     */
    private void buildUi(AbstractPlatform platform)
    {
        JLabel actionLabel = new JLabel(Languages.getString(1064), SwingConstants.RIGHT);
        JLabel valueLabel = new JLabel(Languages.getString(300) + ":", SwingConstants.RIGHT);
        JLabel textLabel = new JLabel(Languages.getString(242), SwingConstants.RIGHT);

        JButton ok = new JButton(Languages.getString(200));
        JButton cancel = new JButton(Languages.getString(29));
        JPanel buttons = platform.buttonPanel(ok, cancel);

        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Copying initialValues keeps the entries this dialog does not edit, and the
                // starting map itself is left unchanged.
                result = new HashMap(initialValues);
                String action = actionKeys[actionBox.getSelectedIndex()];
                // The prefix and the shown name are joined with a colon: namespace ns and name
                // title give ns:title. populate strips such a prefix again.
                String valueRef = schema.getSchemaNamespace() + ":" + nodeNameLabel.getText();
                String text = textField.getText();

                result.put("action", action);
                result.put("text", text);
                
                // With the remove action the reference is disabled, so value and refersto are not
                // written, and any copied from initialValues stay as they were.
                if (referenceButton.isEnabled())
                {
                    result.put("value", valueRef);

                    // Also keep the XPath of the referenced node
                    if (referenced != null)
                    {
                    	result.put("refersto", referenced.getXPath());
                    }
                }

                // Namespace of the resulting action
                result.put("xmlns", "http://www.xmleditor.example/product/xmleditor/1.0");
                                
                dispose();
            }
        });

        ActionListener cancelListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A null result tells the caller the dialog was cancelled.
                result = null;
                dispose();
            }
        };
        cancel.addActionListener(cancelListener);
        // Escape runs the same listener as Cancel.
        UIUtils.registerEscape(this, cancelListener);

        actionBox = new JComboBox(new DefaultComboBoxModel(actionLabels));
        actionBox.setEditable(false);
        actionBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Runs both on the user's choice and when populate selects an item, so a starting
                // action of xmlRemove opens with the reference disabled.
                if(actionKeys[actionBox.getSelectedIndex()].equals("xmlRemove"))
                {
                    referenceButton.setEnabled(false);
                    nodeNameLabel.setEnabled(false);
                }
                else
                {
                    referenceButton.setEnabled(true);
                    nodeNameLabel.setEnabled(true);
                }
            }
        });

        referenceButton = new JButton(Languages.getString(851) + "...");
        referenceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A null return also resets referenced while the label keeps its earlier name; OK
                // then writes that name as value but leaves out refersto.
                referenced = schema.selectNode(XmlActionDialog.this);
                if(referenced != null)
                    nodeNameLabel.setText(referenced.getName());
            }
        });

        // Must come after referenceButton exists: selecting an item here fires the combo listener,
        // which uses the button.
        populate();

        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets.top = 20;
        gbc.insets.left = 20;
        gbc.insets.bottom = 8;
        gbc.insets.right = 4;
        getContentPane().add(actionLabel, gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 0;
        gbc.insets.right = 20;
        getContentPane().add(actionBox, gbc);

        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets.top = 0;
        gbc.insets.left = 20;
        gbc.insets.right = 4;
        getContentPane().add(valueLabel, gbc);

        // RELATIVE makes the name label the next-to-last cell in its row, so the reference button
        // can end the row.
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 0;
        getContentPane().add(nodeNameLabel, gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets.right = 20;
        getContentPane().add(referenceButton, gbc);

        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets.left = 20;
        gbc.insets.bottom = 12;
        gbc.insets.right = 4;
        getContentPane().add(textLabel, gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 0;
        gbc.insets.right = 20;
        getContentPane().add(textField, gbc);

        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets.bottom = 20;
        getContentPane().add(buttons, gbc);

        ok.setDefaultCapable(true);
        getRootPane().setDefaultButton(ok);

        Dimension size = getPreferredSize();
        // At least 350 pixels wide, otherwise the preferred size; a preferred size of 300 by 200
        // becomes 350 by 200.
        size = new Dimension(Math.max(size.width, 350), size.height);
        setSize(size);

        UIUtils.positionDialog(this);
    }

    /**
     * @return the settings chosen in the dialog, null if it was cancelled
     */
    public Map getResult()
    {
        return result;
    }


    /**
     * Set the initial values into the dialog box
     */
    private void populate()
    {
        // Absent keys leave a control at its default: empty text, the first action selected, an
        // empty name label.
        if(initialValues.get("text") != null)
        {
            this.textField.setText((String)initialValues.get("text"));
        }

        if(initialValues.get("action") != null)
        {
            String action = (String)initialValues.get("action");
            for (int i = 0; i < actionKeys.length; i++)
            {
                // Matched case-insensitively; an unknown action leaves the first entry selected.
                if(action.equalsIgnoreCase(actionKeys[i]))
                {
                    actionBox.setSelectedItem(actionLabels[i]);
                    break;
                }
            }
        }

        if(initialValues.get("value") != null)
        {
            String value = (String)initialValues.get("value");
            // lastIndexOf keeps only the name even if the schema namespace itself contains colons.
            if(value.indexOf(":") >= 0)
                value = value.substring(value.lastIndexOf(":")+1);
            nodeNameLabel.setText(value);   
        }
    }
}
