/*
 * Panel listing stylesheets with add, remove, rename and export buttons. It tells registered
 * ActionListeners what happens through ActionEvents. Id 0 carries the content of a newly activated
 * stylesheet, id 2 asks listeners to save, and id 1 carries content to export. The active
 * stylesheet, held in selectedStylesheet, is separate from the list's selection and changes only
 * on double-click, reset or remove. setSelectedContent writes edited text back into it. The
 * private list model raises its own data events so the JList redraws after every change.
 */
package com.lorvoria.designer.layout.view;

import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.languages.Languages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class StylesheetListPanel extends JPanel implements ActionListener, ListSelectionListener {

	/**
	 * getStylesheets reads this model's stylesheets list directly to build its array.
	 */
	private StylesheetListModel model = new StylesheetListModel();

	//The list on display in the panel.
	JList list;

	//The currently selected stylesheet.
	private Stylesheet selectedStylesheet;

	//The registered stylesheet listeners.
	private List listeners = new ArrayList();

	/**
	 * Held apart from the other buttons because its enabled state also requires more than one
	 * stylesheet.
	 */
	private JButton removeButton;

	/**
	 * These buttons are enabled only while a row is selected; the add button is not included, so
	 * it stays enabled.
	 */
	private AbstractButton[] actionButtons;


	public StylesheetListPanel() {
		buildLayout();
	}


	private void buildLayout() {
		// The html prefix makes the JLabel render its text as HTML, which lets a long header wrap.
		JLabel header = new JLabel("<html><body>"+Languages.getString(1051));
		JButton addButton = new JButton(Languages.getString(1052));
		addButton.setActionCommand("add");
		addButton.setName("add");
		addButton.addActionListener(this);

		removeButton = new JButton(Languages.getString(844));
		removeButton.setActionCommand("remove");
		removeButton.setName("remove");
		removeButton.addActionListener(this);
		removeButton.setEnabled(false);

		JButton renameButton = new JButton(Languages.getString(1096));
		renameButton.setName("rename");
		renameButton.setActionCommand("rename");
		renameButton.addActionListener(this);
		renameButton.setEnabled(false);

		JButton exportButton = new JButton(Languages.getString(1056));
		exportButton.setName("export");
		exportButton.setActionCommand("export");
		exportButton.addActionListener(this);
		exportButton.setEnabled(false);

		UIUtils.setPrefSize(new JComponent[] { addButton, removeButton, renameButton, exportButton }, UIUtils.BUTTON_SIZE);

		actionButtons = new AbstractButton[] { removeButton, renameButton, exportButton };

		list = new JList(model);
		// Only a double-click activates a stylesheet; a single click changes the list selection
		// and button states.
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
					setSelection((Stylesheet)list.getSelectedValue());
				}
			}
		});
		list.addListSelectionListener(this);
		JScrollPane scroller = new JScrollPane(list);

		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets.top = 2;
		gbc.insets.left = 4;
		gbc.insets.right = 4;
		add(header, gbc);

		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets.top = 4;
		gbc.insets.bottom = 6;
		add(scroller, gbc);

		// The four buttons form a two-by-two grid: add and remove, then rename and export.
		gbc.gridwidth = 1;
		gbc.weightx = 0.5;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets.top = 0;
		gbc.insets.left = 2;
		gbc.insets.bottom = 4;
		add(addButton, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets.left = 0;
		gbc.insets.right = 2;
		add(removeButton, gbc);

		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets.left = 2;
		gbc.insets.bottom = 6;
		gbc.insets.right = 4;
		add(renameButton, gbc);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets.left = 0;
		gbc.insets.right = 2;
		add(exportButton, gbc);

	}

	public void addStylesheetListener(ActionListener listener) {
		listeners.add(listener);
	}

	/**
	 * Compares by identity and fires before updating the field; nextSelection must not be null
	 * because its content becomes the event's command string.
	 */
	private void setSelection(Stylesheet nextSelection) {
		if(nextSelection != selectedStylesheet) {
			fireActionPerformed(new ActionEvent(this, 0, nextSelection.getContent()));
			selectedStylesheet = nextSelection;
		}
	}

	protected void fireActionPerformed(ActionEvent evt) {
		// The for loop has no body; each listener is called from the update clause.
		for(Iterator i = listeners.iterator(); i.hasNext(); ((ActionListener)i.next()).actionPerformed(evt));
	}

	/**
	 * The first stylesheet added becomes active without any event; remove is enabled only once two
	 * or more exist and a row is selected.
	 */
	public void addStylesheet(Stylesheet stylesheet) {
		model.addElement(stylesheet);
		if(selectedStylesheet == null) selectedStylesheet = stylesheet;
		if(model.getSize() > 1 && list.getSelectedValue() != null) removeButton.setEnabled(true);
	}

	public Stylesheet[] getStylesheets() {
		// Builds a new array, but the Stylesheet objects in it are the ones the panel holds, so
		// renames and content edits show through.
		return (Stylesheet[])model.stylesheets.toArray(new Stylesheet[model.stylesheets.size()]);
	}

	/**
	 * clear does not reset selectedStylesheet, so addStylesheet leaves it alone, and setSelection
	 * then fires id 0 with the default content because the default is a new object.
	 */
	public void resetToDefault() {
		model.clear();
		Stylesheet defaultSS = new Stylesheet(Languages.getString(51), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xs:stylesheet xmlns:xs=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">\n    <xs:template match=\"/\">\n        <html>\n            <head>\n            </head>\n            <body>\n            </body>\n        </html>\n    </xs:template></xs:stylesheet>");
		addStylesheet(defaultSS);
		setSelection(defaultSS);
	}

	/**
	 * Requires an active stylesheet, which exists after the first addStylesheet or resetToDefault.
	 */
	public void setSelectedContent(String content) {
		selectedStylesheet.setContent(content);
	}


	public void actionPerformed(ActionEvent evt) {
		if("add".equals(evt.getActionCommand())) {
			// promptName returns null when the dialog is cancelled, and then nothing is added.
			String name = promptName("");
			if(name != null) {
				// The new stylesheet is only appended; it is neither selected nor activated.
				model.addElement(new Stylesheet(name,
						"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xs:stylesheet xmlns:xs=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">\n    <xs:template match=\"/\">\n        <html>\n            <head>\n            </head>\n            <body>\n            </body>\n        </html>\n    </xs:template></xs:stylesheet>"));
				removeButton.setEnabled(list.getSelectedValue() != null);
			}
		}
		else if("remove".equals(evt.getActionCommand())) {
			if(JOptionPane.showConfirmDialog(this,
					Languages.getString(1084),
					Languages.getString(844),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {

				// All selected rows are removed. Afterwards the first row is selected and
				// activated, firing an event if it differs from the previous one.
				// At least one row stays.
				Object[] removed = list.getSelectedValues();
				// The loop stops once one row is left; for example, with rows A, B and C all
				// selected, A and B are removed and C stays.
				for(int i = 0; i < removed.length && model.getSize() > 1; i++) model.removeElement(removed[i]);
				if(model.getSize() <= 1) removeButton.setEnabled(false);
				// Selecting row 0 triggers valueChanged, which resets the buttons, before
				// setSelection activates that row.
				list.setSelectedIndex(0);
				setSelection((Stylesheet)list.getSelectedValue());
			}
		}
		else if("rename".equals(evt.getActionCommand())) {
			Stylesheet selected = (Stylesheet)list.getSelectedValue();
			if(selected != null) {
				String name = promptName(selected.getName());
				// renameElement fires a change event so the list redraws the new name through
				// toString.
				if(name != null) model.renameElement(selected, name);
			}
		}
		else if("export".equals(evt.getActionCommand())) {
			// id 2 asks listeners to save, id 1 carries the content to export
			fireActionPerformed(new ActionEvent(this, 2, null));
			Stylesheet selected = (Stylesheet)list.getSelectedValue();
			if(selected != null) fireActionPerformed(new ActionEvent(this, 1, selected.getContent()));
		}
	}


	private String promptName(String currentName) {
		return (String)JOptionPane.showInputDialog(this, Languages.getString(1054),
				Languages.getString(1053), JOptionPane.QUESTION_MESSAGE, null, null, currentName);
	}


	public void valueChanged(ListSelectionEvent evt) {
		// Enables remove, rename and export together, then disables remove again when one or no
		// stylesheet is left.
		boolean enable = list.getSelectedValue() != null;
		for(int i = 0; i < actionButtons.length; i++) actionButtons[i].setEnabled(enable);
		if(model.getSize() <= 1) removeButton.setEnabled(false);
	}


	/**
	 * Minimal ListModel backed by a list; each mutator informs the registered ListDataListeners,
	 * usually the JList, itself.
	 */
	private static class StylesheetListModel implements ListModel {

		private List stylesheets;
		private List listeners;

		StylesheetListModel() {
			stylesheets = new ArrayList();
			listeners = new ArrayList(1);
		}

		void addElement(Stylesheet stylesheet) {
			stylesheets.add(stylesheet);

			ListDataEvent evt = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED,
					stylesheets.size()-1, stylesheets.size() - 1);
			for(Iterator i = listeners.iterator(); i.hasNext(); ((ListDataListener)i.next()).
					intervalAdded(evt));
		}

		void removeElement(Object stylesheet) {
			// Stylesheet does not override equals, so indexOf finds the element by identity; it
			// must be present in the list.
			int index = stylesheets.indexOf(stylesheet);
			stylesheets.remove(index);

			ListDataEvent evt = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index, index);
			for(Iterator i = listeners.iterator(); i.hasNext(); ((ListDataListener)i.next()).
					intervalRemoved(evt));
		}

		void clear() {
			int size = stylesheets.size();
			stylesheets.clear();

			// Reports the whole former range, 0 to size-1, as removed in one event.
			ListDataEvent evt = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, 0, size - 1);
			for(Iterator i = listeners.iterator(); i.hasNext(); ((ListDataListener)i.next()).
					intervalRemoved(evt));
		}

		void renameElement(Stylesheet stylesheet, String name) {
			// The index is looked up before the rename so the change event points at the right
			// row.
			int index = stylesheets.indexOf(stylesheet);
			stylesheet.setName(name);

			ListDataEvent evt = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index, index);
			for(Iterator i = listeners.iterator(); i.hasNext(); ((ListDataListener)i.next()).
					contentsChanged(evt));
		}


		public int getSize() { return stylesheets.size(); }
		public Object getElementAt(int i) { return stylesheets.get(i); }
		public void addListDataListener(ListDataListener l) { listeners.add(l); }
		public void removeListDataListener(ListDataListener l) { listeners.remove(l); }

	}


}
