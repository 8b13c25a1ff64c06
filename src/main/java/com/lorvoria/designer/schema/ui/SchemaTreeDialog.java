/*
 * Lets the user pick a node from a SchemaTreePanel and reports whether the choice was confirmed.
 * initDialog sets the title from the mode and registers the dialog as the panel's selection
 * listener. valueChanged then enables OK only for node types the mode accepts. OK sets confirmed
 * and disposes; Cancel and Esc dispose with confirmed false. This class does not keep the selected
 * node itself.
 */
package com.lorvoria.designer.schema.ui;

import com.lorvoria.designer.AbstractPlatform;
import com.lorvoria.designer.schema.model.ComplexElement;
import com.lorvoria.designer.schema.model.SchemaAttribute;
import com.lorvoria.designer.schema.model.ElementBase;
import com.lorvoria.designer.schema.model.SimpleElement;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * A dialog that enables a user to choose a particular node in the Schema.
 */
public class SchemaTreeDialog extends JDialog implements TreeSelectionListener
{
   private boolean confirmed = false;
   private JButton m_okButton;
   /**
    * Always replaced in initDialog, which accepts only 0, 2, 3, 4 and 5.
    */
   private int mode = 4;

   public SchemaTreeDialog(final Frame owner, final AbstractPlatform buttonPanelFactory,
                           final SchemaTreePanel panel, final int mode)
   {
      // The two constructors differ only in the owner type; both open a modal dialog.
      super(owner, true);
      initDialog(buttonPanelFactory, panel, mode);
   }

   public SchemaTreeDialog(final Dialog owner, final AbstractPlatform buttonPanelFactory,
                           final SchemaTreePanel panel, final int mode)
   {
      super(owner, true);
      initDialog(buttonPanelFactory, panel, mode);
   }

   private void initDialog(final AbstractPlatform buttonPanelFactory,
                           final SchemaTreePanel treePanel, final int mode)
   {
      this.mode = mode;

      // Mode 1, or any other value not listed, throws IllegalArgumentException before anything is
      // built; modes 3 and 4 share a title.
      switch (this.mode)
      {
         case 0:
            setTitle(Languages.getString(1067));
            break;
         case 2:
            setTitle(Languages.getString(1066));
            break;
         case 3:
            setTitle(Languages.getString(1068));
            break;
         case 4:
            setTitle(Languages.getString(1068));
            break;
         case 5:
            setTitle(Languages.getString(1082));
            break;
         default:
            throw new IllegalArgumentException("Invalid mode.");
      }


      // Registering here makes every later selection change in the panel decide OK's enabled
      // state.
      treePanel.addSelectionListener(this);

      // Initialise the buttons:
      m_okButton = new JButton(Languages.getString(200));
      // OK starts disabled and is enabled by a selection the mode accepts.
      m_okButton.setEnabled(false);
      m_okButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(final ActionEvent e)
            {
               confirmed = true;
               dispose();
            }
         });

      // The cancel listener is created as an object so that it can be used by the
      // Esc key, as well as the cancel button.
      final ActionListener cancelListener = new ActionListener()
         {
            public void actionPerformed(final ActionEvent e)
            {
               confirmed = false;
               dispose();
            }
         };

      // Cancel shares its listener with Esc, so both paths leave confirmed false.
      JButton cancelButton = new JButton(Languages.getString(29));
      cancelButton.addActionListener(cancelListener);

      // Make Esc key close the dialog.
      UIUtils.registerEscape(this, cancelListener);

      JPanel buttonPanel = buttonPanelFactory.buttonPanel(m_okButton, cancelButton);

      getContentPane().setLayout(new GridBagLayout());

      final GridBagConstraints gb = new GridBagConstraints();
      // The tree panel takes a full row and all the extra space; the button row below keeps its
      // preferred size and sits at the right edge.
      gb.gridwidth = GridBagConstraints.REMAINDER;
      gb.weightx = 1.0;
      gb.weighty = 1.0;
      gb.fill = GridBagConstraints.BOTH;
      getContentPane().add(treePanel, gb);

      gb.weightx = 0.0;
      gb.weighty = 0.0;
      gb.anchor = GridBagConstraints.EAST;
      gb.fill = GridBagConstraints.NONE;
      getContentPane().add(buttonPanel, gb);

      m_okButton.setDefaultCapable(true);
      // Enter triggers OK only while a selection accepted by the mode has enabled it.
      getRootPane().setDefaultButton(m_okButton);

      // Determine sensible size

      Dimension size = getPreferredSize();
      // Enforces a minimum size of 200 by 300 pixels. Example: a preferred size of 150x400 becomes
      // 200x400.
      setSize(Math.max(size.width, 200), Math.max(size.height, 300));
      UIUtils.positionDialog(SchemaTreeDialog.this);
   }

   public boolean isConfirmed()
   {
      return confirmed;
   }

   /**
    * Mode 0 accepts attributes, 2 elements, 3 simple elements or attributes, 4 any node and 5
    * complex elements. An empty selection disables OK.
    */
   public void valueChanged(final TreeSelectionEvent e)
   {
      // Uses the new lead path, which is null when the selection is cleared.
      TreePath path = e.getNewLeadSelectionPath();
      if (path != null)
      {
         Object o = path.getLastPathComponent();
         switch (mode)
         {
            case 0:
               // Each case tests the type of the last path component; any other node type leaves
               // OK disabled, and mode 2 accepts every ElementBase.
               m_okButton.setEnabled(o instanceof SchemaAttribute);
               break;
            case 2:
               m_okButton.setEnabled(o instanceof ElementBase);
               break;
            case 3:
               m_okButton.setEnabled(o instanceof SimpleElement || o instanceof SchemaAttribute);
               break;
            case 4:
               m_okButton.setEnabled(true);
               break;
            case 5:
               m_okButton.setEnabled(o instanceof ComplexElement);
               break;
            default:
               // initDialog throws for any other mode before it registers this listener, so this
               // branch is not reached through the panel.
               throw new IllegalStateException("Unsupported selection mode.");
         }
      }
      else
      {
         m_okButton.setEnabled(false);
      }
   }
}
