/*
 * Tests XPath helpers on parsed DOM documents and one dialog layout. One test sets attribute
 * values by path: an existing attribute is overwritten, and a missing attribute on an existing
 * element is added. Another selects nodes by a path with wildcards. The last checks the height of
 * the error dialog's top strip. Each test parses its own XML, so no state passes between tests.
 */
package com.lorvoria.designer.xpath;

import static org.junit.Assert.assertEquals;

import java.awt.BorderLayout;
import java.io.StringReader;
import java.util.Collection;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XPathUtilsTest
{
    /**
     * Builds a DOM document from an XML string with a default factory, which is not namespace
     * aware.
     */
    private static Document parse(String xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void setsExistingAndCreatesMissingAttributes() throws Exception
    {
        Document doc = parse("<config><htmlFilter outputXML=\"false\"/></config>");
        XPathUtils.setXPathValue(doc, "/*/htmlFilter/@outputXML", "true");
        XPathUtils.setXPathValue(doc, "/*/htmlFilter/@uppercaseTags", "false");
        // No element to hold the attribute: nothing is created.
        XPathUtils.setXPathValue(doc, "/*/sourceEditor/@enabled", "false");

        // The first child of the root is the htmlFilter element only because the source XML has no
        // whitespace between tags.
        Element filter = (Element) doc.getDocumentElement().getFirstChild();
        assertEquals("true", filter.getAttribute("outputXML"));
        assertEquals("false", filter.getAttribute("uppercaseTags"));
        // A single child left under the root shows that the path to sourceEditor added no element.
        assertEquals(1, doc.getDocumentElement().getChildNodes().getLength());
    }

    @Test
    public void selectsNodes() throws Exception
    {
        Document doc = parse("<c><menubar><menu><a/><b/></menu><menu><c/></menu></menubar><toolbars/></c>");
        // The path matches the grandchildren of menubar: a and b under the first menu and c under
        // the second, 3 in all. toolbars has no children, so its path gives an empty collection.
        Collection items = XPathUtils.selectNodes(doc, "/*/menubar/*/*");
        assertEquals(3, items.size());
        assertEquals(0, XPathUtils.selectNodes(doc, "/*/toolbars/*/*").size());
    }

    @Test
    public void messageStripIsTwoLinesHigh()
    {
        // A one-space label with the dialog's error icon, leading-aligned, sets the height of one
        // message line. The component at NORTH of the dialog's BorderLayout must be exactly twice
        // that height.
        JLabel line = new JLabel(" ", new ImageIcon(ErrorMessageDialog.class.getResource("/com/lorvoria/designer/error16.gif")), JLabel.LEADING);
        ErrorMessageDialog dialog = new ErrorMessageDialog();
        assertEquals(2 * line.getPreferredSize().height,
            ((BorderLayout)dialog.getContentPane().getLayout()).getLayoutComponent(BorderLayout.NORTH).getPreferredSize().height);
        // Releases the dialog's native window resources so the dialog does not outlive the test.
        dialog.dispose();
    }
}
