/*
 * Edits one schema node's properties, read from a caller-supplied map, and builds a new map from
 * the edited controls. buildLayout reads the map through initControls and createTextField to
 * decide which fields exist, whether they are enabled and what they start with. An "optional" key
 * selects attribute mode; otherwise the dialog is in element mode with an unbounded checkbox, and
 * a non-null "datatype" adds a second tab. Edits to name, minOccurs and maxOccurs rerun
 * validateInput through updateValidity, which enables OK and shows the first error. OK runs the
 * checks again and closes with confirmed set only when they pass, so callers check isConfirmed
 * before calling getProperties.
 */
package com.lorvoria.designer.schema.ui;

import com.lorvoria.designer.AbstractPlatform;
import com.lorvoria.designer.schema.model.SchemaDataType;
import com.lorvoria.designer.xpath.ErrorMessageDialog;
import com.lorvoria.editlive.common.IntegerDocument;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.languages.Languages;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog box that displays the properties of an Element.
 */
public class ElementPropertiesDialog extends ErrorMessageDialog
   implements WindowListener
{
   /**
    * Input map from the caller; this class reads it for initial values and to decide which
    * controls are enabled, and never writes to it.
    */
   private Map properties;
   /**
    * True when the checkbox means unbounded (element) and false when it means optional
    * (attribute); initControls sets it, and it decides which key getProperties writes for the
    * checkbox state.
    */
   private boolean unboundedMode = true;
   /**
    * Set only by the OK listener after validation passes; Cancel and Esc leave it false.
    */
   private boolean confirmed = false;
   private JTextField defaultValueField;
   private JTextField maxOccursField;
   private JTextField minOccursField;
   private JTextField nameField;
   private JLabel typeLabel;
   private JCheckBox optionalCheckBox;
   private DataTypePanel dataTypePanel;
   private JButton okButton;
   /**
    * Supplies the panel that holds OK and Cancel in createButtons.
    */
   private AbstractPlatform buttonPanelFactory;

   /**
    * Builds the whole UI before returning; registering itself as a window listener lets
    * windowOpened put focus on the name field.
    */
   public ElementPropertiesDialog(Frame frame, Map properties,
      AbstractPlatform buttonPanelFactory)
   {
      super(frame, Languages.getString(1004), true);

      this.properties = properties;
      this.buttonPanelFactory = buttonPanelFactory;

      buildLayout();
      addWindowListener(this);
   }

   private void buildLayout()
   {
      getContentComponent().setLayout(new BorderLayout());

      // cancelListener is a field initializer, so it is already set when the constructor calls
      // buildLayout; Esc therefore behaves exactly like Cancel.
      UIUtils.registerEscape(this, cancelListener);

      JLabel nameLabel = new JLabel(Languages.getString(114) +
         ":");
      JLabel defaultValueLabel =
         new JLabel(Languages.getString(1006));
      JLabel maxOccursLabel = new JLabel(Languages.getString(1008));
      JLabel minOccursLabel = new JLabel(Languages.getString(1007));
      // This local caption shadows the typeLabel field; the field, created later in initControls,
      // shows the type name and icon and is placed beside this caption.
      JLabel typeLabel = new JLabel(Languages.getString(1009));
      // createButtons must run before initControls, because the document and checkbox listeners
      // added there call updateValidity, which uses okButton.
      JPanel buttonPanel = createButtons();

      JPanel mainPanel = new JPanel();
      JTabbedPane tabs = new JTabbedPane();
      tabs.setName("Tabs");

      // Only a non-null datatype counts; a key mapped to null gives the single-panel layout with
      // no data type tab.
      if (properties.get("datatype") != null)
      {
         // A data type is present, so show the data type
         // panel, within a TabbedPane
         dataTypePanel = new DataTypePanel(properties);
         tabs.add(Languages.getString(1023), mainPanel);
         tabs.add(Languages.getString(1024), dataTypePanel);

         getContentComponent().add(tabs);

         // Add an ActionListener to the Data Type panel, and use it to update the
         // default value state
         dataTypePanel.addSelectionListener(new ActionListener()
            {
               public void actionPerformed(final ActionEvent e)
               {
                  updateDefaultValueState();
               }
            });
      }
      else
      {
         getContentComponent().add(mainPanel);
      }

      getContentComponent().add(buttonPanel, BorderLayout.SOUTH);

      // Creates the fields and checkbox that the grid below adds; calling it after the tab setup
      // lets it see dataTypePanel.
      initControls();

      mainPanel.setLayout(new GridBagLayout());

      // Add Name:
      final GridBagConstraints gb = new GridBagConstraints();
      // Each row is a right-aligned label with gridwidth 1, then a control with gridwidth
      // REMAINDER that ends the row and takes the extra width; every setting is reset per row
      // because one constraints object is reused.
      gb.anchor = GridBagConstraints.EAST;
      gb.insets.left = 20;
      gb.insets.bottom = 12;
      gb.insets.right = 4;
      mainPanel.add(nameLabel, gb);
      gb.gridwidth = GridBagConstraints.REMAINDER;
      gb.weightx = 1.0;
      gb.anchor = GridBagConstraints.CENTER;
      gb.fill = GridBagConstraints.HORIZONTAL;
      gb.insets.left = 0;
      gb.insets.right = 20;
      mainPanel.add(nameField, gb);

      // Add Type:
      gb.gridwidth = 1;
      gb.weightx = 0.0;
      gb.anchor = GridBagConstraints.EAST;
      gb.fill = GridBagConstraints.NONE;
      gb.insets.left = 20;
      gb.insets.right = 4;
      mainPanel.add(typeLabel, gb);
      gb.gridwidth = GridBagConstraints.REMAINDER;
      gb.weightx = 1.0;
      gb.anchor = GridBagConstraints.CENTER;
      gb.fill = GridBagConstraints.HORIZONTAL;
      gb.insets.left = 0;
      gb.insets.right = 20;
      // Adds the field label holding the type name and icon from the map, not the local caption
      // added just above.
      mainPanel.add(this.typeLabel, gb);

      // Add default value:
      gb.gridwidth = 1;
      gb.weightx = 0.0;
      gb.anchor = GridBagConstraints.EAST;
      gb.fill = GridBagConstraints.NONE;
      gb.insets.left = 20;
      gb.insets.right = 4;
      mainPanel.add(defaultValueLabel, gb);
      gb.gridwidth = GridBagConstraints.REMAINDER;
      gb.weightx = 1.0;
      gb.anchor = GridBagConstraints.CENTER;
      gb.fill = GridBagConstraints.HORIZONTAL;
      gb.insets.left = 0;
      gb.insets.right = 20;
      mainPanel.add(defaultValueField, gb);

      // Add minOccurs:
      gb.gridwidth = 1;
      gb.weightx = 0.0;
      gb.anchor = GridBagConstraints.EAST;
      gb.fill = GridBagConstraints.NONE;
      gb.insets.left = 20;
      gb.insets.right = 4;
      mainPanel.add(minOccursLabel, gb);
      gb.gridwidth = GridBagConstraints.REMAINDER;
      gb.weightx = 1.0;
      gb.anchor = GridBagConstraints.CENTER;
      gb.fill = GridBagConstraints.HORIZONTAL;
      gb.insets.left = 0;
      gb.insets.right = 20;
      mainPanel.add(minOccursField, gb);

      // Add maxOccurs:
      gb.gridwidth = 1;
      gb.weightx = 0.0;
      gb.anchor = GridBagConstraints.EAST;
      gb.fill = GridBagConstraints.NONE;
      gb.insets.left = 20;
      gb.insets.right = 4;
      mainPanel.add(maxOccursLabel, gb);
      gb.gridwidth = GridBagConstraints.REMAINDER;
      gb.weightx = 1.0;
      gb.anchor = GridBagConstraints.CENTER;
      gb.fill = GridBagConstraints.HORIZONTAL;
      gb.insets.left = 0;
      gb.insets.right = 20;
      mainPanel.add(maxOccursField, gb);

      // Add the unbounded / optional checkbox:
      gb.weightx = 0.0;
      gb.weighty = 1.0;
      gb.anchor = GridBagConstraints.NORTH;
      gb.fill = GridBagConstraints.NONE;
      gb.insets.left = 20;
      mainPanel.add(optionalCheckBox, gb);

      pack();

      // Enter presses OK, which still runs validateInput before closing.
      getRootPane().setDefaultButton(okButton);

      UIUtils.positionDialog(ElementPropertiesDialog.this);
   }

   /**
    * Decides whether the default value can be edited. Example: an attribute whose optional box is
    * unchecked, with a data type other than NO_DEFAULT_VALUE, gets a disabled field, and checking
    * the box enables it. The enabled state also decides whether getProperties returns
    * defaultValue.
    */
   private void updateDefaultValueState()
   {
      if (dataTypePanel != null &&
         dataTypePanel.createDataType().equals(SchemaDataType.NO_DEFAULT_VALUE))
      {
         // Always disable
         this.defaultValueField.setEnabled(false);
         // Clearing the text keeps an old default from surviving alongside a type that allows
         // none.
         this.defaultValueField.setText("");
      }
      else
      {
         if (!unboundedMode)
         {
            this.defaultValueField.setEnabled(optionalCheckBox.isSelected());
         }
         else
         {
            // In unbounded mode the default value is only editable when a
            // data type panel is shown
            this.defaultValueField.setEnabled(dataTypePanel != null);
         }
      }
   }

   /**
    * Listeners are attached only after createTextField has set the initial text, so loading values
    * does not trigger validation; OK therefore starts enabled until the first edit.
    */
   private void initControls()
   {
      // Anonymous Inner Class that will receive updates on the text fields for
      // Name, minOccurs, and maxOccurs
      final DocumentListener dl = new DocumentListener()
         {
            public void changedUpdate(final DocumentEvent e)
            {
               updateValidity();
            }

            public void insertUpdate(final DocumentEvent e)
            {
               updateValidity();
            }

            public void removeUpdate(final DocumentEvent e)
            {
               updateValidity();
            }
         };

      defaultValueField = createTextField("defaultValue");
      maxOccursField = createTextField("maxOccurs");
      minOccursField = createTextField("minOccurs");
      nameField = createTextField("name");

      // Add the anonymous inner class's document listener
      nameField.getDocument().addDocumentListener(dl);
      minOccursField.getDocument().addDocumentListener(dl);
      maxOccursField.getDocument().addDocumentListener(dl);

      // The label shows whatever "type_name" and "type_icon" hold; the casts throw
      // ClassCastException if the map holds other types there.
      typeLabel = new JLabel(
         (String) properties.get("type_name"),
         (Icon) properties.get("type_icon"), SwingConstants.LEFT);

      optionalCheckBox = new JCheckBox();

      // The "optional" key marks an attribute; its value must be a Boolean, because it is cast and
      // unboxed below, and null there throws NullPointerException.
      if (properties.containsKey("optional"))
      {
         // An attribute
         optionalCheckBox.setText(Languages.getString(1092));
         optionalCheckBox.setName("optional");
         optionalCheckBox.addActionListener(new ActionListener()
            {
               public void actionPerformed(final ActionEvent e)
               {
                  updateDefaultValueState();
               }
            });
         // setSelected does not fire ActionListeners, so the updateDefaultValueState call at the
         // end of this method applies the initial state.
         optionalCheckBox.setSelected(
            ((Boolean) properties.get("optional")).booleanValue());
         unboundedMode = false;
      }
      else
      {
         // An element
         optionalCheckBox.setText(Languages.getString(1010));
         optionalCheckBox.setName("unbounded");
         optionalCheckBox.addActionListener(new ActionListener()
            {
               public void actionPerformed(final ActionEvent e)
               {
                  // An unbounded element has no maximum, so maxOccurs is disabled; validation runs
                  // again because the max/min comparison is skipped while the box is selected.
                  maxOccursField.setEnabled(!optionalCheckBox.isSelected());
                  updateValidity();
               }
            });
         // Without an "unbounded" key the box is disabled and stays unchecked, but getProperties
         // still returns unbounded as false because unboundedMode is true.
         if (properties.containsKey("unbounded"))
         {
            optionalCheckBox.setSelected(
               ((Boolean) properties.get("unbounded")).booleanValue());
            maxOccursField.setEnabled(!optionalCheckBox.isSelected());
         }
         else
         {
            optionalCheckBox.setEnabled(false);
         }
         unboundedMode = true;
      }
      updateDefaultValueState();
   }

   /**
    * When the key is present the field is filled, with null shown as empty; an Integer value also
    * installs IntegerDocument before setText, so the text goes into the restricting document. When
    * the key is absent the field stays empty and disabled. Example: minOccurs mapped to Integer 0
    * gives an enabled, restricted field showing "0".
    */
   private JTextField createTextField(final Object propertyName)
   {
      JTextField textField = new JTextField(16);

      textField.setName(propertyName.toString());

      if (properties.containsKey(propertyName))
      {
         Object value = properties.get(propertyName);
         if (value == null)
         {
            value = "";
         }

         if (value instanceof Integer)
         {
            // It would appear an Integer, so add a Document for it,
            // which restricts input
            textField.setDocument(new IntegerDocument());
         }

         textField.setText(value.toString());
      }
      else
      {
         // Ensure it is not enabled
         textField.setEnabled(false);
      }

      return textField;
   }

   /**
    * OK validates again rather than trusting its enabled state, and gathers every message into one
    * error dialog; if anything fails, the dialog stays open.
    */
   private JPanel createButtons()
   {
      okButton = new JButton(Languages.getString(200));
      okButton.setName("ok");
      okButton.setDefaultCapable(true);
      okButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(final ActionEvent e)
            {
               StringBuffer sb = new StringBuffer();

               if (validateInput(sb))
               {
                  confirmed = true;
                  dispose();
               }
               else
               {
                  JOptionPane.showMessageDialog(
                     ElementPropertiesDialog.this,
                     sb.toString(),
                     Languages.getString(68),
                     JOptionPane.ERROR_MESSAGE);
               }
            }
         });

      JButton cancelButton = new JButton(Languages.getString(29));
      cancelButton.setName("cancel");
      cancelButton.addActionListener(cancelListener);

      UIUtils.setButtonPrefSize(okButton, cancelButton);

      // The platform object decides how the two buttons are arranged.
      return buttonPanelFactory.buttonPanel(okButton, cancelButton);
   }

   /**
    * Validate the input of the Dialog.
    *
    * @param errorMessages If specified, then error messages will be appended if any
    *                      problems are found.
    * @return True if there are no problems with the input.
    */
   private boolean validateInput(final StringBuffer errorMessages)
   {
      // Will be set to true if a problem is found
      boolean hasProblems = false;

      // Checks keep running after a failure so errorMessages collects every problem; the result
      // only says whether any check failed.
      if (nameField.getText().equals(""))
      {
         if (errorMessages != null)
         {
            errorMessages.append(Languages.getString(1013));
            errorMessages.append("\n");
         }
         hasProblems = true;
      }
      else
      {
         final String text = nameField.getText();

         // Ensure it does not have an invalid prefix
         if (properties.containsKey("optional"))
         {
            // An attribute, ensure it is not xmlns
            if (text.equalsIgnoreCase("xmlns"))
            {
               if (errorMessages != null)
               {
                  errorMessages.append(Languages.getString(1103));
                  errorMessages.append("\n");
               }
               hasProblems = true;
            }
         }

         // Ensure the first character is a letter
         if (!Character.isLetter(text.charAt(0)))
         {
            if (errorMessages != null)
            {
               // Invalid prefix
               errorMessages.append(Languages.getString(1090));
               errorMessages.append("\n");
            }
            hasProblems = true;
         }

         // Ensure the rest are either letters, digits, hyphens, dots or underscores
         for (int i = 0; i < text.length(); i++)
         {
            final char ch = text.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '-' && ch != '.' && ch != '_')
            {
               if (errorMessages != null)
               {
                  errorMessages.append(Languages.getString(1013));
                  errorMessages.append("\n");
               }
               hasProblems = true;
            }
         }
      }

      // Only the double quote is checked; an empty default value passes.
      if (defaultValueField.getText().indexOf("\"") >= 0)
      {
         // No double quotes allowed in default value
         if (errorMessages != null)
         {
            errorMessages.append(Languages.getString(1014));
            errorMessages.append("\n");
         }
         hasProblems = true;
      }

      // The following integers will be assigned values when read by the TextFields.
      int min = 1;
      int max = 1;

      // An empty min or max field keeps the value 1. parseOK stays true only if every non-empty
      // field parsed and was in range, so the comparison below never uses a rejected value.
      // Example: min "2" with maxOccurs empty leaves max at 1 and fails the comparison unless the
      // checkbox is selected.
      boolean parseOK = true;
      if (!minOccursField.getText().equals(""))
      {
         try
         {
            min = Integer.parseInt(minOccursField.getText());
            // Zero is allowed for minOccurs; negative numbers get the same message as text that
            // does not parse.
            if (min < 0)
            {
               if (errorMessages != null)
               {
                  errorMessages.append(Languages.getString(1015));
                  errorMessages.append("\n");
               }
               hasProblems = true;
               parseOK = false;
            }
         }
         catch (final NumberFormatException nfe)
         {
            if (errorMessages != null)
            {
               errorMessages.append(Languages.getString(1015));
               errorMessages.append("\n");
            }
            parseOK = false;
            hasProblems = true;
         }
      }

      if (!maxOccursField.getText().equals(""))
      {
         try
         {
            max = Integer.parseInt(maxOccursField.getText());
            // maxOccurs must be at least 1; "0", negative numbers and non-numbers all get the same
            // message.
            if (max < 1)
            {
               if (errorMessages != null)
               {
                  errorMessages.append(Languages.getString(1016));
                  errorMessages.append("\n");
               }
               hasProblems = true;
               parseOK = false;
            }
         }
         catch (final NumberFormatException nfe)
         {
            if (errorMessages != null)
            {
               errorMessages.append(Languages.getString(1016));
               errorMessages.append("\n");
            }
            parseOK = false;
            hasProblems = true;
         }
      }


      // Example: min "3" and max "2" with the checkbox unchecked add the ordering error; a
      // selected checkbox skips this check in either mode.
      if (parseOK && ((max < min)  && !optionalCheckBox.isSelected()))
      {
         if (errorMessages != null)
         {
            errorMessages.append(Languages.getString(1017));
            errorMessages.append("\n");
         }
         hasProblems = true;
      }

      return !hasProblems;
   }

   /**
    * Updates the OK button and the error message according to the validity of the
    * Element Properties fields.
    */
   public void updateValidity()
   {
      // Runs the full validation on every edit of the listened fields and on each unbounded
      // toggle; only OK's enabled state and the message line change.
      StringBuffer sb = new StringBuffer();
      okButton.setEnabled(validateInput(sb));

      // Only show the first error
      String s = sb.toString();
      if (s.indexOf("\n") >= 0)
      {
         // Keeps the text before the first newline, since every message is appended with one.
         s = s.substring(0, s.indexOf("\n"));
      }

      if (s.length() > 0)
      {
         setMessage(s);
      }
      else
      {
         // Passes null when validation found nothing, replacing the message set by an earlier
         // failure.
         setMessage(null);
      }
   }

   /**
    * Shared by the Cancel button and Esc; it leaves confirmed false, so isConfirmed reports false.
    */
   private ActionListener cancelListener = new ActionListener()
      {
         public void actionPerformed(final ActionEvent e)
         {
            confirmed = false;
            dispose();
         }
      };

   public boolean isConfirmed()
   {
      return confirmed;
   }

   /**
    * Returns a new map and leaves the input map untouched. name is always included; defaultValue
    * only while its field is enabled; minOccurs only when its field is enabled and non-empty;
    * maxOccurs whenever its text is non-empty, even if the unbounded box has disabled the field.
    */
   public Map getProperties()
   {
      // Collect the edited values into a new map
      Map props = new HashMap();

      // The name property is common to all selections
      props.put("name", nameField.getText());


      if (defaultValueField.isEnabled())
      {
         props.put("defaultValue", defaultValueField.getText());
      }

      if (minOccursField.isEnabled() && !minOccursField.getText().equals(""))
      {
         // After a confirmed OK, validateInput has parsed both non-empty fields, so these Integer
         // conversions do not fail; called before that, non-numeric text throws
         // NumberFormatException.
         props.put("minOccurs", new Integer(minOccursField.getText()));
      }

      if (!maxOccursField.getText().equals(""))
      {
         props.put("maxOccurs", new Integer(maxOccursField.getText()));
      }

      Boolean selected;
      if (optionalCheckBox.isSelected())
      {
         selected = Boolean.TRUE;
      }
      else
      {
         selected = Boolean.FALSE;
      }

      // Exactly one of unbounded or optional is written, matching the mode chosen in initControls.
      if (unboundedMode)
      {
         props.put("unbounded", selected);
      }
      else
      {
         props.put("optional", selected);
      }

      // If the dataTypePanel is there, add the value
      if (this.dataTypePanel != null)
      {
         // createDataType is called again here, so the result reflects the panel's selection at
         // the time of the call.
         props.put("datatype", dataTypePanel.createDataType());
      }

      return props;
   }

   /**
    * Of the WindowListener callbacks, only windowOpened does any work.
    */
   public void windowActivated(final WindowEvent e)
   {
   }

   public void windowClosed(final WindowEvent e)
   {
   }

   public void windowClosing(final WindowEvent e)
   {
   }

   public void windowDeactivated(final WindowEvent e)
   {
   }

   public void windowDeiconified(final WindowEvent e)
   {
   }

   public void windowIconified(final WindowEvent e)
   {
   }

   public void windowOpened(final WindowEvent e)
   {
      // Focuses the name field and selects its text when the dialog first opens, so typing
      // replaces the existing name.
      nameField.requestFocus();
      nameField.selectAll();
   }
}
