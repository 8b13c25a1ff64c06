/*
 * Tests ContextChangeXslBuilder, which turns an XSL stylesheet into layout HTML with processFile,
 * wraps that HTML back into a stylesheet with wrapStylesheet, generates field markup for schema
 * nodes, and lists the insert modes a node allows. The HTML is parsed with a namespace-aware DOM
 * and checked by counting elements in the XSL or any namespace. The round-trip checks run
 * processFile, then wrapStylesheet, then processFile again, and compare the results. The last test
 * also runs a wrapped stylesheet through the JDK's XSLT transformer on a sample order.
 */
package com.lorvoria.designer.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorvoria.designer.schema.model.ComplexElement;
import com.lorvoria.designer.schema.model.SchemaNode;
import com.lorvoria.designer.schema.model.SchemaTreeModel;

import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.text.html.HTMLDocument;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ContextChangeXslBuilderTest
{
    /**
     * Used both to build test stylesheets and to find value-of fields in the parsed HTML.
     */
    private static final String XSL = "http://www.w3.org/1999/XSL/Transform";

    /** order: name, repeating item (attribute id; sku with attribute unit; note up to 3 times). */
    static final String ORDER_XSD = "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:order\""
        + " elementFormDefault=\"qualified\"><xsd:element name=\"order\"><xsd:complexType><xsd:sequence>"
        + "<xsd:element name=\"name\" type=\"xsd:string\"/>"
        + "<xsd:element name=\"item\" maxOccurs=\"unbounded\"><xsd:complexType><xsd:sequence>"
        + "<xsd:element name=\"sku\"><xsd:complexType><xsd:simpleContent><xsd:extension base=\"xsd:string\">"
        + "<xsd:attribute name=\"unit\" type=\"xsd:string\"/></xsd:extension></xsd:simpleContent></xsd:complexType></xsd:element>"
        + "<xsd:element name=\"note\" type=\"xsd:string\" maxOccurs=\"3\"/>"
        + "</xsd:sequence><xsd:attribute name=\"id\" type=\"xsd:string\"/></xsd:complexType></xsd:element>"
        + "</xsd:sequence></xsd:complexType></xsd:element></xsd:schema>";

    /**
     * JUnit makes a new instance for each test, so each test gets its own builder with UTF-8
     * output.
     */
    private final ContextChangeXslBuilder builder = new ContextChangeXslBuilder("UTF-8", null);

    /**
     * Namespace awareness is what lets getElementsByTagNameNS match the XSL namespace;
     * LayoutEditorPanelTest parses its saved layouts here too.
     */
    static Document parse(String xml) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void stylesheetRoundTripsThroughLayoutHtml() throws Exception
    {
        // The root template holds a field in the default-namespace form with a prefixed displayas
        // attribute, plus a button and an apply-templates for items; the item template applies the
        // note template and also the "/" template in mode elx1.
        String stylesheet = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xs:stylesheet xmlns:xs=\"" + XSL + "\" version=\"1.0\""
            + " xmlns:my=\"urn:order\"><xs:template match=\"/\"><html><body><p>Name: <value-of xmlns=\"" + XSL + "\""
            + " select=\"/my:order/my:name\" xmlns:lorvoria=\"http://www.vendor.example/product/editliveforxml/1.0\""
            + " lorvoria:displayas=\"combo\"/></p><button text=\"Send\" action=\"submit\"/>"
            + "<xs:apply-templates select=\"/my:order/my:item\"/></body></html></xs:template>"
            + "<xs:template match=\"/my:order/my:item\"><p><value-of xmlns=\"" + XSL + "\" select=\"my:sku\"/></p>"
            + "<xs:apply-templates select=\"my:note\"/><xs:apply-templates select=\"/\" mode=\"elx1\"/></xs:template>"
            + "<xs:template match=\"/my:order/my:item/my:note\"><value-of xmlns=\"" + XSL + "\" select=\".\"/></xs:template>"
            + "<xs:template match=\"/\" mode=\"elx1\"><value-of xmlns=\"" + XSL + "\" select=\"/my:order/my:name\"/></xs:template>"
            + "</xs:stylesheet>";

        String html = builder.processFile(stylesheet);
        Document doc = parse(html);
        assertEquals("html", doc.getDocumentElement().getNodeName());
        // The displayas value is read back without a prefix, so processFile keeps the setting on
        // the field under a plain name.
        assertEquals("combo", ((Element)doc.getElementsByTagNameNS(XSL, "value-of").item(0)).getAttribute("displayas"));
        assertEquals(1, doc.getElementsByTagName("button").getLength());
        // Every apply-templates must have been replaced by the markup of the template it applied.
        assertEquals(0, doc.getElementsByTagNameNS(XSL, "apply-templates").getLength());
        // Every template is linked in, nested where it was applied, the "/" one inside a
        // non-root template too.
        NodeList ccs = doc.getElementsByTagNameNS("*", "contextchange");
        // Three context changes: item, note, and the "/" template in mode elx1; in document order
        // the item comes first and the other two sit inside it.
        assertEquals(3, ccs.getLength());
        assertEquals("my:note", ((Element)ccs.item(1)).getAttribute("element"));
        assertSame(ccs.item(0), ccs.item(1).getParentNode());
        assertSame(ccs.item(0), ccs.item(2).getParentNode());
        // Four fields: the root's name, the item's sku, the note's ".", and the name in mode elx1.
        assertEquals(4, doc.getElementsByTagNameNS(XSL, "value-of").getLength());

        String wrapped = builder.wrapStylesheet(html, "urn:order");
        // isEqualNode demands the same elements, attributes and text, so wrapping and processing
        // again must reproduce the layout exactly.
        assertTrue(parse(builder.processFile(wrapped)).getDocumentElement().isEqualNode(doc.getDocumentElement()));
    }

    @Test
    public void stylesheetWithoutRootTemplateOrHtmlIsRejected() throws Exception
    {
        // The first body has no "/" template; the second has one whose output is not rooted in
        // html.
        String[] bodies = {"<xs:template match=\"order\"><html/></xs:template>", "<xs:template match=\"/\"><p/></xs:template>"};
        for (int i = 0; i < bodies.length; i++)
        {
            try
            {
                builder.processFile("<xs:stylesheet xmlns:xs=\"" + XSL + "\" version=\"1.0\">" + bodies[i] + "</xs:stylesheet>");
                fail("no LayoutException for " + bodies[i]);
            }
            catch (LayoutException expected)
            {
            }
        }
    }

    @Test
    public void modesFollowTheNodeKind() throws Exception
    {
        // In ORDER_XSD, element 0 of order is name and element 1 is item.
        ComplexElement order = SchemaTreeModel.fromReader(new StringReader(ORDER_XSD)).getRootElement();
        ComplexElement item = (ComplexElement)order.getElement(1);
        // complex, simple, attribute: label only; repeating complex and simple: label, repeat, list
        SchemaNode[] nodes = {order, order.getElement(0), item.getAttribute(0), item, item.getElement(1)};
        int[] counts = {1, 1, 1, 3, 3};
        for (int i = 0; i < nodes.length; i++)
        {
            // The node's name is the assertion message, so a failure shows which node kind gave
            // the wrong count.
            assertEquals(nodes[i].getName(), counts[i], builder.modes(nodes[i]).size());
        }
    }

    /**
     * Fields put in by generate (the editor writes them back as empty elements) are kept by saving
     * and reloading, and the saved stylesheet lays out every repeated item.
     */
    @Test
    public void generatedFieldsSurviveSaveAndReload() throws Exception
    {
        ComplexElement order = SchemaTreeModel.fromReader(new StringReader(ORDER_XSD)).getRootElement();
        ComplexElement item = (ComplexElement)order.getElement(1);
        // Only modes[0] and modes[1] are used below; modes[1] is the entry the panel test uses as
        // the repeat mode.
        Object[] modes = builder.modes(item).toArray();
        // The paragraph of an empty HTMLDocument serves as the insertion context for every
        // generated piece.
        javax.swing.text.Element paragraph = new HTMLDocument().getParagraphElement(0);

        // Name, id and note are generated with the first mode, item with the second, and the whole
        // order with the first.
        String fragment = builder.generate(order.getElement(0), paragraph, (String)modes[0])
            + builder.generate(item.getAttribute(0), paragraph, (String)modes[0])
            + builder.generate(item.getElement(1), paragraph, (String)modes[0])
            + builder.generate(item, paragraph, (String)modes[1])
            + builder.generate(order, paragraph, (String)modes[0]);
        // The regex turns each value-of start tag into an empty element so the fragment parses as
        // XML; for example, <value-of select="x"> becomes <value-of select="x"/>.
        String html = "<html><head></head><body>" + fragment.replaceAll("(<value-of [^>]*)>", "$1/>") + "</body></html>";
        Document generated = parse(html);
        // Generating the item in the second mode yields a context change whose match is the item's
        // absolute path.
        assertEquals("/my:order/my:item", ((Element)generated.getElementsByTagName("contextchange").item(0)).getAttribute("match"));

        String stylesheet = builder.wrapStylesheet(html, "urn:order");
        Document reloaded = parse(builder.processFile(stylesheet));
        // The counts are by local name in any namespace, so the generated fields, which carry no
        // namespace, can be compared with the reloaded ones, which are in the XSL namespace.
        String[] names = {"value-of", "contextchange", "table"};
        for (int i = 0; i < names.length; i++)
        {
            assertEquals(names[i], generated.getElementsByTagNameNS("*", names[i]).getLength(),
                reloaded.getElementsByTagNameNS("*", names[i]).getLength());
        }
        NodeList fields = reloaded.getElementsByTagNameNS(XSL, "value-of");
        for (int i = 0; i < fields.getLength(); i++)
        {
            // Fields are paired in document order, and each select must come through unchanged.
            assertEquals(((Element)generated.getElementsByTagName("value-of").item(i)).getAttribute("select"),
                ((Element)fields.item(i)).getAttribute("select"));
        }

        StringWriter out = new StringWriter();
        // A real transformation on an order with two items, the first with two notes and a unit on
        // its sku, the second with one note.
        TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(stylesheet))).transform(
            new StreamSource(new StringReader("<order xmlns=\"urn:order\"><name>Ann</name><item id=\"i1\"><sku unit=\"kg\">A1</sku>"
                + "<note>n1</note><note>n2</note></item><item id=\"i2\"><sku>B2</sku><note>n3</note></item></order>")),
            new StreamResult(out));
        // Replacing every tag with "|" leaves the text and marks the cell boundaries; for example,
        // "<td>i1</td>" becomes "|i1|".
        String text = out.toString().replaceAll("<[^>]*>", "|");
        // (?s) lets dot match line breaks; the pattern expects the name and ids, then the labelled
        // notes, then one table row per item with its notes run together (n1n2), then the labelled
        // output of the whole order.
        assertTrue(text, text.matches("(?s).*Ann.*i1.*i2.*note: n1.*note: n2.*note: n3.*\\|i1\\|\\|A1\\|\\|n1n2\\|"
            + ".*\\|i2\\|\\|B2\\|\\|n3\\|.*name: Ann.*id: i1.*sku: A1.*unit: kg.*note: n2.*id: i2.*"));
    }
}
