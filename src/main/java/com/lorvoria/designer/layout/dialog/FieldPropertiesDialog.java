/*
 * Modal dialog that edits a copy of a field's parameter map. The constructor stores the original
 * map and the insertion path, then buildUi joins the "select" value onto that path and resolves it
 * to a schema node. That node supplies the label text and icon, and the default list items when
 * the map has none. The display combo and read-only checkbox both call updateEnabledState to keep
 * the editors consistent with each other. OK writes a new map into result and Cancel or Escape
 * sets it to null, so callers read getResult once the dialog has closed.
 */
package com.lorvoria.designer.layout.dialog;

import com.lorvoria.designer.AbstractPlatform;
import com.lorvoria.designer.layout.LayoutUtils;
import com.lorvoria.designer.schema.SchemaController;
import com.lorvoria.designer.schema.model.CopyNode;
import com.lorvoria.designer.schema.model.SchemaNode;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Dialog that builds the parameter map of a field: its select path,
 * display mode, read-only flag and list items.
 */
public class FieldPropertiesDialog extends JDialog {

	/**
	 * Null until OK is pressed, and reset to null by Cancel or Escape; the caller uses this to
	 * tell whether to apply changes.
	 */
	private Map result;
	/**
	 * Only read; the OK handler copies it into a new HashMap, so keys this dialog does not edit
	 * carry over unchanged.
	 */
	private Map original;
	private JLabel pathLabel;
	private JComboBox displayCombo;
	private JCheckBox readOnlyCheckBox;
	private SchemaController schemaController;
	private String path;
	/**
	 * Null when the joined select path does not resolve; loadItems and the OK handler both check
	 * for this.
	 */
	private SchemaNode selectedNode;
	private ListEditorPanel itemsEditor;

	/**
	 * @param original The original parameters of the field.
	 *
	 * @param path The path that the field is inserted below.
	 *
	 */
	public FieldPropertiesDialog(AbstractPlatform apl, Frame owner, SchemaController schemaController, Map original, String path) {
		// The final true makes the dialog modal.
		super(owner, Languages.getString(1004), true);
		this.original = original;
		this.schemaController = schemaController;
		this.path = path;
		buildUi(apl);
	}

	private void buildUi(AbstractPlatform apl) {
		// Selected path display
		JLabel pathPromptLabel = new JLabel(Languages.getString(1071), SwingConstants.RIGHT);
		pathLabel = new JLabel();

		// Node selected by the field's path
		String selectExpr = SchemaController.joinPath(path, (String)original.get("select"));
		// Must run before updatePathLabel and loadItems, which both read selectedNode.
		selectedNode = schemaController.selectByXPath(selectExpr);
		updatePathLabel();
		UIUtils.setPrefSize(pathLabel, null, new Dimension(150, 0));

		// Display type
		JLabel displayTypeLabel = new JLabel(Languages.getString(1072), SwingConstants.RIGHT);
		// Creates displayCombo, so it must come before the listener is attached at 92 and before
		// updateEnabledState runs.
		selectDisplayType();

		// Items listing, only enabled for the combo and list modes
		List items = loadItems();
		itemsEditor = new ListEditorPanel(items);

		// Read-only checkbox
		ActionListener enabledStateUpdater = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				updateEnabledState();
			}
		};
		readOnlyCheckBox = new JCheckBox(Languages.getString(1073));
		readOnlyCheckBox.addActionListener(enabledStateUpdater);
		// setSelected fires no ActionEvent, so the listener does not run here; the explicit
		// updateEnabledState call at 158 sets the first enabled state.
		readOnlyCheckBox.setSelected("true".equalsIgnoreCase((String)original.get("readonly")));

		// Attached only after the checkbox exists, because setSelectedItem inside
		// selectDisplayType fires action events and updateEnabledState reads readOnlyCheckBox.
		displayCombo.addActionListener(enabledStateUpdater);

		// Buttons
		final JButton okButton = createOkButton();
		JButton cancelButton = new JButton(Languages.getString(29));
		ActionListener cancelListener = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				result = null;
				dispose();
			}
		};
		cancelButton.addActionListener(cancelListener);
		UIUtils.registerEscape(this, cancelListener);

		JPanel buttons = apl.buttonPanel(okButton, cancelButton);

		// Layout
		getContentPane().setLayout(new GridBagLayout());
		// Rows top to bottom: path prompt and label, display type label and combo, items editor,
		// read-only checkbox, buttons; REMAINDER ends each row.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets.top = 20;
		gbc.insets.left = 20;
		gbc.insets.bottom = 8;
		gbc.insets.right = 4;

		getContentPane().add(pathPromptLabel, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets.left = 0;
		gbc.insets.right = 20;
		getContentPane().add(pathLabel, gbc);

		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets.top = 0;
		gbc.insets.left = 20;
		gbc.insets.right = 4;
		getContentPane().add(displayTypeLabel, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets.left = 0;
		gbc.insets.right = 20;
		getContentPane().add(displayCombo, gbc);

		// The items editor is the only component given weight, so it takes any extra space in the
		// grid.
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets.left = 20;
		getContentPane().add(itemsEditor, gbc);

		gbc.weightx=0;
		gbc.weighty=0;
		gbc.fill = GridBagConstraints.NONE;

		gbc.insets.bottom = 0;
		getContentPane().add(readOnlyCheckBox, gbc);
		gbc.gridheight=GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets.left = 0;
		gbc.insets.bottom = 20;
		getContentPane().add(buttons, gbc);

		// Packing before disabling resizing fixes the dialog at its preferred size.
		pack();
		setResizable(false);

		updateEnabledState();

		okButton.setDefaultCapable(true);
		getRootPane().setDefaultButton(okButton);

		UIUtils.positionDialog(this);
	}

	private JButton createOkButton() {
		JButton button = new JButton(Languages.getString(200));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Starts from a copy of the original, so only displayas, readonly, select and
				// possibly items are overwritten.
				result = new HashMap(original);

				// Map the localized display name back to its language-independent key
				String displayAs = (String)displayCombo.getSelectedItem();
				// Translates the localized combo text back to a stored key; for example, the entry
				// shown for string 1076 is saved as "list".
				if (displayAs.equals(Languages.getString(1074))) {
					displayAs = "field";
				} else if (displayAs.equals(Languages.getString(1075))) {
					displayAs = "combo";
				} else if (displayAs.equals(Languages.getString(1076))) {
					displayAs = "list";
				} else if (displayAs.equals(Languages.getString(1077))) {
					displayAs = "checkbox";
				} else if (displayAs.equals(Languages.getString(1078))) {
					displayAs = "date";
				} else if (displayAs.equals(Languages.getString(1079))) {
					displayAs = "time";
				} else if (displayAs.equals(Languages.getString(860))) {
					displayAs = "dateTime";
				} else if (displayAs.equals(Languages.getString(1104))) {
					displayAs = "password";
				}

				result.put("displayas", displayAs);
				// Stored as the text "true" or "false", matching the case-insensitive check at 90.
				result.put("readonly", String.valueOf(readOnlyCheckBox.isSelected()));
				// "select" is rewritten as the node's own XPath (relative to the field's path) only
				// when the path resolved; otherwise the original value stays.
				if(selectedNode != null) {
					// When the node did not resolve, the "select" value copied from the original
					// is kept as it was.
					result.put("select", LayoutUtils.getRelativePath(path, selectedNode.getXPath()));
				}
				// Joins the escaped items with commas; for example, items a and b become "a,b",
				// and the key is written only when at least one character results.
				StringBuffer buff = new StringBuffer();
				Object[] itemsArray = itemsEditor.getEscapedItems();
				for(int i=0; i<itemsArray.length; i++) {
					buff.append(itemsArray[i].toString());
					if(i+1 < itemsArray.length) buff.append(",");
				}
				if(buff.length() > 0) result.put("items", buff.toString());

				dispose();
			}
		});
		return button;
	}

	private void updateEnabledState() {
		// Disable the display mode combo if 'read only' is checked
		displayCombo.setEnabled(!readOnlyCheckBox.isSelected());

		// The items list is only enabled if 'readOnly' is unchecked and the
		// combo or list mode is selected
		if (readOnlyCheckBox.isSelected()) {
			itemsEditor.setEnabled(false);
		} else {
			// Compares against the same localized strings the combo was filled with, so the check
			// is independent of their sorted order.
			if (displayCombo.getSelectedItem().equals(Languages.getString(1075)) ||
				displayCombo.getSelectedItem().equals(Languages.getString(1076))) {
				itemsEditor.setEnabled(true);
			} else {
				itemsEditor.setEnabled(false);
			}
		}
	}

	/**
	 * Order of precedence: the stored comma-separated items, then the enumeration values of a
	 * resolved CopyNode's data type, then an empty list.
	 */
	private List loadItems() {
		List items = null;
		String itemsString = (String)original.get("items");
		if(itemsString != null) {
			items = new LinkedList();
			for(StringTokenizer tok = new StringTokenizer(itemsString, ","); tok.hasMoreTokens(); ) {
				String token = tok.nextToken();
				while(token.endsWith("\\") && tok.hasMoreTokens()) token = token+","+tok.nextToken();
				items.add(token);
			}
		} else if(selectedNode != null && selectedNode instanceof CopyNode) {
			items = ((CopyNode)selectedNode).getDataType().getEnumerationValues();
		} else {
			items = new LinkedList();
		}
		return items;
	}

	private void selectDisplayType() {
		String[] possibleDisplayModes = new String[] {
			Languages.getString(1074),
			Languages.getString(1075),
			Languages.getString(1076),
			Languages.getString(1077),
			Languages.getString(860),
			Languages.getString(1078),
			Languages.getString(1079),
			Languages.getString(1104),
		};
		// Sorting follows the current language's text, so the combo order can differ between
		// languages; the selection below is made by value and does not depend on it.
		Arrays.sort(possibleDisplayModes);
		displayCombo = new JComboBox(possibleDisplayModes);

		String displayMode = (String)original.get("displayas");
		// A missing or unrecognized displayas value selects the plain field mode; all matching
		// ignores case.
		if(displayMode == null || displayMode.equalsIgnoreCase("field")) {
			displayCombo.setSelectedItem(Languages.getString(1074));
		} else if(displayMode.equalsIgnoreCase("combo")) {
			displayCombo.setSelectedItem(Languages.getString(1075));
		} else if(displayMode.equalsIgnoreCase("list")) {
			displayCombo.setSelectedItem(Languages.getString(1076));
		} else if(displayMode.equalsIgnoreCase("checkbox")) {
			displayCombo.setSelectedItem(Languages.getString(1077));
		} else if(displayMode.equalsIgnoreCase("date")) {
			displayCombo.setSelectedItem(Languages.getString(1078));
		} else if(displayMode.equalsIgnoreCase("time")) {
			displayCombo.setSelectedItem(Languages.getString(1079));
		} else if(displayMode.equalsIgnoreCase("dateTime")) {
			displayCombo.setSelectedItem(Languages.getString(860));
		} else if(displayMode.equalsIgnoreCase("password")) {
			displayCombo.setSelectedItem(Languages.getString(1104));
		} else {
			displayCombo.setSelectedItem(Languages.getString(1074));
		}
	}

	private void updatePathLabel() {
		pathLabel.setIcon(schemaController.getDefaultIcon(selectedNode));
		pathLabel.setText(schemaController.getNodeName(selectedNode));
	}

	public Map getResult() {
		return result;
	}
}
