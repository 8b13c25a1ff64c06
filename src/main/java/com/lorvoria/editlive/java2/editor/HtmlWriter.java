package com.lorvoria.editlive.java2.editor;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.ListModel;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.Option;

/**
 * Writes a range of an HTML document as markup. In XML mode the result is well-formed XML: tags
 * in lower case, empty elements closed with "/>", every attribute quoted and escaped. Inline
 * tags (the character attributes of the text runs) are opened and closed around the runs.
 */
public class HtmlWriter
{
    private final Writer out;
    private final HTMLDocument doc;
    private final int start;
    private final int end;
    private boolean xml = true;
    private boolean upperTags = false;
    private boolean upperAttributes = false;
    /** Open inline tags, each {name, attribute text}. */
    private final List open = new ArrayList();

    public HtmlWriter(Writer out, HTMLDocument doc, int pos, int len)
    {
        this.out = out;
        this.doc = doc;
        this.start = pos;
        this.end = pos + len;
    }

    public void setOptions(boolean xml, boolean upperTags, boolean upperAttributes)
    {
        this.xml = xml;
        this.upperTags = upperTags && !xml;
        this.upperAttributes = upperAttributes && !xml;
    }

    public void write() throws IOException, BadLocationException
    {
        element(doc.getDefaultRootElement());
        closeInline(0);
        out.flush();
    }

    private void element(Element e) throws IOException, BadLocationException
    {
        boolean whole = start == 0 && end >= doc.getLength();
        if (!whole && (e.getEndOffset() <= start || e.getStartOffset() >= end)) return;
        AttributeSet a = e.getAttributes();
        Object name = a.getAttribute(StyleConstants.NameAttribute);
        if (e.isLeaf())
        {
            leaf(e, a, name);
            return;
        }
        boolean implied = name == HTML.Tag.IMPLIED || name == null;
        String tag = implied ? null : tag(name);
        if (!implied)
        {
            closeInline(0);
            out.write("<" + tag + attributes(a) + ">");
        }
        for (int i = 0; i < e.getElementCount(); i++)
        {
            element(e.getElement(i));
        }
        closeInline(0);
        if (name == HTML.Tag.HEAD)
        {
            styles();
        }
        if (!implied)
        {
            out.write("</" + tag + ">\n");
        }
    }

    /** The rules of the document's own style sheet (its style elements) as one style element. */
    private void styles() throws IOException
    {
        StringBuffer css = new StringBuffer();
        for (Enumeration names = doc.getStyleSheet().getStyleNames(); names.hasMoreElements();)
        {
            String name = (String) names.nextElement();
            Style style = doc.getStyleSheet().getStyle(name);
            if (name.equals(StyleContext.DEFAULT_STYLE) || style.getAttributeCount() <= 1) continue;
            css.append(name).append(" {");
            for (Enumeration keys = style.getAttributeNames(); keys.hasMoreElements();)
            {
                Object key = keys.nextElement();
                if (key instanceof CSS.Attribute)
                {
                    css.append(" ").append(key).append(": ").append(style.getAttribute(key)).append(";");
                }
            }
            css.append(" }\n");
        }
        if (css.length() > 0)
        {
            out.write("<" + tag(HTML.Tag.STYLE) + " type=\"text/css\">" + (xml ? escape(css.toString(), false, xml) : css.toString()) + "</" + tag(HTML.Tag.STYLE) + ">\n");
        }
    }

    /** Whether a start tag leaf is closed by an end tag leaf among its following siblings. */
    private static boolean hasEnd(Element e, Object name)
    {
        Element parent = e.getParentElement();
        int i = parent.getElementIndex(e.getStartOffset());
        while (i < parent.getElementCount() && parent.getElement(i) != e) i++;
        for (i++; i < parent.getElementCount(); i++)
        {
            AttributeSet a = parent.getElement(i).getAttributes();
            if (name.equals(a.getAttribute(StyleConstants.NameAttribute)))
            {
                return a.isDefined(HTML.Attribute.ENDTAG);
            }
        }
        return false;
    }

    /** Whether an end tag leaf closes a start tag leaf among its preceding siblings. */
    private static boolean hasStart(Element e, Object name)
    {
        Element parent = e.getParentElement();
        int i = parent.getElementIndex(e.getStartOffset());
        while (i < parent.getElementCount() && parent.getElement(i) != e) i++;
        for (i--; i >= 0; i--)
        {
            AttributeSet a = parent.getElement(i).getAttributes();
            if (name.equals(a.getAttribute(StyleConstants.NameAttribute)))
            {
                return !a.isDefined(HTML.Attribute.ENDTAG);
            }
        }
        return false;
    }

    private void leaf(Element e, AttributeSet a, Object name) throws IOException, BadLocationException
    {
        if (name == HTML.Tag.CONTENT)
        {
            int from = Math.max(start, e.getStartOffset());
            int to = Math.min(Math.min(end, e.getEndOffset()), doc.getLength());
            if (to <= from) return;
            String text = doc.getText(from, to - from);
            // The last run of a paragraph ends with the paragraph's line break; in pre, only the
            // last line's break is not text.
            Element block = e.getParentElement();
            boolean pre = block.getParentElement() != null && block.getParentElement().getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.PRE;
            if (text.endsWith("\n") && to == e.getEndOffset() && block.getEndOffset() == e.getEndOffset()
                    && (!pre || block.getParentElement().getEndOffset() == e.getEndOffset()))
            {
                text = text.substring(0, text.length() - 1);
            }
            if (text.length() == 0) return;
            syncInline(a);
            out.write(escape(text, false, xml));
        }
        else if (name == HTML.Tag.COMMENT)
        {
            Object comment = a.getAttribute(HTML.Attribute.COMMENT);
            out.write("<!--" + (comment == null ? "" : comment.toString().replaceAll("--", "- -")) + "-->");
        }
        else if (name == HTML.Tag.TITLE)
        {
            // The title's text is kept as a property of the document.
            Object title = doc.getProperty(HTMLDocument.TitleProperty);
            if (!a.isDefined(HTML.Attribute.ENDTAG))
            {
                out.write("<" + tag(name) + ">" + escape(title == null ? "" : title.toString(), false, xml) + "</" + tag(name) + ">");
            }
        }
        else if (a.isDefined(HTML.Attribute.ENDTAG))
        {
            // The end of a tag kept as a leaf (script, an unregistered custom tag); in XML only
            // when its start was not written as empty.
            if (!xml || hasStart(e, name))
            {
                closeInline(0);
                out.write("</" + tag(name) + ">");
            }
        }
        else if (name == HTML.Tag.SELECT || name == HTML.Tag.TEXTAREA)
        {
            syncInline(a);
            out.write("<" + tag(name) + attributes(a) + ">");
            Object model = a.getAttribute(StyleConstants.ModelAttribute);
            if (model instanceof javax.swing.text.Document)
            {
                javax.swing.text.Document text = (javax.swing.text.Document) model;
                out.write(escape(text.getText(0, text.getLength()), false, xml));
            }
            else if (model instanceof ListModel)
            {
                ListModel options = (ListModel) model;
                for (int i = 0; i < options.getSize(); i++)
                {
                    Option option = (Option) options.getElementAt(i);
                    out.write("<" + tag(HTML.Tag.OPTION) + attributes(option.getAttributes()) + ">"
                            + escape(option.getLabel() == null ? "" : option.getLabel(), false, xml) + "</" + tag(HTML.Tag.OPTION) + ">");
                }
            }
            out.write("</" + tag(name) + ">");
        }
        else if (name == HTML.Tag.IMG && String.valueOf(a.getAttribute(HTML.Attribute.SRC)).startsWith("mathml:")
                && ((EditorDocument) doc).editor.getElementSources().get(a.getAttribute(HTML.Attribute.ID)) != null)
        {
            // An equation's image is written as its MathML source, kept by id in the element sources.
            syncInline(a);
            out.write("<" + ((EditorDocument) doc).editor.getElementSources().get(a.getAttribute(HTML.Attribute.ID)) + ">");
        }
        else if (name != null)
        {
            boolean closed = xml && hasEnd(e, name);
            if (closed)
            {
                closeInline(0);
            }
            else
            {
                syncInline(a);
            }
            String tag = tag(name);
            out.write("<" + tag + attributes(a) + (xml && !closed ? "/>" : ">"));
        }
    }

    /** Closes and opens inline tags so that exactly those of the run are open. */
    private void syncInline(AttributeSet a) throws IOException
    {
        List want = inlineTags(a);
        int keep = 0;
        while (keep < open.size() && keep < want.size() && open.get(keep).equals(want.get(keep)))
        {
            keep++;
        }
        // Tags open below a tag the run lacks must close with it.
        closeInline(keep);
        for (int i = keep; i < want.size(); i++)
        {
            String tag = (String) want.get(i);
            out.write("<" + tag + ">");
            open.add(tag);
        }
    }

    private void closeInline(int keep) throws IOException
    {
        while (open.size() > keep)
        {
            String tag = (String) open.remove(open.size() - 1);
            int space = tag.indexOf(' ');
            out.write("</" + (space > 0 ? tag.substring(0, space) : tag) + ">");
        }
    }

    /** The inline tags of a run as "name attributes" texts, in a stable order. */
    private List inlineTags(AttributeSet a)
    {
        List tags = new ArrayList();
        StringBuffer style = new StringBuffer();
        // A span's own style is among the run's CSS: one span carries both (nested spans read back as one).
        String span = null;
        AttributeSet font = (AttributeSet) a.getAttribute(HTML.Tag.FONT);
        for (Enumeration names = a.getAttributeNames(); names.hasMoreElements();)
        {
            Object key = names.nextElement();
            Object value = a.getAttribute(key);
            if (key == HTML.Tag.SPAN && value instanceof AttributeSet)
            {
                span = attributes((AttributeSet) value, true);
            }
            else if (key instanceof HTML.Tag && key != HTML.Tag.CONTENT && !key.equals(a.getAttribute(StyleConstants.NameAttribute)))
            {
                tags.add(tag(key) + (value instanceof AttributeSet ? attributes((AttributeSet) value) : ""));
            }
            else if (key == CSS.Attribute.FONT_WEIGHT && value.toString().equals("bold"))
            {
                tags.add(tag(HTML.Tag.B));
            }
            else if (key == CSS.Attribute.FONT_STYLE && value.toString().equals("italic"))
            {
                tags.add(tag(HTML.Tag.I));
            }
            else if (key == CSS.Attribute.TEXT_DECORATION && value.toString().indexOf("underline") >= 0)
            {
                tags.add(tag(HTML.Tag.U));
            }
            else if (key == CSS.Attribute.TEXT_DECORATION && value.toString().indexOf("line-through") >= 0)
            {
                tags.add(tag(HTML.Tag.STRIKE));
            }
            else if (key == CSS.Attribute.VERTICAL_ALIGN && (value.toString().equals("sup") || value.toString().equals("sub")))
            {
                tags.add(tag(value.toString().equals("sup") ? HTML.Tag.SUP : HTML.Tag.SUB));
            }
            else if (key instanceof CSS.Attribute && !fromFont(font, key, value))
            {
                style.append(key).append(": ").append(cssValue(key, value)).append("; ");
            }
        }
        tags = new ArrayList(new java.util.TreeSet(tags));
        if (style.length() > 0 || span != null)
        {
            tags.add(tag(HTML.Tag.SPAN) + (span == null ? "" : span) + (style.length() == 0 ? "" : " " + attribute(HTML.Attribute.STYLE, style.toString().trim())));
        }
        return tags;
    }

    /** Whether the run's font tag gives this CSS value by its own attribute. */
    private static boolean fromFont(AttributeSet font, Object key, Object value)
    {
        Object html = key == CSS.Attribute.COLOR ? HTML.Attribute.COLOR : key == CSS.Attribute.FONT_FAMILY ? HTML.Attribute.FACE
                : key == CSS.Attribute.FONT_SIZE ? HTML.Attribute.SIZE : null;
        return font != null && html != null && value.toString().equals(font.getAttribute(html));
    }

    /** A CSS value as CSS text: a font size kept as an HTML size number (1-7, +n, -n) in points. */
    private String cssValue(Object key, Object value)
    {
        String text = value.toString();
        return key == CSS.Attribute.FONT_SIZE && text.matches("[+-]?\\d+") ? (int) doc.getStyleSheet().getPointSize(text) + "pt" : text;
    }

    /** The attributes of an element as text with a leading space each. */
    private String attributes(AttributeSet a)
    {
        return attributes(a, a.isDefined(HTML.Attribute.STYLE));
    }

    /** The attributes of an element, its CSS attributes left out where noCss is set. */
    private String attributes(AttributeSet a, boolean noCss)
    {
        StringBuffer sb = new StringBuffer();
        StringBuffer style = new StringBuffer();
        for (Enumeration names = a.getAttributeNames(); names.hasMoreElements();)
        {
            Object key = names.nextElement();
            Object value = a.getAttribute(key);
            if (key instanceof CSS.Attribute)
            {
                if (!noCss) style.append(key).append(": ").append(value).append("; ");
            }
            else if (!(key instanceof HTML.Tag) && !(key instanceof StyleConstants) && key != HTML.Attribute.ENDTAG
                    && key != HTML.Attribute.COMMENT && !(value instanceof AttributeSet) && !"/".equals(key.toString()))
            {
                sb.append(" ").append(attribute(key, value.toString()));
            }
        }
        if (style.length() > 0)
        {
            sb.append(" ").append(attribute(HTML.Attribute.STYLE, style.toString().trim()));
        }
        return sb.toString();
    }

    private String attribute(Object key, String value)
    {
        String name = key.toString();
        return (upperAttributes ? name.toUpperCase() : name) + "=\"" + escape(value, true, xml) + "\"";
    }

    private String tag(Object name)
    {
        String tag = name.toString();
        return upperTags ? tag.toUpperCase() : tag.toLowerCase();
    }

    /** Escapes text as markup; in an attribute value quotes are escaped too. */
    public static String escape(String text, boolean attribute, boolean xml)
    {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                case '\u00a0': sb.append(xml ? "&#160;" : "&nbsp;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
