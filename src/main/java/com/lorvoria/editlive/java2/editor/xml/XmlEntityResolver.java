/*
 * Resolves entity, schema and stylesheet references for SAX, Xerces XNI, DOM Level 3 LS and JAXP
 * transformer callers. Each entry point turns the requested id into an absolute URL, using baseUrl
 * when the id has no colon. It then returns content from a static cache, or loads it with
 * RemoteConfigLoader inside a privileged block and caches it. The cache is shared by every
 * instance and keyed by resolved URL; cacheResource fills it directly and clearCache empties it. A
 * null result tells the caller no content was found. resolveEntity(XMLResourceIdentifier) and
 * resolveResource both delegate to resolveInputSource.
 */
package com.lorvoria.editlive.java2.editor.xml;

import com.lorvoria.editlive.java2.ContentUtils;
import com.lorvoria.editlive.java2.net.RemoteConfigLoader;

import java.io.IOException;
import java.io.StringReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DOMInputImpl;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Resolves entities relative to the configured base url.
 */
public class XmlEntityResolver implements LSResourceResolver, EntityResolver, XMLEntityResolver, javax.xml.transform.URIResolver {
    private final static Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.XMLEntityResolver");
    // Keep an absolute url to contents map.
    private final static Map resourceCache = new HashMap();
    /**
     * Base for relative ids; it stays null until setBaseUrl is called and is passed unchanged to
     * ContentUtils.resolveUrl.
     */
    private String baseUrl;

    public javax.xml.transform.Source resolve(final String href, String base) throws javax.xml.transform.TransformerException {
        if (href == null) {
            return null;
        }

        String url = href;

        if (url.indexOf(":") < 0) {
            url = ContentUtils.resolveUrl(baseUrl, href);
        }

        final String resolvedUrl = url;

        final String xml;

        boolean cached = resourceCache.get(url) != null;

        if (cached) {
            xml = (String) resourceCache.get(url);
        } else {
            PrivilegedAction action =
                    new PrivilegedAction() {
                        public Object run() {
                            return new RemoteConfigLoader().load(resolvedUrl);
                        } // run()
                    }; // action = new PrivilegedAction()

            // Runs the load with this code's own permissions rather than being limited by the
            // callers on the stack.
            xml = (String) AccessController.doPrivileged(action);

            // Failed loads are not cached, so a later request for the same URL tries the load
            // again.
            if (xml != null) {
                resourceCache.put(url, xml);
            } // if
        } // if-else

        if (xml != null) {
            // The resolved URL becomes the source's system id.
            return new javax.xml.transform.stream.StreamSource(new StringReader(xml), resolvedUrl);
        } // if

        return null;
    }

    public InputSource resolveEntity(String publicId, String systemId) throws org.xml.sax.SAXException, IOException {

        log.debug("Request2: " + publicId + "  " + systemId);
        if (systemId == null) {
            return null;
        }

        String url = systemId;

        // Same resolve, cache and load steps as the transformer method, but the returned
        // InputSource carries no system id.
        if (url.indexOf(":") < 0) {
            url = ContentUtils.resolveUrl(baseUrl, systemId);
        }

        final String resolvedUrl = url;

        String xml;

        boolean cached = resourceCache.get(url) != null;

        if (cached) {
            xml = (String) resourceCache.get(url);
        } else {
            PrivilegedAction action =
                    new PrivilegedAction() {
                        public Object run() {
                            return new RemoteConfigLoader().load(resolvedUrl);
                        } // run()
                    }; // action = new PrivilegedAction()

            xml = (String) AccessController.doPrivileged(action);

            if (xml != null) {
                resourceCache.put(url, xml);
            } // if
        } // if-else

        if (xml != null) {
            return new InputSource(new StringReader(xml));
        } // if

        return null;
    }

    public XMLInputSource resolveInputSource(String publicId, final String systemIdentifier, String baseSystemIdentifier) {
        if (systemIdentifier == null) {
            return null;
        }
        String url = systemIdentifier;
        if (url.indexOf(":") < 0) {
            url = ContentUtils.resolveUrl(baseUrl, systemIdentifier);
        }
        final String resolvedUrl = url;
        String xml;
        if (resourceCache.get(url) != null) {
            xml = (String) resourceCache.get(url);
        } else {
            PrivilegedAction privAction = new PrivilegedAction() {
                public Object run() {
                    // Only this loader drops empty strings; the other two cache empty content and
                    // return it as found.
                    String result = new RemoteConfigLoader().load(resolvedUrl);
                    // Treat empty content as not found.
                    if (result != null && result.equals("")) {
                        result = null;
                    }
                    return result;
                }
            };

            xml = (String) AccessController.doPrivileged(privAction);
            if (xml != null) {
                resourceCache.put(url, xml);
            }
        }
        if (xml != null) {
            // The source records the resolved URL as its system id and has a null encoding, since
            // the character stream already holds decoded text.
            return new XMLInputSource(publicId, url, baseSystemIdentifier, new StringReader(xml), null);
        }
        return null;
    }

    public void clearCache() {
        // The map is static, so this empties the cache for every instance.
        resourceCache.clear();
    }

    public void cacheResource(String key, String resource) {
        // Lookups use the resolved absolute URL, so the key must be in that form for a later
        // request to hit it.
        resourceCache.put(key, resource);
    }

    public XMLInputSource resolveEntity(XMLResourceIdentifier resourceIdentifier) throws XNIException, IOException {
        // The result keeps the identifier's own ids and takes only the character stream from
        // resolveInputSource, which is given the literal system id as written.
        XMLInputSource result = new XMLInputSource(resourceIdentifier);
        XMLInputSource source = resolveInputSource(resourceIdentifier.getPublicId(), resourceIdentifier.getLiteralSystemId(), resourceIdentifier.getBaseSystemId());
        if (source == null) {
            return null;
        }
        result.setCharacterStream(source.getCharacterStream());
        return result;
    }

    /**
     * Resolves a resource through {@link #resolveInputSource}.
     */
    public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
        // Any exception, including one from loading, is logged at debug level and reported as no
        // resource.
        try {
            LSInput input = new DOMInputImpl(publicId, systemId, baseURI);
            XMLInputSource source = resolveInputSource(publicId, systemId, baseURI);
            if (source == null) {
                return null;
            }
            input.setCharacterStream(source.getCharacterStream());
            return input;
        } catch (Exception e) {
            log.debug("Failed to load resource.", e);
            return null;
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        // Affects only later resolutions; content already cached under URLs built from the old
        // base stays in the cache.
        this.baseUrl = baseUrl;
    }
}
