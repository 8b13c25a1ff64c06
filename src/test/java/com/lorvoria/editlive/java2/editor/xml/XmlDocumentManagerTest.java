/*
 * Drives XmlDocumentManager through an EditorCommandHandler set up from an inline editor
 * configuration. It loads book.xml from the class path and checks the XHTML view it renders, the
 * clean XML it writes back, and the schema answers it gives for single nodes. Nodes are addressed
 * by string ids: lorvoriaID1 is book, 2 title, 3 author, 4 the chapter and 6 its pages, a #1
 * suffix names the element's text, and @name one of its attributes. Validation errors arrive as
 * command events that setUp collects into the errors list, so tests read that list after an edit.
 */
package com.lorvoria.editlive.java2.editor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvoria.editlive.common.ActionTarget;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.actions.InsertIntoAction;
import com.lorvoria.editlive.java2.editor.xml.validation.ValidationError;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.dom.DOMLocatorImpl;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMLocator;
import org.w3c.dom.Node;

/**
 * The XML document manager on book.xsd (a required title, a choice of author or editor, chapters
 * with a required attribute, an optional note) with the view book.xsl, both read from URLs
 * relative to the document base.
 */
public class XmlDocumentManagerTest
{
    private EditorCommandHandler handler;
    private XmlDocumentManager manager;
    /**
     * Holds the value of each command 213 event, which the tests read as ValidationError objects;
     * JUnit makes a new test instance for each test, so the list starts empty every time.
     */
    private List errors = new ArrayList();
    /**
     * Holds the whole of book.xml, which may have a prolog before the book element.
     */
    private String bookXml;

    @Before
    public void setUp() throws Exception
    {
        // The schema and stylesheet named in the configuration are resolved against this URL.
        URL base = getClass().getResource("book.xsd");
        handler = new EditorCommandHandler();
        handler.configureFromXml("<editor><xmlEditor schemaLocation='book.xsd' stylesheet='book.xsl'/></editor>", base);
        handler.addActionTarget(new ActionTarget() {
            public void handleEvent(CommandEvent e)
            {
                // Only command 213 is kept; its value is the reported error.
                if (e.getCommandId() == 213) errors.add(e.getValue());
            }
        });
        // The manager comes from the handler, so it uses the configured schema and stylesheet.
        manager = handler.getXmlManager();
        InputStream in = getClass().getResourceAsStream("book.xml");
        bookXml = new String(in.readAllBytes(), "UTF-8");
        in.close();
    }

    @Test
    public void loadsRendersAndCleansBack() throws Exception
    {
        // Returns the XHTML view, with the node ids written into its markup.
        String xhtml = manager.transformDocument(bookXml);

        // Values are marked with their node ids, and a missing optional element gets its button.
        assertTrue(xhtml, xhtml.indexOf("ephoxid=\"lorvoriaID2#1\" isText=\"true\">Swing</span>") > 0);
        // The note button carries book's id because the missing optional note would go into book;
        // the chapter's insert-after button carries the chapter's own id.
        assertTrue(xhtml, xhtml.indexOf("<eljbutton action=\"xmlInsertAtCurrent\" ephoxid=\"lorvoriaID1\" text=\"[1020] note\" value=\"note\"/>") > 0);
        assertTrue(xhtml, xhtml.indexOf("<eljbutton action=\"xmlInsertAfter\" ephoxid=\"lorvoriaID4\"") > 0);
        // Rendering the loaded document again must give the same markup that transformDocument
        // returned.
        assertEquals(xhtml, manager.renderToString());
        // The clean XML matches the file from the book tag on, trimmed, so whatever comes before
        // the root and any trailing whitespace are not part of it.
        assertEquals(bookXml.substring(bookXml.indexOf("<book")).trim(), manager.getCleanXml());
        // A valid file produces no error events.
        assertEquals(0, errors.size());
    }

    @Test
    public void blankDocumentGetsTheRootAndItsRequiredContent() throws Exception
    {
        manager.transformDocument("");
        // An empty string gives the root with its required lang attribute left empty, a title and
        // an author from the choice; the optional chapters and note are not added.
        assertEquals("<book lang=\"\"><title/><author/></book>", manager.getCleanXml());
    }

    @Test
    public void invalidValueIsReportedOnItsNode() throws Exception
    {
        manager.transformDocument(bookXml);
        // Sets the pages text to a value that is not an integer; normalizeDocument is then called
        // before any errors are expected in the list.
        manager.setNodeValue("lorvoriaID6#1", "many");
        manager.normalizeDocument();

        // The value is not an integer: each error found is reported on the pages element.
        assertTrue(errors.size() > 0);
        for (Iterator i = errors.iterator(); i.hasNext();)
        {
            // Each error points at the pages element, not at the text node that was changed.
            assertEquals(manager.getNodeById("lorvoriaID6"), ((ValidationError) i.next()).getRelatedNode());
        }
    }

    @Test
    public void validElementsForEachKindOfNode() throws Exception
    {
        manager.transformDocument(bookXml);
        Node book = manager.getNodeById("lorvoriaID1");
        Node author = manager.getNodeById("lorvoriaID3");
        Node chapter = manager.getNodeById("lorvoriaID4");

        // For the chapter, a chapter or the optional note may be inserted, but only a chapter may
        // be its next sibling.
        assertEquals("[chapter, note]", names(manager.getValidInsertions(chapter)));
        assertEquals("[chapter]", names(manager.getValidAfterSibling(chapter)));
        // A chapter can take the author's place: the author or editor can still be added.
        assertEquals("[editor, chapter]", names(manager.getValidReplacements(author)));
        assertEquals("[book, chapter]", names(manager.getValidReplacements(book)));
        // A chapter created with book as its context lists its children in schema order.
        assertEquals("[heading, pages]", names(manager.getValidChildNames(manager.createElement2(null, "chapter", book))));
        // The book's lang attribute and the title's text node both give empty lists.
        assertEquals("[]", names(manager.getValidInsertions(manager.getNodeById("lorvoriaID1@lang"))));
        assertEquals("[]", names(manager.getValidInsertions(manager.getNodeById("lorvoriaID2#1"))));
    }

    @Test
    public void insertedElementsArePopulatedAndPlacedByTheSchema() throws Exception
    {
        manager.transformDocument(bookXml);
        List book = new ArrayList();
        // InsertIntoAction takes a list of target ids; here it holds only book's id.
        book.add("lorvoriaID1");
        // A name spec in no namespace, written with an empty namespace.
        assertTrue(new InsertIntoAction("\"\":note").execute(null, handler, book));
        // The chapter is inserted after the note, yet the expected XML below puts it before the
        // note.
        assertTrue(new InsertIntoAction("chapter").execute(null, handler, book));
        // The last child is note, before it is the newline text node, and before that is the new
        // chapter.
        Node chapter = manager.getNodeById("lorvoriaID1").getLastChild().getPreviousSibling().getPreviousSibling();
        // The id with @number addresses the chapter's required attribute, which was created empty
        // when the chapter was inserted.
        manager.setNodeValue(manager.getLorvoriaId(chapter) + "@number", "2");

        String xml = manager.getCleanXml();
        // The new chapter comes with its required heading and pages, and the note follows on its
        // own line.
        assertTrue(xml, xml.indexOf("</chapter><chapter number=\"2\"><heading/><pages/></chapter>\n<note/>") > 0);
        // An unbounded maxOccurs comes back as Integer.MAX_VALUE; the title is required exactly
        // once.
        assertEquals("0 " + Integer.MAX_VALUE, limits(chapter));
        assertEquals("1 1", limits(manager.getNodeById("lorvoriaID2")));
        // The optional edition attribute is created and attached to book before its limits are
        // read; the required lang gives 1 1.
        org.w3c.dom.Attr edition = manager.createAttribute(null, "edition", chapter.getParentNode());
        ((org.w3c.dom.Element) chapter.getParentNode()).setAttributeNodeNS(edition);
        assertEquals("0 1", limits(edition));
        assertEquals("1 1", limits(manager.getNodeById("lorvoriaID1@lang")));
    }

    @Test
    public void charactersOutsideTheBasicPlaneAreKept() throws Exception
    {
        // The title holds a character outside the Basic Multilingual Plane, stored as a surrogate
        // pair; both chars must come back unescaped.
        manager.transformDocument("<book lang=\"en\"><title>\ud83d\ude00</title><author/></book>");
        assertEquals("<book lang=\"en\"><title>\ud83d\ude00</title><author/></book>", manager.getCleanXml());
    }

    @Test
    public void xhtmlContentReplacesTheElementsContent() throws Exception
    {
        manager.transformDocument(bookXml);
        // The body's children, the text and the b element, become the title's content.
        manager.setXhtmlContent("lorvoriaID2", "<html><body>Swing <b>2</b></body></html>");
        // A fragment without a body leaves the content as it was.
        manager.setXhtmlContent("lorvoriaID3", "<p>Bob</p>");
        String xml = manager.getCleanXml();
        // Anna is still the author, and the indentation between the two elements is kept.
        assertTrue(xml, xml.indexOf("<title>Swing <b>2</b></title>\n  <author>Anna</author>") > 0);
    }

    @Test
    public void nodesAfterAnXhtmlSectionGetTheirOwnIds() throws Exception
    {
        // The text element holds XHTML; each XHTML paragraph has its own markers.
        handler.configureFromXml("<editor><xmlEditor><schema><![CDATA[<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:element name='doc'><xs:complexType><xs:sequence><xs:element name='text'><xs:complexType><xs:sequence>"
                + "<xs:any namespace='http://www.w3.org/1999/xhtml' processContents='skip' maxOccurs='unbounded'/>"
                + "</xs:sequence></xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element></xs:schema>]]>"
                + "</schema></xmlEditor></editor>", getClass().getResource("book.xsd"));
        // Replaces book.xsl with an inline stylesheet, given as the second entry of the array.
        handler.setStylesheetSource(new Object[] {"v", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='/'><html><body><xsl:apply-templates select='doc'/></body></html></xsl:template>"
                + "<xsl:template match='doc'><xsl:apply-templates select='text'/><hr/></xsl:template>"
                + "<xsl:template match='text'><xsl:apply-templates/></xsl:template>"
                + "<xsl:template match='*'><xsl:copy-of select='.'/></xsl:template></xsl:stylesheet>", Boolean.FALSE});
        // A new manager is built on the reconfigured handler rather than using the one in the
        // field.
        String xhtml = new XmlDocumentManager(handler).transformDocument("<doc><text><p xmlns='http://www.w3.org/1999/xhtml'>a</p>"
                + "<p xmlns='http://www.w3.org/1999/xhtml'>b</p></text></doc>");
        // The hr written after the copied XHTML paragraphs carries doc's own id and is marked as
        // not editable.
        assertTrue(xhtml, xhtml.indexOf("<hr contenteditable=\"false\" elementname=\"doc\" ephoxid=\"lorvoriaID1\"") > 0);
    }

    @Test
    public void xpathFieldFollowsTheValuesItReads() throws Exception
    {
        String xhtml = manager.transformDocument(bookXml);
        XmlEditorKit kit = new XmlEditorKit(handler);
        Document view = kit.createDefaultDocument();
        // Without this property, HTML whose meta tag names a charset would make the kit's read
        // throw ChangedCharSetException.
        view.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        kit.read(new StringReader(xhtml), view, 0);
        // The xpath element is found by a depth-first search of the view's element tree.
        Element field = find(view.getDefaultRootElement(), "xpath");

        // Evaluates each xpath field once; the pages value 12 shows as the number 12.0.
        manager.getModel().reevaluateAll();
        assertEquals("12.0", field.getAttributes().getAttribute(HTML.Attribute.VALUE));
        manager.setNodeValue("lorvoriaID6#1", "30");
        // Changing the node value updates the field without another reevaluateAll call.
        assertEquals("30.0", field.getAttributes().getAttribute(HTML.Attribute.VALUE));
    }

    @Test
    public void warningsAndErrorsHaveTheirOwnColours()
    {
        // Warnings get one colour; errors and fatal errors share another.
        assertEquals(new java.awt.Color(0xffdb72), error(DOMError.SEVERITY_WARNING).getSeverityColor());
        assertEquals(new java.awt.Color(0xffdfdf), error(DOMError.SEVERITY_ERROR).getSeverityColor());
        assertEquals(new java.awt.Color(0xffdfdf), error(DOMError.SEVERITY_FATAL_ERROR).getSeverityColor());
    }

    /**
     * Builds an error with the given severity, a fixed message and an empty locator, and passes
     * null as the second argument; only its colour is read.
     */
    private static ValidationError error(final short severity)
    {
        return new ValidationError(new DOMError() {
            public short getSeverity() { return severity; }
            public String getMessage() { return "cvc: message"; }
            public String getType() { return null; }
            public Object getRelatedException() { return null; }
            public Object getRelatedData() { return null; }
            public DOMLocator getLocation() { return new DOMLocatorImpl(); }
        }, null);
    }

    /**
     * Formats the manager's minimum and maximum occurrences as "min max"; for example, a title
     * required once gives "1 1".
     */
    private String limits(Node node)
    {
        int[] limits = manager.getOccurrenceLimits(node);
        return limits[0] + " " + limits[1];
    }

    /**
     * Lists the declaration names in the collection's iteration order, in List.toString form such
     * as "[chapter, note]"; every item must be an XSElementDeclaration.
     */
    private static String names(Collection decls)
    {
        List names = new ArrayList();
        for (Iterator i = decls.iterator(); i.hasNext();)
        {
            names.add(((XSElementDeclaration) i.next()).getName());
        }
        return names.toString();
    }

    /**
     * Searches depth-first in pre-order: returns e if its name matches, otherwise the first match
     * among its children from left to right, or null if there is none.
     */
    private static Element find(Element e, String name)
    {
        if (name.equals(e.getName())) return e;
        for (int i = 0; i < e.getElementCount(); i++)
        {
            Element found = find(e.getElement(i), name);
            if (found != null) return found;
        }
        return null;
    }
}
