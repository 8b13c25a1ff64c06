package com.lorvoria.designer.layout.eljviews;

import com.lorvoria.designer.layout.LayoutEditorPanel;
import com.lorvoria.designer.layout.LayoutUtils;
import com.lorvoria.designer.schema.SchemaController;
import com.lorvoria.designer.schema.model.CopyNode;
import com.lorvoria.designer.schema.model.SchemaDataType;
import com.lorvoria.designer.schema.model.SchemaNode;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.common.Refreshable;
import com.lorvoria.editlive.common.ValueComponent;
import com.lorvoria.editlive.java2.editor.html.EditorFlags;
import com.lorvoria.editlive.java2.editor.xml.ui.views.datetime.DateTimeField;
import com.lorvoria.editlive.java2.editor.xml.ui.views.FieldBorder;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Renders one field element of the layout document by painting a Swing component through a shared
 * CellRendererPane, so the component is never added to the text component itself. It also listens
 * to the schema tree and rewrites the element's select attribute when its bound node changes.
 */
public class FieldView extends View implements ValueComponent, TreeModelListener, Refreshable {
  private static final Log LOG = LogFactory.getLog(FieldView.class);
  private static final int PADDING = 2;

  /** True if this element is a copy-of element. */
  private boolean copyOf = false;

  /** True while the mouse is over this view. */
  private boolean hovered;

  /** True if the drawn component is a jlabel containing just 'ƒ(x)'. */
  private boolean labelShown = false;

  /** Draws our component.  Used so we don't have to add components to the container all over the place. */
  private CellRendererPane rendererPane = new CellRendererPane();

  /** The component who's value we are displaying. */
  private JComponent component;

  /** The schema data. */
  private SchemaController schemaAccessor;
  
  /**
   * The schema node that this field refers to.
   * Is set to null if the current select attribute doesn't point to a schemaNode.
   */
  private CopyNode schemaNode;

  /**
   * The last schema node that this field was bound to.
   * Is kept even if the current select attribute doesn't point to a schemaNode.
   */
  private CopyNode boundNode;

  /** The last ViewType used.  Need to remember this so we don't try to cast the component incorrectly. */
  private String lastViewType;

  /** Access to the command dispatcher.*/
  private LayoutEditorPanel commandDispatcher;

  /** The select attribute of all fields from this point up. */
  private String fieldPath;

  /** Refresh our preffered size on the AWT thread. */
  private Runnable refreshTask = new Runnable() {
    public void run() {
      if (getParent() != null) { //The view may have been removed from its parent in the meantime.
        getParent().preferenceChanged(FieldView.this, true, true);
      }
    }
  };

  /**
   * Create a new field view for the given element.
   *
   * @param elem The element this view is used for.
   * @param params Array holding the SchemaController and the LayoutEditorPanel.
   */
  public FieldView(Element elem, Object params) {
    super(elem);
    // params must be an Object[] with the SchemaController at index 0 and the LayoutEditorPanel at
    // index 1; anything else fails with a ClassCastException here.
    Object[] paramArray = ((Object[])params);
    this.schemaAccessor = (SchemaController)paramArray[0];
    this.commandDispatcher = (LayoutEditorPanel)paramArray[1];
    loadFieldPath();
  }

  // -----------------------------------------------------
  // View Implementation
  // -----------------------------------------------------

  /** Updates field path variable from the model. */
  protected void loadFieldPath() {
    fieldPath = LayoutUtils.getSelectPath(getElement());
  }

    /**
     * Update the view based on the element's attributes and the schema node it selects.
     */
  protected void updateView() {
    boolean replaceView = false;

    AttributeSet attributes = getElement().getAttributes();

    // This compares object identity, so it matches only when the element's name attribute is the
    // very tag object that EditorFlags returns for "copy-of".
    copyOf = EditorFlags.getTag("copy-of", false) == attributes.getAttribute(AttributeSet.NameAttribute);

    String selectPath = (String) attributes.getAttribute("select");
    // The select attribute may be stored under a String key or under the HTML.Tag.SELECT key.
    // Falling back to "/" keeps joinPath from ever receiving null.
    if (selectPath == null) {
      selectPath = (String) attributes.getAttribute(HTML.Tag.SELECT);
    }
    if (selectPath == null) {
      selectPath = "/";
    }

    //If we match the expression syntax then we display a label with the constant 'ƒ(x)'
    if (LayoutUtils.containsExpression(selectPath)) {
      // The label is built only on the first pass into expression mode. lastViewType is cleared so
      // that when the expression is later removed, the type check sees a change and builds a fresh
      // component instead of casting this JLabel.
      if (!labelShown) {
        labelShown = true;
        replaceView = true;
        component = new JLabel("ƒ(x)");
        lastViewType = null;
      }
    } else {
      labelShown = false;
      String absolutePath = SchemaController.joinPath(fieldPath, selectPath);
      SchemaNode selectedNode = schemaAccessor.selectByXPath(absolutePath);

      //Work out the value of the field.
      String value = null;
      // This is a reference comparison, so the component is swapped only when the selected node
      // actually changes. boundNode is left alone when the new selection is not a CopyNode, so
      // tree events can still repoint the select attribute.
      if (selectedNode != schemaNode) {
        if (selectedNode instanceof CopyNode) {
          this.schemaNode = (CopyNode) selectedNode;
          this.boundNode = this.schemaNode;
        } else {
          this.schemaNode = null;
        }
        replaceView = true;
      }
      if (schemaNode != null) {
        value = schemaNode.getDefaultValue();
      }

      //Register to hear about changes to the schema data.
      schemaAccessor.addNodeListener((SchemaNode) schemaNode, this);

      //Determine the view type
      String viewType = determineViewType(attributes);

      //Grab the component if needed.

      boolean newComponent = !viewType.equals(lastViewType) || this.component == null;
      lastViewType = viewType;
      if (viewType.equalsIgnoreCase("label")) {
        String valueName = schemaAccessor.getNodeName(selectedNode);
        JLabel label = null;
        if (newComponent) {
          label = new JLabel();
          label.setOpaque(false);
          component = label;
          replaceView = true;
        } else {
          label = (JLabel) component;
        }
        if (value != null) {
          label.setText(value);
        } else {
            label.setText(valueName);
        }
      } else if (viewType.equalsIgnoreCase("combo")) {
        JComboBox combo = null;
        if (newComponent) {
          combo = new JComboBox(parseItems(attributes, schemaNode));
          component = combo;
          replaceView = true;
        } else {
          combo = (JComboBox) component;
        }
        combo.setEditable(false);
        if (value != null && ((javax.swing.DefaultComboBoxModel) combo.getModel()).getIndexOf(value) < 0) {
          combo.addItem(value);
        }
      }
      else if (viewType.equalsIgnoreCase("checkbox")) {
        JCheckBox checkBox = null;
        if (newComponent) {
          checkBox = new JCheckBox();
          component = checkBox;
          replaceView = true;
        } else {
          checkBox = (JCheckBox) component;
        }
        checkBox.setSelected("true".equals(value));
        component.setOpaque(false);
      }
      else if (viewType.equalsIgnoreCase("list")) {
        JScrollPane pane = null;
        JList list = null;

        if (newComponent) {
          String[] items = parseItems(attributes, schemaNode);
          list = new JList(items);
          pane = new JScrollPane(list);
          component = pane;
          replaceView = true;
        }
        else {
          pane = (JScrollPane) component;
          list = (JList) pane.getViewport().getView();
        }

        list.setSelectedValue(value, true);
      }
      else if (viewType.equalsIgnoreCase("date")) {
        DateTimeField date = null;
        if (newComponent) {
          // The three date/time branches differ only in the fifth constructor argument.
          date = new DateTimeField(null, null, null, null, 1, "");
          date.setDate(new Date());
          component = date;
          replaceView = true;

          // The size changed, so we need to tell the parent.
          SwingUtilities.invokeLater(refreshTask);
        }
        if (value != null) {
          try {
            // If the cast or the parse fails, the field keeps whatever date it already shows: the
            // current date for a new component, or the previous value for a reused one.
            date = (DateTimeField) component;
            date.setDateString(value);
          }
          catch (Exception e) {
            LOG.debug("Default value is an invalid date.");
          }
        }
        // Capping the maximum at the preferred size stops the layout from stretching the date
        // widget.
        component.setMaximumSize(component.getPreferredSize());
      }
      else if (viewType.equalsIgnoreCase("time")) {
          DateTimeField time = null;
          if (newComponent) {
            time = new DateTimeField(null, null, null, null, 2, "");
            time.setDate(new Date());
            component = time;
            replaceView = true;

            // The size changed, so we need to tell the parent.
            SwingUtilities.invokeLater(refreshTask);
          }
          if (value != null) {
            try {
              time = (DateTimeField) component;
              time.setDateString(value);
            }
            catch (Exception e) {
              LOG.debug("Default value is an invalid time.");
            }
          }
          component.setMaximumSize(component.getPreferredSize());
        }
      else if (viewType.equalsIgnoreCase("dateTime")) {
          DateTimeField dateTime = null;
          if (newComponent) {
            dateTime = new DateTimeField(null, null, null, null, 3, "");
            dateTime.setDate(new Date());
            component = dateTime;
            replaceView = true;

            // The size changed, so we need to tell the parent.
            SwingUtilities.invokeLater(refreshTask);
          }
          if (value != null) {
            try {
              dateTime = (DateTimeField) component;
              dateTime.setDateString(value);
            }
            catch (Exception e) {
              LOG.debug("Default value is an invalid dateTime.");
            }
          }
          component.setMaximumSize(component.getPreferredSize());
        }
      else if (viewType.equalsIgnoreCase("password")) {
        if (newComponent) {
          component = new JPasswordField();
          component.setBorder(new FieldBorder());
          replaceView = true;
        }

        if (value != null) {
          JTextComponent passwordField = (JTextComponent) component;
          passwordField.setText(value);
        }
        // Fields are shown for layout only, so the component is disabled and cannot take input.
        component.setEnabled(false);
      } else {
        if (newComponent) {
          component = new JTextPane();
          component.setBorder(new FieldBorder());
          replaceView = true;
          
          // Give xhtml fields a small preferred size but keep their maximum size.
          if (viewType.equalsIgnoreCase("xhtml")) {
            JComponent comp = component;
            // The maximum is captured before setPrefSize and restored afterwards, so only the
            // preferred size becomes 100x100.
            Dimension maxSize = comp.getMaximumSize();
            UIUtils.setPrefSize(comp, null, new Dimension(100, 100));
            comp.setMaximumSize(maxSize);
          }
        }
        if (value != null) {
          JTextComponent field = (JTextComponent) component;
          field.setText(value);
        } else {
          JTextComponent field = (JTextComponent) component;
          // The text is cleared explicitly so a reused pane does not keep the previous node's
          // value.
          field.setText("");
        }
        component.setEnabled(false);
      }
      // The component may have just been replaced, so document fonts and colours are applied to
      // whichever component is current.
      applyDocumentStyle();
    }

    // Any new component or newly bound node changes the spans, so the parent must lay this view
    // out again.
    if (replaceView) {
      //Choose a new component to draw
      getParent().preferenceChanged(this, true, true);
    }
  }

  /** Parse the view type attribute to describe the usage of the field. */
  private String determineViewType(AttributeSet attributes) {
    // Precedence is readonly, then displayas, then the schema type. For example, readonly="true"
    // with displayas="combo" yields "label". Within the schema checks, BOOLEAN is tested before
    // the date types, and XHTML is tested before enumerations.
    String result;
    if ("true".equalsIgnoreCase((String) attributes.getAttribute("readonly"))) {
      result = "label";
    } else {
      //Determine what type of view to load.
      result = (String) attributes.getAttribute("displayas");
      if (result == null) {
        // no 'displayas' attribute.  Perhaps the schema helps us out.
        if (schemaNode == null) {
          result = "field";
        } else {
          // perhaps the schema knows what we might be
          SchemaDataType dataType = schemaNode.getDataType();
          if (dataType.equals(SchemaDataType.BOOLEAN)) {
            result = "checkbox";
          }
          else if (dataType.getPrimitiveType().equals(SchemaDataType.DATE_TIME)) {
            result = "dateTime";
          }
          else if (dataType.getPrimitiveType().equals(SchemaDataType.DATE)) {
            result = "date";
          }
          else if (dataType.getPrimitiveType().equals(SchemaDataType.TIME)) {
            result = "time";
          }
          // Did the schema tell us that xhtml is important?
          else if (dataType.equals(SchemaDataType.XHTML)) {
            result = "xhtml";
          }
          // Okay, does the schema tell us that there are enumerations?
          else if (dataType.getEnumerationValues().size() > 0) {
            result = "combo";
          } else {
            // No schema?  No options?  Just plain old vanilla field?
            result = "field";
          }
        }
      }
    }
    return result;
  }

  /**
   * Parse the items attribute for a combo or list..
   *
   * @param attributes AttributeSet holding the items attribute
   * @param node The SchemaNode we are putting the combobox in, or null when the select finds none.
   * @return the listed items, "true" and "false" for a boolean node, or an empty array.
   */
  private static String[] parseItems(AttributeSet attributes, CopyNode node) {
    // Items are comma separated, and a trailing backslash escapes the comma after it. For example,
    // a\,b,c gives ["a,b", "c"]. StringTokenizer skips empty tokens, so "a,,b" gives ["a", "b"],
    // and an empty attribute gives an empty array.
    String[] result;
    if (attributes.getAttribute("items") != null) {
      StringTokenizer stringTokenizer =
          new StringTokenizer((String) attributes.getAttribute("items"), ",");
      List stringList = new LinkedList();
      while (stringTokenizer.hasMoreTokens()) {
        String item = stringTokenizer.nextToken();
        while (item.endsWith("\\") && stringTokenizer.hasMoreTokens()) {
          item = item.substring(0, item.length() - 1) +
              "," + stringTokenizer.nextToken();
        }
        stringList.add(item);
      }
      result = (String[]) (stringList.toArray(new String[stringList.size()]));
    } else if (node != null && node.getDataType().equals(SchemaDataType.BOOLEAN)) {
      result = new String[] {"true", "false"};
    } else {
      result = new String[0];
    }
    return result;
  }

  // -----------------------------------------------------
  // Element View Implementation
  // -----------------------------------------------------

  public void setParent(View p) {
    // On detach, the pane and listener are removed before super.setParent(null), because
    // getContainer() finds the container through the parent and returns null afterwards. On
    // attach, the component is built only once a container exists.
    if ((p == null) && (getContainer() != null) && (rendererPane != null)) {
      getContainer().remove(rendererPane);
      schemaAccessor.removeNodeListener(this);
    }
    super.setParent(p);
    if ((p != null) && (getContainer() != null)) {
      getContainer().add(rendererPane);
      updateView();
    }
  }

  /**
   * All spans come from the drawn component, so updateView must have run before layout asks for
   * them.
   */
  public float getPreferredSpan(int axis) {
    Dimension size = component.getPreferredSize();
    float result;
    if (axis == View.X_AXIS) {
      result = size.width;
    } else {
      result = size.height;
    }
    return result;
  }

  public float getMinimumSpan(int axis) {
    Dimension size = component.getMinimumSize();
    float result;
    if (axis == View.X_AXIS) {
      result = size.width;
    } else {
      result = size.height;
    }
    return result;
  }

  public float getMaximumSpan(int axis) {
    Dimension size = component.getMaximumSize();
    float result;
    if (axis == View.X_AXIS) {
      result = size.width;
    } else {
      result = size.height;
    }
    return result;
  }

  public void paint(Graphics g, Shape a) {
    Rectangle bounds = a.getBounds();
    rendererPane.paintComponent(g,
                                component,
                                getContainer(),
                                bounds.x,
                                bounds.y,
                                bounds.width,
                                bounds.height,
                                true);

    // Highlight selected entities.
    Container container = getContainer();
    if (container instanceof JTextComponent) {
      JTextComponent jText = (JTextComponent) container;
      // The translucent overlay is drawn only when the selection covers the whole element. Alpha
      // 100 out of 255 lets the field show through.
      if (jText.getSelectionStart() <= getStartOffset() &&
          jText.getSelectionEnd() >= getEndOffset()) {
        Color selectionColor = jText.getSelectionColor();
        g.setColor(new Color(selectionColor.getRed(), selectionColor.getGreen(), selectionColor.getBlue(), 100));
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
      }
    }

    // Draw a little node name and icon while hovered or when no schema node is bound.
    if (hovered || schemaNode == null) {
      //Grab an icon and name
      String valueName;
      Icon icon;
      if (schemaNode != null) {
        valueName = schemaAccessor.getNodeName(schemaNode);
        icon = schemaAccessor.getDefaultIcon(schemaNode);
      } else {
        valueName = Languages.getString(1081);
        try {
          icon = new ImageIcon(getClass().getResource("/com/lorvoria/editlive/java2/editor/xml/ui/error16.gif"));
        } catch (Exception e) {
          LOG.debug("Failed to load error icon.", e);
          icon = new ImageIcon(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB));
        }
      }

      //little font and fancy size
      JComponent comp = component;
      // The badge font is 60% of the component's font size; a 12pt font gives 7.2pt.
      g.setFont(comp.getFont().deriveFont(comp.getFont().getSize() * 0.6f));
      FontMetrics fontMetrics = g.getFontMetrics();
      int stringWidth = SwingUtilities.computeStringWidth(fontMetrics, valueName);

      // Make sure the component has the room before we draw.
      int totalWidth = PADDING + icon.getIconWidth() + PADDING + stringWidth + PADDING;
      if (totalWidth < bounds.width) {
        int badgeX = bounds.x + bounds.width - totalWidth - PADDING;
        int badgeY = bounds.y + PADDING;
        int heightOfComp = Math.max(fontMetrics.getHeight(), icon.getIconHeight());
        int totalHeight = PADDING + heightOfComp + PADDING;

        // Render the white box.
        g.setColor(Color.white);
        g.fillRect(badgeX, badgeY, totalWidth, totalHeight);
        g.setColor(Color.gray);
        g.drawRect(badgeX, badgeY, totalWidth, totalHeight);

        // Render the text.
        g.drawString(valueName, badgeX + PADDING + icon.getIconWidth() + PADDING, badgeY + fontMetrics.getMaxAscent() + PADDING);

        //Render the icon
        icon.paintIcon(getContainer(), g, badgeX + PADDING, badgeY + PADDING);
      }
    }
  }

  public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
    int startOffset = getStartOffset();
    int endOffset = getEndOffset();
    // Both ends are inclusive. The end offset maps to the right edge, and the zero-width rectangle
    // serves as a caret position.
    if (pos >= startOffset && pos <= endOffset) {
      Rectangle bounds = a.getBounds();
      if (pos == endOffset) {
        bounds.x += bounds.width;
      }
      bounds.width = 0;
      return bounds;
    } else {
      throw new BadLocationException("" + pos + " not in range " + startOffset + "," + endOffset, pos);
    }
  }

  public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
    // The field is atomic, so every point maps to its start offset with forward bias.
    bias[0] = Position.Bias.Forward;
    return getStartOffset();
  }

  public float getAlignment(int axis) {
    final float result;
    if (axis == View.Y_AXIS) {
      // The vertical alignment point sits three quarters down the field instead of at the default
      // centre.
      result = 0.75f;
    } else {
      result = super.getAlignment(axis);
    }
    return result;
  }

  /** Ensures that required attributes from the document's styles are applied. */
  protected void applyDocumentStyle() {
    HTMLDocument document = (HTMLDocument) getDocument();
    AttributeSet attr = document.getStyleSheet().getViewAttributes(this);
    component.setFont(document.getFont(attr));
    component.setForeground(document.getForeground(attr));
    component.setBackground(document.getBackground(attr));
  }

  // =====================================================
  //  Event Handling
  // =====================================================

  public void changedUpdate(DocumentEvent event, Shape shape, ViewFactory vf) {
    super.changedUpdate(event, shape, vf);
    // updateView styles the component only in its non-expression branch, so this call also covers
    // the ƒ(x) label.
    applyDocumentStyle();
    updateView();
  }

  public void insertUpdate(DocumentEvent event, Shape shape, ViewFactory vf) {
    super.insertUpdate(event, shape, vf);
    applyDocumentStyle();
    updateView();
  }

  public void removeUpdate(DocumentEvent event, Shape shape, ViewFactory vf) {
    super.removeUpdate(event, shape, vf);
    applyDocumentStyle();
    updateView();
  }

  // =====================================================
  //  Mouse events
  // =====================================================

  public void mouseClicked(MouseEvent e) {
    JTextComponent container = (JTextComponent) getContainer();
    // A plain double-click, not a popup trigger, puts the caret on the field and forwards an edit
    // command for it.
    if (e.getClickCount() == 2 && !e.isPopupTrigger()) {
      container.setCaretPosition(getStartOffset());
      commandDispatcher.forwardEditEvent(new CommandEvent(this, 82, "value-of", 11));
    }
  }

  public void mouseEntered(MouseEvent e) {
    hovered = true;
    // This forces a relayout and repaint so the node-name badge appears while hovered.
    getParent().preferenceChanged(this, true, true);
  }

  public void mouseExited(MouseEvent e) {
    hovered = false;
    if (getParent() != null) { //The view may have been removed from its parent.
      getParent().preferenceChanged(this, true, true);
    }
  }

  public void mousePressed(MouseEvent e) {
    // Ignore
  }

  public void mouseReleased(MouseEvent e) {
    // Ignore
  }

  // =====================================================
  // TreeModelListener implementation
  // =====================================================

  /**
   * Handles moves and deletes.
   *
   * @param event The event that notifies us of the change.
   */
  public void treeNodesChanged(TreeModelEvent event) {
    //Update the select attribute if we need to.
    if (boundNode != null) {
      // Ancestor select paths may have been rewritten too, so the base path is reloaded before
      // this field's own select is recomputed.
      loadFieldPath();

      //Calculate the new select attribute.
      HTMLDocument document = (HTMLDocument)getDocument();
      SimpleAttributeSet newSelectAttribute = new SimpleAttributeSet();
      String xpath = LayoutUtils.getRelativePath(fieldPath, ((SchemaNode) boundNode).getXPath());
      if (copyOf) {
        xpath += "/*";
      }
      newSelectAttribute.addAttribute("select", xpath);

      // Wrap the attribute change in a compound edit.
      commandDispatcher.forwardEditEvent(new CommandEvent(this, 232, null, -1));
      // With replace set to false, only the select attribute is merged over the whole element's
      // range, and the other attributes stay. This call must remain between the two bracketing
      // command events.
      document.setCharacterAttributes(getStartOffset(), getEndOffset() - getStartOffset(), newSelectAttribute, false);
      commandDispatcher.forwardEditEvent(new CommandEvent(this, 233, null, -1));
      updateView();
      getParent().preferenceChanged(this, true, true);
    }
  }

  public void treeNodesInserted(TreeModelEvent event) {
    // Inserts, removes and structure changes all go through the same rewrite, because any of them
    // can move the bound node's xpath.
    treeNodesChanged(event);
  }

  public void treeNodesRemoved(TreeModelEvent event) {
    treeNodesChanged(event);
  }

  public void treeStructureChanged(TreeModelEvent event) {
    treeNodesChanged(event);
  }

  public Cursor getCursorForView() {
    return Cursor.getDefaultCursor();
  }

}
