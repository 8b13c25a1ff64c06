/*
 * Connects a SchemaTreeModel to the designer UI. It creates or parses the model, works out which
 * actions apply to a node as a bit mask, and runs those actions, opening property, selection and
 * schema dialogs as needed. Actions run through performAction, which takes the schema text before
 * the outermost action and passes it to the SchemaListener only when that action succeeds. Nested
 * calls, such as add-then-edit, therefore produce one notification. The controller registers
 * itself on the model and forwards the model's tree events to listeners added with
 * addNodeListener, and it also supplies labels, icons and transfer objects for nodes.
 */
package com.lorvoria.designer.schema;

import com.lorvoria.designer.AbstractPlatform;
import com.lorvoria.designer.listener.SchemaListener;
import com.lorvoria.designer.schema.model.ComplexElement;
import com.lorvoria.designer.schema.model.SchemaAttribute;
import com.lorvoria.designer.schema.model.SchemaNode;
import com.lorvoria.designer.schema.model.SimpleElement;
import com.lorvoria.designer.schema.model.SchemaTreeModel;
import com.lorvoria.designer.schema.model.ElementBase;
import com.lorvoria.designer.schema.model.CopyNode;
import com.lorvoria.designer.schema.model.SchemaDataType;
import com.lorvoria.designer.schema.popup.SchemaPopup;
import com.lorvoria.designer.schema.ui.ElementPropertiesDialog;
import com.lorvoria.designer.schema.ui.SchemaPropertiesDialog;
import com.lorvoria.designer.schema.ui.SchemaTreeDialog;
import com.lorvoria.designer.schema.ui.SchemaTreePanel;
import com.lorvoria.designer.schema.xpath.SchemaXPath;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.xni.XNIException;
import org.jaxen.JaxenException;

public class SchemaController implements TreeModelListener {

  /**
   * Runs once when the class loads and sets JVM-wide system properties, so they affect every
   * parser later obtained through these factory lookups anywhere in the process, not only this
   * controller's.
   */
  static
  {
    // set the parser configuration and factory to XML 1.1
    System.setProperty("org.apache.xerces.xni.parser.XMLParserConfiguration",
         "org.apache.xerces.parsers.XML11Configuration");
    System.setProperty("javax.xml.parsers.SAXParserFactory",
         "org.apache.xerces.jaxp.SAXParserFactoryImpl");

  }

  private static final Log log =
    LogFactory.getLog("com.lorvoria.designer.schema.SchemaController");

  /**
   * Becomes true at the start of every act call, even one the user cancels or that fails, and in
   * setNodeProperties; no code here sets it back to false.
   */
  private boolean modified = false;

  // action flags: 1 add complex element, 2 add attribute, 4 add simple element,
  // 8 delete, 16 move, 32 edit properties, 64 complex to simple element,
  // 128 simple to complex element, 256 node changed, 512 schema properties
  public static final int [] actionFlags =
    new int [] {1,
                2,
                4,
                8,
                16,
                64,
                128,
                32,
                256,
                512,
    };

  /**
   * Model that every action edits; each constructor registers this controller as its tree model
   * listener, so model events come back through the tree* methods below.
   */
  private SchemaTreeModel schema;

  /**
   * Passed on to every dialog this class opens.
   */
  private AbstractPlatform parentContext;

  /**
   * Created lazily by getTreePanel and null until then; getParentFrame falls back to it, so
   * dialogs opened before the panel exists are parented to JOptionPane's root frame.
   */
  private SchemaTreePanel treePanel;

  /**
   * Keys are the listeners, held weakly, so a listener no longer referenced elsewhere drops out of
   * event forwarding without removeNodeListener; the node is kept as the value.
   */
  private Map treeListeners = new WeakHashMap();

  /**
   * Single listener told about successful outermost actions and about node-changed actions;
   * setting a new one replaces the old.
   */
  private SchemaListener changeListener;

  /**
   * True while an action is running, so nested performAction calls made from inside act neither
   * take a snapshot nor notify.
   */
  private boolean acting = false;

  /**
   * Starts an empty model named with string 1000 from Languages.
   */
  public SchemaController(AbstractPlatform parentContext)
  {
    this.schema = new SchemaTreeModel(Languages.getString(1000));
    schema.addTreeModelListener(this);

    this.parentContext = parentContext;
  }

  /**
   * Parses the model from the reader; an IOException from parsing reaches the caller and no
   * controller is built.
   */
  public SchemaController(Reader xsdFile, AbstractPlatform parentContext) throws IOException
  {
    this.schema = SchemaTreeModel.fromReader(xsdFile);
    schema.addTreeModelListener(this);
    this.parentContext = parentContext;
  }

  /**
   * The model's toString output; act uses this text as the before-state snapshot handed to the
   * change listener.
   */
  public String getSchemaText()
  {
    return schema.toString();
  }

  /**
   * A null string passes a null reader to loadSchema. A read or schema error is only logged, and the model
   * keeps whatever state loadSchema left it in.
   */
  public void setSchemaText(String xsd)
  {
    try
    {
      if (xsd == null)
      {
        schema.loadSchema(null);
      }
      else {
        schema.loadSchema(new StringReader(xsd));
      }
    } catch (IOException | XNIException e)
    {
      log.error("Failed to set XSD.", e);
    }
  }

  public SchemaTreeModel getSchema()
  {
    return schema;
  }

  /**
   * Later calls return the same panel; it is built with true as its last argument, unlike the
   * per-dialog panels in showNodeDialog, which pass false.
   */
  public SchemaTreePanel getTreePanel()
  {
    if (treePanel == null) treePanel =  new SchemaTreePanel(this, schema, true);
    return treePanel;
  }

  /**
   * The number passed to showNodeDialog is handed to SchemaTreeDialog as its type; selectGroup and
   * selectSimpleElement differ only in that number.
   */
  public SchemaNode selectNode(Window parent)
  {
    return showNodeDialog(parent, 2);
  }

  public SchemaNode selectGroup(Window parent)
  {
    return showNodeDialog(parent, 5);
  }

  public SchemaNode selectSimpleElement(Window parent)
  {
    return showNodeDialog(parent, 4);
  }

  /**
   * The parent must be a Dialog or a Frame; any other Window fails the cast. The panel is new for
   * each call and separate from getTreePanel's. The selection is read as soon as show() returns.
   * Returns null on cancel or when nothing is selected.
   */
  protected SchemaNode showNodeDialog(Window parent, int type)
  {
    SchemaTreeDialog dialog;
    SchemaNode node;

    SchemaTreePanel tree =  new SchemaTreePanel(this, schema, false);
    if (parent instanceof Dialog)
    {
      dialog = new SchemaTreeDialog((Dialog)parent, parentContext, tree, type);
    } else {
      dialog = new SchemaTreeDialog((Frame)parent, parentContext, tree, type);
    }

    dialog.show();
    if (dialog.isConfirmed())
    {
      node = (SchemaNode)tree.getSelectedNode();
      if (node != null) return node;
    }
    return null;
  }

  /**
   * Flags are computed with a null context, which keeps edit properties (32) and adds schema
   * properties (512) to whatever the node allows.
   */
  public JPopupMenu createPopupMenu(Object node)
  {
    return new SchemaPopup(this, getActionFlags(node), node);
  }

  /**
   * act calls this only after a successful outermost action, passing the schema text from before
   * that action.
   */
  protected void notifyChanged(String oldState)
  {
    if (changeListener != null)
    {
      changeListener.onSchemaChanged(oldState);
    }
  }

  public void setChangeListener(SchemaListener changeListener) {
    this.changeListener = changeListener;
  }

  /**
   * Same as computeActionFlags with no context, which is the case the popup menu uses.
   */
  public int getActionFlags(Object node)
  {
    return computeActionFlags(node, null);
  }

  /**
   * Builds the bit mask from the node's type, its parent and the context; for anything that is not
   * a SchemaNode only bit 512 can be set, and only when the context is null or a JFrame.
   */
  public int computeActionFlags(Object node, Object context)
  {
    int flags = 0;

    if (node instanceof SchemaNode)
    {
      SchemaNode schemaNode = (SchemaNode)node;

      switch (schemaNode.getType())
      {
        case 1:
          // Worked example: a type 1 node with no child elements, a parent of nonzero type and a
          // null context gives 1|2|4|32 = 39, plus 8 = 47, plus 64 = 111, plus 256 below = 367,
          // plus 512 = 879.
          flags = 1 | 2 | 4 | 32;
          // A node with no parent, or whose parent has type 0, gets no delete, move or convert
          // bits.
          if (schemaNode.getParent() != null && schemaNode.getParent().getType() != 0)
          {
            flags |= 8;
            if (context instanceof ComplexElement)
            {
              // Move is offered only when the context is a ComplexElement outside this node's
              // subtree, so a group cannot be moved into itself; with a null context a type 1 node
              // gets no move bit.
              if (!schemaNode.isAncestorOf((SchemaNode)context)) flags |= 16;
            }
            // Conversion to a simple element is offered only with no child elements, because the
            // conversion in act carries over attributes and occurrence settings but not children.
            if (((ComplexElement)schemaNode).getElementCount() == 0) flags |= 64;
          }
          break;

        case 2:
          flags = 2 | 32 | 128;
          if (schemaNode.getParent() != null)
          {
            flags |= 8;
            // Unlike type 1, a null context also allows move here.
            if (context instanceof ComplexElement || context == null)
            {
              flags |= 16;
            }
          }
          break;

        case 3:
          flags = 32;
          if (schemaNode.getParent() != null)
          {
            flags |= 8;
            if (context instanceof ElementBase || context == null)
            {
              flags |= 16;
            }

          }
          break;
      }
      flags |= 256;
    }

    // Any other context removes edit properties and adds no schema properties; e.g. a type 3 node
    // with a parent and an ElementBase context has 32|8|16|256 = 312 before this step and 312 &
    // ~32 = 280 after.
    if (context == null || context instanceof JFrame)
    {
      flags |= 512;
    } else flags &= ~32;


    return flags;
  }

  public boolean performAction(int action, Object node)
  {
    return performAction(action, node, null);
  }

  /**
   * Runs an action; an action that throws still ends the outermost call, so later actions
   * notify again.
   */
  public boolean performAction(int action, Object node, Object input)
  {
    // Read before act sets the flag, so only the call that started with acting false clears it
    // afterwards, whether act returns or throws.
    boolean outermost = !acting;
    try
    {
      return act(action, node, input);
    } finally
    {
      if (outermost) acting = false;
    }
  }

  /**
   * Runs one action by its code; on the outermost call it snapshots the schema text first and, if
   * the action succeeds, clears acting and then calls notifyChanged with that snapshot.
   */
  private boolean act(int action, Object node, Object input)
  {
    boolean success = true;
    ComplexElement complexParent;
    SchemaNode schemaNode;
    ComplexElement complexElement;
    SimpleElement simpleElement;
    boolean reportChange = false;
    String stateBeforeChange = null;
    // Set before anything else, so even a cancelled or rejected action marks the controller
    // modified.
    modified = true;

    if (!acting)
    {
      // we are going to do something and need to let the listener know what the previous state is
      reportChange = true;
    }

    acting = true;
    // The snapshot is taken before the switch touches the model, so the listener receives the
    // state the whole action started from, including any nested edits.
    if (reportChange) stateBeforeChange = getSchemaText();

    switch (action)
    {
      case 1:
        complexParent = (ComplexElement)node;
        complexElement = new ComplexElement(Languages.getString(1000));
        // Nested edit-properties call: acting is already true, so it does not notify; the new
        // element is attached only if the user confirms, and a cancel leaves the tree untouched
        // and returns false.
        if (performAction(32, complexElement, null))
        {
          complexParent.addChild(complexElement);
        } else success = false;
        break;

      case 4:
        complexParent = (ComplexElement)node;
        simpleElement = new SimpleElement(Languages.getString(1000));
        if (performAction(32, simpleElement, null)) complexParent.addChild(simpleElement);
        else success = false;
        break;

      case 2:
        // just add with a temporary name
        schemaNode = new SchemaAttribute(Languages.getString(1000));
        // if the user hits cancel we don't need to add anything
        if (performAction(32, schemaNode, null)) ((ElementBase)node).addAttribute((SchemaAttribute)schemaNode);
        else success = false;
        break;

      case 8:
        success = deleteNode(node);
        break;

      case 16:
        success = moveNode(node, input);
        break;

      case 32:
        success = editProperties(node, input);
        break;

      // Fails when no change listener is set, which also suppresses the outer notifyChanged.
      case 256:
        if (changeListener != null)
        {
          changeListener.onNodeChanged((SchemaNode)node);
        } else success = false;
        break;

      case 64:
        // turn a complex element into an equivalent simple element
        // and move all the attributes
        complexElement = (ComplexElement)node;

        // use the name of the original group
        SimpleElement alternative = new SimpleElement(complexElement.getName());

        alternative.setMinOccurs(complexElement.getMinOccurs());
        alternative.setMaxOccurs(complexElement.getMaxOccurs());
        alternative.setNillable(complexElement.isNillable());
        // Index 0 is taken each time because every removal shifts the remaining attributes down;
        // the loop ends when the count reaches 0.
        while (complexElement.getAttributeCount() > 0)
        {
          SchemaAttribute attribute = complexElement.getAttribute(0);
          complexElement.removeAttribute(attribute);
          alternative.addAttribute(attribute);
        }

        ComplexElement parent = (ComplexElement)complexElement.getParent();
        int index = parent.getModel().getIndexOfChild(parent, complexElement);
        // Inserting before removing keeps the position: with the old element at index 2, the new
        // one goes to 2, the old shifts to 3 and is then removed.
        parent.insertChild(index, alternative);

        parent.removeChild(complexElement);

        success = true;
        break;

      case 128:
        // similar to the above but reversed
        simpleElement = (SimpleElement)node;
        complexParent = (ComplexElement)simpleElement.getParent();
        ComplexElement complexAlternative = new ComplexElement(simpleElement.getName());

        complexAlternative.setMinOccurs(simpleElement.getMinOccurs());
        complexAlternative.setMaxOccurs(simpleElement.getMaxOccurs());
        complexAlternative.setNillable(simpleElement.isNillable());
        while (simpleElement.getAttributeCount() > 0)
        {
          SchemaAttribute attribute = simpleElement.getAttribute(0);
          simpleElement.removeAttribute(attribute);
          complexAlternative.addAttribute(attribute);
        }

        // Same insert-then-remove order as the conversion above, so the new group takes the simple
        // element's index.
        complexParent.insertChild(simpleElement.getModel().getIndexOfChild(complexParent, simpleElement), complexAlternative);

        complexParent.removeChild(simpleElement);
        success = true;
        break;

      // A String node sets the namespace without a dialog; otherwise the dialog's namespace is
      // applied, and a null result counts as cancel.
      case 512:

        if (node instanceof String)
        {
          String namespace = (String)node;
          getSchema().setNamespace(namespace);
          success = true;
        
        } else {

          SchemaPropertiesDialog props = new SchemaPropertiesDialog(parentContext, getParentFrame(input), getSchema().getNamespace());
          props.show();
          String namespace = props.getNamespace();
          if (namespace != null)
          {
            getSchema().setNamespace(namespace);
            success = true;
          } else {
            success = false;
          }
        }
        break;

      // An unknown code throws; acting is cleared first so later actions still snapshot and
      // notify.
      default:
        acting = false;
        throw new IllegalArgumentException("Invalid action.");
    }

    // Only the outermost call clears acting and notifies; nested calls just return their result to
    // the call that started them.
    if (reportChange)
    {
      acting = false;
      // pass in the state that it started from
      if (success)  notifyChanged(stateBeforeChange);
    }

    return success;
  }

  /**
   * Moves an attribute onto another element, or an element into a ComplexElement, and returns
   * false when no destination is chosen; moving a node onto itself returns true without changing
   * anything.
   */
  protected boolean moveNode(Object target, Object destination)
  {
    boolean success;

    if (target == destination) return true;

    if (target instanceof SchemaAttribute)
    {
      ElementBase destinationElement = null;
      SchemaAttribute attribute = (SchemaAttribute)target;

      // if we specified a window as a destination we need a dialog
      if (destination instanceof ElementBase)
      {
        destinationElement = (ElementBase)destination;
      } else if (destination instanceof Component)
      {
        // A Component destination opens the node selection dialog over that component's frame, and
        // the chosen node is cast to ElementBase.
        destinationElement = (ElementBase)selectNode(JOptionPane.getFrameForComponent((Component)destination));
      } else if (destination instanceof Window)
      {
        destinationElement = (ElementBase)selectNode((Window)destination);
      } else {
        // Unlike elements, an attribute with an unusable destination throws instead of returning
        // false.
        throw new IllegalArgumentException("Invalid target for moving an attribute: " + destination);
      }

      if (destinationElement != null)
      {
        if (attribute.getParent() != null)
        {
          // detach from the current parent first
          ((ElementBase)attribute.getParent()).removeAttribute(attribute);
        }
        destinationElement.addAttribute(attribute);
        success = true;
      } else success = false;
    } else if (target instanceof ElementBase)
    {
      ElementBase element = (ElementBase)target;
      ComplexElement destinationGroup = null;

      // Other destinations, including null, leave destinationGroup null, so the move returns
      // false.
      if (destination instanceof ComplexElement)
      {
        destinationGroup = (ComplexElement)destination;
      } else if (destination instanceof Component)
      {
        destinationGroup = (ComplexElement)selectGroup(JOptionPane.getFrameForComponent((Component)destination));
      } else if (destination instanceof Window)
      {
        destinationGroup = (ComplexElement)selectGroup((Window)destination);
      }

      // No ancestor check is made here; computeActionFlags withholds the move bit when a type 1
      // node's subtree contains the context.
      if (destinationGroup != null)
      {
        if (element.getParent() != null)
        {
          ((ComplexElement)element.getParent()).removeChild(element);
        }
        destinationGroup.addChild(element);
        success = true;
      } else success = false;
    } else success = false;

    return success;
  }

  /**
   * Removes an attribute or an element from its parent.
   */
  protected boolean deleteNode(Object node)
  {
    boolean success;
    // Any object that is not a SchemaNode fails this cast with a ClassCastException.
    SchemaNode schemaNode = (SchemaNode)node;
    // Attributes sit in their element's attribute list rather than among its children, so they are
    // removed through removeAttribute.
    if (schemaNode instanceof SchemaAttribute)
    {
      ((ElementBase)schemaNode.getParent()).removeAttribute((SchemaAttribute)schemaNode);
      success = true;
    } else if (schemaNode.getParent() instanceof ComplexElement)
    {
      // elements are removed through their ComplexElement parent
      ((ComplexElement)schemaNode.getParent()).removeChild((ElementBase)schemaNode);
      success = true;
    } else {
      // not supported for top level elements
      success = false;
    }
    return success;
  }

  /**
   * Returns false on cancel; the add actions in act rely on that to skip attaching the new node.
   */
  protected boolean editProperties(Object node, Object input)
  {
    boolean success = true;

    // show the properties of the node and apply them if the user presses ok
    Frame parent = getParentFrame(input);
    // The dialog starts from getNodeProperties, and its confirmed map is written back by
    // setNodeProperties, so both must use the same keys and value types.
    ElementPropertiesDialog dialog = new ElementPropertiesDialog(parent, getNodeProperties(node), parentContext);

    dialog.show();
    if (dialog.isConfirmed())
    {
      Map properties = dialog.getProperties();
      setNodeProperties(node, properties);
    } else success = false;

    return success;
  }

  /**
   * A Component input decides the owning frame; anything else, such as null or a model node, falls
   * back to the tree panel, and JOptionPane returns its root frame while that panel is still null.
   */
  private Frame getParentFrame(Object input)
  {
    Component parent;
    if (input instanceof Component)
    {
      parent = (Component)input;
    } else {
      parent = treePanel;
    }
    return JOptionPane.getFrameForComponent(parent);
  }

  /**
   * Builds the map the properties dialog edits: every SchemaNode gets type, name, type_name and
   * type_icon; a CopyNode adds datatype and defaultValue, and an attribute adds optional.
   */
  protected Map getNodeProperties(Object node)
  {
    Map results = new HashMap();
    if (node instanceof SchemaNode)
    {
      SchemaNode schemaNode = (SchemaNode)node;
      results.put("type", new Integer(schemaNode.getType()));
      results.put("name", schemaNode.getName());
      results.put("type_name", getTypeName(node));
      results.put("type_icon", getIcon(node, true));

      if (node instanceof CopyNode)
      {
        CopyNode copy = (CopyNode)node;
        results.put("datatype", copy.getDataType());
        results.put("defaultValue", copy.getDefaultValue());
        // only has optional if it's an attribute!
        if (node instanceof SchemaAttribute) results.put("optional", ((SchemaAttribute)node).isOptional() ? Boolean.TRUE : Boolean.FALSE);
      }

      // Occurrence keys are left out for elements whose parent is the model itself; the unbounded
      // key carries the isNillable value.
      if (node instanceof ElementBase && !(schemaNode.getParent() instanceof SchemaTreeModel))
      {
        ElementBase element = (ElementBase) node;
        results.put("minOccurs", new Integer(element.getMinOccurs()));
        results.put("maxOccurs", new Integer(element.getMaxOccurs()));
        results.put("unbounded", element.isNillable() ? Boolean.TRUE : Boolean.FALSE);
      }
    }
    return results;
  }

  /**
   * Writes back only keys whose values are usable: null values are skipped, and occurrence keys
   * must be Integer or Boolean, so {name=order, minOccurs=0} renames the node and sets minOccurs
   * to 0 while leaving maxOccurs as it was.
   */
  protected void setNodeProperties(Object node, Map properties)
  {
    modified = true;

    if (node instanceof SchemaNode)
    {
      SchemaNode schemaNode = (SchemaNode)node;

      if (properties.get("name") != null) schemaNode.setName(properties.get("name").toString());

      if (node instanceof CopyNode)
      {
        CopyNode copy = (CopyNode)node;

        if (properties.get("datatype") != null) copy.setDataType((SchemaDataType)properties.get("datatype"));
        if (properties.get("defaultValue") != null) copy.setDefaultValue(properties.get("defaultValue").toString());
        // only has optional if it's an attribute!
        if (node instanceof SchemaAttribute && properties.get("optional") != null) ((SchemaAttribute)node).setOptional((Boolean)properties.get("optional"));
      }

      if (node instanceof ElementBase)
      {
        ElementBase element = (ElementBase) node;

        if (properties.get("minOccurs") instanceof Integer) element.setMinOccurs(((Integer)properties.get("minOccurs")).intValue());
        if (properties.get("maxOccurs") instanceof Integer) element.setMaxOccurs(((Integer)properties.get("maxOccurs")).intValue());
        // unbounded sets nillable, mirroring how getNodeProperties fills that key.
        if (properties.get("unbounded") instanceof Boolean) element.setNillable(((Boolean)properties.get("unbounded")).booleanValue());
      }
    }
  }

  /**
   * Returns null for anything that is not a SchemaNode.
   */
  public Transferable createTransferable(Object node)
  {
    if (node instanceof SchemaNode)
    {
      return new SchemaTransferable((SchemaNode)node);
    }
    return null;
  }

  /**
   * Evaluates the expression against the model: a single node is returned, a collection yields its
   * first element or null when empty, and any other result or a parse failure is logged at debug
   * level and gives null.
   */
  public SchemaNode selectByXPath(String nodeXPath) {
    Object selected = null;
    try
    {
      SchemaXPath xpath = new SchemaXPath(nodeXPath);
      selected = xpath.evaluate(getSchema());
      if ( selected instanceof SchemaNode )
      {
        return (SchemaNode)selected;
      }
      else if ( selected instanceof Collection )
      {
        Collection sel = (Collection)selected;
        if ( sel.size() > 0 )
          return (SchemaNode)(sel.iterator().next());
        else
          return null;
      }

      log.debug("Received unexpected result type."
        + "  The expression is most likely a custom XPath expression.  "
        + nodeXPath);

      return null;

    } catch (JaxenException e)
    {
      log.debug("Could not create xpath expression.", e);
    }
    return null;
  }

  /**
   * Type 1 nodes get the opened or closed group icon, types 2 and 3 ignore opened, and anything
   * else gets null.
   */
  public Icon getIcon(Object node, boolean opened)
  {
    if (node instanceof SchemaNode)
    {
      switch (((SchemaNode)node).getType())
      {
        case 1:
          return getGroupIcon(opened);
        case 2:
          return getElementIcon();
        case 3:
          return getAttributeIcon();
      }
    }
    return null;
  }

  public Icon getDefaultIcon(Object node)
  {
    return getIcon(node, true);
  }

  /**
   * Icons are static, so each is loaded once on first use and shared by every controller.
   */
  private static Icon groupClosedIcon;
  private static Icon groupIcon;

  private Icon getGroupIcon(boolean opened)
  {
    if (opened)
    {
      // getResource resolves the file name relative to the package of the runtime class.
      if (groupIcon == null) groupIcon = new ImageIcon(getClass().getResource("group.gif"));
      return groupIcon;
    } else
    {
      if (groupClosedIcon == null) groupClosedIcon = new ImageIcon(getClass().getResource("groupClosed.gif"));
      return groupClosedIcon;
    }
  }

  private static Icon elementIcon;
  private Icon getElementIcon()
  {
    if (elementIcon == null) elementIcon = new ImageIcon(getClass().getResource("element.gif"));
    return elementIcon;
  }

  private static Icon attributeIcon;
  private Icon getAttributeIcon()
  {
    if (attributeIcon == null) attributeIcon = new ImageIcon(getClass().getResource("attribute.gif"));
    return attributeIcon;
  }

  /**
   * Maps each action bit to its menu label; code 2 gets a trailing ellipsis, and an unknown code
   * returns null.
   */
  public String getActionName(int type)
  {
    switch (type)
    {
      case 1: return Languages.getString(1001);
      case 4: return Languages.getString(1002);
      case 8: return Languages.getString(844);
      case 16: return Languages.getString(1003);
      case 32: return Languages.getString(1004);
      case 64: return Languages.getString(1059);
      case 2: return Languages.getString(862) + "...";
      case 128: return Languages.getString(1060);
      case 256: return Languages.getString(1083);
      case 512: return Languages.getString(1119);
    }
    return null;
  }

  /**
   * Uses the same type numbers as getIcon; any other type, or a non-SchemaNode, gives null.
   */
  public String getTypeName(Object node)
  {
    if (node instanceof SchemaNode)
    {
      switch (((SchemaNode)node).getType())
      {
        case 1:
          return Languages.getString(1011);
        case 2:
          return Languages.getString(1012);
        case 3:
          return Languages.getString(831);
      }
    }
    return null;
  }

  /**
   * Every action code gets null, so callers must handle a missing icon.
   */
  public Icon getActionIcon(int type)
  {
    return null;
  }

  public String getNodeName(Object node)
  {
    if (node instanceof SchemaNode)
    {
      return ((SchemaNode)node).getName();
    }
    return null;
  }

  /**
   * Returns the first flavor, in the caller's order, that is one of the three node-kind flavors.
   * stringFlavor and SCHEMA_NODE_FLAVOR alone do not qualify.
   */
  public DataFlavor findSupportedFlavor(DataFlavor [] flavors)
  {
    // Returns null when no entry matches.
    for (int i = 0; i < flavors.length; i++)
    {
      if (flavors[i].equals(SchemaTransferable.ATTRIBUTE_FLAVOR) ||
          flavors[i].equals(SchemaTransferable.COMPLEX_ELEMENT_FLAVOR) ||
          flavors[i].equals(SchemaTransferable.SIMPLE_ELEMENT_FLAVOR))
      {
        return flavors[i];
      }
    }
    return null;
  }

  public boolean isModified()
  {
    return modified;
  }

  public String getSchemaNamespace()
  {
    return schema.getNamespace();
  }

  /**
   * Registering the same listener again replaces its stored node rather than adding a second
   * entry, so each listener gets each event once.
   */
  public void addNodeListener(SchemaNode node, TreeModelListener listener)
  {
    treeListeners.put(listener, node);
  }

  public void removeNodeListener(TreeModelListener listener)
  {
    treeListeners.remove(listener);
  }

  /**
   * Model events reach every registered listener, whatever node is stored with it.
   */
  public void treeNodesChanged(TreeModelEvent e) {
    for (Iterator listeners = treeListeners.keySet().iterator(); listeners.hasNext(); )
    {
      ((TreeModelListener)listeners.next()).treeNodesChanged(e);
    }
  }

  public void treeNodesInserted(TreeModelEvent e) {
    for (Iterator listeners = treeListeners.keySet().iterator(); listeners.hasNext(); )
    {
      ((TreeModelListener)listeners.next()).treeNodesInserted(e);
    }
  }

  public void treeNodesRemoved(TreeModelEvent e) {
    Object [] childNodes = e.getChildren();
    // ignore this event if there are no child nodes
    if (childNodes != null && childNodes.length != 0)
    {
      for (Iterator listeners = treeListeners.keySet().iterator(); listeners.hasNext(); )
      {
        ((TreeModelListener)listeners.next()).treeNodesRemoved(e);
      }
    }
  }

  public void treeStructureChanged(TreeModelEvent e) {
    for (Iterator listeners = treeListeners.keySet().iterator(); listeners.hasNext(); )
    {
      ((TreeModelListener)listeners.next()).treeStructureChanged(e);
    }
  }

  /**
   * Joins a relative path onto a base schema location.
   *
   * @param base the base to add the relative path to
   * @param relative the relative path to add to the base
   * @return the joined path
   */
  public static String joinPath(String base, String relative)
  {
    StringBuffer s = new StringBuffer();
    if (base != null && !relative.startsWith("/"))
    {
      s.append(base);
      // if the base does not end with a slash then add one
      if (!base.endsWith("/")) s.append("/");
    }

    // drop a trailing "/*"
    if (relative.endsWith("/*"))
    {
      relative = relative.substring(0, relative.length() - "/*".length());
    }

    s.append(relative);

    return s.toString();
  }
}
