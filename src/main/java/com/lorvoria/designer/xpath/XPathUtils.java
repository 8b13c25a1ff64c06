/*
 * Reads and writes a DOM document through Jaxen XPath expressions, with a fallback that adds a
 * missing attribute to an element that already exists.
 */
package com.lorvoria.designer.xpath;

import java.util.Collection;

import org.jaxen.JaxenException;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XPathUtils {

  private XPathUtils() {
  }

  public static void setXPathValue(Document doc, String xpath, String value) throws JaxenException {
    DOMXPath path = new DOMXPath(xpath);
    // Only the first matching node is changed.
    Node node = (Node) path.selectSingleNode(doc);
    if( node != null ) {
      node.setNodeValue( value ); 
    } else { // Only create attributes if selecting an existing element
      // Only the first "/@" splits the path, so "/page/item/@id" gives the parent "/page/item" and
      // the attribute "id". If the parent matches nothing, the call returns without any change.
      if ( xpath.indexOf("/@") >= 0 ) { 
	    String parent = xpath.substring(0, xpath.indexOf("/@"));
	    String attrname = xpath.substring(xpath.indexOf("/@") + "/@".length());
	    DOMXPath parentPath = new DOMXPath(parent);
	    Element element = (Element) parentPath.selectSingleNode(doc);
	    if ( element != null ) {
	      element.setAttribute(attrname, value);
        }
	  }
	}
  }

  public static Collection selectNodes(Document doc, String xpath) throws JaxenException {
    DOMXPath path = new DOMXPath(xpath);
    return path.selectNodes(doc);
  }
}
