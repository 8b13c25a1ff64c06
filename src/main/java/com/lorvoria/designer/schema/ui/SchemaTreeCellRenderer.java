/*
 * Draws each schema tree row with one reused opaque label, taking the text and icon from the
 * SchemaController and the colours from the look-and-feel tree keys.
 */
package com.lorvoria.designer.schema.ui;

import com.lorvoria.designer.schema.SchemaController;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * Custom TreeCellRenderer to display a JTree with nodes decorated by the supplied
 * SchemaController.
 */
class SchemaTreeCellRenderer extends JLabel implements TreeCellRenderer
{
   private Color m_selectedForeground;
   private Color m_textForeground;
   private Color m_selectedBackground;
   private Color m_textBackground;
   private SchemaController m_nodeFormatter;

   public SchemaTreeCellRenderer(SchemaController nodeFormatter)
   {
      m_nodeFormatter = nodeFormatter;
      // The colours are read once here, so a later look-and-feel change is not picked up;
      // setOpaque(true) is needed for the background colour to paint.
      m_selectedForeground = UIManager.getColor("Tree.selectionForeground");
      m_textForeground = UIManager.getColor("Tree.textForeground");
      m_selectedBackground = UIManager.getColor("Tree.selectionBackground");
      m_textBackground = UIManager.getColor("Tree.textBackground");
      setOpaque(true);
   }

   public Component getTreeCellRendererComponent(JTree tree,
      Object value, boolean selected, boolean expanded, boolean leaf,
      int row, boolean hasFocus)
   {
      // The same label is returned for every row, so each call sets colours, text, orientation,
      // enabled state and icon again.
      if (selected)
      {
         setForeground(m_selectedForeground);
         setBackground(m_selectedBackground);
      }
      else
      {
         setForeground(m_textForeground);
         setBackground(m_textBackground);
      }
      Icon icon = m_nodeFormatter.getIcon(value, expanded);
      setComponentOrientation(tree.getComponentOrientation());

      setText(m_nodeFormatter.getNodeName(value));

      if (!tree.isEnabled())
      {
         setEnabled(false);
         // A disabled JLabel paints its disabled icon, so the node's icon is set there instead of
         // the normal one.
         setDisabledIcon(icon);
      }
      else
      {
         setEnabled(true);
         setIcon(icon);
      }

      return this;
   }
}
