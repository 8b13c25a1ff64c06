/*
 * Wraps one SchemaNode for drag and drop or clipboard transfer, offering plain text plus flavors
 * that carry the node object itself. The flavors offered depend on the node's type.
 * getTransferData hands back the node for any object flavor and its toString for every other
 * flavor.
 */
package com.lorvoria.designer.schema;

import com.lorvoria.designer.schema.model.ComplexElement;
import com.lorvoria.designer.schema.model.SchemaAttribute;
import com.lorvoria.designer.schema.model.SchemaNode;
import com.lorvoria.designer.schema.model.SimpleElement;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.Serializable;

public class SchemaTransferable implements Transferable, Serializable {

  /**
   * The JVM-local MIME type with a class parameter means data under these flavors is the live node
   * object, usable only within the same JVM.
   */
  public final static DataFlavor COMPLEX_ELEMENT_FLAVOR = new DataFlavor (
    DataFlavor.javaJVMLocalObjectMimeType
    + ";class=" + ComplexElement.class.getName(), "Complex Element");

  public final static DataFlavor SIMPLE_ELEMENT_FLAVOR = new DataFlavor (
  DataFlavor.javaJVMLocalObjectMimeType
  + ";class=" + SimpleElement.class.getName(), "Simple Element");

  public final static DataFlavor ATTRIBUTE_FLAVOR = new DataFlavor (
  DataFlavor.javaJVMLocalObjectMimeType
  + ";class=" + SchemaAttribute.class.getName(), "Attribute");

  private DataFlavor[] flavors;

  private SchemaNode node;

  public SchemaTransferable(SchemaNode node)
  {
    this.node = node;
    // Text comes first, then the kind flavor, then the generic node flavor;
    // SchemaController.findSupportedFlavor accepts only the kind flavor.
    switch (node.getType())
    {
      case 1:
        flavors = new DataFlavor[] { DataFlavor.stringFlavor, COMPLEX_ELEMENT_FLAVOR, SchemaNode.SCHEMA_NODE_FLAVOR };
        break;
      case 2:
        flavors = new DataFlavor[] { DataFlavor.stringFlavor, SIMPLE_ELEMENT_FLAVOR, SchemaNode.SCHEMA_NODE_FLAVOR };
        break;
      case 3:
        flavors = new DataFlavor[] { DataFlavor.stringFlavor, ATTRIBUTE_FLAVOR, SchemaNode.SCHEMA_NODE_FLAVOR };
        break;
      default:
        // other node types are only offered as text
        flavors = new DataFlavor [] { DataFlavor.stringFlavor };
    }
  }

  public DataFlavor[] getTransferDataFlavors() {
    return flavors;
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    for (int i = 0; i < getTransferDataFlavors().length; i++) {
      if (flavor.equals(getTransferDataFlavors()[i])) return true;
    }
    return false;
  }

  /**
   * Does not check the flavor against this object's list: any of the four object flavors returns
   * the node, and any other non-null flavor, stringFlavor included, returns node.toString().
   */
  public Object getTransferData(DataFlavor flavor) {
    if (flavor == null) return null;

    if (flavor.equals(ATTRIBUTE_FLAVOR)
        || flavor.equals(COMPLEX_ELEMENT_FLAVOR)
        || flavor.equals(SIMPLE_ELEMENT_FLAVOR)
        || flavor.equals(SchemaNode.SCHEMA_NODE_FLAVOR))
    {
      return node;
    } else {
      return node.toString();
    }
  }
}
