package com.lorvoria.editlive.java2.editor.content;

import com.lorvoria.editlive.java2.ContentUtils;
import com.lorvoria.editlive.java2.editor.EditorDocument;
import com.lorvoria.editlive.java2.editor.customtags.CustomTagIds;
import com.lorvoria.editlive.java2.editor.html.EditorFlags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sets and retrieves properties of elements for the custom properties dialog.
 * This is also used to handle operations on special tags, such as
 * scripts and custom tags.
 */
public class CustomProperties {

    /**
     * Logger to log warnings, errors, etc.  to.
     */
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.customactions.CustomProperties");

    /**
     * Tag contexts whose properties have been retrieved are put into this
     * map, keyed by their tag ID, until the properties are applied.
     */
    private static Map pendingTags = Collections.synchronizedMap(new HashMap());

    /**
     * Used to create unique tag IDs.
     */
    private static int tagCounter = 0;

    /**
     * Static helpers only; not instantiated.
     */
    private CustomProperties() {

    }

    /**
     * Returns the properties of the given element.  The map represents what
     * is displayed in the custom properties dialog.  If the given element is a
     * block-level tag, only its attributes are found.  If the given element
     * is an inline tag, its attributes are found, as well as all the element's
     * text content.
     * @param element The element whose properties you want to retrieve.
     * @return The properties of the given element.
     */
    public static Map getElementProperties(Element element, HTML.Tag tag) {

        // First retrieve all the attributes of the element.
        AttributeSet attr = element.getAttributes();
        if (tag != null) {
            // With a tag given, the properties come from that tag's attribute set nested inside
            // the element's attributes.
            attr = (AttributeSet) attr.getAttribute(tag);
        }
        String content = null;
        List validTags = new ArrayList();

        Map attributes = attributesToMap(attr, validTags);

        // If the element is a block-level element, then only its attributes
        // are wanted.  For instance, we don't want the entire contents of a
        // table if the table tag is the one we're looking at.
        if ((tag == null || tag.isBlock()) && ((HTML.Tag) attr.getAttribute(StyleConstants.NameAttribute)).isBlock()) {
            // Do nothing.
        }

        // If the element isn't a block-level element, then we want all the
        // attributes, as well as everything in the element's start and end
        // tags.
        else {
            // Now retrieve the element's content except, of course, the
            // surrounding tags.
            content = getDocumentText(element.getDocument(), element.getStartOffset(), element.getEndOffset());
        // Content of a single space counts as none. A null textContent later stops
        // applyPropertiesTo from replacing the text.
        if (content != null && !content.equals(" ")) {
              attributes.put("textcontent", content);
            }
            else {
              content = null;
            }
        }

      // Add a unique tag ID to the attributes.
      attributes.put("lorvoriaTagID", registerTagContext(new TagContext(element, tag, content, validTags)));

        // The returned map always holds "lorvoriaTagID", which applyProperties needs to find this
        // context again.
        return attributes;
    }


    /**
     * Returns the properties of the given elements.  The map represents what
     * is displayed in the custom properties dialog.
     * The attributes that are retrieved are the attributes of the first one,
     * and the content is taken from the document text the elements cover.
     * @param elements The elements whose properties you want to retrieve.
     * @return The properties of the given element.
     */
    public static Map getElementsProperties(List elements, HTML.Tag tag) {

        // First retrieve all the attributes of the element.
        AttributeSet attr = (AttributeSet) ((Element) elements.get(0)).getAttributes().getAttribute(tag);
        // elements must be non-empty. Only the first element's attributes for tag are read.
        List validTags = new ArrayList();
        Map attributes = attributesToMap(attr, validTags);

        String content = null;

        // If the element is a block-level element, then only its attributes
        // are wanted.  For instance, we don't want the entire contents of a
        // table if the table tag is the one we're looking at.
        if ((tag == null || tag.isBlock()) && ((HTML.Tag) attr.getAttribute(StyleConstants.NameAttribute)).isBlock()) {
            // Do nothing.
        }

        // If the element isn't a block-level element, then we want all the
        // attributes, as well as everything in the element's start and end
        // tags.
        else {
            // The first element seeds the offsets the loop widens.
            Iterator i = elements.iterator();
            Element e = (Element) i.next();
            int start = e.getStartOffset();
            int end = e.getEndOffset();

            while (i.hasNext()) {
                e = (Element) i.next();
                start = Math.min(start, e.getStartOffset());
                end = Math.max(end, e.getEndOffset());
            }

            // Now retrieve the element's content except, of course, the
            // surrounding tags.
            content = getDocumentText(e.getDocument(), start, end);

            // Stored even when null, unlike the single-element case.
            attributes.put("textcontent", content);
        }

      // Add a unique tag ID to the attributes.
      attributes.put("lorvoriaTagID", registerTagContext(new TagContext(elements, tag, content, validTags)));

        return attributes;
    }


    /**
     * Returns the properties of an arbitrary element name.  The map represents
     * what is displayed in the custom properties dialog.  The map retrieved
     * will contain an entry with a key of "content" and a value that
     * will be the string value of the given attributes' entry with the
     * given name, as well as the tag ID.
     *
     * @param element The element in an EditorDocument that has the given name.
     * @param name The name of the attribute whose content you want to retrieve.
     * @param properties Properties of element where content for name exists.
     * @return A map containing the "content" (actually, the value
     * of the given attribute-set's entry with the same value as this method's
     * <code>name</code> parameter) and the "lorvoriaTagID".
     */
    public static Map getContentProperties(Element element, String name, Map properties) {
      // Get the content.
      String content = (String) properties.get(name);

        // Passing name as customName sends applyPropertiesTo down its custom-tag branch. The
        // properties map is kept by reference and later gets the new tag id mapped to the content.
        Map ret = new HashMap();
        ret.put("content", content);
        ret.put("lorvoriaTagID", registerTagContext(new TagContext(element, name, properties, new LinkedList())));
        return ret;
    }


    /**
     * Returns the document's content between two indexes.
     * @param doc The document whose content you want.
     * @param start The starting index of the text you want.
     * @param end The ending index of the text you want.
     * @return The document's content between the two indexes.
     */
    private static String getDocumentText(Document doc, int start, int end) {
        try {
            // A Swing document's root ends one past getLength() because of its implied final
            // newline. For length 10 and end 11, text 10 is read up to 10. An out-of-range start
            // is logged and null is returned.
            if (end > doc.getLength()) {
                end = doc.getLength();
            }
            return doc.getText(start, end - start);
        }
        catch (BadLocationException e) {
            log.error("Failed to retrieve content.", e);
            return null;
        }
    }


    /**
     * Adds a tag to the pending-tag list.  Tags in this list all have their
     * context information stored so that when it is appropriate to apply
     * properties, the tag context can be easily retrieved from the returned
     * tag id.
     */
    private static Object registerTagContext(TagContext tc) {
        String id;
        // Reading and incrementing the counter under the map's lock keeps ids unique across
        // threads. Ids are decimal strings "0", "1", and so on.
        synchronized (pendingTags) {
            id = String.valueOf(tagCounter);
            tagCounter++;
            pendingTags.put(id, tc);
        }

        return id;
    }

    /**
     * Converts an attribute-set to a map.
     * @param attrSet An attribute set whose key/value pair you'd like to
     * retrieve.
     * @param validTags The tags valid for this element.  This is just a
     * convenience list so that we don't have to regenerate it as this method
     * is called recursively.
     * @return A map containing the attribute key/value pairs of the input
     * attibute-set.
     */
    private static Map attributesToMap(AttributeSet attrSet, List validTags) {
        Map ret = new HashMap();
        Enumeration e = attrSet.getAttributeNames();
        while (e.hasMoreElements()) {
            Object name = e.nextElement();
            // The resolve parent is left out. The element name becomes the "tag" entry, and every
            // other key keeps its toString() name.
            if (name == StyleConstants.ResolveAttribute) {
            // Ignore this.
            }
            else if (name == StyleConstants.NameAttribute) {
                ret.put("tag", attrSet.getAttribute(name).toString());
            }
            else {
                // Tag keys are collected so applyAttributes later accepts only tags this element
                // actually carried.
                if (name instanceof HTML.Tag) {
                    validTags.add(name);
                }

                // Nested attribute sets become nested maps, sharing one validTags list across the
                // recursion.
                if (attrSet.getAttribute(name) instanceof AttributeSet) {
                    ret.put(name.toString(), attributesToMap((AttributeSet) attrSet.getAttribute(name), validTags));
                }
                else {
                    ret.put(name.toString(), attrSet.getAttribute(name).toString());
                }
            }
        }

        return ret;
    }


    /**
     * Converts a map of attributes to a String that is suitable for display
     * in the custom properties dialog.  The current format is each attribute
     * separated by a newline with equals signs between the key/value pair.
     * @param properties A map of attributes.
     * @return The String representation of the given map.
     */
    public static String propertiesToString(Map properties) {
        // Output is one "key=value" per line, with nested maps as "{k=v,k2=v2}". Order follows the
        // map's iteration. applyProperties parses this back, so values holding ",", "=" or
        // newlines do not round-trip.
        StringBuffer ret = new StringBuffer();

        Iterator keys = properties.keySet().iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            ret.append(key);
            ret.append("=");
            Object property = properties.get(key);
            if (property instanceof Map) {
                Map map = (Map) property;
                StringBuffer propertyString = new StringBuffer("{");
                Iterator mapKeys = map.keySet().iterator();
                while (mapKeys.hasNext()) {
                    Object mapKey = mapKeys.next();
                    Object mapValue = map.get(mapKey);
                    propertyString.append(mapKey.toString());
                    propertyString.append("=");
                    propertyString.append(mapValue.toString());
                    if (mapKeys.hasNext()) {
                        propertyString.append(",");
                    }
                }

                propertyString.append("}");
                ret.append(propertyString);
            }
            else {
                ret.append(property);
            }
            if (keys.hasNext()) {
                ret.append("\n");
            }
        }

        return ret.toString();
    }


    /**
     * Applies the given key/value pairs to the element registered under the
     * "lorvoriaTagID" key in the given properties.
     * @param props A map of key/value pairs, or their string form.  Each
     * key/value pair will be used as an attribute of the element registered
     * under the "lorvoriaTagID" key.
     */
    public static void applyProperties(Object props) {
        Map properties;
        if (props instanceof Map) {
            properties = (Map) props;
        }
        else {
            properties = new HashMap();
            String multiLine = ContentUtils.normalizeLineBreaks((String) props);
            StringTokenizer lineTokenizer = new StringTokenizer(multiLine, "\n");
            while (lineTokenizer.hasMoreTokens()) {
                // Switching the delimiter to "=" reads the key. The next token, read up to the
                // newline, still starts with "=", which substring(1) drops. E.g. "align = center"
                // gives key "align" and value "center".
                String key = lineTokenizer.nextToken("=").trim();
                String value = lineTokenizer.nextToken("\n").trim().substring(1).trim();
                if (value.startsWith("{") && value.endsWith("}")) {
                    boolean error = false;
                    Map map = new HashMap();
                    // Each pair is split at its first "=". If any pair has no "=", the whole
                    // "{...}" string is kept as a plain value.
                    StringTokenizer commaTokenizer = new StringTokenizer(value.substring(1, value.length() - 1), ",");
                    while (commaTokenizer.hasMoreElements()) {
                        String pair = commaTokenizer.nextToken();
                        if (pair.indexOf("=") < 0) {
                            error = true;
                            break;
                        }
                        String k = pair.substring(0, pair.indexOf("="));
                        String v = pair.substring(pair.indexOf("=") + 1);
                        map.put(k, v);
                    }
                    if (!error) {
                        properties.put(key, map);
                    }
                    else {
                        properties.put(key, value);
                    }
                }
                else {
                    properties.put(key, value);
                }
            }
        }

      // Ids are single use: the context is removed before applying, so a second call with the same
      // id throws IllegalArgumentException.
      Object id = properties.get("lorvoriaTagID");
      if (id != null) {
         TagContext context = (TagContext) pendingTags.get(id);
         if (context != null) {
            pendingTags.remove(id);
            // do add properties.
            applyPropertiesTo (context, properties);
         } else {
            throw new IllegalArgumentException
               ("The provided properties list did not contain a valid lorvoria tag id.");
         }
      } else {
         throw new IllegalArgumentException
            ("The provided properties list did not contain an lorvoria tag id.");
      }
    }

    /**
     * Applies properties to the element of the given tag context.
     *
     * @param context The tag context information.
     * @param properties The properties to apply.
     */
    private static void applyPropertiesTo(TagContext context, Map properties) {

        // Firstly we retrieve the stored element.
        Element element;
        // Exactly one of element and elements is set. For a multi-element context, the first
        // element stands for the document and offsets.
        if (context.element != null) {
            element = context.element;
        }
        else {
            element = (Element) context.elements.get(0);
        }
        // The cast requires the element to belong to an EditorDocument.
        EditorDocument doc = (EditorDocument) element.getDocument();
        StyleSheet styleSheet = doc.getStyleSheet();

        // The new attributes are collected here and applied in one call.
        SimpleAttributeSet newAttributes = new SimpleAttributeSet();

        // We're going to use these to keep track of what attributes need to be
        // removed.
        Collection keys = new ArrayList();

        // If this is a custom tag, then give it a new "id" and "src" and
        // remember its content.
        if (context.customName != null) {
            // Custom tags get only a fresh id and src; all other submitted properties are
            // discarded. The clear also empties the caller's map.
            String content = (String) properties.get("content");
            keys.add(HTML.Attribute.ID);
            properties.clear();

            String tagID, tagBody;
            // Any custom name containing "Script" takes the script id sequence and script source.
            if (context.customName.indexOf("Script") >= 0) {
                tagID = "elJavaScriptTag" + CustomTagIds.nextScriptId();
                tagBody = CustomTagIds.createSource("Script");
            }
            else {
                tagID = "elCustomTag" + CustomTagIds.customTagCount;
                CustomTagIds.customTagCount++;
                tagBody = CustomTagIds.createSource(content);
            }

            // The new id and source are the properties to apply.
            properties.put("id", tagID);
            properties.put("src", tagBody);

            // Save the content in the "original" attributes.
            context.properties.put(tagID, content);
        }

        // If the element had a tag, then we must only set the properties on
        // the tag's attributes, instead of the element's attributes
        else if (context.tag != null) {
            // Only the nested attribute set for this tag is listed for replacement, leaving the
            // element's other attributes alone.
            keys.add(context.tag);
        }

        // Otherwise, the tag was a real tag (i.e., not a custom tag), so we
        // take all the attributes and remove them no matter what the
        // target element is; then we apply the new attributes.
        else {
            // Every current attribute name is listed, so attributes missing from the new
            // properties are dropped.
            Enumeration e = element.getAttributes().getAttributeNames();
            while (e.hasMoreElements()) {
                keys.add(e.nextElement());
            }
        }

        // Fills newAttributes and returns any "textcontent" value.
        String newContent = applyAttributes(context, properties, styleSheet, newAttributes);

        // If the tag we're dealing with is not a custom tag...
        if (context.tag == null && context.customName == null) {
         // If there is text content in the text area, and if the original
         // content is not null, and if the new content is different from
         // the original content...
            if (newContent != null && context.textContent != null && !context.textContent.equals(newContent)) {
                try {
                    // Changed text is replaced together with its attributes. keys is not used on
                    // this path.
                    doc.replace(element.getStartOffset(),
                                element.getEndOffset() - element.getStartOffset(),
                                newContent,
                                newAttributes);
                }
                catch (BadLocationException e) {
                    log.error("Failed to set custom properties.", e);
                }
            }

            // If the tag we're changing has no content or if the user still
            // has the same content...
            else {
                doc.setElementAttributes(element, newAttributes, keys);
            }
        }

        // Otherwise apply the attributes across the whole range of the
        // element or elements.
        else {

            // Custom-tag and tag-qualified contexts end up here. The range starts at the element
            // and is widened over all elements when there are several.
            int start = element.getStartOffset();
            int end = element.getEndOffset();
            // If the user selected several blocks' properties, we ened to find
            // the start of the first block and the end of the last block.
            if (context.elements != null) {
                Iterator i = context.elements.iterator();
                while (i.hasNext()) {
                    Element e = (Element) i.next();
                    start = Math.min(start, e.getStartOffset());
                    end = Math.max(end, e.getEndOffset());
                }
            }

            MutableAttributeSet encapsulated = newAttributes;

            // If there is text content in the text area, and if the original
            // content is not null, and if the new content is different from
            // the original content...
            if (newContent != null && context.textContent != null && !context.textContent.equals(newContent)) {
                // Here we must encapsulate the attributes within the element
                // tag being modified...

                // If there is a specific one to modify...
                if (context.tag != null) {

                    // We can't add an attribute to an attribute-set when the
                    // attribute-set was retrieved by getting an attribute of
                    // another attribute set, so we must clone off a new
                    // attribute set from this one.
                    SimpleAttributeSet original = new SimpleAttributeSet(element.getAttributes());
                    // The changed tag's attributes are wrapped under the tag key in a copy of the
                    // element's full attributes, so the replaced text keeps the element's other
                    // attributes.
                    original.addAttribute(context.tag, newAttributes);
                    encapsulated = original;
                }

                try {
                    doc.replace(element.getStartOffset(),
                                element.getEndOffset() - element.getStartOffset(),
                                newContent,
                                encapsulated);
                }
                catch (BadLocationException e) {
                    log.error("Failed to set custom properties.", e);
                }
            }

            // If the tag we're changing has no content or if the user still
            // has the same content...
            else {

                // If there is a specific one to modify...
                if (context.tag != null) {
                    // Only the tag wrapper is applied across the range.
                    encapsulated = new SimpleAttributeSet();
                    encapsulated.addAttribute(context.tag,
                                                 newAttributes);
                }
                doc.setRangeAttributes(start, end, encapsulated, keys);
            }
        }

    }


    /**
     * Apply attributes to the given attribute set...
     * @return The new text content, or <code>null</code> if none was given.
     */
    private static String applyAttributes(TagContext context, Map properties, StyleSheet styleSheet, SimpleAttributeSet attributes) {
        // Keys resolve in a fixed order: "lorvoriaTagID" is skipped, "textcontent" is returned, and
        // "tag" sets the element name. After that come an HTML attribute, then an HTML tag present
        // in validTags, then a CSS property added through the style sheet. Otherwise the raw key
        // string is used.
        String retVal = null;
        Iterator atts = properties.keySet().iterator();
        while (atts.hasNext()) {

            // The key is the name of the attribute.
            Object key = atts.next();

            // This is added through the API to set the tag ID... we don't
            // need to re-add it.
            if (key.equals("lorvoriaTagID")) {
                continue;
            }

            Object attribute = null;
            Object value = properties.get(key);

            // If the key is "textcontent", its value is returned as the new
            // content of the element.
            if (key.equals("textcontent")) {
                retVal = value.toString();
                continue;
            }

            // If we're setting the element's "tag" field (eg. <p>, <td>, etc.)...
            if (key.toString().equals("tag")) {

                // We need this to be instanceof a Tag so we try to
                // find it in the EditorFlags.  Special tag names are mapped
                // to their tags; anything else is kept as given.
                attribute = StyleConstants.NameAttribute;

                // When getTag finds nothing, the names below map to Swing's pseudo-tags. Any other
                // name stays a plain String.
                value = EditorFlags.getTag(value.toString(), false);

                if (value == null) {

                    if (properties.get(key).equals("p-implied")) {
                        value = HTML.Tag.IMPLIED;
                    }
                    else if (properties.get(key).equals("content")) {
            value = HTML.Tag.CONTENT;
                    }
                    else if (properties.get(key).equals("comment")) {
            value = HTML.Tag.COMMENT;
                    }
                    else {
                        value = properties.get(key);
                    }
                }
            }

            // See if the key is a valid HTML attribute...
            if (attribute == null) {
                // Yields null for names that are not HTML attributes.
                attribute = HTML.getAttributeKey(key.toString());
            }

            // If the key was not a valid attribute, we might have a tag...
            if (attribute == null) {
                attribute = HTML.getTag(key.toString());
                // A tag this element did not carry is rejected. An unknown name gives null, which
                // is never contained.
                if (!context.validTags.contains(attribute)) {
                    attribute = null;
                }
            }

            // If the attribute was not valid, see if the key is a CSS
            // attribute...
            if (attribute == null) {
                attribute = CSS.getAttribute(key.toString());
                if (attribute != null) {
                    // The style sheet converts the string into a CSS value, e.g. "color" with
                    // "red".
                    styleSheet.addCSSAttribute(attributes , (CSS.Attribute) attribute, value.toString());
                    continue;
                }
            }

            // Otherwise the key itself is used as the attribute.
            if (attribute == null) {
                attribute = key;
            }
            if (attribute != null && value != null) {
                // If the value is another map, then we need to convert it to
                // an attribute set.
                if (value instanceof Map) {
                    SimpleAttributeSet attributeValue = new SimpleAttributeSet();
                    // A nested map becomes a nested attribute set. Any "textcontent" inside it is
                    // discarded.
                    applyAttributes(context, (Map) value, styleSheet, attributeValue);
                    value = attributeValue;
                }
                attributes.addAttribute(attribute, value);
            }
        }

        return retVal;
    }

   /**
    * Which constructor ran fixes the shape: element or elements, and customName set only for
    * content properties. That shape decides the branch taken in applyPropertiesTo.
    */
   private static class TagContext {
      public List elements;
      public Element element;
      public HTML.Tag tag;
      public String customName;
      public Map properties;
      public String textContent;
      public List validTags;

      public TagContext (Element element, String customName, Map properties, List validTags) {
         this.element = element;
         this.customName = customName;
         this.properties = properties;
         this.validTags = validTags;
      }

      public TagContext (List elements, HTML.Tag tag, String textContent, List validTags) {
         this.elements = elements;
         this.tag = tag;
         this.textContent = textContent;
         this.validTags = validTags;
      }

      public TagContext (Element element, HTML.Tag tag, String textContent, List validTags) {
         this.element = element;
         this.tag = tag;
         this.textContent = textContent;
         this.validTags = validTags;
      }
   }
}
