package com.lorvoria.editlive.java2.editor.xml;

import javax.xml.transform.dom.DOMResult;

import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.ContentUtils;
import com.lorvoria.editlive.java2.editor.markers.Marker;
import com.lorvoria.editlive.java2.editor.xml.ui.MarkerDisplay;
import com.lorvoria.editlive.java2.editor.xml.validation.NodePositioner;
import com.lorvoria.editlive.java2.editor.xml.validation.XMLErrorHandler2;
import com.lorvoria.editlive.java2.editor.xml.xpath.XPathManager;
import com.lorvoria.editlive.java2.http.HttpDownload;
import com.lorvoria.editlive.languages.Languages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DOMInputImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.impl.Constants;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSWildcard;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.util.XMLResourceIdentifierImpl;
import org.apache.xerces.xni.grammars.XSGrammar;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.jaxen.JaxenException;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.ls.LSParser;

/**
 * Manages an XML document that is edited against its XML Schemas.
 * 
 * Keeps an index of the DOM nodes by their lorvoria IDs and provides methods
 * to manipulate the DOM.
 * 
 * Transforms the document with the stylesheet into a display document and
 * applies the editor markers to it.
 */
public class XmlDocumentManager {

  private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.XMLFilter");

  /**
   * Map used to store nodes with ids as keys.
   * Rebuilt by indexIds and extended as nodes are indexed.
   * 
   * @see nextLorvoriaId
   * @see getNodeById
   */
  private Map nodeById;
  
  private XMLErrorHandler2 errorHandler;

  /**
   * The document.
   * @see setDocument
   * @see getDocument
   * 
   */
  private DocumentImpl document;
  
  private XsltcTransformer transformer;
  
  private EditorCommandHandler commandHandler;
  
  private LSParser parser;

  /** Grammar pool storing the parsed XML Schemas. */
  private XMLGrammarPoolImpl grammarPool;

  private XmlEntityResolver entityResolver;
  
  private XPathManager model;

  private int idCounter;
  
  private Map stylesheetCache;
  
  private Map listenerActions;
  
  private String schemaLocation;
  
  private static javax.xml.transform.TransformerFactory xsltCompiler;
  
  private String encoding;

  public XmlDocumentManager(EditorCommandHandler commandHandler) {
    this.commandHandler = commandHandler;
    nodeById = new HashMap();
    stylesheetCache = new HashMap();
    listenerActions = new HashMap();
    entityResolver = new XmlEntityResolver();
    if (commandHandler.getDocumentBase() != null) {
      entityResolver.setBaseUrl(commandHandler.getDocumentBase().toString());
    }
    grammarPool = new XMLGrammarPoolImpl();
    errorHandler = new XMLErrorHandler2(commandHandler);
    model = new XPathManager(this);
    parser = new org.apache.xerces.parsers.DOMParserImpl(new org.apache.xerces.util.SymbolTable());
    try {
      transformer = new XsltcTransformer();
    } catch (Exception e) {
      throw new IllegalStateException("Failed to create the XML parser: " + e);
    }
    if (xsltCompiler == null) {
      xsltCompiler = new org.apache.xalan.xsltc.trax.TransformerFactoryImpl();
    }
    xsltCompiler.setURIResolver(entityResolver);
  }

  private String getSchemaLocation() {
    if (schemaLocation == null) {
      String location = commandHandler.getSchemaLocation();
      List schemas = commandHandler.getSchemas();
      if ((schemas != null) && (schemas.size() > 0)) {
        StringBuffer locations = new StringBuffer();
        for (int i = 0; i < schemas.size(); i++) {
          locations.append(" ");
          String cacheKey = ("elx://schema/" + i);
          locations.append(cacheKey);
          entityResolver.cacheResource(cacheKey, (String)schemas.get(i));
        }
        if (location != null) {
          locations.append(" ");
          locations.append(location);
        }
        location = locations.toString().trim();
      }
      log.debug("SchemaLoc: " + location);
      schemaLocation = location;
    }
    return schemaLocation;
  }

  /**
   * Transforms documents provided in unannotated form to native form
   * and also used to load new documents.
   */
  public String transformDocument(String content) throws Exception {
    boolean wasBlank = ((content == null) || content.equals(""));
    XMLSchemaLoader loader = new XMLSchemaLoader();
    loader.setEntityResolver(entityResolver);
    loader.setProperty(Constants.XERCES_PROPERTY_PREFIX + Constants.XMLGRAMMAR_POOL_PROPERTY,
      grammarPool);

    if (getSchemaLocation() != null) {
      StringTokenizer st = new StringTokenizer(getSchemaLocation());

      while (st.hasMoreTokens()) {
        String next = st.nextToken();
        // Each token is used for all four identifier fields, so the resolver can match it by any
        // of them.
        XMLInputSource schemaSrc = entityResolver.resolveEntity(
          new XMLResourceIdentifierImpl(next, next, next, next));

        if (schemaSrc != null) {
          String oldBase = entityResolver.getBaseUrl();
          // The base URL is switched for each schema so relative imports and includes resolve
          // against that schema's location, and it is restored afterwards.
          entityResolver.setBaseUrl(ContentUtils.resolveUrl(commandHandler.getDocumentBase().toString(), next));
          // Grammars go into grammarPool before any document is built, because validation and
          // declaration lookups read only from the pool.
          loader.loadGrammar(schemaSrc);
          entityResolver.setBaseUrl(oldBase);
        }
      }
    }

    // Blank content builds a new document holding a root element from the schemas. In that case
    // the encoding defaults to UTF-8 instead of being detected.
    if (wasBlank) {
      // Need to create root tag.

      nodeById.clear();

      log.debug("Creating root node.");

      encoding = commandHandler.getEncoding();
      if (encoding == null) { encoding = "UTF-8";}
      document = new DocumentImpl();
      configureValidation();  
      
      createRootNode();
    } else {
      // Content that does not parse leaves the document and encoding loaded before.
      DocumentImpl oldDocument = document;
      String oldEncoding = encoding;
      encoding = commandHandler.getEncoding();
      if (encoding == null){
        encoding = EditorCommandHandler.detectEncoding(content);
      }
      document = new DocumentImpl();
      configureValidation();      
      try {
        transformer.parseInto(content, new addIDs(), document);
      } catch (Exception e) {
        document = oldDocument;
        encoding = oldEncoding;
        throw e;
      }
      log.debug("Transform 1 Complete.");
    }
    
    commandHandler.advanceProgress(10);
    
    return renderToString();
  }

  /**
   * Gets the XSL stylesheet text, downloading it first if required.
   */
  protected String getStylesheet() {
    String strxsl = null;
    if (commandHandler.getStylesheetSource()!= null){
      // Element [2] is a Boolean download flag, and element [1] holds either the URL or the
      // stylesheet text.
      if (((Boolean)commandHandler.getStylesheetSource()[2]).booleanValue()){
        // download from the server
        try{
          String url = commandHandler.getStylesheetSource()[1].toString();
          // A URL without ":" has no scheme and is resolved against the document base.
          if (url.indexOf(":") < 0) {
            url = ContentUtils.resolveUrl(commandHandler.getDocumentBase().toString(), url);
          }
          HttpDownload xslDownload = new HttpDownload(commandHandler.getConnectionSettings(), new java.net.URL(url));
          xslDownload.execute();
          byte[] data = xslDownload.getData();
          // Get the encoding parameter so that we can change how we decode the
          //  bytes into a string if need be
          String encoding = EditorCommandHandler.detectEncoding(new String(data));
          strxsl = new String(data, encoding);
        }catch(Exception e){
          log.fatal("Failed to download XSLT.", e);
        }
      }else if(commandHandler.getStylesheetSource()[1] instanceof String){
        // The xsl text has already been sent to us - just use it
        strxsl = ContentUtils.decodeText((String)commandHandler.getStylesheetSource()[1]);
      }
    }
    // Null is reached both when no source is set and when the download failed, since that failure
    // is only logged.
    if (strxsl == null){
      log.fatal("No XSL Stylesheet provided.  Please ensure you have set an XSLT.");
      throw new IllegalStateException("No stylesheet provided.");
    }
    
    return strxsl;
  }
  
  /**
   * Transforms the document to human readable form for display.
   */
  public String renderToString() throws Exception {
    
    // XXX: Do we need to reindex? Already indexed after loading...
    indexIds();

    // The cache is keyed by the stylesheet source array. Java arrays compare by identity, so a hit
    // needs the same array instance, not equal contents. The stylesheet is compiled only on a
    // miss.
    javax.xml.transform.Transformer t = (javax.xml.transform.Transformer)stylesheetCache.get(commandHandler.getStylesheetSource());

    if (t == null) {
      // Get the stylesheet string.
      String strxsl = getStylesheet();
      commandHandler.advanceProgress(5);

      DocumentImpl xsl = new DocumentImpl(); 
      transformer.parseInto(strxsl, new transformxsl(), xsl);
      
      log.debug("Transform 2 complete.");
      commandHandler.advanceProgress(10);      

      t = xsltCompiler.newTemplates(new javax.xml.transform.dom.DOMSource(xsl)).newTransformer(); 
      stylesheetCache.put(commandHandler.getStylesheetSource(), t);
    }

    DOMResult result = new DOMResult();
    t.transform(new javax.xml.transform.dom.DOMSource(document), result);

    log.debug("Transform 3 complete.");
    commandHandler.advanceProgress(10);

    // The source document is revalidated after the transform and before markers are applied.
    // Marker handling looks nodes up in the source index built by indexIds.
    normalizeDocument();
    commandHandler.advanceProgress(2);
    String strResult = applyMarkers((DocumentImpl)result.getNode());
    commandHandler.advanceProgress(5);

    log.debug("Finished applying markers.");

    return strResult;
  }
  
  /**
   * Ensures that the document has a head with a Content-Type meta tag declaring UTF-8.
   */
  private void ensureCharset(Document doc) {
    // Only direct children of the root are searched for head, and a new head becomes the first
    // child. The first Content-Type meta is overwritten with UTF-8, otherwise one is appended. Any
    // failure is logged and rendering goes on.
    try {
      Element root = doc.getDocumentElement();
      NodeList children = root.getChildNodes();
      Element head = null;
      for (int i= 0; i < children.getLength(); i++) {
        Node next = children.item(i);
        if ("head".equals(next.getLocalName())) {
          head = (Element)next;
          break;
        }
      }
      if (head == null) {
        head = doc.createElementNS(null, "head");
        Node insertBefore = null;
        if (children.getLength() > 0) {
          insertBefore = children.item(0);
        }
        root.insertBefore(head, insertBefore);
      }

      NodeList metas = head.getChildNodes();
      boolean foundMetaCharset = false;
      for (int i=0; i < metas.getLength(); i++) {
        Node next = metas.item(i);
        if ("meta".equals(next.getLocalName())) {
          Element metaTag = (Element)next;
          if ("Content-Type".equalsIgnoreCase(metaTag.getAttribute("http-equiv"))) {
            metaTag.setAttribute("content", "text/html; charset=UTF-8");
            log.debug("Set meta: " + metaTag.getAttribute("content"));
            foundMetaCharset = true;
            break;
          }
        }
      }

      if (!foundMetaCharset) {
        Element meta = doc.createElementNS(null, "meta");
        meta.setAttribute("http-equiv", "Content-Type");
        meta.setAttribute("content", "text/html; charset=UTF-8");
        log.debug("Added meta.");
        head.appendChild(meta);
      }
    }
    catch (Exception e) {
      log.error("Failed to set charset.", e);
    }
  }

  /**
   * Applies El markers to the document.
   */
  private String applyMarkers(DocumentImpl renderedDocument) {
    // Runs before the traversal so the head and meta it may add are part of the walked tree and
    // get contenteditable set like any other element.
    ensureCharset(renderedDocument);

    // Currently used to wrap xhtml content.
    Element xhtmlWrapper = null;
    
    // The ID last in-use by the XHTML renderer.
    // The ID is found in the ephoxid attribute of the marker of the
    // element containing the XHTML.
    String xhtmlId = null;

    // Queue of annotations waiting to be applied to nodes.
    List pendingMarkers = new LinkedList();

    // As we travel down the document tree this is the path from the root node.
    List nodePath = new LinkedList();

    nodePath.add(renderedDocument);

    Node prevNode = null;
    Node node = null;

    Node xhtmlContainer = null;
    boolean inBody = false;

    // nodePath works as a stack whose front is the next node to visit. pendingMarkers is a stack
    // whose front is the innermost open marker, and every element and body text node is annotated
    // from that front marker. While xhtmlId is set, nodes are moved whole into xhtmlWrapper
    // instead of being descended into.
    while (nodePath.size() > 0) {
      prevNode = node;

      // Get the first node in the path.
      node = (Node)nodePath.remove(0);

      // Output is in XHTML mode, all child nodes should be appended to the wrapper
      //  without any modification.
      if (xhtmlId != null) {
        // XXX: Handle attribute dispay modifications???
        if (xhtmlWrapper == null) {
          // Wrap all subsequent elements in this node in a div,
          // so it can be "opened" and "closed".
          xhtmlWrapper = renderedDocument.createElement("div");
          String id = xhtmlId;
          if (id.indexOf("#") >= 0) {
            id = id.substring(0, id.indexOf("#"));
          }
          xhtmlWrapper.setAttribute("ephoxid", id);
          xhtmlWrapper.setAttribute("contenteditable", String.valueOf(true));
          xhtmlWrapper.setAttribute("isText", String.valueOf(false));
          xhtmlWrapper.setAttribute("style", "border: 1 gray solid; align: left;");
          xhtmlWrapper.setAttribute("isxhtml", "true");

          // The wrapper takes the place of the first node of the section. Every later node in the
          // section is appended to it, so document order is kept.
          node.getParentNode().insertBefore(xhtmlWrapper, node);
        }

        if (node.getNodeType() == Node.COMMENT_NODE) {
          // If we discover a marker for the wrapping xhtml element as we are traversing
          // through a section of xhtml we exit the xhtml mode. This marker may be for 
          // the xhtml element itself, or for another element within that element.
          Marker marker = new Marker(node);
          String currentId = marker.getId();

          boolean exitXhtml = false;
          boolean excludeNode = false;
          // A "#" suffix marks a marker for a text node, e.g. "lorvoriaID4#2". Such a marker never
          // counts as the end of the wrapping element.
          if (currentId.indexOf("#") >= 0) {
            currentId = currentId.substring(0, currentId.indexOf("#"));
            excludeNode = true; // This node is for a text node within the xhtml or for the text node for this node.
          }

          Node nodeForCurrentId = getNodeById(currentId);
          if (nodeForCurrentId != null) {
            if (!excludeNode && currentId.equals(xhtmlId) && !marker.isStart()) {
              // The end marker of the wrapping xhtml element.
              log.debug("End xhtml marker found.");
              exitXhtml = true;
              // The end marker is put back on the path. After XHTML mode ends it is handled again
              // by the normal comment branch, where it pops its pending marker.
              nodePath.add(0, node);
            } else if (!marker.isStart()) {
              Node parent = nodeForCurrentId.getParentNode();

              if (parent != null && parent.getAttributes() != null) {
                Node parentId = parent.getAttributes().getNamedItem("ephoxid");
                if ((parentId != null) && (xhtmlId.equals(parentId.getNodeValue()))) {
                  // This target node has the same xhtmlId as the parent of the
                  // wrapping node. If there is no more content then exit the XHTML section.
                  Node test = nodeForCurrentId.getNextSibling();

                  while ((test != null) && (test.getNodeType() != Node.ELEMENT_NODE)) {
                    test = test.getNextSibling();
                  }

                  if (test == null) {
                    log.debug("Exit XHTML, no more children.");
                    nodePath.add(0, node);
                    exitXhtml = true;
                  } 
                }
              } 
            }
          }

          if (!exitXhtml) {
            // Detect if we have exited XHTML.

            Node test = nodeForCurrentId;

            // The lookup uses the source document, not the rendered one. An id that is not indexed
            // leaves test null, which always ends XHTML mode.
            while (test != null) {
              if (test.equals(xhtmlContainer)) {
                break;
              }
              test = test.getParentNode();
            }

            if (test == null) {
              // We didn't detect the xhtml container as an ancestor.
              // It is certain that we have exited the container.
              log.debug("Exit XHTML, no longer inside xhtmlContainer: " + xhtmlContainer);
              exitXhtml = true;
            }
          }

          if (exitXhtml) {
            log.debug("Exited XHTML Section: " + xhtmlId);

            // If an xhtml element contains no elements or text content an empty
            // wrapper will be created. We need to add a child node or it will
            // collapse and will not serialize properly.
            if (xhtmlWrapper.getChildNodes().getLength() == 0) {
              xhtmlWrapper.appendChild(renderedDocument.createTextNode(" "));
            }

            xhtmlWrapper = null;
            xhtmlId = null;
          } // else we are still in the section, so drop the marker.

          // Markers are never kept inside the wrapper. Start markers still go onto pendingMarkers
          // so the matching end marker has something to close; an end marker closes it here,
          // unless it was put back on the path above to be handled again.
          node.getParentNode().removeChild(node);

          if (marker.isStart()) {
            pendingMarkers.add(0, marker);
          } else if (pendingMarkers.size() > 0 && (nodePath.isEmpty() || nodePath.get(0) != node)) {
            pendingMarkers.remove(0);
          }
        }else{         
          // Comments are stripped from the whole subtree before it is moved, because its children
          // are never pushed onto the path and would not be visited.
          removeComments(node);     
          node.getParentNode().removeChild(node);
          xhtmlWrapper.appendChild(node);
        }

      } else {
        // Traverse the document depth first and add children to the 
        // path so traversal is depth-first.
        NodeList children = node.getChildNodes();
        // Children are pushed in reverse so the first child ends up at the front, which gives
        // pre-order traversal in document order. They are pushed before the switch, so a
        // "continue" below still visits the subtree.
        for (int i=children.getLength() -1; i >= 0; i--) {
          nodePath.add(0, children.item(i));
        }

        switch (node.getNodeType()) {
          // Element
          case Node.ELEMENT_NODE:
          {
            Element element = (Element)node;

            if (element.getNodeName().equalsIgnoreCase("body")) {
              inBody = true;
            }

            // Every element inside an open marker gets that marker's attributes, not only the
            // first one. Outside any marker, the element is made non-editable.
            if (pendingMarkers.size() > 0) {
              Marker marker = (Marker)pendingMarkers.get(0);

              if (element.getNodeName().equalsIgnoreCase("eljmarker")) {
                // Replace the marker with a formatted display. (e.g. a button)
                Node display = MarkerDisplay.createDisplay(getTypeForId(marker.getId()),
                  node, marker.getId(), marker);
                // If the display is not an element, the continue below skips the attribute copy
                // for this node. Its children are already queued.
                if (display instanceof Element) {
                  element = (Element)display;

                } else {
                  // XXX: Handle display node?
                  continue;
                }
              }

              element.setAttribute("ephoxid", marker.getId());
              element.setAttribute("elementname", marker.getElementName());
              element.setAttribute("contenteditable", String.valueOf(marker.isEditable()));
              element.setAttribute("isText", String.valueOf(marker.isText()));
            }else{
              element.setAttribute("contenteditable", "false");
            }

            break;
          }
          // Text Node
          case Node.TEXT_NODE:
            // Text is only looked at inside body, so markers before body never create attributes.
            if ((pendingMarkers.size() > 0)
              && inBody) {
              // Markers for text nodes should always occur before any sub markers.
              Marker marker = (Marker)pendingMarkers.get(0);

              // If this is a synthetic marker then the node replaces a marker.
              // It should not be annotated.
              if (!marker.isSynthetic()) {
                String toId = marker.getId();

                Node test = getNodeById(toId);

                if (test == null) {
                  if (toId.indexOf("@") >= 0) {
                    // This is an attribute. Find the element.
                    Element n = getElementById(toId);

                    if (n != null) {
                      if (log.isDebugEnabled()) {
                        log.debug("Appending attribute: " + toId + " to " + n);
                      }
                      // The attribute is added to the source document, not the rendered one, and
                      // is indexed so later lookups by "id@name" find it. For example,
                      // "lorvoriaID3@lang" adds lang to the element whose ephoxid is "lorvoriaID3".
                      Attr attr = document.createAttributeNS(null, toId.substring(toId.indexOf("@") + 1));
                      n.setAttributeNodeNS(attr);

                      indexNode(attr);
                    }
                  } else if (toId.indexOf("#") >= 0) {
                    // Markers for text nodes that cannot be found are left alone.
                  }
                }

                // Hooks for dynamic display of text nodes.
                Node display = MarkerDisplay.createDisplay(getTypeForId(marker.getId()),
                  node, marker.getId(), marker);
                if (display != null) {
                  // The display node is not used here.
                }
              }
            }

            break;
          // Comment
          case Node.COMMENT_NODE:
          {
            Marker marker = new Marker(node);
           
            if (marker.isMarker()) {
              // A marker with an element name but an empty id is tied to the source root element,
              // provided that root has a non-empty ephoxid.
              if ((marker.getElementName() != null)
                && marker.getId().equals("")
                && (document != null)
                && (document.getDocumentElement() != null)
                && (!document.getDocumentElement().getAttributeNS(null,"ephoxid").equals(""))) {
                marker.setId(document.getDocumentElement().getAttributeNS(null,"ephoxid"));
                
              }
              if (marker.isXhtml()) {
                // This isn't an annotation, it stores dynamic XHTML.
                Node nodeToWrap = getNodeById(marker.getId());
                if (nodeToWrap != null) {
                  if (nodeToWrap.getNodeType() == Node.TEXT_NODE) {
                    // XXX: Associate marker or xhtml with the parent of the text node?
                    nodeToWrap = nodeToWrap.getParentNode();

                    if (nodeToWrap == null) {
                      nodeById.remove(marker.getId());
                      continue;
                    }
                  }
                  if (nodeToWrap.getNamespaceURI()!=null && nodeToWrap.getNamespaceURI().equals("http://www.w3.org/1999/xhtml")) {
                    // When the target is itself an XHTML element, the section belongs to its
                    // parent, so the parent's id and node are used.
                    xhtmlId = ((Element)nodeToWrap.getParentNode()).getAttribute("ephoxid");
                    xhtmlContainer = nodeToWrap.getParentNode();

                    // Do not add the marker or continue from the current node, this
                    // whole subtree is going to be replaced.
                    node.getParentNode().removeChild(node);

                    // Revisit the previous node and drop its children from the path.
                    nodePath.add(0, prevNode);
                    NodeList prevChildren = prevNode.getChildNodes();
                    
                    // prevNode is visited again in XHTML mode and moved into the wrapper together
                    // with its subtree, so its queued children must not also be visited on their
                    // own.
                    for (int i = 0; i < prevChildren.getLength(); i++) {
                      nodePath.remove(prevChildren.item(i));
                    }

                    log.debug("0 Entered XHTML section.");
                    continue;
                  } else if (isXhtmlWildcard(marker.getId()) && (marker.isStart())) {
                    // Start adding XHTML here. We get the XHTML from getNodeById because it is
                    // associated with the element. Getting it from the marker
                    // will require more encoding.

                    xhtmlId = marker.getId();
                    // Only the element part of the id is kept, so "lorvoriaID7#1" becomes "lorvoriaID7"
                    // and matches the ephoxid given to the wrapper.
                    if (xhtmlId.indexOf("#") >= 0) {
                      xhtmlId = xhtmlId.substring(0, xhtmlId.indexOf("#"));
                    }
                    xhtmlContainer = nodeToWrap;

                    if (log.isDebugEnabled()) {
                      log.debug("1 Entered XHTML section: " + xhtmlId);
                    }
                  }
                } else {
                  log.debug("Failed to find node for: " + marker.getId());
                }

              } else {
                // this is what handles the annotation nodes
                if (marker.isAnnotation() && (marker.isStart())) {
                  Node nodeToWrap = getNodeById(marker.getId());

                  if (nodeToWrap != null) {
                    if (nodeToWrap instanceof Element) {
                      if (nodeToWrap.getNamespaceURI()!=null && nodeToWrap.getNamespaceURI().equals("http://www.w3.org/1999/xhtml")) {
                        xhtmlId = ((Element)nodeToWrap.getParentNode()).getAttribute("ephoxid");
                        xhtmlContainer = nodeToWrap.getParentNode();

                        if (log.isDebugEnabled()) {
                          log.debug("2 Entered XHTML section: " + xhtmlId);
                        }
                      } else if ("xhtml".equals(marker.getAttribute("displayas")) || 
                                  isXhtmlWildcard( (  (Element)nodeToWrap).getAttribute("ephoxid"))) {
                        xhtmlId = ((Element)nodeToWrap).getAttribute("ephoxid");
                        
                        if (xhtmlId.indexOf("#") >= 0) {
                          xhtmlId = xhtmlId.substring(0, xhtmlId.indexOf("#"));
                        }
                        xhtmlContainer = nodeToWrap;
                        if (log.isDebugEnabled()) {
                          log.debug("3 Entered XHTML section: " + xhtmlId);
                        }
                      } else {
                        if (log.isDebugEnabled()) {
                          log.debug("Node is not xhtml: " + nodeToWrap);
                        }
                      }
                    } else {
                      if (log.isDebugEnabled()) {
                        log.debug("Node is not an element: " + nodeToWrap);
                      }
                    }
                  } else {
                    if (log.isDebugEnabled())
                      log.debug("Failed to find node: " + marker.getId());
                  }
                } else if (marker.isOptional() && (marker.isStart())) {
                  // Replace the comment node with a button.
                  addOptionalInsertButton(renderedDocument, node, marker);
                } else if (marker.isSynthetic() && !marker.isStart()) {
                  // Replace the comment with a button.                	
                  addOptionalButtons(renderedDocument, node, marker);
                } 
              }

              // Start markers are added to the pending markers list.
              if (marker.isStart()) {
                // The start marker is pushed after handling, so it applies to the nodes that
                // follow it. An end marker with nothing pending is ignored.
                pendingMarkers.add(0, marker);

                if (!marker.isSynthetic()) {
                  String toId = marker.getId();

                  if (toId.indexOf("#") >= 0 && !marker.isText()) {
                    // Grab the actual target ID of this text node.
                    toId = toId.substring(0, toId.indexOf("#"));
                  } 
                }
              } else {
                // An end marker closes the most recent pending marker.
                if (pendingMarkers.size() > 0) pendingMarkers.remove(0);
              }
            }

            break;
          }
        }      
      }
    }
    
    // serialize the XHTML content
    return serialize(renderedDocument);
  }
  
  /**
   * Adds remove and insert buttons for a node, based on its occurrence limits.
   */
  private void addOptionalButtons(Document domDocument, Node node, Marker marker) {
	  if ("false".equals(marker.getAttribute("autoaddbuttons"))) {
	      return;
	    }
    String parentId = marker.getId();
    Node parent = getNodeById(parentId);

    if (parent == null) {
      return;
    }
    if (parent.getNodeType() == Node.TEXT_NODE) {
      parent = parent.getParentNode();
    }

    // Attribute markers follow the parent node they will be positioned at.

    String buttonId;
    String buttonAction;

    // For an attribute, the insert button targets the owner element with xmlAddAttribute, while
    // the remove button keeps the attribute's own id.
    if (parent instanceof Attr) {
      buttonId = ((Attr)parent).getOwnerElement().getAttribute("ephoxid");
      buttonAction = "xmlAddAttribute";
    } else {
      buttonId = parentId;
      buttonAction = "xmlInsertAfter";
    }

    int[] limits = getOccurrenceLimits(parent);
    if (limits == null) {
      log.debug("Failed to find min and max occurrance limits.");
      return;
    }

    int min = limits[0];
    int max = limits[1];

    // Remove is offered while the count is above minOccurs and insert while it is below maxOccurs.
    // For example, min 1, max 3 and count 2 give both buttons.
    int occurrences = countOccurrences(parent);

    // Add remove button.
    if (min < occurrences) {
      Element button = domDocument.createElement("eljbutton");
      button.setAttribute("ephoxid", parentId);
      button.setAttribute("action", "xmlRemove");
      button.setAttribute("min", "0");
      button.setAttribute("text", "");
      insertButton(button, node);
    }
    
    // Add insert button
    if (max > occurrences) {
      Element button = domDocument.createElement("eljbutton");
      button.setAttribute("ephoxid", buttonId);
      button.setAttribute("action", buttonAction);
      button.setAttribute("text", Languages.getString(1020, parent.getLocalName()));
      StringBuffer value = new StringBuffer();
      if (parent.getNamespaceURI()!= null){
        value.append(parent.getNamespaceURI());
        value.append(":");
      }
      value.append(parent.getLocalName());
      // The value is "namespaceURI:localName", or the local name alone when there is no namespace.
      button.setAttribute("value", value.toString());
      insertButton(button, node);
    }
  }

  /**
   * Get a two valued array containing the minimum and maximum occurrences of the provided node or null on error.
   */
  public int[] getOccurrenceLimits(Node node) {

    // For attributes, max always stays 1 and min becomes 0 unless the use is required; with no
    // matching use the result is {1, 1}. For elements, an unbounded maxOccurs becomes
    // Integer.MAX_VALUE, so the insert test "max > occurrences" stays true.
    int min = 1;
    int max = 1;
            
    if (node instanceof Attr) {
      XSElementDeclaration decl = getElementDeclaration(((Attr)node).getOwnerElement());
      if (decl == null) {
        log.debug("Failed to find declaration for element.");
        return null;
      }
      // Attribute uses are different for every insintance on an element, so find the correct one.
      XSTypeDefinition type = decl.getTypeDefinition();
      if (type instanceof XSComplexTypeDefinition) {
        XSObjectList attUses = ((XSComplexTypeDefinition)type).getAttributeUses();
        
        for (int i=0; i < attUses.getLength(); i++) {
          XSAttributeUse attUse = (XSAttributeUse)attUses.item(i);
          XSAttributeDeclaration attDecl = attUse.getAttrDeclaration();

          if (attDecl.getName().equals(node.getLocalName()) && (
            (((attDecl.getNamespace() == null) && (node.getNamespaceURI() == null)) ||
            ((attDecl.getNamespace() != null) && attDecl.getNamespace().equals(node.getNamespaceURI()))))) {

            if (attUse.getRequired()) {
              min = 1;
            } else {
              min = 0;
            }

            break;
          }
        }
      }
    } else {
     
      // XXX: Store the particles in the nodes?
      XSParticle particle = getParticle2(node);
      
      if (particle == null) return null;
      
      min = particle.getMinOccurs();

      if (particle.getMaxOccursUnbounded()) {
        max = Integer.MAX_VALUE;
      } else {
        max =  particle.getMaxOccurs();
      }
    }
    
    return new int[] {min, max};
  }
  
  /**
   * Counts the elements in the document that are on the same path as the provided node.
   * If the provided node is an attribute, 1 is returned.
   * 
   * @param node The node to count instances of.
   * @return The number of matching nodes.
   */
  public static int countOccurrences(Node node) {
    // The count covers the whole document, not only siblings. The path uses local names with
    // generated prefixes, e.g. "/ns0:doc/ns0:item/title" for an item in a namespace holding an
    // unqualified title, so items under different parents are all counted. An XPath error gives 1,
    // null gives 0.
    if (node == null){
      log.error("Attempted to count occurrances of null.");
      return 0;
    }
    
    if (node.getNodeType() == Node.TEXT_NODE) {
      node = node.getParentNode();
    }
    
    if (node.getNodeType() == Node.ATTRIBUTE_NODE) return 1;
    List path = new LinkedList();
    
    Node current = node;
    while ((current != null) && (!(current instanceof Document))) {
      path.add(0, current);
      current = current.getParentNode();
    }

    int nsCount = 0;
    Map prefixes = new HashMap();
    StringBuffer xpath = new StringBuffer();
    String nsUri = null;
    for (Iterator paths = path.iterator(); paths.hasNext(); ) {
      Node next = (Node)paths.next();

      if (next.getNodeType() == Node.TEXT_NODE) {
        continue;
      }

      xpath.append("/");
      if ((nsUri = next.getNamespaceURI()) != null) {
        // Assign a prefix to the namespace.
        String prefix;
        if ((prefix = (String)prefixes.get(next.getNamespaceURI())) == null) {
          prefix = "ns" + nsCount;
          prefixes.put(next.getNamespaceURI(), prefix);
          nsCount++;
        }
        xpath.append(prefix);
        xpath.append(":");
      }
      xpath.append(next.getLocalName());
    }

    try {
      org.jaxen.dom.DOMXPath xpathExp = new org.jaxen.dom.DOMXPath(xpath.toString());
      for (Iterator names = prefixes.keySet().iterator(); names.hasNext(); ) {
        String url = (String)names.next();
        xpathExp.addNamespace((String)prefixes.get(url), url);
      }
      return xpathExp.selectNodes(node.getOwnerDocument()).size();
    } catch (JaxenException e) {
      log.error("Failed to count instances of node.", e);
    }

    return 1;
  }

  /**
   * Adds a button for inserting an optional element or attribute that has not been applied yet.
   */
  private void addOptionalInsertButton(Document domDocument, Node node, Marker marker) {
	  if ("false".equals(marker.getAttribute("autoaddbuttons"))) {
	      return;
	    }
    
    // Only markers with applied="false" get a button; others are left as they are.
    if("false".equals(marker.getAttribute("applied"))){
      // generated dynamically
      // XXX: Store the xml marker in the node as the display.
      String select = marker.getAttribute("select");
      String context = "/";

      // select is split at its last "/", so "a/b/c" gives context "a/b" and select "c". Without a
      // "/", the context is "/".
      if (select.indexOf("/") >= 0) {
        context = select.substring(0, select.lastIndexOf("/"));
        select = select.substring(select.lastIndexOf("/") + 1);
      }
      String namespaces = marker.getAttribute("namespaces");

      String niceName = select;

      if (select.indexOf(":") >= 0) {
        // There is a namespace specified.
        if (namespaces != null) {
          // namespaces is a "|"-separated list of "prefix=uri" entries, and if a prefix repeats
          // the last entry wins. A resolved name becomes "uri:local" for the button value, while
          // the label uses the local part.
          StringTokenizer tokenizer = new StringTokenizer(namespaces, "|");
          String prefix = select.substring(0, select.indexOf(":"));
          String prefixKey = prefix + '=';
          String uri = null;

          while (tokenizer.hasMoreElements()) {
            String next = tokenizer.nextToken().trim();
            if (next.startsWith(prefixKey)) {
              uri = next.substring(next.indexOf("=") + 1);
            }
          }

          if (uri == null) {
            log.error("Undeclared namespace, " + prefix + ", in value: " + select);
          } else {
            niceName = select.substring(select.indexOf(":") + 1);
            select = uri + ":" + niceName;
          }

        } else {
          log.error("Undeclared namespace in: " + select);
        }
      }

      // The marker id is kept when the context matches nothing or its first match is not an
      // element.
      String buttonId = marker.getId();
      try {
        org.jaxen.dom.DOMXPath xpath = XPathManager.createExpression(context, namespaces);
        Node sourceContext = getNodeById(marker.getId());

        if (sourceContext == null) {
           sourceContext = getDocument();
        }

        Collection nodes = (Collection)xpath.evaluate(sourceContext);
        if (nodes.size() > 0) {
          Object next = nodes.iterator().next();
          if (next instanceof Element) {
            buttonId = ((Element)next).getAttributeNS(null, "ephoxid");
          }
        } else {
          if (log.isDebugEnabled())
            log.debug("Failed to find: " + context);
        }
      } catch (JaxenException e) {
        log.error("Failed to find parent node of optional element.", e);
      }
      
      String buttonAction = "xmlInsertAtCurrent";

      if (select.indexOf("@") >= 0) {
        buttonAction = "xmlAddAttribute";
      } else if (select.indexOf("#") >= 0) {
        // Optional inserts of text nodes not currently supported.
        return;
      }
      Element button = domDocument.createElement("eljbutton");
      button.setAttribute("ephoxid", buttonId);
      button.setAttribute("action", buttonAction);
      button.setAttribute("value", select); 
      button.setAttribute("text", Languages.getString(1020, niceName));
      insertButton(button, node);
    }
  }

  private void insertButton(Element button, Node marker) {
    if (marker == null) {
      log.error("Could not insert button as position was null.");
      return;
    }
    // skipComments steps back to the nearest earlier sibling that is not a comment, so the button
    // lands after real content rather than after the marker.
    Node node = skipComments(marker);
    Node parentNode = null;
    
    // If the marker is beside an li, we can add the button to its children.
    // Find the target.
    if ("li".equals(node.getNodeName())) {
      NodeList children = node.getChildNodes();
      if (children.getLength() > 0) {
        node = children.item(children.getLength() - 1);
      }
    } else if ("p".equals(node.getNodeName())) {
      // If the previous node within the p is a +/- button
      NodeList children = node.getChildNodes();
      if (children.getLength() > 0) {
        Node child = children.item(children.getLength() - 1);
        child = skipComments(child);
        
        boolean sameButton = true;
        if ("eljbutton".equals(child.getNodeName())) {
          // Cast the button as an element
          Element childButton = (Element)child;

          // Only place the button beside a button for the same node.
          if (!button.getAttribute("ephoxid").equals(childButton.getAttribute("ephoxid"))){
            sameButton = false;
          }
        }
        
        if (sameButton) {
          node = child;
        }
      }
    } else if ("tr".equals(node.getNodeName())) {
      // Inserting into a table row that to start a new cell.
      // We can find the button if we are on the marker beside a cell
      // that already has a button in it.
      NodeList children = node.getChildNodes();
      if (children.getLength() > 0) {

        // Get the last cell of the row.
        Node cell = children.item(children.getLength() - 1);

        while ((cell != null) && !"td".equals(cell.getNodeName())) {
          cell = cell.getPreviousSibling();
        }
        
        if (cell != null) {

          NodeList cellChildren = cell.getChildNodes();
          if (cellChildren.getLength() > 0) {
            Node child = cellChildren.item(cellChildren.getLength() - 1);

            child = skipComments(child);

            if ("eljbutton".equals(child.getNodeName())) {
              // Put the button here.
              node = child;
          
            } else {
              // Wrap the button in a cell.
              Node wrapperCell = node.getOwnerDocument().createElement("td");
              node.insertBefore(wrapperCell, null);
              parentNode = wrapperCell;
              node = null;
            }
          } else {
            // Wrap the button in a cell.
            Node wrapperCell = node.getOwnerDocument().createElement("td");
            node.insertBefore(wrapperCell, null);
            parentNode = wrapperCell;
            node = null;
          }
        }
      }
    }

      
    node = skipComments(node);
    // node is null only when a new cell was created, and parentNode is set in that case.
    if (node == null) {
      parentNode.insertBefore(button, null);
    } else {
      node.getParentNode().insertBefore(button, node.getNextSibling());
      
      // Two buttons with the same action are separated by a line break and different actions by a
      // space, so they render as separate controls.
      if ("eljbutton".equals(node.getNodeName())) {
        Element sameButton = (Element)node;
        if (button.getAttribute("action").equals(sameButton.getAttribute("action"))) {
          Element lineBreak = sameButton.getOwnerDocument().createElement("br");
          node.getParentNode().insertBefore(lineBreak, node.getNextSibling());
        } else {
          Text space = sameButton.getOwnerDocument().createTextNode(" ");
          node.getParentNode().insertBefore(space, node.getNextSibling());
        }
      }
    }
  }

  /**
   * Returns the original node when it is null or only comments precede it, so the result can still
   * be a comment.
   */
  private Node skipComments(Node node) {
    Node original = node;
    while ((node != null) && (node.getNodeType() == Node.COMMENT_NODE)) {
      node = node.getPreviousSibling();
    }

    if (node == null) {
      node = original;
    }
    return node;
  }

  /**
   * True only for a complex type whose content is a model group with exactly one particle, where
   * that particle is a wildcard whose namespace list includes XHTML.
   */
  protected boolean isXhtmlWildcard(String id) {
    XSObject type = getSchemaObject(id);
    
    // XXX: Aggregate param objects for optimization?
    if (type instanceof XSElementDeclaration) {
      XSTypeDefinition elementType = ((XSElementDeclaration)type).getTypeDefinition();

      // complex type
      if (elementType.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE){
        XSComplexTypeDefinition complexElement = (XSComplexTypeDefinition)elementType;
      
        if (complexElement.getParticle() != null) {
          if (complexElement.getParticle().getTerm() instanceof  org.apache.xerces.xs.XSModelGroup) {
            XSTerm term = complexElement.getParticle().getTerm();
            XSModelGroup group = (XSModelGroup)term;
            
            if ((group != null) && (group.getParticles() != null) && group.getParticles().getLength() == 1) {
              if (((XSParticle)group.getParticles().item(0)).getTerm() instanceof XSWildcard) {
                XSWildcard wildcard = (XSWildcard)((XSParticle)group.getParticles().item(0)).getTerm();
                if ((wildcard != null) && wildcard.getConstraintType() != XSWildcard.NSCONSTRAINT_ANY) {
                  
                  StringList namespaceConstraints = wildcard.getNsConstraintList();
                  if (namespaceConstraints != null) {
                    for (int i=0; i < namespaceConstraints.getLength(); i++) {
                      String namespace = namespaceConstraints.item(i);
                      
                      if ((namespace != null) && namespace.equals("http://www.w3.org/1999/xhtml")) {
                        return true;
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return false;
  }
  
  protected void removeComments(Node parent) {
    // Remove the comment node;
    NodeList children = parent.getChildNodes();
    // The child list is live, so the index steps back after a removal to avoid skipping the next
    // child.
    for (int i=0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (child.getNodeType() == Node.COMMENT_NODE) {
        parent.removeChild(child);
        i--;
      } else {
        removeComments(child);
      }
    }
  }
  
  public XSTypeDefinition getTypeForId(String lorvoriaId) {
    XSObject target = getSchemaObject(lorvoriaId);

    if (target != null) {
      if (target instanceof XSAttributeDeclaration) {
        return ((XSAttributeDeclaration)target).getTypeDefinition();
      } else if (target instanceof XSElementDeclaration) {
        return ((XSElementDeclaration)target).getTypeDefinition();
      }
    }

    return null;
  }

  /**
   * Gets the document.
   * @return Document
   */
  public Document getDocument() {
    return document;
  }

  protected void configureValidation() {
    // Runs for every new or replaced document, because the configuration belongs to the document.
    // Errors found by normalizeDocument are reported to errorHandler.
    DOMConfiguration dConfig = document.getDomConfig();
    dConfig.setParameter("validate", Boolean.TRUE);
    dConfig.setParameter("error-handler", errorHandler);

    dConfig.setParameter("resource-resolver", entityResolver);

    dConfig.setParameter("schema-type", Constants.NS_XMLSCHEMA);
    dConfig.setParameter(Constants.XERCES_PROPERTY_PREFIX + Constants.XMLGRAMMAR_POOL_PROPERTY,
      grammarPool);

    if (getSchemaLocation() != null) {
      dConfig.setParameter("schema-location", getSchemaLocation());
    }
  }

  /**
   * Adds all nodes in the document, including attributes, to the node ID index.
   */
  protected void indexIds() {
    Document doc = getDocument();
    // The map is replaced, not cleared, so nodes no longer in the tree drop out. When two nodes
    // give the same key, the one visited later wins; nodes with a null key are left out.
    nodeById = new HashMap();

    List nodes = new LinkedList();
    nodes.add(doc);

    while (nodes.size() > 0) {
      Node node = (Node)nodes.remove(0);

      indexNode(node);

      if (node.getNodeType() == Node.ELEMENT_NODE) {
        NamedNodeMap attributes = ((Element)node).getAttributes();

        for (int i=0; i < attributes.getLength(); i++) {
          Attr attr = (Attr)attributes.item(i);
          // An attribute without an owner would get a null key, so it is replaced by a copy bound
          // to the element. setAttributeNodeNS replaces the same-named attribute, so the attribute
          // count and the loop index stay valid.
          if (attr.getOwnerElement() == null) {
            // Re-create attributes that have no owner element.
            Attr fixedAtt = document.createAttributeNS(
              attr.getNamespaceURI(), attr.getLocalName());
            ((Element)node).setAttributeNodeNS(fixedAtt);
            fixedAtt.setValue(attr.getValue());
            attr = fixedAtt;
          }

          // Attributes go to the back of the queue while children go to the front, so attributes
          // are indexed after the rest of the subtree. Their keys depend on the owner's ephoxid,
          // not on visiting order.
          nodes.add(attr);
        }
      }

      NodeList children = node.getChildNodes();
      for (int i=children.getLength() -1; i >= 0; i--) {
        if (children.item(i) != null) {
          // Inserting in reverse keeps the children in document order at the front of the queue.
          nodes.add(0, children.item(i));
        }
      }
    }
  }

  /**
   * Adds the node to the node ID index.
   * @param node Node
   */
  public void indexNode(Node node) {
    // Index by lorvoria id but actually use a composite key. Nodes without one (the document,
    // comments) are not indexed.
    if (getLorvoriaId(node) != null) nodeById.put(getLorvoriaId(node), node);
  }

  public void registerNode(Node node, String id) {
    nodeById.put(id, node);
  }

  /**
   * Builds the composite key used by nodeById. An element gives its ephoxid value, e.g.
   * "lorvoriaID3". An attribute gives the owner id plus "@" and its name, e.g. "lorvoriaID3@lang", and
   * text inside it gives "lorvoriaID3@lang#1". Text in an element gives the parent id plus "#" and a
   * one-based child position, e.g. "lorvoriaID3#2". Orphan attributes, other node types and text
   * under an element without an id give null.
   */
  public static String getLorvoriaId(Node node) {
    if (node == null) return null;

    if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
      Attr attr = (Attr)node;
      if (attr.getOwnerElement() == null) {
        if (log.isDebugEnabled()) {
          log.debug("1 Detected orphan attribute: " + attr);
        }
        return null;
      }

      String ownerId = attr.getOwnerElement().getAttribute("ephoxid");
      return ownerId + "@" + attr.getName();


    } else if (node.getParentNode() != null && node.getParentNode().getNodeType() == Node.ATTRIBUTE_NODE) {
      Attr attr = (Attr)node.getParentNode();
      if (attr.getOwnerElement() == null) {
        if (log.isDebugEnabled()) {
          log.debug("2 Detected orphan attribute: " + attr);
        }
        return null;
      }

      String ownerId = attr.getOwnerElement().getAttribute("ephoxid");
      return ownerId + "@" + attr.getName() + "#1";


    } else if (node.getNodeType() == Node.TEXT_NODE) {
      // Get the child index of the parent node.
      Text text = (Text)node;

      if (text.getParentNode() != null) {
        String parentId = getLorvoriaId(text.getParentNode());
        if ((parentId != null) && (!parentId.equals(""))) {
          // getChildIndex counts every child, elements and comments included, and is zero-based,
          // so the +1 makes the first child "#1". Inserting or removing a sibling changes the key,
          // which is why indexIds rebuilds the whole map.
          return parentId + "#" + (getChildIndex(text) + 1);
        }
      }
    } else if (node.getNodeType() == Node.ELEMENT_NODE) {
      // Return the ephoxid attribute.
      Attr elementId = ((Element)node).getAttributeNode("ephoxid");
      if (elementId != null) {
        return elementId.getNodeValue();
      }
    }

    return null;
  }


  public static int getChildIndex(Node node) {
    // The node must have a parent. The result is its zero-based position among all children, found
    // by identity, or -1.
    NodeList children = node.getParentNode().getChildNodes();
    for (int i=0; i < children.getLength(); i++) {
      if (children.item(i) == node) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Looks the id up in the index. For an unindexed id containing "#1", the first Text child of the
   * parent element is used instead, whatever its position.
   */
  public Node getNodeById(String id) {
    Node node = (Node)nodeById.get(id);

    if ((node == null) && (id != null) && (id.indexOf("#1") >= 0)) {
      Node parent = getNodeById(id.substring(0, id.indexOf("#1")));
      if ((parent != null) && (parent instanceof Element)) {
        // Find the first child text node.
        NodeList children = parent.getChildNodes();
        for (int i=0; i < children.getLength(); i++) {
          if (children.item(i) instanceof Text) {
            node = children.item(i);
            // Blank text is returned but not indexed, so the next lookup searches again.
            if (!node.getNodeValue().trim().equals("")) {
              indexNode(node);
            }
            break;
          }
        }

        // If we cannot find the node then the user deleted it.
        // Create a new one and insert it.
        if (node == null) {
          // This lookup changes the document. An empty text node is appended to the parent, so a
          // caller always gets a node to write into.
          Node text = parent.getOwnerDocument().createTextNode("");
          parent.appendChild(text);
          node = text;
        }
      }
    }
    return node;
  }

  public Element getElementById(String id) {
    if (id == null) return null;
    // "#" is checked first, so "lorvoriaID3#2" and "lorvoriaID3@lang" both give "lorvoriaID3".
    if (id.indexOf("#") >= 0) {
      id = id.substring(0, id.indexOf("#"));
    } else if (id.indexOf("@") >= 0) {
      id = id.substring(0, id.indexOf("@"));
    }

    return (Element)getNodeById(id);
  }

  /**
   * Gets the clean XML source (without the editor annotations).
   * @return String
   */
  public String getCleanXml() {
    try {
      // Returns null when serialization or the transform fails, while getSerializedDocument
      // returns "" on its own failure.
      return transformer.transform(getSerializedDocument(), new removeIDs(), encoding);
    }  catch (Exception e) {
      log.error("Failed to retrieve XML source from DOM.", e);
      return null;
    }
  }
  
  /**
   * Get the XML source with its annotations intact
   */
  public String getSerializedDocument(){
    try{
        javax.xml.transform.Transformer t = xsltCompiler.newTransformer();
        // In any other encoding the serializer writes the two halves of a character outside the
        // basic plane as two (invalid) character references.
        t.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, "UTF-16");
        StringWriter result = new StringWriter(); 
        javax.xml.transform.stream.StreamResult res = new javax.xml.transform.stream.StreamResult(result);
        t.transform(new javax.xml.transform.dom.DOMSource(document), res);
        return result.toString();
    }catch(Exception e){
      log.error("Failed to retrieve XML source.", e);      
    }
    
    return "";
  }

  /**
   * Clones the document by importing its document element into a new document.
   */
  public Document cloneDocument() {
    // The document element must be imported so that the entire tree is traversed.
    if (document != null) {
      DocumentImpl returnDocument = new DocumentImpl();
      // Only the document element is imported, so nodes directly under the document, such as
      // top-level comments, are not copied.
      returnDocument.appendChild(returnDocument.importNode(document.getDocumentElement(), true));
      return returnDocument;
    }

    return null;
  }

  /**
   * Sets a new document.  Accepts a DOM Document and does not do any transformation internally.
   */
 public void setDocument(Document doc) {
    // Only DocumentImpl instances are accepted; other DOM implementations fail the cast.
    // Validation is configured before indexing, and indexing happens before normalizing.
    document = (DocumentImpl)doc;

    configureValidation();
    indexIds();

    normalizeDocument();

    // Re-evaluate the model.
    getModel().reevaluateAll();
  }

  public Collection getValidChildNames(Node node) {
    
    if ((node instanceof Element) && (node != null) ) {
      Element target = (Element)node;

      XSElementDeclaration decl = getElementDeclaration(target);

      if (decl != null) {
        return NodePositioner.getValidElements(null, target, decl);
      }
    }
    
    return new HashSet(0);
  }
  
  /**
   * Gets the elements that can be inserted after the node within its parent.
   */
  public Collection getValidInsertions(Node node) {
    if (node == null) {
      return new HashSet(0);
    }

    return getValidElementsFor(node, node.getParentNode());
  }

  private Collection getValidElementsFor(Node child, Node parent) {

    if (((child instanceof Element) || (child == null) ) && (parent instanceof Element)) {
      Element target = (Element)child;

      XSElementDeclaration parentDecl = getElementDeclaration(parent);

      if (parentDecl == null) {
        if (log.isDebugEnabled()) {
          log.debug("Could not find declaration for parent.");
          log.debug("Element: " + child);
          log.debug("Parent: " + parent);
        }
        return new HashSet(1);
      }

      return NodePositioner.getValidElements(target, parent, parentDecl);
    } else {
      return new HashSet(1);
    }
  }

  public Collection getValidAfterSibling(Node node) {
    if (node == null) {
      return new HashSet(0);
    }

    Node parent = node.getParentNode();
    Node previous = node.getPreviousSibling();

    // Text and comments are skipped. A null previous asks for the elements valid at the start of
    // the parent.
    while ((previous != null) && (previous.getNodeType() != Node.ELEMENT_NODE)) {
      previous = previous.getPreviousSibling();
    }

    return getValidElementsFor(previous, parent);
  }

  public Collection getValidReplacements(Node node){
    if((node != null) && (node instanceof Element)){

      Node parent = node.getParentNode();
      XSElementDeclaration decl = getElementDeclaration(parent);

      if (decl == null) {
        log.debug("Could not find declaration for parent.");
        // Without a parent declaration, for instance at the document element, the global root
        // elements are offered.
        return NodePositioner.getRootElements(grammarPool);
      }

      Collection replacements = NodePositioner.getValidReplacements((Element)node, parent, decl);
      // The node's own declaration is removed so it is not offered as its own replacement.
      replacements.remove(getElementDeclaration(node));

      return replacements;
    }
    
    return new HashSet(0);
  }

  public XSObject getSchemaObject(String id) {
    Node node = getNodeById(id);
    if (node == null) {
      return null;
    }

    if (node instanceof Text) {
      // Text inside an attribute resolves to that attribute. Text in an element resolves to the
      // element's declaration.
      if (node.getParentNode() instanceof Attr) {
        node = node.getParentNode();
      }
    }

    if (node == null) {
      return null;
    }

    XSElementDeclaration decl = getElementDeclaration(node);

    if (decl == null) return null;

    if ((node instanceof Element) || (node instanceof Text)) {
      // Happens for text nodes and elements.
      return decl;
    }

    if (node instanceof Attr) {
      XSTypeDefinition type = decl.getTypeDefinition();
      // complex type
      if (type.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE) {
        XSObjectList attUses = ((XSComplexTypeDefinition)type).getAttributeUses();
        for (int i=0; i < attUses.getLength(); i++) {
          XSAttributeDeclaration attDecl = ((XSAttributeUse)attUses.item(i)).getAttrDeclaration();
          if ((attDecl != null) && attDecl.getName().equals(node.getNodeName())) {
            if ((node.getNamespaceURI() == null && attDecl.getNamespace() == null) ||
              (node.getNamespaceURI() != null && node.getNamespaceURI().equals(attDecl.getNamespace()))) {
              return attDecl;
            }
          }
        }
      }

      return null;
    }

    return null;
  }

  private boolean namespacesMatch(Node a, Node b) {
    // True when both namespaces are null or both are equal; a null node never matches.
    if ((a == null) || (b == null)) return false;
    if ((a.getNamespaceURI() == null) && (b.getNamespaceURI() == null)) {
      return true;
    }

    if ((a.getNamespaceURI() != null) && a.getNamespaceURI().equals(b.getNamespaceURI())) {
      return true;
    }

    return false;
  }

  public XSElementDeclaration getElementDeclaration(Node node) {
    if (node == null || node instanceof Document) return null;

    XSDDescription grammarDescription = new XSDDescription();

    // XXX: Keep a DOM index that indexes the elements?
    List nodePath = new LinkedList();

    // Sometimes the client gives us text nodes, if so we should just
    // look at the parentNode use this one.
    if (node instanceof Text) {
      node = node.getParentNode();
      if (node == null) {
        return null;
      }
    }

    if (node instanceof Attr) {
      node = ((Attr)node).getOwnerElement();
    }

    // Backport the node path to include all the parent nodes.
    Node parent = node.getParentNode();
    // The path stops at the first ancestor in another namespace. The root of a foreign subtree is
    // therefore resolved as a global element of its own schema.
    while ((parent != null) && (!(parent instanceof Document)) &&
      namespacesMatch(parent, node)) {
      nodePath.add(0, parent);
      parent = parent.getParentNode();
    }

    // Now add the node itself.
    nodePath.add(node);


    XSElementDeclaration currentDeclaration = null;
    // Start at the topmost parent node and traverse its parent path down to this node.
    for (Iterator i = nodePath.iterator(); i.hasNext(); ) {
      node = (Node) i.next();
      grammarDescription.setTargetNamespace(node.getNamespaceURI());

      XSGrammar grammar = (XSGrammar)grammarPool.getGrammar(
        grammarDescription);

      if (grammar == null) {
        if (log.isDebugEnabled()) {
          log.debug("Failed to find XSD for namespace: " + node.getNamespaceURI());
        }
        return null;
      }

      XSModel model = grammar.toXSModel();

      if (model == null) {
        log.debug("Model was null.");
        return null;
      }

      if (currentDeclaration == null) {
        // Document element.
        String ns = "";
        if (node.getNamespaceURI() != null) {
          ns = node.getNamespaceURI();
        }
        currentDeclaration = model.getElementDeclaration(node.getLocalName(),
          ns);
      } else {

        XSTypeDefinition nodeTypeDecl = currentDeclaration.getTypeDefinition();
        // complex type
        if (nodeTypeDecl.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE) {

          //Walk model tree.
          XSParticle particle = ((XSComplexTypeDefinition)nodeTypeDecl).getParticle();
          if (particle == null) {
            log.debug("Particle is null.");
            currentDeclaration = null;
          } else if (particle.getTerm() instanceof  org.apache.xerces.xs.XSWildcard) {
            // Under a wildcard, the next node on the path has no parent declaration and is looked
            // up as a global element in its own namespace's grammar.
            currentDeclaration = null;
            continue;
          } else {
            currentDeclaration = findElementDeclaration(node, particle);
          }
        } else {
          // Must be a simple type declaration... element not valid for it to be present here.
          currentDeclaration = null;
        }
      }
      if (currentDeclaration == null) {
        return null;
      }
    }

    return currentDeclaration;
  }

  protected XSParticle getParticle2(Node node) {
    if (node == null) {
      log.error("Attempted to find particle for null node.");
      return null;
    }

    XSDDescription grammarDescription = new XSDDescription();

    // XXX: Keep a DOM index that indexes the elements?
    List nodePath = new LinkedList();

    if (node instanceof Text) {
      node = node.getParentNode();
    }
    if (node instanceof Attr) {
      node = ((Attr)node).getOwnerElement();
    }

    // Backport the node path to include all the parent nodes.
    Node parent = node.getParentNode();
    // Unlike getElementDeclaration, this path runs through every namespace up to the document
    // element.
    while ((parent != null) && (!(parent instanceof Document))) {
      nodePath.add(0, parent);
      parent = parent.getParentNode();
    }

    // Now add the node itself.
    nodePath.add(node);

    XSElementDeclaration currentDeclaration = null;
    // Start at the topmost parent node and traverse its parent path down to this node.
    for (Iterator i = nodePath.iterator(); i.hasNext(); ) {
      node = (Node) i.next();
      grammarDescription.setTargetNamespace(node.getNamespaceURI());

      XSGrammar grammar = (XSGrammar)grammarPool.getGrammar(
        grammarDescription);

      if (grammar == null) {
        if (log.isDebugEnabled()) {
          log.debug("Failed to find XSD for namespace: " + node.getNamespaceURI());
        }

        return null;
      }

      XSModel model = grammar.toXSModel();

      if (model == null) {
        log.debug("Failed to convert grammar to model.");
        return null;
      }

      if (currentDeclaration == null) {
        // Document element.
        String ns = "";
        if (node.getNamespaceURI() != null) {
          ns = node.getNamespaceURI();
        }
        currentDeclaration = model.getElementDeclaration(node.getLocalName(),
         ns);
      } else {

        XSTypeDefinition nodeTypeDecl = currentDeclaration.getTypeDefinition();
        // complex type
        if (nodeTypeDecl.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE) {

          //Walk model tree.
          XSParticle particle = ((XSComplexTypeDefinition)nodeTypeDecl).getParticle();
          if (particle == null) {
            currentDeclaration = null;
          } else if (particle.getTerm() instanceof  org.apache.xerces.xs.XSWildcard) {
            currentDeclaration = null;
            continue;
          } else if (node == nodePath.get(nodePath.size() - 1)) {
            return findParticle(node, particle);
          } else {
            currentDeclaration = findElementDeclaration(node, particle);
          }
        } else {
          // Must be a simple type declaration... element not valid for it to be present here.
          currentDeclaration = null;
        }
      }
      if (currentDeclaration == null) {
        return null;
      }
    }

    // If we have traversed the path and never found the node, something is wrong.
    return null;
  }

  /**
   * Searches model groups depth-first and returns the particle of the first matching element
   * declaration. A wildcard particle matches any target.
   */
  private XSParticle findParticle(Node target, XSParticle particle) {
    if (particle == null) return null;
    XSTerm term = particle.getTerm();

    if (term instanceof org.apache.xerces.xs.XSModelGroup) {
      XSModelGroup group = (XSModelGroup)term;
      XSObjectList groupParticles = group.getParticles();

      // Check each particle for the node.
      for (int i=0; i < groupParticles.getLength(); i++) {
        XSParticle subParticle = (XSParticle)groupParticles.item(i);
        XSElementDeclaration decl = findElementDeclaration(target, subParticle);
        if (decl != null) {
          if (matchesDeclaration(target, decl)) {
            return subParticle;
          }
        } else {
          // Find the element within the subgroup.
          XSParticle test = findParticle(target, subParticle);
          if (test != null) {
            return test;
          }
        }
      }
    } else if (term instanceof XSWildcard) {
      return particle;
    }

    return null;
  }

  /**
   * Element terms match by local name and namespace, and a wildcard gives null. A model group is
   * searched through findParticle.
   */
  private XSElementDeclaration findElementDeclaration(Node target, XSParticle particle) {
    if (particle == null) return null;
    XSTerm term = particle.getTerm();

    if (term instanceof  org.apache.xerces.xs.XSElementDeclaration) {
      XSElementDeclaration decl = (XSElementDeclaration)term;

      if (matchesDeclaration(target, decl)) {
        return decl;
      } else {
        return null;
      }
    } else if (term instanceof XSWildcard) {
      log.debug("Term is wildcard.");
      return null;
    }

    return findElementDeclaration(target, findParticle(target, particle));
  }

  public static boolean matchesDeclaration(Node target, XSElementDeclaration decl) {
    if ((decl != null) &&
      (target != null)) {
      // A null namespace on one side only equals a null namespace on the other.
      if (decl.getName().equals(target.getLocalName())) {
        if ((target.getNamespaceURI() == null && decl.getNamespace() == null) ||
          (target.getNamespaceURI() != null && target.getNamespaceURI().equals(decl.getNamespace()))) {
          return true;
        }
      }
    }

    return false;
  }

  public void normalizeDocument() {
    commandHandler.dispatchCommandEvent(new CommandEvent(this, 214, null, -1));

    // Validation settings are reapplied before each normalization, with events fired before and
    // after it.
    configureValidation();

    document.normalizeDocument();
    
    commandHandler.dispatchCommandEvent(new CommandEvent(this, 226, null, -1));
  }
  
  /**
   * Creates an element of the specified namespace and name.  If the namespace
   * is the same as the parent's namespace the parent's prefix is used.
   * 
   * The element is temporarily added to the parent and removed again before it is returned.
   * 
   * @param namespace The namespace of the element to create.  Null if the element is within no new namespace.
   * @param qName The name of the element to create.
   * @param parent The parent the element is created for.
   */
  public Element createElement2(String namespace, String qName, Node parent) {
    // Reverse the seriailzation algorithm for namespaced elements.
    if ((parent.getNamespaceURI() != null) && (parent.getNamespaceURI().equals(namespace))) {
      // The parent's prefix is reused: a parent "x:doc" in the same namespace turns "item" into
      // "x:item". A name starting with ":" is not treated as prefixed.
      String parentNodeName = parent.getNodeName();
      if ((parentNodeName != null) && (parentNodeName.indexOf(":") > 0)) {
        qName = parentNodeName.substring(0, parentNodeName.indexOf(":") + 1) + qName;
      }
    }
    
    Element node = document.createElementNS(namespace, qName);
    // The id is set and indexed before the node is attached, because setTimestamp finds the schema
    // type through the index.
    node.setAttributeNS(null,"ephoxid", nextLorvoriaId());
    indexNode(node);
    
    // The node path is traversed for various purposes.  The node must be added to the tree
    // so that path movement functions correctly.
    parent.appendChild(node);
    
    setTimestamp(node);
    
    // Remove the node, it will be added via edit application.
    parent.removeChild(node);

    return node;
  }

  /**
   * Creates an attribute of the specified namespace and name and registers it under the parent's ID.
   * If the namespace is the same as the parent's namespace the parent's prefix is used.
   * 
   * The attribute is not added to the parent.
   * 
   * @param namespace The namespace of the attribute to create.  Null if the attribute is in no namespace.
   * @param qName The name of the attribute to create.
   * @param parent The parent of the attribute.
   */
  public Attr createAttribute(String namespace, String qName, Node parent) {
    if ((parent.getNamespaceURI() != null) && (parent.getNamespaceURI().equals(namespace))) {
      String parentNodeName = parent.getNodeName();
      if ((parentNodeName != null) && (parentNodeName.indexOf(":") > 0)) {
        qName = parentNodeName.substring(0, parentNodeName.indexOf(":") + 1) + qName;
      }
    }

    Attr attr = document.createAttributeNS(namespace, qName);
    attr.setNodeValue("");

    String parentId = getLorvoriaId(parent);
    // Registered under the same "ownerId@name" key shape that getLorvoriaId produces.
    registerNode(attr, parentId + "@" + attr.getName());
    
    return attr;
  }

  /**
   * Adds the required elements and attributes to the element and any required children of that element.
   */
  public void populateElement(Element node) {
    // Recurses through the required children, giving each its attributes and children. An optional
    // attribute with a default or fixed value is still created and gets that value.
    XSElementDeclaration decl = getElementDeclaration(node);
    Collection attrs = NodePositioner.getAttributeUses(decl);

    for (Iterator attrIterator = attrs.iterator(); attrIterator.hasNext();) {

      XSAttributeUse attrUse = (XSAttributeUse)attrIterator.next();

      XSAttributeDeclaration attrDecl = attrUse.getAttrDeclaration();
      if (attrUse.getRequired() ||
        ((attrUse.getConstraintType() == XSConstants.VC_DEFAULT ||  
          attrUse.getConstraintType() == XSConstants.VC_FIXED) &&
          attrUse.getConstraintValue() != null)) {
        // Create and set the attribute.
        Attr attr = createAttribute(attrDecl.getNamespace(), attrDecl.getName(), node);
        node.setAttributeNodeNS(attr);
        indexNode(attr);
        
        setTimestamp(attr);

        if ((attrUse.getConstraintType() == XSConstants.VC_DEFAULT ||  
          attrUse.getConstraintType() == XSConstants.VC_FIXED) &&
          attrUse.getConstraintValue() != null){
          try {
            attr.setNodeValue(attrUse.getConstraintValue());
          } catch (Exception e) {
            log.error("Failed to set default value.", e);
          }
        }
      }
    }

    Collection childElementDecls = NodePositioner.getChildElementDeclarations(decl);
    for (Iterator childDecls = childElementDecls.iterator(); childDecls.hasNext();) {
      XSElementDeclaration childDecl = (XSElementDeclaration)childDecls.next();

      Element child = createElement2(childDecl.getNamespace(), childDecl.getName(), node);
      node.appendChild(child);

      populateElement(child);
    }
  }

   /**
    * Sets the current time on the provided node if its schema type is derived from xs:time.
    */
   private void setTimestamp(Node node) {
     // The type is found through the index, so the node must be indexed and attached. For example,
     // 123 ms past 14:05:09 UTC gives "14:05:09.123Z". An element gets the time as an appended
     // text child, an attribute as its value.
     XSTypeDefinition type  = getTypeForId(getLorvoriaId(node));

     if ((type instanceof XSSimpleTypeDefinition) &&
       isDerivedFrom((XSSimpleTypeDefinition)type, "time")) {
      // Set the timestamp.
      SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS'Z'");
      java.util.TimeZone tz = java.util.TimeZone.getTimeZone("Z"); // UTC
      df.setTimeZone(tz);

      // The value must be in GMT, we append the Z to indicate that without providing proper timezone info.
      String time = df.format(new Date());

      if (node instanceof Element) {
        node.appendChild(node.getOwnerDocument().createTextNode(time));
      } else {
        node.setNodeValue(time);
      }
     }        
        
   }
   
   protected void createRootNode() {
     Collection rootCandidates = NodePositioner.getRootElements(grammarPool);

     if (rootCandidates.size() > 0) {
       // Add the root node to the document.
       XSElementDeclaration decl = (XSElementDeclaration)rootCandidates.iterator().next();
       Element root = createElement2(decl.getNamespace(), decl.getName(), document);
       document.appendChild(root);

       // Populate all required nodes.
       populateElement(root);

       if (log.isDebugEnabled()) {
         log.debug("Created root node: " + root);
       }
     } else {
       log.error("Could not find a valid root node.");
     }
   }

  /**
   * Gets the next Lorvoria ID that is not already in the node index.
   *
   * @return The next unique ID.
   */
  public String nextLorvoriaId() {
    // The counter only grows, and ids already in the index are skipped. For example, counter 5
    // with "lorvoriaID5" present returns "lorvoriaID6" and leaves the counter at 7. Ids are unique only
    // against the current index.
    String id = "lorvoriaID" + idCounter;
    idCounter++;
    while (nodeById.containsKey(id)) {
      id = "lorvoriaID" + idCounter;
      idCounter++;
    }

    return id;
  }

  public void addActionListener(ActionListener l, String actionCommand) {
    listenerActions.put(l, actionCommand.intern());
  }
  public void removeActionListener(ActionListener l) {
    listenerActions.remove(l);
  }

  protected void fireNodeValueChanged(String actionCommand) {
    // Live XPath fields that depend on the node, its owner or their ancestors show the new value.
    model.reevaluateForNode((Node)nodeById.get(actionCommand));
    model.reevaluateForNode(getElementById(actionCommand));
    String interned = actionCommand.intern();
    ActionEvent e = null;
    for (Iterator i = listenerActions.keySet().iterator(); i.hasNext();) {
      ActionListener l = (ActionListener)i.next();
      // Commands are interned when added, so == on the interned id selects the matching listeners.
      // One event object is shared by all listeners notified.
      if (listenerActions.get(l) == interned) {
        if (e == null) {
          e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "nodeValueChanged");
        }
        l.actionPerformed(e);
      }
    }
  }

  public void setNodeValue(String id, String xhtml) {
    Node node = getNodeById(id);
    
    // The first branch handles known nodes and ids without "#1". The second handles a missing text
    // node: the value goes into the parent's first child when that is Text, otherwise into a new
    // text child.
    if (((node != null) && (node.getParentNode() != null)) || (id.indexOf("#1") < 0)) {
      if (node != null) {
        // An empty value removes the text node and its index entry rather than leaving an empty
        // text node.
        if ((xhtml.equals("")) &&
            (node instanceof Text)) {
          // For empty text nodes remove them, they will be recreated as needed.
          node.getParentNode().removeChild(node);
          nodeById.remove(id);        
        } else {
          node.setNodeValue(xhtml);
        }

        fireNodeValueChanged(id);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Could not find node to update: " + id);
        }
      }
    } else {
      Node parent = getNodeById(id.substring(0, id.indexOf("#1")));

      if (parent != null) {
        if ((parent.getChildNodes().getLength() > 0) &&
          (parent.getChildNodes().item(0) instanceof Text)) {
          // Use the existing Text node.
          Node text = parent.getChildNodes().item(0);
          text.setNodeValue(xhtml);
          indexNode(text);
        }else{
          // Add a new text node.
          Text text = parent.getOwnerDocument().createTextNode(xhtml);
          parent.appendChild(text);
          indexNode(text);
        }
        
        fireNodeValueChanged(id);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Could not find node to update: " + id);
        }
      }
    }
  }
  public void setXhtmlContent(String id, String xhtml) {

    Document fragment = parser.parse(new DOMInputImpl(null, null, null, new StringReader(xhtml), null));
    Element root = fragment.getDocumentElement();

    // Take the child nodes of the parsed fragment and place them into the target element.
    Element target = (Element)getNodeById(id);

    if (target != null) {
      Node body = null;
      // The fragment must have a body directly under its root element, and only the children of
      // that body are copied.
      NodeList topLevel = root.getChildNodes();
      
      for (int i=0; i < topLevel.getLength(); i++) {
        if ("body".equalsIgnoreCase(topLevel.item(i).getNodeName())) {
          body = topLevel.item(i);
          break;
        }
      }
      
      if (body == null) {
        log.error("Could not find body to set XHTML from.");
        return;
      }

      // Remove the original contents of the target.
      while (target.getChildNodes().getLength() > 0) {
        target.removeChild(target.getFirstChild());
      }
      
      // If it is an element, we should strip namespaces and any attributes that are related
      // to the editor.
      NodeList children = body.getChildNodes();
      for (int i=0; i < children.getLength(); i++) {
        Node child = children.item(i);
        
        if (child instanceof Element) {
          // Editor attributes are stripped only from top-level elements; nested elements keep
          // theirs.
          Element childElement = (Element)child;
          childElement.removeAttribute("xmlns");
          childElement.removeAttribute("contenteditable");
          childElement.removeAttribute("elementname");
          childElement.removeAttribute("istext");
          childElement.removeAttribute("xsi");
        }
        
        // Nodes are imported because the parsed fragment belongs to another document.
        target.appendChild(document.importNode(child, true));
      }
      
      getModel().reevaluateForNode(target);
      
      fireNodeValueChanged(id);
    } else {
      log.error("Failed to update XHTML Content.  Could not find node: " + id);
    }
  }
  
  public void flushEntityCache() {
    // Clears resolved entities, grammars and compiled stylesheets, then revalidates, so the next
    // load fetches everything again.
    log.info("Flushing Entity Cache.  This is generally bad for performance.");
    entityResolver.clearCache();
    grammarPool.clear();
    stylesheetCache.clear();

    normalizeDocument();
  }
  
  public void flushCaches() {
    model.clear();
  }

  /**
   * Return `true` if the type is derived from the named XML Schema type
   * by any derivation method.
   */
  public static boolean isDerivedFrom(XSSimpleTypeDefinition type, String targetName) {
    return type.derivedFrom("http://www.w3.org/2001/XMLSchema",
        targetName, (short)31);
  }

  public XPathManager getModel() {
    return model;
  }
  
  /**
   * Applies the stylesheet to the document and writes the result to the provided output stream.
   */
  public void writeTo( java.io.OutputStream out ) throws javax.xml.transform.TransformerConfigurationException, javax.xml.transform.TransformerException{
    // The stylesheet is fetched and compiled on every call; stylesheetCache is not used here.
    String strxsl = getStylesheet();
    
    // Compile the stylesheet and run it on the document, writing to the stream.
    xsltCompiler.newTemplates( new javax.xml.transform.stream.StreamSource( new StringReader( strxsl ) ) ).newTransformer().transform(
        new javax.xml.transform.dom.DOMSource(document), new javax.xml.transform.stream.StreamResult(out));
  }
  
  /**
   * Serialize a node to text.
   */
  public String serialize(Node target) {
    try {
      org.apache.xml.serialize.DOMSerializerImpl ser = new org.apache.xml.serialize.DOMSerializerImpl();
      // Default attribute values are written out rather than dropped.
      ser.setParameter("discard-default-content", Boolean.FALSE);
      // The rendering is read as HTML, where an XML declaration would show as text.
      ser.setParameter("xml-declaration", Boolean.FALSE);
        
      // A null target serializes the whole source document, and any failure gives "".
      if (target == null) return ser.writeToString(document);
      else return ser.writeToString(target);
    } catch (Throwable t) {
      log.error("Failed to serialize node.", t);
      return "";
    }
  }
}
