/*
 * Compiles a Jaxen XPath expression over the schema editor's model instead of over an XML
 * document. SchemaNavigator maps the model onto XPath nodes: a SchemaTreeModel plays the document,
 * and its child is the root element. ElementBase objects are elements, with the children of
 * complex elements coming from ComplexElement.childIterator, and SchemaAttribute objects are
 * attributes. Element names are reported with the fixed my prefix, which is bound to an empty URI,
 * while attribute names carry no prefix. Absolute paths reach the document through
 * getDocumentNode, which asks the SchemaNode for its model.
 */
package com.lorvoria.designer.schema.xpath;

import com.lorvoria.designer.schema.model.ComplexElement;
import com.lorvoria.designer.schema.model.ElementBase;
import com.lorvoria.designer.schema.model.SchemaAttribute;
import com.lorvoria.designer.schema.model.SchemaNode;
import com.lorvoria.designer.schema.model.SchemaTreeModel;
import com.lorvoria.designer.schema.model.SimpleElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jaxen.BaseXPath;
import org.jaxen.DefaultNavigator;
import org.jaxen.FunctionCallException;
import org.jaxen.JaxenException;
import org.jaxen.UnsupportedAxisException;
import org.jaxen.XPath;

/**
 * An XPath expression for querying the schema tree.
 */
public class SchemaXPath extends BaseXPath {
    public SchemaXPath(String expr) throws JaxenException {
        super(expr, new SchemaNavigator());
        // the navigator gives every element the "my" prefix and no namespace URI
        addNamespace("my", "");
    }

    /**
     * Only the attribute, child and self iterators return results; every other iterator method
     * throws UnsupportedAxisException for any context node.
     */
    protected static class SchemaNavigator extends DefaultNavigator /* mostly UNSUPPORTED */ {

        public Iterator getAncestorAxisIterator(Object contextNode) throws UnsupportedAxisException {
            throw new UnsupportedAxisException("The ancestor axis is not supported.");
        }

        public Iterator getAncestorOrSelfAxisIterator(Object contextNode) throws UnsupportedAxisException {
            throw new UnsupportedAxisException("The ancestor or self axis is not supported.");
        }

        /**
         * Only ElementBase nodes expose attributes. Any other context, such as an attribute or the
         * model itself, throws instead of yielding an empty iterator.
         */
        public Iterator getAttributeAxisIterator(Object contextNode) throws UnsupportedAxisException {
            if (contextNode instanceof ElementBase) {
                return ((ElementBase) contextNode).attributeIterator();
            }
            throw new UnsupportedAxisException("No attribute axis for: " + contextNode);
        }

        /**
         * The cast is unchecked, so only SchemaAttribute objects may be passed; anything else
         * throws ClassCastException.
         */
        public String getAttributeName(Object attribute) {
            return ((SchemaAttribute)attribute).getName();
        }

        public String getAttributeNamespaceUri(Object attribute) {
            // Attributes carry no namespace, so unlike elements their names take no prefix.
            return null;
        }

        public String getAttributeQName(Object attribute) {
            // Same name as getAttributeName, with the same cast requirement.
            return getAttributeName(attribute);
        }

        public String getAttributeStringValue(Object attribute) {
            // An attribute's string value is its default value, so a comparison such as @type='x'
            // tests that default.
            return ((SchemaAttribute)attribute).getDefaultValue();
        }

        public Iterator getChildAxisIterator(Object contextNode) throws UnsupportedAxisException {
            // The SchemaTreeModel acts as the document: its only child is the root element. Any
            // other node has no children.
            if (contextNode instanceof ComplexElement) {
                return ((ComplexElement)contextNode).childIterator();
            }
            if (contextNode instanceof SchemaTreeModel) {
                LinkedList answer = new LinkedList();
                answer.add(((SchemaTreeModel)contextNode).getRootElement());
                return answer.iterator();
            }
            return new LinkedList().iterator();
        }

        public String getCommentStringValue(Object comment) {
            return null;
        }

        public Iterator getDescendantAxisIterator(Object contextNode) throws UnsupportedAxisException {
            throw new UnsupportedAxisException("Descendant axis is not supported.");
        }

        public Iterator getDescendantOrSelfAxisIterator(Object contextNode) throws UnsupportedAxisException {
            throw new UnsupportedAxisException("Descendant or self axis is not supported.");
        }

        public Object getDocument(String uri) throws FunctionCallException {
            // The document() function cannot load anything; it always throws.
            throw new FunctionCallException("Loading from an URL not supported.");
        }

        public Object getDocumentNode(Object contextNode) {
            // Absolute paths start from here. Any SchemaNode answers with its model, and when that
            // model is a SchemaTreeModel the child axis expands it into the root element.
            return ((SchemaNode)contextNode).getModel();
        }

        public Object getElementById(Object contextNode, String elementId) {
            // id() lookups find nothing.
            return null;
        }

        public String getElementName(Object contextNode) {
            // The cast is unchecked, so the node must be a SchemaNode.
            return ((SchemaNode)contextNode).getName();
        }

        public String getElementNamespaceUri(Object element) {
            return null;
        }

        public String getElementQName(Object contextNode) {
            // Every name gets the fixed "my" prefix, the same one getNamespacePrefix returns; a node named
            // "title" gives "my:title". Keep the two in step.
            return "my:" + getElementName(contextNode);
        }

        public String getElementStringValue(Object element) {
            // Only a simple element has a value, which is its default value. A complex element
            // yields an empty string rather than the joined values of its descendants, so string()
            // of a complex element is always empty.
            return (element instanceof SimpleElement) ? ((SimpleElement)element).getDefaultValue() : "";
        }

        public Iterator getFollowingAxisIterator(Object contextNode) throws UnsupportedAxisException {
            throw new UnsupportedAxisException("Following axis not supported.");
        }

        public Iterator getFollowingSiblingAxisIterator(Object contextNode) throws UnsupportedAxisException {
            throw new UnsupportedAxisException("Following sibling axis not supported.");
        }

        public Iterator getNamespaceAxisIterator(Object contextNode) throws UnsupportedAxisException {
            throw new UnsupportedAxisException("Namespace axis not supported.");
        }

        public String getNamespacePrefix(Object namespace) {
            // Returns my for any argument, matching the prefix bound in the SchemaXPath
            // constructor.
            return "my";
        }

        public String getNamespaceStringValue(Object namespace) {
            return null;
        }

        public Iterator getParentAxisIterator(Object contextNode) throws UnsupportedAxisException {
            throw new UnsupportedAxisException("Parent axis not supported.");
        }

        public Object getParentNode(Object contextNode) {
            // Returns the parent directly, while getParentAxisIterator throws for every node.
            return ((SchemaNode)contextNode).getParent();
        }

        public Iterator getPrecedingAxisIterator(Object contextNode) throws UnsupportedAxisException {
            throw new UnsupportedAxisException("Preceding axis not supported.");
        }

        public Iterator getPrecedingSiblingAxisIterator(Object contextNode) throws UnsupportedAxisException {
            throw new UnsupportedAxisException("Preceding sibling axis not supported.");
        }

        public String getProcessingInstructionData(Object processingInstruction) {
            return null;
        }

        public String getProcessingInstructionTarget(Object processingInstruction) {
            return null;
        }

        public Iterator getSelfAxisIterator(Object contextNode) {
            // The self axis always yields exactly the context node.
            List answer = new ArrayList(1);
            answer.add(contextNode);
            return answer.iterator();
        }

        public String getTextStringValue(Object text) {
            return null;
        }

        public boolean isAttribute(Object object) {
            return object instanceof SchemaAttribute;
        }

        /**
         * This model has no comment, namespace, processing-instruction or text nodes. Those tests
         * are false for every object, so tests such as text() or comment() never match.
         */
        public boolean isComment(Object object) {
            return false;
        }

        public boolean isDocument(Object object) {
            // True only when getType() is 0; Jaxen also asks this of plain values such as strings.
            return object instanceof SchemaNode && ((SchemaNode)object).getType() == 0;
        }

        /**
         * Any ElementBase counts as an element, whether or not it is a ComplexElement with
         * children.
         */
        public boolean isElement(Object object) {
            return object instanceof ElementBase;
        }

        public boolean isNamespace(Object object) {
            return false;
        }

        public boolean isProcessingInstruction(Object object) {
            return false;
        }

        public boolean isText(Object object) {
            return false;
        }

        public XPath parseXPath(String xpath) {
            return null;
        }
    }

}
