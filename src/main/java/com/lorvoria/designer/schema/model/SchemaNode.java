package com.lorvoria.designer.schema.model;

import java.awt.datatransfer.DataFlavor;
import java.io.Serializable;

/**
 * A node of the schema tree: the model (type 0), a complex element (1), a simple element (2) or an
 * attribute (3). Each node knows its parent and the model it is attached to, and tells the model
 * of its changes.
 */
public abstract class SchemaNode implements Serializable
{
    /**
     * JVM-local flavor for any schema node, offered by SchemaTransferable and accepted by the
     * layout.
     */
    public static final DataFlavor SCHEMA_NODE_FLAVOR = new DataFlavor(
        DataFlavor.javaJVMLocalObjectMimeType + ";class=" + SchemaNode.class.getName(), "Schema Node");

    private String name;

    private SchemaNode parent;

    private transient SchemaTreeModel model;

    public abstract int getType();

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
        nodeChanged();
    }

    public SchemaNode getParent()
    {
        return parent;
    }

    /**
     * The node must already be in its new parent's list and out of the old one's. oldIndex is its
     * index in the old parent. A null parent detaches the node and its subtree.
     */
    void setParent(SchemaNode newParent, int oldIndex)
    {
        SchemaNode oldParent = parent;
        SchemaTreeModel oldModel = getModel();

        parent = newParent;

        if(oldModel != null && oldParent != null && !(oldParent instanceof SchemaTreeModel))
            oldModel.fireNodeRemoved(this, oldParent, oldIndex);

        if(newParent == null || newParent.getModel() == null)
            detach();
        else
        {
            attach(newParent.getModel());

            if(!(newParent instanceof SchemaTreeModel))
                getModel().fireNodeInserted(this);
        }
    }

    private void attach(SchemaTreeModel m)
    {
        model = m;

        for(int i = 0; i < m.getChildCount(this); i++)
            ((SchemaNode)m.getChild(this, i)).attach(m);
    }

    void detach()
    {
        model = null;
    }

    public SchemaTreeModel getModel()
    {
        return model;
    }

    protected void nodeChanged()
    {
        if(getModel() != null)
            getModel().fireNodeChanged(this);
    }

    /**
     * True when node is this node or lies in its subtree.
     */
    public boolean isAncestorOf(SchemaNode node)
    {
        for(SchemaNode n = node; n != null; n = n.getParent())
        {
            if(n == this)
                return true;
        }

        return false;
    }

    public boolean isOptional()
    {
        return false;
    }

    public boolean isRepeating()
    {
        return false;
    }

    /**
     * The absolute path of the node, such as /my:order/my:item/@sku.
     */
    public String getXPath()
    {
        if(getType() == 0)
            return "";

        return (getParent() == null ? "" : getParent().getXPath()) + "/" + (getType() == 3 ? "@" : "my:") + getName();
    }

    /**
     * The path of the node relative to its enclosing context, or its absolute path when it has
     * none.
     */
    public String getElementName()
    {
        SchemaNode context = getContext(false);

        if(context == null)
            return getXPath();

        return getXPath().substring(context.getXPath().length() + 1);
    }

    /**
     * The nearest repeating node among the ancestors, starting with this node when includeSelf is
     * set; null when there is none.
     */
    public SchemaNode getContext(boolean includeSelf)
    {
        for(SchemaNode n = includeSelf ? this : getParent(); n != null; n = n.getParent())
        {
            if(n.isRepeating())
                return n;
        }

        return null;
    }

    static String escape(String s)
    {
        return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
    }
}
