/*
 * Builds a styled document whose runs are XMLRunElement objects and keeps three indexes beside the
 * element tree: runs by id, comment runs by the key CommentData reads from them, and branch
 * elements flagged "isxhtml" by their "ephoxid" value. create empties the indexes, and the element
 * factories refill them as the tree is built. Each insert, remove and change event first drops the
 * removed elements of the affected paragraph, then listeners are told.
 */
package com.lorvoria.editlive.java2.editor.xml;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.EditorDocument;
import com.lorvoria.editlive.java2.editor.StyleSheetAdapter;
import com.lorvoria.editlive.java2.editor.html.CommentData;
import com.lorvoria.editlive.java2.editor.xml.xpath.XPathManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XMLDocument extends EditorDocument {

    private static final Log log = LogFactory.getLog(XMLDocument.class);            
    /**
     * Id to a list of runs, because several runs can carry the same id; registerElement appends to
     * it.
     */
    private Map elementsById = new HashMap();
    private Map commentElements = new HashMap();
    /**
     * Id to one branch element; a later branch with the same id replaces the earlier one.
     */
    private Map xhtmlElementsById = new HashMap();

    public XMLDocument(EditorCommandHandler cmdHandler, StyleSheetAdapter styleSheet) {
        super(cmdHandler, styleSheet);
        // A negative priority makes Swing load the document synchronously, and the override below
        // keeps it at -1 whatever a caller passes.
        setAsynchronousLoadPriority(-1);
    }

    /**
     * Returns the first non-null value as a string, checked in this order: the span attributes of
     * the character at position, then those of the character before it, then the paragraph's own
     * attributes. Any failure outside the middle check gives null rather than an exception.
     */
    public String getAttributeValueAt(int position, String name) {
        try {
            AttributeSet spanAttrs = (AttributeSet) getCharacterElement(position).getAttributes().getAttribute(HTML.Tag.SPAN);
            if (spanAttrs != null && spanAttrs.getAttribute(name) != null) {
                return spanAttrs.getAttribute(name).toString();
            }
            // A failure here is only logged at debug, so the paragraph check below still runs.
            try {    // fall back to the character just before the position
                spanAttrs = (AttributeSet) getCharacterElement(position - 1).getAttributes().getAttribute(HTML.Tag.SPAN);
                if (spanAttrs != null && spanAttrs.getAttribute(name) != null) {
                    return spanAttrs.getAttribute(name).toString();
                }
            } catch (Exception e) {
                log.debug("Couldn't check character before position for attr value.");
            }
            String returnVal = null;
            AttributeSet paraAttrs = getParagraphElement(position).getAttributes();
            if (paraAttrs.getAttribute(name) != null) {
                returnVal = (paraAttrs.getAttribute(name)).toString();
            }
            return returnVal;
        } catch (Exception e) {
            log.warn("Couldn't check for attr value.", e);
            return null;
        }
    }

    /**
     * Every run the document creates passes through here, so the id and comment indexes see each
     * run as the tree is built or edited; runs named with the XPath tag also go to the XML
     * manager's model.
     */
    protected Element createLeafElement(Element parent, AttributeSet attrs, int startOffset, int endOffset) {
        XMLRunElement runElem = new XMLRunElement(this, parent, attrs, startOffset, endOffset);
        registerElement(runElem);
        if (attrs.getAttribute(AttributeSet.NameAttribute) == XPathManager.xpathTag) {
            editor.getXmlManager().getModel().registerElement(runElem);
        }
        return runElem;
    }

    protected boolean shouldSkipPosition(int position) {
        return false;
    }

    protected boolean shouldSkipRange(int start, int end) {
        return false;
    }

    protected Element createBranchElement(Element parent, AttributeSet attrs) {
        Element createdElement = super.createBranchElement(parent, attrs);
        if (attrs.getAttribute("isxhtml") !=null) {
            xhtmlElementsById.put(attrs.getAttribute("ephoxid"), createdElement);
        }
        return createdElement;
    }

    /**
     * A run with an id is appended to that id's list. A run without an id goes into the comment
     * index under its CommentData key only if it is a comment and has a key; any other run is not
     * indexed.
     */
    public void registerElement(XMLDocument.XMLRunElement elem) {
        String eid = elem.getLorvoriaId();
        if (eid != null) {
            List list;
            if (elementsById.containsKey(eid)) {
                list = (List) elementsById.get(eid);
            } else {
                list = new LinkedList();
                elementsById.put(eid, list);
            }
            list.add(elem);
        } else if (elem.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.COMMENT) {
            CommentData comment = new CommentData(elem);
            if (comment.hasKey()) {
                String k = comment.getKey();
                List l;
                if (commentElements.containsKey(k)) {
                    l = (List) commentElements.get(k);
                } else {
                    l = new LinkedList();
                    commentElements.put(k, l);
                }

                l.add(elem);
            }
        }
    }

    /**
     * The whole tree is rebuilt here, so the indexes are emptied first. super.create then
     * refills them through createLeafElement and createBranchElement.
     */
    protected void create(DefaultStyledDocument.ElementSpec specs[]) {
        elementsById.clear();
        commentElements.clear();
        xhtmlElementsById.clear();
        super.create(specs);
    }

    /**
     * Returns a new array sorted by compareTo, and an empty array, not null, for an unknown id.
     * For example, runs at [10,15) and [2,5) come back as [2,5) then [10,15).
     */
    public Element[] getElementsById(String eid) {
        List list = (List) elementsById.get(eid);
        if (list != null) {
            Element elements[] = new Element[list.size()];
            elements = (Element[]) list.toArray(elements);
            Arrays.sort(elements);
            return elements;
        } else {
            return new Element[0];
        }
    }

    /**
     * Each fire method cleans the indexes before super notifies listeners, so a listener calling
     * getElementsById no longer sees the removed runs.
     */
    protected void fireRemoveUpdate(DocumentEvent evt) {
        unregisterRemovedElements(evt);
        super.fireRemoveUpdate(evt);
    }

    protected void fireChangedUpdate(DocumentEvent evt) {
        unregisterRemovedElements(evt);
        super.fireChangedUpdate(evt);
    }

    protected void fireInsertUpdate(DocumentEvent evt) {
        unregisterRemovedElements(evt);
        super.fireInsertUpdate(evt);
    }

    /**
     * Reads only the change recorded for the paragraph holding the character at the event's
     * offset. Its removed runs leave their id list, and because List.remove uses equals, the entry
     * removed is the first with the same start and end offsets. Other removed elements flagged
     * "isxhtml" leave the xhtml index. Comment entries are not touched.
     */
    protected void unregisterRemovedElements(DocumentEvent evt) {
        Element paraElement = getCharacterElement(evt.getOffset()).getParentElement();
        DocumentEvent.ElementChange elemChange = evt.getChange(paraElement);

        if (elemChange != null) {
            Element removedElems[] = elemChange.getChildrenRemoved();
            List list;
            for (int i = 0; i < removedElems.length; i++) {
                if (removedElems[i] instanceof XMLDocument.XMLRunElement) {
                    XMLDocument.XMLRunElement elem = (XMLDocument.XMLRunElement) removedElems[i];
                    if (elem.getLorvoriaId() != null) {
                        list = (List) elementsById.get(elem.getLorvoriaId());
                        if (list != null) {
                            list.remove(elem);
                        }
                    }
                } else {
                    if (removedElems[i].getAttributes().getAttribute("isxhtml") != null)
                        xhtmlElementsById.remove(removedElems[i].getAttributes().getAttribute("ephoxid"));
                }
            }

        }
    }

    public void setAsynchronousLoadPriority(int p) {
        super.setAsynchronousLoadPriority(-1);
    }

    public boolean isXhtmlSupported() {
        return false;
    }

    public static class XMLRunElement extends HTMLDocument.RunElement implements Comparable {

        private final XMLDocument owner;
        private String lorvoriaId;

        public String getLorvoriaId() {
            return lorvoriaId;
        }

        /**
         * The run answers for "ephoxid" with its id, also where the id sits on its span, so views
         * and the pane read it from the run itself.
         */
        public Object getAttribute(Object name) {
            if (lorvoriaId != null && "ephoxid".equals(name)) return lorvoriaId;
            return super.getAttribute(name);
        }

        /**
         * The span's "ephoxid" wins over one set on the run itself. The fallback goes through
         * getAttributes, which on a run is the run, so it reaches the getAttribute override; it
         * falls through to super because lorvoriaId is still null at that point.
         */
        public void loadLorvoriaId() {
            AttributeSet spanAttrs = (AttributeSet) getAttributes().getAttribute(HTML.Tag.SPAN);
            if (spanAttrs != null)
                lorvoriaId = (String) spanAttrs.getAttribute("ephoxid");
            if (lorvoriaId == null)
                lorvoriaId = (String) getAttributes().getAttribute("ephoxid");
        }

        /**
         * Orders by start, then by end: two runs starting at 4 and ending at 9 and 6 give 9 - 6 =
         * 3, so the one ending at 6 sorts first.
         */
        public int compareTo(Object obj) {
            XMLDocument.XMLRunElement elem = (XMLDocument.XMLRunElement) obj;
            if (elem.getStartOffset() == getStartOffset())
                return getEndOffset() - elem.getEndOffset();
            else
                return getStartOffset() - elem.getStartOffset();
        }

        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (this == obj) {
                return true;
            }
            if (obj instanceof XMLDocument.XMLRunElement) {
                XMLDocument.XMLRunElement elem = (XMLDocument.XMLRunElement) obj;
                return getStartOffset() == elem.getStartOffset() && getEndOffset() == elem.getEndOffset();
            } else {
                return false;
            }
        }

        /**
         * The qualified doc.super call is required because RunElement is an inner class of
         * HTMLDocument and needs an enclosing document instance.
         */
        public XMLRunElement(XMLDocument doc, Element parent, AttributeSet attrs, int startOffset, int endOffset) {
            doc.super(parent, attrs, startOffset, endOffset);
            this.owner = doc;
            lorvoriaId = null;
            loadLorvoriaId();
        }
    }
}
