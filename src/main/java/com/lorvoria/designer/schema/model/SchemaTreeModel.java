/*
 * Presents a schema as a Swing TreeModel and writes it back out as XML Schema text. A model is
 * either built empty around a root ComplexElement, or filled by loadSchema. loadSchema has Xerces
 * compile the schema, turns its first element declaration into nodes through createNode, and then
 * reports one structure change. Each element's children are numbered attributes first, then child
 * elements, and getChildCount, getChild and getIndexOfChild all keep that order. The package-level
 * fire methods turn node changes into TreeModelEvents whose paths start at the root element, never
 * at the model itself.
 */
package com.lorvoria.designer.schema.model;

import com.lorvoria.editlive.languages.Languages;

import java.io.IOException;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSWildcard;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.grammars.XSGrammar;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;

public class SchemaTreeModel extends SchemaNode
    implements TreeModel
{

    /**
     * Target namespace, written by toString both as targetNamespace and as the my prefix.
     */
    private String namespace;

    /**
     * Registered Swing listeners; loadSchema swaps this list for an empty one while it builds the
     * tree.
     */
    private transient List listeners = new ArrayList();

    private ComplexElement root;

    public SchemaTreeModel(String rootName)
    {
        setName(rootName);

        // The name must be set before createRoot, which names the root element after the model.
        // The namespace then ends in the model name followed by a timestamp down to milliseconds.
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssS");

        root = createRoot();

        setNamespace("http://www.lorvoria.com/product/editliveforxml/document/" + getName() + df.format(new Date()));

    }

    /**
     * Left empty for fromReader, which fills root, name and namespace through loadSchema.
     */
    private SchemaTreeModel()
    {
    }

    private void setRoot(ComplexElement root)
    {
        this.root = root;
        root.setParent(this, -1);
    }

    private ComplexElement createRoot()
    {
        ComplexElement r = new ComplexElement(getName());

        r.setParent(this, 0);

        return r;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public void setNamespace(String namespace)
    {
        this.namespace = namespace;
    }

    public ComplexElement getRootElement()
    {
        return root;
    }

    public static SchemaTreeModel fromReader(Reader r)
        throws IOException
    {
        SchemaTreeModel stm = new SchemaTreeModel();
        stm.loadSchema(r);
        return stm;
    }

    public void loadSchema(Reader r)
        throws IOException
    {
        // The original list is kept so it can be put back at the end or when loading throws.
        List oldListeners = listeners;

        //swap the listeners list out so no events reach them during load
        if(listeners.size() > 0)
        {
            listeners = new LinkedList();
        }

        // With no reader, the model and its new root both take the name returned by
        // Languages.getString(1000).
        if(r == null)
        {
            setName(Languages.getString(1000));
            setRoot(createRoot());
        }
        else
        {
            // Xerces compiles the schema text, and SchemaErrorHandler makes errors and fatal
            // errors throw, so an invalid schema stops loading here.
            XMLSchemaLoader loader = new XMLSchemaLoader();
            loader.setErrorHandler(new SchemaErrorHandler());

            XMLInputSource xis = new XMLInputSource(null, null, null, r, null);
            XSGrammar grammar = null;

            try
            {
                grammar = (XSGrammar)loader.loadGrammar(xis);
                setNamespace(grammar.getGrammarDescription().getNamespace());

                // Only the first top-level element declaration becomes the root. It must map to a
                // ComplexElement or the cast throws a ClassCastException, which the catch below
                // also covers.
                setRoot((ComplexElement)createNode(grammar.toXSModel().getComponents(XSConstants.ELEMENT_DECLARATION).item(0)));
            } catch(RuntimeException e)
            {
                // the listeners get their list back before the error goes on
                listeners = oldListeners;
                throw e;
            }
        }

        // The model takes the root element's name, so after a load getName matches the root.
        setName(getRootElement().getName());

        listeners = oldListeners;
        // The listeners are restored before this single event, which tells them that the whole
        // tree under the root changed.
        fireStructureChanged(getRootElement());
    }

    /**
     * Maps a Xerces component to a node. Element declarations become SimpleElement or
     * ComplexElement depending on their type, attribute uses become SchemaAttribute, and any other
     * component gives null.
     */
    static SchemaNode createNode(XSObject obj)
    {
        if(obj.getType() == XSConstants.ELEMENT_DECLARATION)
        {
            XSElementDeclaration elDec = (XSElementDeclaration)obj;

            if(elDec.getTypeDefinition().getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE)
            {
                XSComplexTypeDefinition ctDef = (XSComplexTypeDefinition)elDec.getTypeDefinition();
                // Complex types with simple content, such as text plus attributes, become simple
                // elements here.
                if(ctDef.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_SIMPLE)
                {
                    return new SimpleElement(elDec);
                }
                else
                {
                    /*AN ELEMENT CONSISTING OF <sequence><any/></sequence>
                      IS TREATED AS A SIMPLE ELEMENT   */
                    if(ctDef.getParticle() != null)
                    {
                        XSTerm xsTerm = ctDef.getParticle().getTerm();
                        if(xsTerm instanceof XSModelGroup)
                        {
                            XSModelGroup xsModelGroup = (XSModelGroup)xsTerm;
                            if(xsModelGroup.getCompositor() == XSModelGroup.COMPOSITOR_SEQUENCE)
                            {
                                XSObjectList xol = xsModelGroup.getParticles();
                                // Only a sequence of exactly one particle whose term is a wildcard
                                // qualifies. A sequence holding one element, or a wildcard next to
                                // anything else, falls through to ComplexElement.
                                if(xol.getLength() == 1)
                                {
                                    xsTerm = ((XSParticle)xol.item(0)).getTerm();
                                    if(xsTerm instanceof XSWildcard)
                                    {
                                        return new SimpleElement(elDec);
                                    }
                                }
                            }
                        }
                    }                       
                    // This also covers complex types with no particle, such as empty content.
                    return new ComplexElement(elDec);
                }
            }
            else
            {
                return new SimpleElement(elDec);
            }
        }
        else if(obj.getType() == XSConstants.ATTRIBUTE_USE)
        {
            return new SchemaAttribute((XSAttributeUse)obj);
        }

        return null;

    }

    /**
     * The model reports type 0, and isLeaf treats only type 3 as a leaf.
     */
    public int getType()
    {
        return 0;
    }

    public String toString()
    {
        // The XML declaration is followed by the platform line separator; no further separators
        // are added here.
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\"?>");

        sb.append(System.getProperty("line.separator"));

        sb.append("<xsd:schema targetNamespace=\"");
        sb.append(getNamespace());
        sb.append("\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:my=\"");
        sb.append(getNamespace());
        sb.append("\" elementFormDefault=\"qualified\">");

        // The root element's toString supplies the element declarations, and the shared
        // definitions follow it inside the schema element.
        sb.append(root);

        sb.append(SchemaDefinitions.getDefinitions());
        sb.append("</xsd:schema>");
        return sb.toString();
    }

    void fireNodeChanged(SchemaNode sn)
    {
        // Nothing is sent for a node without a parent, since it has no place in the tree to
        // report.
        if(listeners.size() > 0 && sn.getParent() != null)
        {
            //must find path to root for the fired event
            TreePath tp;

            int[] indices = null;
            Object[] children = null;

            //unless it is the root element
            if(!(sn.getParent() instanceof SchemaTreeModel))
            {
                indices = new int[] {getIndexOfChild(sn.getParent(), sn)};
                children = new Object[] {sn};
                tp = getTreePath(sn.getParent());
            }
            else
                tp = getTreePath(sn);

            // For the root element the path ends at the root itself and the index and child arrays
            // stay null, which is how TreeModelEvent marks a change to the root.
            TreeModelEvent tme = new TreeModelEvent(this, tp, indices, children);

            for(Iterator iterator = listeners.iterator(); iterator.hasNext();) ((TreeModelListener)iterator.next()).treeNodesChanged(tme);
        }
    }

    void fireNodeInserted(SchemaNode sn)
    {
        if(listeners.size() > 0)
        {
            //must find path to root for the fired event
            TreePath tp = getTreePath(sn.getParent());

            // The node must already be attached when this is called, because its index is read
            // from its parent and getIndexOfChild throws otherwise.
            int[] indices = {getIndexOfChild(sn.getParent(), sn)};
            Object[] children = {sn};

            TreeModelEvent tme = new TreeModelEvent(this, tp, indices, children);

            for(Iterator iterator = listeners.iterator(); iterator.hasNext();) ((TreeModelListener)iterator.next()).treeNodesInserted(tme);
        }
    }

    void fireNodeRemoved(SchemaNode sn, SchemaNode parent, int index)
    {
        if(listeners.size() > 0)
        {
            // The parent and old index come from the caller because the node has already left its
            // parent and can no longer be looked up.
            TreePath tp = getTreePath(parent);

            int[] indices =
                {
                    index
                };
            Object[] children =
            {
                sn
            };

            TreeModelEvent tme = new TreeModelEvent(this, tp, indices, children);

            for(Iterator iterator = listeners.iterator(); iterator.hasNext();) ((TreeModelListener)iterator.next()).treeNodesRemoved(tme);
        }
    }

    void fireStructureChanged(SchemaNode sn)
    {
        if(listeners.size() > 0)
        {
            // The event carries only a path, meaning that anything below that node may have
            // changed.
            TreePath tp = getTreePath(sn);
            TreeModelEvent tme = new TreeModelEvent(this, tp);
            for(Iterator iterator = listeners.iterator(); iterator.hasNext();) ((TreeModelListener)iterator.next()).treeStructureChanged(tme);
        }
    }

    private TreePath getTreePath(SchemaNode sn)
    {
        List path = new LinkedList();

        // Walks up through the parents, putting each one in front, and stops at the model, so
        // paths start at the root element. Example: attribute a of element c under root r gives
        // [r, c, a]. The model itself, or null, gives an empty list and so a null path.
        while(sn != null && sn != this)
        {
            path.add(0, sn);
            sn = sn.getParent();
        }

        if(path.size() == 0)
        {
            return null;
        }
        else
        {
            return new TreePath(path.toArray());
        }
    }

    public SchemaTreeModel getModel()
    {
        return this;
    }

    public Object getRoot()
    {
        return root;
    }

    public int getChildCount(Object node)
    {
        int children = 0;

        // Attributes count for every element, child elements only for a ComplexElement; any other
        // object has no children. Example: two attributes and three child elements give 5.
        if(node instanceof ElementBase)
        {
            children += ((ElementBase)node).getAttributeCount();

            if(node instanceof ComplexElement)
            {
                children += ((ComplexElement)node).getElementCount();
            }
        }

        return children;
    }

    public boolean isLeaf(Object node)
    {
        if(node instanceof SchemaNode)
        {
            SchemaNode sn = (SchemaNode)node;
            switch(sn.getType())
            {
                // Type 3 is the only leaf; the model itself reports 0, so it is never a leaf.
                case 3:
                    return true;

                default:
                    return false;
            }
        }
        else
        {
            // Anything that is not a SchemaNode is rejected rather than reported as a leaf.
            throw new IllegalArgumentException("Node is not from this tree model.");
        }
    }

    public void addTreeModelListener(TreeModelListener l)
    {
        listeners.add(l);
    }

    public void removeTreeModelListener(TreeModelListener l)
    {
        listeners.remove(l);
    }

    public Object getChild(Object parent, int index)
    {

        if(parent instanceof ElementBase)
        {
            ElementBase eb = (ElementBase)parent;
            // Indexes below the attribute count are attributes; the rest are child elements,
            // offset by that count. Example: with 2 attributes, index 3 is element 1.
            if(index < eb.getAttributeCount())
                return eb.getAttribute(index);
            else
            {
                // A simple element has nothing after its attributes, so an index past them gives
                // null.
                if(parent instanceof ComplexElement)
                {
                    ComplexElement ce = (ComplexElement)parent;
                    index -= ce.getAttributeCount();
                    return ce.getElement(index);
                }
                else
                    return null;
            }
        }
        else
        {
            return null;
        }
    }

    public int getIndexOfChild(Object parent, Object child)
    {
        if(parent instanceof ElementBase && child instanceof SchemaAttribute)
        {
            ElementBase eb = (ElementBase)parent;
            int index = 0;

            for(Iterator it = eb.attributeIterator(); it.hasNext();)
            {
                // Matches by identity, not equals, so only the very node stored in the element is
                // found.
                if(it.next() == child)
                    return index;

                index++;
            }
        }
        else if(parent instanceof ComplexElement && child instanceof ElementBase)
        {
            ComplexElement ce = (ComplexElement)parent;
            //child elements follow the attributes
            int index = ce.getAttributeCount();

            for(int i = 0; i < ce.getElementCount(); i++)
            {
                if(ce.getElement(i) == child)
                    return index;

                index++;
            }
        }

        // Reached for a child not found under the parent, or for a pair of types that cannot be
        // parent and child, such as an attribute under the model.
        throw new IllegalArgumentException("Child not found.");
    }

    public void valueForPathChanged(TreePath path, Object newValue)
    {
        // Editing a value through a tree view is always refused with an exception.
        throw new UnsupportedOperationException("Tree values cannot be edited.");
    }

    static class SchemaErrorHandler
        implements XMLErrorHandler
    {

        /**
         * Only warnings reach this logger; its name is not this class's name.
         */
        private static final Log log = LogFactory.getLog("com.lorvoria.designer.schema.model.FatalXMLErrorHandler");

        public void warning(String domain, String key, XMLParseException exception)
            throws XNIException
        {
            // Warnings are logged and parsing goes on.
            log.warn("Warning while parsing.", exception);
        }

        public void error(String domain, String key, XMLParseException exception)
            throws XNIException
        {
            // Rethrowing aborts loadGrammar. XMLParseException is unchecked, so it passes through
            // the RuntimeException catch in loadSchema, which restores the listeners.
            throw exception;
        }

        public void fatalError(String domain, String key, XMLParseException exception)
            throws XNIException
        {
            throw exception;
        }

    }

}
