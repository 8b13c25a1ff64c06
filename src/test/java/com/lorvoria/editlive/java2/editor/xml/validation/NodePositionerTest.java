/*
 * Tests NodePositioner against a schema that Xerces loads from an inline string. In that schema,
 * rec holds an all group of a required a and an optional b, and box holds a sequence of head, any
 * number of elements from other namespaces, and an optional foot. For a child already in the
 * parent, getValidElements is asked which declared elements the content model still allows, and
 * getChildElementDeclarations lists what rec declares.
 */
package com.lorvoria.editlive.java2.editor.xml.validation;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.xerces.dom.DOMInputImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Content models with an all group and a wildcard.
 */
public class NodePositionerTest
{
    /**
     * The schema has no targetNamespace, so ##other admits any namespace except none: an element
     * in urn:x matches and an element in no namespace does not.
     */
    private static final String SCHEMA =
        "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
        + "<xs:element name='rec'><xs:complexType><xs:all>"
        + "<xs:element name='a' type='xs:string'/><xs:element name='b' type='xs:string' minOccurs='0'/>"
        + "</xs:all></xs:complexType></xs:element>"
        + "<xs:element name='box'><xs:complexType><xs:sequence><xs:element name='head'/>"
        + "<xs:any namespace='##other' processContents='skip' minOccurs='0' maxOccurs='unbounded'/>"
        + "<xs:element name='foot' minOccurs='0'/>"
        + "</xs:sequence></xs:complexType></xs:element>"
        + "</xs:schema>";

    /**
     * The schema is loaded from the string data of the input, once for each test instance.
     */
    private XSModel model = new XMLSchemaLoader().load(new DOMInputImpl(null, null, null, SCHEMA, null));
    private Document doc = new DocumentImpl();

    @Test
    public void allGroupTakesEachParticleOnceInAnyOrder()
    {
        Element rec = element(null, "rec");
        Element b = (Element) rec.appendChild(element(null, "b"));
        // b is already used, so only a is left, and the all group lets it come after b.
        assertEquals("[a]", names(NodePositioner.getValidElements(b, rec, decl("rec"))));
        // Only the required a is expected among rec's child declarations.
        assertEquals("[a]", names(NodePositioner.getChildElementDeclarations(decl("rec"))));
    }

    @Test
    public void wildcardMatchesOnlyTheNamespacesItAllows()
    {
        Element box = element(null, "box");
        box.appendChild(element(null, "head"));
        Element other = (Element) box.appendChild(element("urn:x", "item"));
        // The wildcard accepts the urn:x item, and a wildcard is not a declaration, so only foot
        // is listed.
        assertEquals("[foot]", names(NodePositioner.getValidElements(other, box, decl("box"))));

        box.removeChild(other);
        Element local = (Element) box.appendChild(element(null, "item"));
        // An item in no namespace matches neither head, the wildcard nor foot, so nothing is
        // valid.
        assertEquals("[]", names(NodePositioner.getValidElements(local, box, decl("box"))));
    }

    private Element element(String ns, String name)
    {
        // A null namespace gives an element in no namespace, matching the schema's declarations.
        return doc.createElementNS(ns, name);
    }

    private XSElementDeclaration decl(String name)
    {
        // Looks up a global declaration in no namespace.
        return model.getElementDeclaration(name, null);
    }

    /**
     * Lists the declaration names in iteration order, such as "[a]".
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
}
