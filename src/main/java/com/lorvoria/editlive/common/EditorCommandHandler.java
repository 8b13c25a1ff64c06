package com.lorvoria.editlive.common;

import com.lorvoria.editlive.java2.ContentUtils;
import com.lorvoria.editlive.java2.editor.EPane;
import com.lorvoria.editlive.java2.editor.actions.ActionHandler;
import com.lorvoria.editlive.java2.editor.html.EditorFlags;
import com.lorvoria.editlive.java2.editor.xml.XmlDocumentManager;
import com.lorvoria.editlive.java2.editor.xml.ui.XmlPane;
import com.lorvoria.editlive.java2.registry.AbstractRegistry;
import com.lorvoria.editlive.registry.Registry;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The hub of one editor: it holds the configuration, the targets that receive command events,
 * the pane, the action handler and the XML manager, and it dispatches every command event.
 */
public class EditorCommandHandler
{
    private static final Log log = LogFactory.getLog(EditorCommandHandler.class);

    /** Markers at index 1 of a saved tab state. */
    public static final Object SOURCE_TAB = new Object();
    public static final Object HTML_TAB = new Object();

    /** Major version of the editor; the rich clipboard paths need 4 and word import. */
    public static int version = 2;
    public static boolean wordImportEnabled = false;
    public static boolean disableProgressText = false;

    /** The trial runs this many days from the first build on the machine. */
    public static final int TRIAL_DAYS = 30;
    /** Registry key under which the start of the trial is recorded (milliseconds). */
    public static final String TRIAL_KEY = "editorTrialStart";

    private Config config;
    private URL documentBase;
    private String baseUri = "";
    private List targets = new ArrayList();
    private EPane editorPane;
    private ActionHandler actionHandler;
    private XmlDocumentManager xmlManager;
    private Map views = new HashMap();
    private Map elementSources = new HashMap();
    private List registeredObjects = new ArrayList();
    private Object[] stylesheetSource;
    private List tabs = new ArrayList();
    private Object[] currentTab;
    private boolean modified = false;
    private Boolean expired;
    private int progress = 0;

    public EditorCommandHandler()
    {
    }

    // ------------------------------------------------------------------ configuration

    public void configure(Document document, URL base)
    {
        documentBase = base;
        config = new Config(document);
        tabs.clear();
        // An XML editor has a tab per view (xmlEditor/view with name and stylesheet) in place of
        // the HTML tab; the tab's array is also the view's stylesheet source.
        for (Iterator i = getConfiguration().getList("xmlEditor").iterator(); i.hasNext();)
        {
            Hashtable t = (Hashtable) i.next();
            if ("view".equals(t.get("XMLID")) && t.get("stylesheet") != null)
            {
                tabs.add(new Object[] {t.get("name"), t.get("stylesheet"), Boolean.TRUE});
            }
        }
        stylesheetSource = tabs.isEmpty() ? null : (Object[]) tabs.get(0);
        if (tabs.isEmpty()) tabs.add(new Object[] {"html", HTML_TAB, Boolean.FALSE});
        if (isSourceEnabled())
        {
            tabs.add(new Object[] {"source", SOURCE_TAB, Boolean.FALSE});
        }
        currentTab = (Object[]) tabs.get(0);
    }

    public void configureFromXml(String xml, URL base) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        configure(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))), base);
    }

    public void configureFromUrl(String url, URL base) throws Exception
    {
        URL u = new URL(base, url);
        InputStream in = u.openStream();
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            configure(factory.newDocumentBuilder().parse(in, u.toString()), base);
        }
        finally
        {
            in.close();
        }
    }

    /** The configuration that was loaded; an empty one before configure. */
    public Config getConfiguration()
    {
        if (config == null)
        {
            config = new Config(null);
        }
        return config;
    }

    /** True when a configuration was loaded. */
    public boolean isAvailable()
    {
        return config != null && config.root != null;
    }

    public boolean isSourceEnabled()
    {
        return !"false".equalsIgnoreCase(getConfiguration().getProperty("sourceEditor.enabled"));
    }

    // ------------------------------------------------------------------ trial

    /**
     * The editor is a 30 day trial counted from the first build on the machine. The first call
     * records the start in the Registry; if it can be neither read nor recorded, the editor
     * counts as expired.
     */
    public boolean isExpired()
    {
        if (expired == null)
        {
            expired = Boolean.valueOf(isTrialOver(new Registry(), System.currentTimeMillis()));
        }
        return expired.booleanValue();
    }

    static boolean isTrialOver(AbstractRegistry registry, long now)
    {
        try
        {
            String start = registry.getProperty2(TRIAL_KEY);
            if (start.equals(""))
            {
                registry.setProperty(TRIAL_KEY, String.valueOf(now));
                return false;
            }
            return now - Long.parseLong(start.trim()) > TRIAL_DAYS * 24L * 60 * 60 * 1000;
        }
        catch (Exception e)
        {
            log.error("Failed to read or record the trial start.", e);
            return true;
        }
    }

    // ------------------------------------------------------------------ dispatch

    public void addActionTarget(ActionTarget target)
    {
        targets.add(target);
    }

    /**
     * Sends the event to the targets in the order they were added; the first target that marks
     * it handled stops it. Otherwise the editor pane handles it itself.
     */
    public void dispatchCommandEvent(CommandEvent event)
    {
        Object[] list = targets.toArray();
        for (int i = 0; i < list.length; i++)
        {
            ((ActionTarget) list[i]).handleEvent(event);
            if (event.isHandled())
            {
                return;
            }
        }
        if (editorPane != null)
        {
            editorPane.handleEvent(event);
        }
    }

    public ActionHandler getActionHandler()
    {
        if (actionHandler == null)
        {
            actionHandler = new ActionHandler(this);
        }
        return actionHandler;
    }

    public void registerObject(Object object)
    {
        registeredObjects.add(object);
    }

    /** The host objects registered with registerObject, such as the page's script bridge. */
    public List getRegisteredObjects()
    {
        return registeredObjects;
    }

    // ------------------------------------------------------------------ custom tag views

    /**
     * Registers a view class for a custom tag: type 1 is a block tag, 2 an inline tag. The kit's
     * view factory builds the view with its (Element, Object) constructor and initArg.
     */
    public void runCommand(String tag, int type, String viewClassName, Object initArg)
    {
        EditorFlags.createTag(tag.toLowerCase(), type == 1);
        views.put(tag.toLowerCase(), new Object[] {new Integer(type), viewClassName, initArg});
    }

    /** Tag name to {Integer type, view class name, init argument}. */
    public Map getViews()
    {
        return views;
    }

    // ------------------------------------------------------------------ pane and document

    /** The pane, created on first use: an XmlPane when the configuration names a schema and a view. */
    public EPane getEditorPane()
    {
        if (editorPane == null)
        {
            editorPane = getStylesheetSource() != null && (getSchemaLocation() != null || !getSchemas().isEmpty()) ? new XmlPane(this) : new EPane(this);
        }
        return editorPane;
    }

    /** The text being edited: the edited XML in an XmlPane, the source view's text in source mode. */
    public String getDocumentHtml()
    {
        return getEditorPane().getXmlText();
    }

    public void insertHtml(String html, int pos)
    {
        getEditorPane().insertHtml(html, pos);
    }

    public int getCaretPosition()
    {
        return getEditorPane().getHTMLPane().getCaretPosition();
    }

    public String getBaseUri()
    {
        return baseUri;
    }

    public void setBaseUri(String baseUri)
    {
        this.baseUri = baseUri == null ? "" : baseUri;
    }

    public URL getBaseURL()
    {
        try
        {
            if (baseUri != null && !baseUri.equals(""))
            {
                return new URL(documentBase, baseUri);
            }
        }
        catch (Exception e)
        {
            log.debug("Base URI is not a URL: " + baseUri);
        }
        return documentBase;
    }

    public URL getDocumentBase()
    {
        return documentBase;
    }

    public boolean isDirty()
    {
        return modified;
    }

    public void setModified(boolean modified)
    {
        this.modified = modified;
    }

    /** Called when an embedded component changed the document. */
    public void componentChanged(Object component)
    {
        setModified(true);
    }

    public Object getContentFilter()
    {
        return null;
    }

    public String getProductName()
    {
        String name = getConfiguration().getProperty("productName");
        return name != null ? name : "Lorvoria";
    }

    public Map getElementSources()
    {
        return elementSources;
    }

    public Collection getTextComponents()
    {
        List list = new ArrayList();
        list.add(getEditorPane().getHTMLPane());
        return list;
    }

    public String getDocumentPath()
    {
        return baseUri;
    }

    public void advanceProgress(int amount)
    {
        progress += amount;
        if (!disableProgressText)
        {
            log.debug("Progress: " + progress);
        }
    }

    // ------------------------------------------------------------------ spelling

    /** The custom dictionary's words, one a line, kept in the Registry under this key. */
    public static final String DICTIONARY_KEY = "customDictionary";

    public Vector getCustomDictionaryWords()
    {
        Vector words = new Vector();
        try
        {
            String list = new Registry().getProperty2(DICTIONARY_KEY);
            for (StringTokenizer st = new StringTokenizer(list, "\n"); st.hasMoreTokens();)
            {
                words.add(st.nextToken());
            }
        }
        catch (Exception e)
        {
            log.warn("Failed to read the custom dictionary: " + e);
        }
        return words;
    }

    public void addCustomDictionaryWord(String word)
    {
        Vector words = getCustomDictionaryWords();
        if (!words.contains(word))
        {
            StringBuffer list = new StringBuffer();
            for (int i = 0; i < words.size(); i++)
            {
                list.append(words.get(i)).append('\n');
            }
            try
            {
                new Registry().setProperty(DICTIONARY_KEY, list.append(word).toString());
            }
            catch (Exception e)
            {
                log.warn("Failed to store the custom dictionary word " + word + ": " + e);
            }
        }
    }

    // ------------------------------------------------------------------ XML editing

    public XmlDocumentManager getXmlManager()
    {
        if (xmlManager == null)
        {
            xmlManager = new XmlDocumentManager(this);
        }
        return xmlManager;
    }

    /** Whitespace-separated schema locations (xmlEditor/@schemaLocation). */
    public String getSchemaLocation()
    {
        return getConfiguration().getProperty("xmlEditor.schemaLocation");
    }

    /** Inline schema texts (the text of each xmlEditor/schema element). */
    public List getSchemas()
    {
        List list = new ArrayList();
        Vector v = getConfiguration().getList("xmlEditor");
        for (Iterator i = v.iterator(); i.hasNext();)
        {
            Hashtable t = (Hashtable) i.next();
            if ("schema".equals(t.get("XMLID")) && t.get("text") != null)
            {
                list.add(t.get("text"));
            }
        }
        return list;
    }

    public String getEncoding()
    {
        return getConfiguration().getProperty("xmlEditor.encoding");
    }

    /**
     * {label, URL or stylesheet text, Boolean download}; the same array each time, since it is
     * also a cache key. Read from xmlEditor/@stylesheet (a URL) when not set.
     */
    public Object[] getStylesheetSource()
    {
        if (stylesheetSource == null)
        {
            String url = getConfiguration().getProperty("xmlEditor.stylesheet");
            if (url != null)
            {
                stylesheetSource = new Object[] {"xslt", url, Boolean.TRUE};
            }
        }
        return stylesheetSource;
    }

    /** A view's stylesheet; its tab becomes the current tab. */
    public void setStylesheetSource(Object[] source)
    {
        stylesheetSource = source;
        if (tabs.contains(source)) currentTab = source;
    }

    public Object getConnectionSettings()
    {
        return null;
    }

    /** The tab shown now: {label, HTML_TAB, SOURCE_TAB or a stylesheet source, ...}. */
    public Object getCurrentTabId()
    {
        return currentTab;
    }

    /** The state of tab i, or null past the last tab. */
    public Object getSavedState(int i)
    {
        return i >= 0 && i < tabs.size() ? tabs.get(i) : null;
    }

    public void restoreState(Object[] tab)
    {
        currentTab = tab;
    }

    public void clearEdits()
    {
        setModified(false);
    }

    // ------------------------------------------------------------------ statics

    /** The charset named in the XML declaration, or UTF-8. */
    public static String detectEncoding(String xml)
    {
        if (xml != null && xml.startsWith("<?xml"))
        {
            int end = xml.indexOf("?>");
            int at = xml.indexOf("encoding");
            if (at > 0 && at < end)
            {
                int q = at + 8;
                while (q < end && xml.charAt(q) != '"' && xml.charAt(q) != '\'') q++;
                int close = q + 1 < end ? xml.indexOf(xml.charAt(q), q + 1) : -1;
                if (close > q)
                {
                    return xml.substring(q + 1, close).trim();
                }
            }
        }
        return "UTF-8";
    }

    /** Appends the text escaped for a double-quoted script string. */
    public static void appendEscaped(String text, StringBuffer sb)
    {
        sb.append(ContentUtils.escape(text));
    }

    /**
     * Reads the configuration DOM. Paths are dotted names from below the root; a segment matches
     * an element's tag or its name attribute. Sections the file lacks give empty lists.
     */
    public static class Config
    {
        private final Element root;

        Config(Document document)
        {
            root = document != null ? document.getDocumentElement() : null;
        }

        /** The element at the dotted path, or null. */
        public Node getNode(String path)
        {
            if (root == null) return null;
            Element e = root;
            String[] parts = path.split("\\.");
            for (int i = 0; i < parts.length && e != null; i++)
            {
                e = child(e, parts[i]);
            }
            return e;
        }

        /** The child of the element at path whose tag or name attribute is name, or null. */
        public Node getNode(String path, String name)
        {
            // First the element of the path's last tag that has the name among its siblings, as
            // "toolbars.tlbFormat.toolbarComboBox", "tlbFace" asks for.
            int dot = path.lastIndexOf('.');
            Node siblings = dot < 0 ? root : getNode(path.substring(0, dot));
            NodeList list = siblings == null ? null : siblings.getChildNodes();
            for (int i = 0; list != null && i < list.getLength(); i++)
            {
                if (list.item(i) instanceof Element && path.substring(dot + 1).equals(((Element) list.item(i)).getTagName())
                        && name.equals(((Element) list.item(i)).getAttribute("name")))
                {
                    return list.item(i);
                }
            }
            Node parent = getNode(path);
            return parent == null ? null : child((Element) parent, name);
        }

        /** One table per element child of the element at path (attributes, XMLID and text). */
        public Vector getList(String path)
        {
            Vector list = new Vector();
            Node parent = getNode(path);
            if (parent != null)
            {
                NodeList children = parent.getChildNodes();
                for (int i = 0; i < children.getLength(); i++)
                {
                    if (children.item(i) instanceof Element)
                    {
                        list.add(toTable((Element) children.item(i)));
                    }
                }
            }
            return list;
        }

        /** An attribute given as element.attribute (or path.to.element.attribute), or null. */
        public String getProperty(String key)
        {
            int dot = key.lastIndexOf('.');
            Node n = dot < 0 ? root : getNode(key.substring(0, dot));
            if (!(n instanceof Element)) return null;
            String attr = key.substring(dot + 1);
            return ((Element) n).hasAttribute(attr) ? ((Element) n).getAttribute(attr) : null;
        }

        private static Element child(Element parent, String name)
        {
            NodeList children = parent.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node n = children.item(i);
                if (n instanceof Element && (name.equals(((Element) n).getTagName()) || name.equals(((Element) n).getAttribute("name"))))
                {
                    return (Element) n;
                }
            }
            return null;
        }

        private static Hashtable toTable(Element e)
        {
            Hashtable t = new Hashtable();
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++)
            {
                t.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
            }
            t.put("XMLID", e.getTagName());
            String text = e.getTextContent().trim();
            if (!text.equals("") && !t.containsKey("text"))
            {
                t.put("text", text);
            }
            return t;
        }
    }
}
