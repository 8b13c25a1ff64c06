/*
 * Links document elements that carry an XPath expression to the DOM nodes that expression reads,
 * so a change to one node refreshes only the elements that depend on it. registerElement compiles
 * or reuses the expression from the element's "select" and "namespaces" attributes and evaluates
 * its location paths from the element's node. It then records which nodes each expression touched.
 * reevaluateAll and reevaluateForNode evaluate the expressions again and write each result into
 * the element's VALUE attribute. clear drops the element and node mappings but keeps the compiled
 * cache.
 */
package com.lorvoria.editlive.java2.editor.xml.xpath;

import com.lorvoria.editlive.common.CollectionMaps;
import com.lorvoria.editlive.java2.editor.EditorDocument;
import com.lorvoria.editlive.java2.editor.xml.XmlDocumentManager;
import com.lorvoria.editlive.java2.editor.html.EditorFlags;
import com.lorvoria.editlive.languages.Languages;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.Context;
import org.jaxen.ContextSupport;
import org.jaxen.JaxenException;
import org.jaxen.dom.DOMXPath;
import org.jaxen.expr.BinaryExpr;
import org.jaxen.expr.Expr;
import org.jaxen.expr.FunctionCallExpr;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.PathExpr;
import org.jaxen.expr.UnaryExpr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XPathManager {

    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.xml.xpath.XPathManager");

    /**
     * XMLDocument checks for this element name when it creates runs and passes matching runs to
     * the XML manager's model.
     */
    public static final HTML.Tag xpathTag = EditorFlags.createTag("xpath", false);

      /**
     * Maps top level elements to expressions
     */
    private Map expressionsByElement;

    /**
     * Cached compiled expressions
     */
    private Map compiledExpressions;

    /**
     * Maps nodes to the expressions that refer to them
     */
    private Map expressionsByNode;

    /**
     * Expression to the list of elements using it; shared compiled instances let several elements
     * sit under one key.
     */
    private Map elementsByExpression;
    
    private XmlDocumentManager nodeFinder;

    public XPathManager(XmlDocumentManager nodeFinder) {
        this.nodeFinder = nodeFinder;
        expressionsByElement = new HashMap();
        compiledExpressions = new HashMap();
        expressionsByNode = new HashMap();
        elementsByExpression = new HashMap();
    }

    /**
     * An element missing either attribute is ignored. An expression that Jaxen cannot compile or
     * evaluate is logged at debug.
     */
    public void registerElement(Element e) {
        AttributeSet attrs = e.getAttributes();
        if (attrs != null) {
            String selectStr = (String) attrs.getAttribute("select");
            String nsStr = (String) attrs.getAttribute("namespaces");
            String ephoxid = (String) attrs.getAttribute("ephoxid");
            if (selectStr != null && nsStr != null) {
                try {
                    XPathExpression expression = getExpression(selectStr, nsStr);

                    expressionsByElement.put(e, expression);

                    collectExpressionNodes(expression, ephoxid);

                    CollectionMaps.addToList(expression, e, elementsByExpression);
                } catch (JaxenException jex) {
                    log.debug("Invalid expression: " + selectStr, jex);
                }
            }
        }
    }

    /**
     * Each location path in the expression is evaluated from the node with the given id, and every
     * node in a collection result, or a single non-collection value, is recorded as read by the
     * expression. For example, count(a/b) + c yields the paths a/b and c.
     */
    private void collectExpressionNodes(XPathExpression expression, String lorvoriaId)
    throws JaxenException {

        List subExpressions = new LinkedList();
        collectSubexpressions(expression.getRootExpr(), subExpressions);

        Node node = nodeFinder.getNodeById(lorvoriaId);

        for (Iterator i = subExpressions.iterator(); i.hasNext();) {
            Expr subExpr = (Expr) i.next();
            Object o = subExpr.evaluate(expression.getContext(node));
            if (o instanceof Collection) {
                for (Iterator i2 = ((Collection) o).iterator(); i2.hasNext();) {
                    CollectionMaps.addToCollection(
                        i2.next(),
                        expression,
                        expressionsByNode
                    );
                }
            } else {
                CollectionMaps.addToCollection(
                    o,
                    expression,
                    expressionsByNode
                );
            }
        }
    }

    /**
     * Flattens an expression tree into its location paths. Binary and unary expressions recurse
     * into their operands and function calls into their arguments, while a path expression adds
     * only its location path; literals, numbers and other kinds add nothing.
     */
    private void collectSubexpressions(Expr expr, List l) {
        if (expr instanceof BinaryExpr) {
            BinaryExpr binExpr = (BinaryExpr) expr;
            collectSubexpressions(binExpr.getLHS(), l);
            collectSubexpressions(binExpr.getRHS(), l);
        } else if (expr instanceof UnaryExpr) {
            collectSubexpressions(((UnaryExpr) expr).getExpr(), l);
        } else if (expr instanceof FunctionCallExpr) {
            FunctionCallExpr function = (FunctionCallExpr) expr;
            try {
                // Arguments are fetched through a public getParameters method by reflection; if
                // that fails, the call's arguments add no paths and the error is logged.
                Method m = function.getClass().getMethod("getParameters", null);
                m.setAccessible(true);
                List parameters = (List) m.invoke(function, null);
                for (Iterator i = parameters.iterator(); i.hasNext();) {
                    Expr param = (Expr) i.next();
                    collectSubexpressions(param, l);
                }
            } catch (Exception reflectionEx) {
                log.error("Failed to determine parameters for function.", reflectionEx);
            }
        } else if (expr instanceof LocationPath) {
            l.add(expr);
        } else if (expr instanceof PathExpr) {
            l.add(((PathExpr) expr).getLocationPath());
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Ignored expression element: " + expr + "  Class: " + expr.getClass());
            }
        }
    }

    /**
     * The cache key is the select string joined directly to the namespace string, so elements with
     * the same pair share one instance and so one key in elementsByExpression.
     */
    private XPathExpression getExpression(String s, String ns)
        throws JaxenException {

        XPathExpression expression = (XPathExpression) compiledExpressions.get(s + ns);
        if (expression == null) {
            expression = (XPathExpression) createExpression(s, ns);
            compiledExpressions.put(s + ns, expression);
        }
        
        return expression;
    }

    /**
     * The namespace string is a "|"-separated list of trimmed prefix=uri pairs. A token with no
     * "=" or with "=" first is skipped, as is one with an empty prefix or uri; for example,
     * "p=u1|q|=u2" binds only p to u1.
     */
    public static DOMXPath createExpression(String s, String ns) throws JaxenException {
        DOMXPath expression = new XPathExpression(s);
        if (ns != null) {
            StringTokenizer st = new StringTokenizer(ns, "|");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token.indexOf("=") > 0) {
                    String nsName = token.substring(0, token.indexOf("=")).trim();
                    String nsUri = token.substring(token.indexOf("=") + 1).trim();
                    if (!nsName.equals("") && !nsUri.equals("")) {
                        expression.addNamespace(nsName.trim(), nsUri.trim());
                    }
                }
            }
        }

        return expression;
    }

    /**
     * The compiled cache survives, so registering again after clear reuses earlier compilations.
     */
    public void clear() {
        expressionsByElement.clear();
        elementsByExpression.clear();
        expressionsByNode.clear();
    }

    public void reevaluateAll() {
        evaluateElements(null, new ArrayList(expressionsByElement.keySet()));
    }

    /**
     * Refreshes the elements whose expressions read this node, then does the same for each
     * ancestor. For example, a change to b inside a inside the root element refreshes b, then a,
     * then the root element, and stops because the root's parent is the document node.
     */
    public void reevaluateForNode(Node n) {
        if (n == null) return;
        Collection collection = (Collection) expressionsByNode.get(n);
        if (collection != null) {
            for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
                DOMXPath key = (DOMXPath) iterator.next();
                Collection value = (Collection) elementsByExpression.get(key);
                if (value != null) {
                    List list = value instanceof List ? (List) value : new ArrayList(value);
                    evaluateElements(key, list);
                }
            }
        }
        if (n.getParentNode() != null && n.getParentNode().getNodeType() != Node.DOCUMENT_NODE) {
            reevaluateForNode(n.getParentNode());
        }
    }

    /**
     * With a null key, each element's own expression is used. Elements with no expression, or
     * whose id finds no node, are skipped.
     */
    private void evaluateElements(DOMXPath key, Collection values) {
        for (Iterator j = values.iterator(); j.hasNext(); ) {
            Element elem = (Element)j.next();

            String ephoxid;
            AttributeSet attrs = elem.getAttributes();
            if (attrs != null) {
                ephoxid = (String) attrs.getAttribute("ephoxid");
            } else {
                ephoxid = null;
            }
            Node node = nodeFinder.getNodeById(ephoxid);

            DOMXPath expression = key;
            if (expression == null) {
                expression = (DOMXPath) expressionsByElement.get(elem);
            }

            if (elem == null || expression == null || node == null) {
                continue;
            }

            try {
                Context context = new Context(new ContextSupport(expression.getNamespaceContext(),
                expression.getFunctionContext(),
                expression.getVariableContext(),
                expression.getNavigator()));
                // The node set is the node's non-text siblings, itself included, and the position
                // is its 1-based index among them. For example, children [text, x, text, y, z]
                // with node y give [x, y, z] and position 2; if the node is absent, the position
                // stays 1.
                NodeList childNodes = node.getParentNode().getChildNodes();

                int count = 0;
                int index = 1;
                List contextNodes = new ArrayList(childNodes.getLength());
                for (int i = 0; i < childNodes.getLength(); i++) {
                    Node childNode = childNodes.item(i);
                    if (childNode instanceof Text) continue;
                    contextNodes.add(childNode);
                    count++;
                    if (childNode == node) {
                        index = count;
                    }
                }
                context.setNodeSet(contextNodes);
                context.setPosition(index);

                Object res = expression.evaluate(context);
                // A null result is replaced with a text from Languages, so the element still gets
                // a value.
                if (res == null) {
                    res = Languages.getString(68);
                }

                EditorDocument doc = (EditorDocument) elem.getDocument();
                // The document's discarding flag is switched on for the attribute write and then
                // set back to the value it had before.
                boolean oldDiscard = doc.isDiscarding();
                doc.setDiscarding(true);
                SimpleAttributeSet valueAttrs = new SimpleAttributeSet();
                valueAttrs.addAttribute(HTML.Attribute.VALUE, String.valueOf(res));
                List list = new ArrayList(1);
                list.add(HTML.Attribute.VALUE);
                doc.setElementAttributes(elem, valueAttrs, list);
                doc.setDiscarding(oldDiscard);
            } catch (JaxenException e) {
                log.error("Failed to evaluate expression.", e);
            }
        }
    }
    
    /**
     * Re-declares getContext as public so collectExpressionNodes can build a context around a
     * chosen node.
     */
    private static class XPathExpression extends DOMXPath {

        public XPathExpression(String expr) throws JaxenException {
            super(expr);
        }

        public Context getContext(Object contextNode) {
            return super.getContext(contextNode);
        }
    }
}
