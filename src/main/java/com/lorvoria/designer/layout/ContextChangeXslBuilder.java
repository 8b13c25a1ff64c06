/*
 * Produces layout markup made of nested contextchange elements around XSL value-of or copy-of
 * instructions for a schema node, and converts between that markup and an XSLT stylesheet in both
 * directions. generate climbs from a node through its context chain, opens one contextchange per
 * level, writes the value as a labelled paragraph, a repeating table or a list, then closes the
 * same number. wrapStylesheet turns each contextchange into an xs:template plus an apply-templates
 * that invokes it, and wraps the original root in a template matching "/". processFile reverses
 * this by inlining templates back into contextchange elements and returning only the html element.
 * Both directions share parseDocument and serialize, which use the encoding given at construction.
 */
package com.lorvoria.designer.layout;

import com.lorvoria.designer.Editor;
import com.lorvoria.designer.schema.SchemaController;
import com.lorvoria.designer.schema.model.ComplexElement;
import com.lorvoria.designer.schema.model.CopyNode;
import com.lorvoria.designer.schema.model.ElementBase;
import com.lorvoria.designer.schema.model.SchemaAttribute;
import com.lorvoria.designer.schema.model.SchemaDataType;
import com.lorvoria.designer.schema.model.SchemaNode;
import com.lorvoria.editlive.java2.editor.xml.XmlSerializer;
import com.lorvoria.editlive.languages.Languages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.xml.serialize.XMLSerializer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DOMInputImpl;
import org.apache.xerces.parsers.DOMParserImpl;
import org.apache.xerces.util.SymbolTable;
import org.jaxen.JaxenException;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds contextchange layout markup for schema nodes and converts between
 * contextchange notation and XSL stylesheets.
 */
final class ContextChangeXslBuilder
{
    /**
     * The logger is looked up under the LayoutEngine category rather than this class's name, so
     * its output follows that category's log settings.
     */
    private static final Log log = LogFactory.getLog("com.lorvoria.designer.layout.LayoutEngine");
    /**
     * The three mode names are localized strings fetched once at class load; mode arguments are
     * compared to them with equals, so callers must pass back the values returned by modes.
     */
    private static final String modeLabel = Languages.getString(1101);
    private static final String modeRepeat = Languages.getString(1102);
    private static final String modeList = Languages.getString(1115); 

    /**
     * Used for the serializer's output, for decoding the serialized bytes back into a String and
     * for the charset written into the meta tag; stays "ASCII" when the constructor gets null.
     */
    private String encoding = "ASCII";
    private SchemaController schema;

    public ContextChangeXslBuilder(String encoding, SchemaController schema)
    {
        if (encoding != null)
        {
            this.encoding = encoding;
        }
        this.schema = schema;
    }

    // ---------------------------------------------------------------
    // Layout Context Display Modes
    // ---------------------------------------------------------------

    public Collection modes(SchemaNode n)
    {
        // Label mode is offered for every node; repeat and list are added only for an ElementBase
        // that reports repeating, so any other node gets label alone.
        List modes = new LinkedList();
        modes.add(modeLabel);
        if (n instanceof ElementBase && ((ElementBase)n).isRepeating())
        {
            modes.add(modeRepeat);
            modes.add(modeList);
        }
        return modes;
    }

    public String generate(SchemaNode n, javax.swing.text.Element displayContext, String mode)
    {
        // The buffer is filled entirely by appendMode and returned as is.
        StringBuffer sb = new StringBuffer();
        appendMode(sb, n, displayContext, mode);
        return sb.toString();
    }
    
    protected void appendMode(StringBuffer sb, SchemaNode n, javax.swing.text.Element displayContext, String mode)
    {
        // The value is wrapped in one contextchange per context level, outermost first, up to
        // the node's own context in label mode (and for a repeated simple value), else up to its
        // parent's (the repeat and list modes open the node's own). levels counts each open so the
        // same number of closes follows the value.
        String selectPath = LayoutUtils.getSelectPath(displayContext);
        // contextNode is the schema node the display context already sits in; the climb below
        // stops there so contexts opened by surrounding markup are not opened again. With no
        // select path it stays null and the climb runs to the top.
        SchemaNode contextNode = null;
        if (selectPath != null)
        {
            contextNode = schema.selectByXPath(selectPath);
        }

        int levels = 0;
        // Example: a repeating complex element (type 1) in repeat mode passes false, so sn starts
        // at its parent's context and appendTable later opens the element's own contextchange
        // around the data row.
        SchemaNode sn = n.getContext(mode == null || mode.equals(modeLabel) || (mode.equals(modeRepeat) && n.getType() != 1));
        // A node with no context inside a display that does have one gets a root contextchange
        // (element "/"), counted in levels like any other open.
        if (sn == null && contextNode != null)
        {
            appendContextOpen(sb, null);
            levels++;
        }
        else
        {
            LinkedList contexts = new LinkedList();
            // addFirst puts the outermost context first. Example: sn = item, item's context is
            // order, order's is null, contextNode null: contexts becomes [order, item], levels is
            // 2, and order's open is written before item's.
            while (sn != null && sn != contextNode)
            {
                contexts.addFirst(sn);
                sn = sn.getContext(false);
                levels++;
            }
            for (Iterator it = contexts.iterator(); it.hasNext(); )
            {
                appendContextOpen(sb, (SchemaNode)it.next());
            }
        }

        // A mode string that is none of the three writes only the opens and closes, with no value
        // between them.
        if (mode == null || mode.equals(modeLabel) || mode.equals(modeRepeat))
        {
            appendValue(sb, n, mode);
        }
        else if (mode.equals(modeList))
        {
            // In list mode the node's own contextchange sits inside the ul around a single li, and
            // the value inside is written with null mode, so it carries a label.
            sb.append("<ul>");
            appendContextOpen(sb, n);
            sb.append("<li>");
            appendValue(sb, n, null);
            sb.append("</li>");
            appendContextClose(sb);
            sb.append("</ul>");
        }

        // The list's own contextchange was already closed inside its branch, so only the counted
        // outer levels are closed here.
        for (int i = 0; i < levels; i++)
        {
            appendContextClose(sb);
        }
    }

    protected void appendContextOpen(StringBuffer sb, SchemaNode n)
    {
        sb.append('<');
        // A null node stands for the document root, giving element and match both "/".
        if (n == null)
        {
        	sb.append("contextchange");
        	sb.append(" class=\"context\" element=\"/\" match=\"/\">");
        }
        else
        {
        	sb.append("contextchange");
        	sb.append(" class=\"context\" element=\"");
        	sb.append(n.getElementName());
        	sb.append("\" match=\"");
        	sb.append(n.getXPath());
        	sb.append("\">");
        }
    }

    protected void appendContextClose(StringBuffer sb)
    {
        sb.append("</");
        sb.append("contextchange");
        sb.append('>');
    }

    protected void appendValue(StringBuffer sb, SchemaNode n, String mode)
    {
        // Type 1 is cast to ComplexElement and laid out as nested values or a table; every other
        // type becomes one labelled value.
        switch (n.getType())
        {
            case 1:
                appendTable(sb, (ComplexElement)n, mode);
                break;
            default:
                appendLabelledValue(sb, n, mode);
                break;
        }
    }

    private void appendLabelledValue(StringBuffer sb, SchemaNode n, String mode)
    {
        // The label paragraph is written only in label or null mode; in repeat mode the bare value
        // goes straight into its table cell.
        if (mode == null || mode.equals(modeLabel))
        {
            sb.append("<p class=\"label\">");
            sb.append(n.getName());
            sb.append(": ");
        }
        if (n instanceof CopyNode && ((CopyNode)n).getDataType() != null && ((CopyNode)n).getDataType().equals(SchemaDataType.COPY))
        {
            // The xmlns on the unprefixed element puts it in the XSLT namespace, which is what
            // normalizeDisplayAttrs and processFile later match on.
            sb.append("<copy-of select=\"");
            sb.append(getSelect(n));
            sb.append("/*");
            sb.append("\" xmlns=\"");
            sb.append("http://www.w3.org/1999/XSL/Transform");
            sb.append("\">");
        }    
        else
        {
            sb.append("<value-of select=\"");
            sb.append(getSelect(n));
            sb.append("\" xmlns=\"");
            sb.append("http://www.w3.org/1999/XSL/Transform");
            sb.append("\">");

        }
        if (mode == null || mode.equals(modeLabel))
        {
            sb.append("</p>");
        }
    }

    /**
     * The value's select, relative to the contextchange it sits in: its own context's, or its
     * nearest repeating ancestor's (absolute when it has none).
     */
    private String getSelect(SchemaNode n)
    {
        // Example: a node that is its own context yields ".", reading the node the enclosing
        // contextchange matched; otherwise its element name is used as a relative path.
        return n.getContext(true) == n ? "." : n.getElementName();
    }

    private void appendTable(StringBuffer sb, ComplexElement ce, String mode)
    {
        // Label mode writes the element's attributes first, then each child; a child that is its
        // own context gets a wrapping contextchange so its "." select resolves against it.
        if (mode == null || mode.equals(modeLabel))
        {
            // Attributes
            appendAttributes(sb, ce, mode);
            for (int i = 0; i < ce.getElementCount(); i++)
            {
                final ElementBase e = ce.getElement(i);
                boolean ctxtOpen = false;
                if (e.getContext(true) == e)
                {
                    appendContextOpen(sb, e);
                    ctxtOpen = true;
                }
                appendValue(sb, e, mode);
                // A complex child already writes its own attributes at the start of its recursive
                // appendTable call, so only non-complex children have them appended here, which
                // keeps them from appearing twice.
                if (e.getType() != 1)
                {
                    appendAttributes(sb, e, mode);
                }
                if (ctxtOpen)
                {
                    appendContextClose(sb);
                }
            }
            // An element with neither children nor attributes still produces an empty paragraph
            // rather than nothing.
            if (ce.getElementCount() == 0 && ce.getAttributeCount() == 0)
            {
                sb.append("<p></p>");
            }
        }
        else if (mode.equals(modeRepeat))
        {
            // The header row is written before the element's contextchange opens, so it stays
            // outside the part that wrapStylesheet turns into the per-element template, while the
            // data row sits inside it.
            sb.append("<table class=\"repeating\"><tr>");
            for (int i = 0; i < ce.getModel().getChildCount(ce); i++)
            {
                SchemaNode cen = (SchemaNode)ce.getModel().getChild(ce, i);
                sb.append("<th>");
                sb.append(cen.getName());
                sb.append("</th>");
            }
            sb.append("</tr>");
            appendContextOpen(sb, ce);
            sb.append("<tr>");
            // The second loop walks the same model children in the same order, so each td lines up
            // with its th; mode is passed on, so a complex child becomes a nested repeat table and
            // simple children carry no label.
            for (int i = 0; i < ce.getModel().getChildCount(ce); i++)
            {
                SchemaNode cen = (SchemaNode)ce.getModel().getChild(ce, i);
                sb.append("<td>");

                boolean isContext = false;
                if (cen.getContext(true) == cen)
                {
                  appendContextOpen(sb, cen);
                  isContext = true;
                }
                appendValue(sb, cen, mode);
                if (isContext)
                {
                    appendContextClose(sb);
                }
                sb.append("</td>");
            }
            sb.append("</tr>");
            appendContextClose(sb);
            sb.append("</table>");
        }
    }


    /**
     * Each attribute that is its own context gets a contextchange around it; the caller's mode is
     * passed down so labels follow it.
     */
    private void appendAttributes(StringBuffer sb, ElementBase e, String mode)
    {
        final Iterator attrIt = e.attributeIterator();
        while (attrIt.hasNext())
        {
            SchemaAttribute sa = (SchemaAttribute)attrIt.next();
            boolean ctxtOpen = false;
            if (sa.getContext(true) == sa)
            {
                appendContextOpen(sb, sa);
                ctxtOpen = true;
            }
            appendValue(sb, sa, mode);
            if (ctxtOpen)
            {
                appendContextClose(sb);
            }
        }
    }

    // ---------------------------------------------------------------
    // Transform to Proper XSL
    // ---------------------------------------------------------------

    private static final String XSL_DOCUMENT_ROOT = "/";
        
    public String processFile(String source) throws LayoutException, IOException, JaxenException
    {
        String charset = Editor.getCharset(source);
        //Parse the document.
        final Document doc = parseDocument(source);
        //Index the top-level templates by their match and mode.
        final NodeList children = doc.getDocumentElement().getChildNodes();
        // Templates are keyed by match concatenated with mode; getAttributeNS gives an empty
        // string for a missing attribute, so match "order" with mode "elx1" becomes "orderelx1"
        // and a template without mode is keyed by its match alone.
        final Map templates = indexTemplates(children);
        //Map every apply-templates element to the match of the template it appears in.
        final Map contextChanges = new HashMap();
        // Moves lorvoria-namespaced attributes back to no namespace, reversing prefixAttr. This runs
        // on the document before apply-templates are replaced by contextchanges.
        restoreNamespacedAttrs(doc);
        // The walk starts with context "/", so an apply-templates found before any template is
        // recorded against the root.
        collectTemplates(doc, contextChanges, XSL_DOCUMENT_ROOT);
        //At this point we have all the information required to merge the templates
        linkTemplates(contextChanges, templates);

        // The wrapping template written by wrapStylesheet has match "/" and no mode, so its key is
        // "/" alone.
        final Element rootTemplate = (Element)templates.get(XSL_DOCUMENT_ROOT);
        if (rootTemplate == null)
        {
            throw new LayoutException("No root template found.");
        }
        
        final NodeList rootChildNodes = rootTemplate.getChildNodes();
        Element htmlElement = null;
        // Elements are found by local name, so an html element in any namespace, or none, is
        // accepted; only the first is used.
        for (int i=0; i<rootChildNodes.getLength(); i++) {
        	if ("html".equals(rootChildNodes.item(i).getLocalName())) {
        		htmlElement = (Element)rootChildNodes.item(i);
        		break;
        	}
        }
        
        if (htmlElement == null){
            throw new LayoutException("No html node found in root template.");
        }
        
    	final NodeList htmlChildNodes = htmlElement.getChildNodes();
        
        Element head = null;
        for (int i=0; i<htmlChildNodes.getLength(); i++) {
        	if ("head".equals(htmlChildNodes.item(i).getLocalName())) {
        		head = (Element)htmlChildNodes.item(i);
        		break;
        	}
        }
        
        // A missing head is created in the XHTML namespace and placed as the first child of html.
        if (head == null) {
        	head = doc.createElementNS("http://www.w3.org/1999/xhtml", "head");
        	if (htmlChildNodes.getLength() == 0) {
        		htmlElement.appendChild(head);
        	} else {
        		htmlElement.insertBefore(head, htmlChildNodes.item(0));
        	}
        }

        final NodeList headChildren = head.getChildNodes();
        boolean foundMeta = false;
        log.debug("Look for meta.");
        // Only the first meta whose http-equiv is Content-Type, compared without case, is
        // rewritten; when none exists a new one is appended at the end of head.
        for (int i=0; i<headChildren.getLength(); i++)
        {
            if ("meta".equals(headChildren.item(i).getLocalName()))
            {
                Element meta = (Element)headChildren.item(i);
                if ("Content-Type".equalsIgnoreCase(meta.getAttribute("http-equiv")))
                {
                    meta.setAttribute("content", "text/html; charset=" + encoding);
                    log.debug("Found meta, set to: " + charset);
                    foundMeta = true;
                    break;
                }
            }
        }
        
        if (!foundMeta)
        {
            Element meta = doc.createElementNS("http://www.w3.org/1999/xhtml", "meta");
            meta.setAttribute("http-equiv", "Content-Type");
            meta.setAttribute("content", "text/html; charset=" + encoding);
            head.appendChild(meta);
        }
        
        // The html element replaces the stylesheet element, so anything outside html in the root
        // template, and every template not linked, is dropped from the output.
        doc.replaceChild(htmlElement, doc.getDocumentElement());
        // XSL elements reach the layout unprefixed, as generate writes them.
        org.jaxen.dom.DOMXPath xp = new org.jaxen.dom.DOMXPath("//xsl:*");
        xp.addNamespace("xsl", "http://www.w3.org/1999/XSL/Transform");
        // selectNodes gathers all matches into a list before any change, so renaming inside the
        // loop does not disturb the walk; renameNode keeps each element's XSLT namespace and drops
        // only its prefix.
        Iterator xs = xp.selectNodes(doc).iterator();
        while (xs.hasNext())
        {
            Element x = (Element)xs.next();
            doc.renameNode(x, x.getNamespaceURI(), x.getLocalName());
        }
        
        return serialize(doc, false);
    }
    
    /**
     * The map keys should be apply templates Elements, the values
     * the contexts that those elements appear in. Again, the
     * contexts should match keys on the templates.
     */
    private void linkTemplates(Map contextChanges, Map templates)
    {
        // Replace the apply-templates with contextchanges
        final Iterator atIt = contextChanges.keySet().iterator();
        while (atIt.hasNext())
        {
        	Element at = (Element)atIt.next();
        	// getAttributeNS with a null namespace reads the unprefixed select and mode written by
        	// buildTemplates, returning an empty string when absent.
        	String select = at.getAttributeNS(null, "select");
        	String key = select;
        	String context = (String)contextChanges.get(at);
        	// Inside the root template, and for an absolute select, the select is used on its own.
        	// Elsewhere it is prefixed with the enclosing template's match, so context "order" with
        	// select "item" gives "order/item".
        	if (!context.equals("/") && !select.startsWith("/"))
        	{
        		key = context + "/" + key;
        	}
        	String mode = at.getAttributeNS(null, "mode");
        	// The lookup key mirrors indexTemplates: context "order", select "item" and mode
        	// "elx2" give "order/itemelx2".
        	Element tmplt = (Element)templates.get(key + mode);
        	if (tmplt != null)
        	{
        		Document ctxDoc = tmplt.getOwnerDocument();
        		// The rebuilt contextchange carries element and match but no class attribute,
        		// unlike those written by appendContextOpen.
        		Element contextChange = ctxDoc.createElementNS("http://www.w3.org/1999/xhtml", "contextchange");
        		contextChange.setAttributeNS(null, "element", select);
        		contextChange.setAttributeNS(null, "match", key);
        		// Children are moved, not copied, so a template linked by a second apply-templates
        		// later in the HashMap's order is already empty and yields an empty contextchange.
        		moveChildren(tmplt, contextChange);
        		// Because nodes keep their identity when moved, an apply-templates collected
        		// inside a template body is still replaced correctly after that body has moved
        		// into a contextchange, whatever order the keys come in.
        		at.getParentNode().replaceChild(contextChange, at);
        	}
        	else if (log.isDebugEnabled())
        	{
        		log.debug("Failed to find a match for template: " + key + mode);
        	}
        }
    }

    /**
     * Collect the apply-templates elements descending from node. The map keys
     * are the apply-templates elements, the values the match of the template
     * they appear in.
     */
    private void collectTemplates(Node node, Map templates, String context)
    {
        if (node.getNodeType() == Node.ELEMENT_NODE)
        {
        	Element ele = (Element)node;
        	// apply-templates is recognized by local name without case, whatever its namespace,
        	// and recorded with the match of its nearest enclosing template.
        	if ("apply-templates".equalsIgnoreCase(ele.getLocalName()))
        	{
        		templates.put(ele, context);
            }
        }
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName().equals("template"))
        {
        	Element tmplt = (Element)node;
        	// context is a parameter, so the new match reaches only this template's descendants
        	// and not its later siblings.
        	context = tmplt.getAttributeNS(null, "match");
         }
        if (node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.DOCUMENT_NODE)
        {
        	NodeList children = node.getChildNodes();
        	for (int i = 0; i < children.getLength(); i++)
        	{
        		collectTemplates(children.item(i), templates, context);
        	}
        }
    }
    
    /**
     * Index a list of templates by their match and mode.
     */
    private Map indexTemplates(NodeList children)
    {
        final Map templates = new HashMap();
        // Only direct children of the document element are indexed; a later template with the same
        // match and mode replaces an earlier one in the map.
        for (int i = 0; i < children.getLength(); i++)
        {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                Element ele = (Element)n;
                if ("template".equals(ele.getLocalName()))
                {
                    String m = ele.getAttributeNS(null, "match");
                    String mode = ele.getAttributeNS(null, "mode");
                    templates.put(m + mode, ele);
                }
            }
        }
        return templates;
    }

    public String wrapStylesheet(String source, String uri) throws IOException, JaxenException
    {
        //Parse the document.
        final Document doc = parseDocument(source);
        //Move the display attributes into their own namespace so they don't disturb the xslt
        normalizeDisplayAttrs(doc);
        //Get all the contextChanges
        HashMap contextChanges = new HashMap();
        collectContextChanges(doc, contextChanges);
        //Each contextchange becomes a template plus an apply-templates invoking it
        List templates = buildTemplates(contextChanges);
        
        //Get the Element for the root of the document, 
        //rip it up and make it into an xs:template
        final Element root = doc.getDocumentElement();
        
        // The stylesheet uses prefix "xs" for XSLT and binds prefix "my" to the caller's uri.
        final Element stylesheet = doc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xs:stylesheet");
        stylesheet.setAttributeNS(null, "version", "1.0");
        stylesheet.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:my", uri);
        
        doc.replaceChild(stylesheet, root);
        
        //Wrap the original root in the template matching "/"
        final Element newRoot = doc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xs:template");
        newRoot.setAttributeNS(null, "match", "/");
        newRoot.appendChild(root);
        stylesheet.appendChild(newRoot);
        
        // Templates follow the root template in the order buildTemplates returns them, which
        // follows the HashMap's key order.
        final Iterator tmpIt = templates.iterator();
        while (tmpIt.hasNext())
        {
            final Element tmplate = (Element)tmpIt.next();
            stylesheet.appendChild(tmplate);
        }

        return serialize(doc, true);
    }

    private void normalizeDisplayAttrs(final Document doc) throws JaxenException
    {
        // Moves the display attributes on xsl:value-of into the lorvoria namespace so they do not sit
        // as plain attributes on XSLT instructions. restoreNamespacedAttrs undoes this when
        // processFile reads the stylesheet back.
        org.jaxen.dom.DOMXPath xp = new org.jaxen.dom.DOMXPath("//xsl:value-of");
        xp.addNamespace("xsl", "http://www.w3.org/1999/XSL/Transform");
        // Only displayas, readonly and items are moved; other attributes on value-of stay as they
        // are.
        Iterator vos = xp.selectNodes(doc).iterator();
        while (vos.hasNext())
        {
            Element vo = (Element)vos.next();
            prefixAttr(vo.getAttributeNode("displayas"));
            prefixAttr(vo.getAttributeNode("readonly"));
            prefixAttr(vo.getAttributeNode("items"));
        }
    }
    
    private void restoreNamespacedAttrs(final Document doc) throws JaxenException
    {
        // Every attribute in the lorvoria namespace is restored, not only the three prefixAttr
        // moves, each under its local name with no namespace.
        org.jaxen.dom.DOMXPath xp = new org.jaxen.dom.DOMXPath("//@lorvoria:*");
        xp.addNamespace("lorvoria", "http://www.vendor.example/product/editliveforxml/1.0");
        Iterator eas = xp.selectNodes(doc).iterator();
        while (eas.hasNext())
        {
            Attr ea = (Attr)eas.next();
            // The owner element is read before removal, because removing an Attr clears its owner
            // element in DOM.
            Element n = ea.getOwnerElement();
            n.removeAttributeNode(ea);
            n.setAttributeNS(null, ea.getLocalName(), ea.getValue());
        }
    }
    
    private void prefixAttr(Attr attr)
    {
        if (attr != null)
        {
            // The owner is taken before removal for the same reason; the detached Attr still
            // supplies its local name and value.
            Element n = attr.getOwnerElement();
            n.removeAttributeNode(attr);
            n.setAttributeNS("http://www.vendor.example/product/editliveforxml/1.0", "lorvoria:" + attr.getLocalName(), attr.getValue());
        }
    }

    /**
     * Locations and identifying details of all contextchanges in the document
     * are collected.
     */
    private void collectContextChanges(Node node, Map contextChanges)
    {
        // The node name is compared without case, so a prefixed name such as one with a namespace
        // prefix does not match; a contextchange with no or empty element attribute stays in place
        // and becomes no template. Descent continues inside matches, so nested contextchanges are
        // collected too.
        if (node.getNodeType() == Node.ELEMENT_NODE && ("contextchange".equalsIgnoreCase(((Element)node).getNodeName())))
        {
            String key = ((Element)node).getAttribute("element");
            if (key != null && !key.equals(""))
            {
                addToMultiMap(key, node, contextChanges);
            }
        }
        if (node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.DOCUMENT_NODE)
        {
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                collectContextChanges(children.item(i), contextChanges);
            }
        }
    }

    private List buildTemplates(final Map contextChanges)
    {
        final List templates = new LinkedList();
        final Iterator keysI = contextChanges.keySet().iterator();
        while (keysI.hasNext())
        {
            final String key = (String)keysI.next();
            final List ccsL = (List)contextChanges.get(key);
            // i numbers the occurrences of one element key from 1, giving modes elx1, elx2 and so
            // on.
            int i = 0;
            for (Iterator it = ccsL.iterator(); it.hasNext(); )
            {
                i++;
                Element changeEle = (Element)it.next();
                String match = changeEle.getAttribute("match");
                // A contextchange without a match attribute falls back to its element name as the
                // template's match.
                if (match.length() == 0)
	        {
                    match = key;
                }
                Element tmplt = changeEle.getOwnerDocument().createElementNS("http://www.w3.org/1999/XSL/Transform", "xs:template");
                tmplt.setAttributeNS(null, "match", match);
                // A mode is added when one element has several contextchanges, so their templates
                // do not clash, and for match "/", so it does not clash with the modeless wrapper
                // template matching "/".
                if (ccsL.size() > 1 || match.equals("/"))
                {
                    tmplt.setAttributeNS(null, "mode", "elx" + i);
                }
                moveChildren(changeEle, tmplt);                            
                templates.add(tmplt);               
                // Build an invoking apply-templates.
                Element at = changeEle.getOwnerDocument().createElementNS("http://www.w3.org/1999/XSL/Transform", "xs:apply-templates");
                at.setAttributeNS(null, "select", key);
                if (ccsL.size() > 1 || match.equals("/"))
                {
                    at.setAttributeNS(null, "mode", "elx" + i);
                }
                // The emptied contextchange is replaced in place by its apply-templates;
                // getParentNode is read now, so this works even after an outer contextchange's
                // children have moved into its template.
                changeEle.getParentNode().replaceChild(at, changeEle);
            }
        }
        return templates;
    }
    
    private void moveChildren(final Node source, final Node target)
    {
        NodeList changeChildren = source.getChildNodes();
        NodeList templateChildren = target.getChildNodes();
        // Walking backwards and inserting each child at the front keeps the original order:
        // children a, b, c give c, then b before c, then a before b. It also copes with the live
        // NodeList shrinking as children leave source, and leaves any existing target children
        // after the moved ones.
        for (int i = changeChildren.getLength() - 1; i >= 0; i--)
        {
            Node child = changeChildren.item(i);
            if (templateChildren.getLength() == 0)
            {
                target.appendChild(child);
            }
            else
            {
                // Insert at start
                target.insertBefore(child, templateChildren.item(0));
            }
        }
    }
    
    private String serialize(Document doc, boolean binaryEncode) throws IOException
    {
        // OutputFormat is built with indenting off; namespace output is switched on below so the
        // xs and namespace declarations are written.
        final XMLSerializer ser = new XmlSerializer(
                new org.apache.xml.serialize.OutputFormat(doc, encoding, false), binaryEncode
        );
        ser.setNamespaces( true );
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ser.setOutputByteStream(bout);
        ser.serialize(doc);
        // The bytes are decoded with the same encoding the serializer wrote them in.
        return new String(bout.toByteArray(), encoding);
    }
    
    private Document parseDocument(String source)
    {
        // The charset found in the source is passed as the input's encoding along with the string
        // data.
        String charset = Editor.getCharset(source);
        DOMParserImpl parser = new DOMParserImpl(new SymbolTable());
        parser.setParameter("namespaces", Boolean.TRUE);
        // Do not resolve external general entities
        parser.setParameter("http://xml.org/sax/features/external-general-entities", Boolean.FALSE);
        // Returning false from the handler asks the parser to stop processing after the error is
        // logged.
        parser.getDomConfig().setParameter("error-handler", new DOMErrorHandler() {
      
            public boolean handleError(DOMError error)
            {
                log.fatal("Failed to parse file: " + error.getMessage() + " at line " + error.getLocation().getLineNumber());
                return false;
            }
        });

        return parser.parse(new DOMInputImpl(null, null, null, source, charset));
    }
    
    /**
     * Values are kept in a list per key in the order they are added, which is document order here
     * and fixes the elx numbering in buildTemplates.
     */
    private void addToMultiMap(final Object key, final Object value, final Map m)
    {
        Collection c = (Collection)m.get(key);
        if (c == null)
        {
            c = new LinkedList();
            m.put(key, c);
        }
        c.add(value);
    }

}
