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

import org.jaxen.c_2;
import org.jaxen.d;
import org.jaxen.e;
import org.jaxen.h;
import org.jaxen.o;
import org.jaxen.u;

/**
 * An XPath expression for querying the schema tree.
 */
public class SchemaXPath extends e {
    /**
     * Expressions built here are evaluated against the schema model through SchemaNavigator, so
     * only paths using the iterators it implements can resolve.
     */
    public SchemaXPath(String expr) throws o {
        super(expr, new SchemaNavigator());
    }

    /**
     * Only the attribute, child and self iterators return results; every other iterator method
     * throws u for any context node.
     */
    protected static class SchemaNavigator implements d /* mostly UNSUPPORTED */ {

        public Iterator null_(Object contextNode) throws u {
            throw new u("The ancestor axis is not supported.");
        }

        public Iterator m(Object contextNode) throws u {
            throw new u("The ancestor or self axis is not supported.");
        }

        public Iterator new_(Object contextNode) throws u {
            // Only ElementBase nodes yield attributes; any other node, including the tree model,
            // throws.
            if (contextNode instanceof ElementBase) {
                return ((ElementBase) contextNode).attributeIterator();
            }
            throw new u("No attribute axis for: " + contextNode);
        }

        /**
         * Assumes a SchemaAttribute; any other object throws ClassCastException.
         */
        public String for_(Object element) {
            return ((SchemaAttribute)element).getName();
        }

        public String try_(Object element) {
            return null;
        }

        public String r(Object element) {
            // Same name as for_, with the same cast requirement.
            return for_(element);
        }

        public String v(Object element) {
            return ((SchemaAttribute)element).getValue();
        }

        public Iterator t(Object contextNode) throws u {
            // The SchemaTreeModel acts as the document: its only child is the root element. Any
            // node that is neither this nor a ComplexElement throws.
            if (contextNode instanceof ComplexElement) {
                return ((ComplexElement)contextNode).childIterator();
            }
            if (contextNode instanceof SchemaTreeModel) {
                LinkedList answer = new LinkedList();
                answer.add(((SchemaTreeModel)contextNode).getRootElement());
                return answer.iterator();
            }
            throw new u("No child axis available.");
        }

        public String h(Object namespace) {
            return null;
        }

        public Iterator c(Object contextNode) throws u {
            throw new u("Descendant axis is not supported.");
        }

        public Iterator l(Object contextNode) throws u {
            throw new u("Descendant or self axis is not supported.");
        }

        public Object if__2(String uri) throws h {
            throw new h("Loading from an URL not supported.");
        }

        public Object if_(Object contextNode) {
            // Assumes a SchemaNode; other objects throw ClassCastException.
            return ((SchemaNode)contextNode).getDocument();
        }

        public Object a(Object contextNode, String elementId) {
            return null;
        }

        public String else_(Object contextNode) {
            return ((SchemaNode)contextNode).getName();
        }

        public String j(Object comment) {
            return null;
        }

        public String o(Object contextNode) {
            // Every name gets the fixed "my" prefix, the same one int_ returns; a node named
            // "title" gives "my:title". Keep the two in step.
            return "my:" + else_(contextNode);
        }

        public String n(Object element) {
            return ((SimpleElement)element).getValue();
        }

        public Iterator s(Object contextNode) throws u {
            throw new u("Following axis not supported.");
        }

        public Iterator do_(Object contextNode) throws u {
            throw new u("Following sibling axis not supported.");
        }

        public Iterator case_(Object contextNode) throws u {
            throw new u("Namespace axis not supported.");
        }

        public String int_(Object namespace) {
            return "my";
        }

        public String b(Object processingInstruction) {
            return null;
        }

        public Iterator long_(Object contextNode) throws u {
            throw new u("Parent axis not supported.");
        }

        public Object char_(Object contextNode) {
            // Returns the parent directly, while long_ throws for every node.
            return ((SchemaNode)contextNode).getParent();
        }

        public Iterator k(Object contextNode) throws u {
            throw new u("Preceding axis not supported.");
        }

        public Iterator p(Object contextNode) throws u {
            throw new u("Preceding sibling axis not supported.");
        }

        public String e(Object processingInstruction) {
            return null;
        }

        public String a(Object contextNode) {
            return null;
        }

        public Iterator void_(Object contextNode) {
            // A one-element list holding the context node, whatever its type.
            List answer = new ArrayList(1);
            answer.add(contextNode);
            return answer.iterator();
        }

        public String goto_(Object element) {
            return null;
        }

        public boolean u(Object object) {
            return object instanceof SchemaAttribute;
        }

        public boolean byte_(Object object) {
            return false;
        }

        public boolean q(Object object) {
            // True only when getType() is 0; the object must be a SchemaNode or the cast throws.
            return ((SchemaNode)object).getType() == 0;
        }

        public boolean i(Object object) {
            return object instanceof ElementBase;
        }

        public boolean g(Object object) {
            return false;
        }

        public boolean f(Object object) {
            return false;
        }

        public boolean d(Object object) {
            return false;
        }

        public c_2 a(String xpath) {
            return null;
        }
    }

}
