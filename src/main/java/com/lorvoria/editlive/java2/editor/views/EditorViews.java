/*
 * Picks a view by the element's name attribute: content runs, images, tables with their rows and
 * cells, and block tags flagged as editor tags. Tags flagged as editor tags (inline, block or
 * placeholder images) become label views whose click listener copies the element's attributes into
 * a map and dispatches it through the handler. A placeholder's label shows the first tag name
 * found in the source the handler stores under its id. A table nested anywhere inside a cell gets
 * the split table view.
 */
package com.lorvoria.editlive.java2.editor.views;

import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.LabelClickListener;
import com.lorvoria.editlive.common.connection.ConnectionContext;
import com.lorvoria.editlive.java2.editor.html.EditorFlags;
import com.lorvoria.editlive.java2.editor.image.EditorImageView;
import com.lorvoria.editlive.java2.editor.image.HtmlElementUtil;
import com.lorvoria.editlive.java2.editor.views.table.TableCellView;
import com.lorvoria.editlive.java2.editor.views.table.TableRowView;
import com.lorvoria.editlive.java2.editor.views.table.TableView;

import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

/**
 * The editor's own views for the elements of an HTML document, for the kit's view factory:
 * images, equations, labels for custom tags and their placeholders, text runs and tables.
 */
public class EditorViews {
    /**
     * Captures the name after "<" and optional spaces: for "< my:box a=1>" the group is "my:box".
     */
    private static final Pattern TAG_NAME = Pattern.compile("<\\s*([\\w:.-]+)");

    /**
     * Returns the view for the element, or null where the standard HTML view serves. The handler
     * may be null; then no equation or label view is made.
     */
    public static View createView(Element elem, EditorCommandHandler handler) {
        AttributeSet attrs = elem.getAttributes();
        Object name = attrs.getAttribute(AttributeSet.NameAttribute);
        // Without a handler the image and placeholder views are given a null context.
        ConnectionContext context = handler != null ? (ConnectionContext) handler.getConnectionSettings() : null;
        if (name == HTML.Tag.CONTENT) {
            // The handler test sits in the loop condition, so with no handler no key is read and
            // the run falls through to the underline view.
            for (Enumeration keys = attrs.getAttributeNames(); handler != null && keys.hasMoreElements();) {
                Object key = keys.nextElement();
                // Inline editor tags are attribute keys of the content element; the first
                // non-block one found is the only one labelled.
                if (key instanceof EditorFlags && !((HTML.Tag) key).isBlock()) {
                    String tag = key.toString();
                    return new LabelInlineView(elem, new ImageLabelPainter(null, "<" + tag + ">", null, "</" + tag + ">",
                        createListener(elem, tag, (HTML.Tag) key, handler), (HTML.Tag) key));
                }
            }
            return new AnchorUnderlineView(elem);
        }
        if (name == HTML.Tag.IMG) {
            Object id = attrs.getAttribute(HTML.Attribute.ID);
            // Tested before the equation case, so an element that passes isCustomElement gets a
            // label even when its id also has a stored source.
            if (handler != null && HtmlElementUtil.isCustomElement(elem)) {
                String tag = getPlaceholderTag(id, handler);
                return new LabelEmptyView(context, elem, new ImageLabelPainter(null, "<" + tag + ">", null, null,
                    createListener(elem, tag, null, handler), null));
            }
            if (handler != null && id != null && handler.getElementSources().containsKey(id)) {
                return new MathMLImageView(elem, handler);
            }
            return new EditorImageView(context, elem);
        }
        if (name == HTML.Tag.TABLE) {
            // A table inside a table cell, at any depth, gets the view that reports rows cut at
            // its bottom.
            return isInCell(elem) ? new SplitTableView(elem) : new TableView(elem);
        }
        if (name == HTML.Tag.TR) {
            return new TableRowView(elem);
        }
        if (name == HTML.Tag.TD || name == HTML.Tag.TH) {
            return new TableCellView(handler, elem, View.Y_AXIS);
        }
        // Only non-leaf elements with block editor tags get a block label; leaves and handler-less
        // documents keep the standard view.
        if (name instanceof EditorFlags && ((HTML.Tag) name).isBlock() && !elem.isLeaf() && handler != null) {
            String tag = name.toString();
            return new LabelBlockView(elem, new ImageLabelPainter(null, "<" + tag + ">", null, "</" + tag + ">",
                createListener(elem, tag, null, handler), null));
        }
        return null;
    }

    /** The name of the tag a placeholder stands for: the first tag of its stored source. */
    private static String getPlaceholderTag(Object id, EditorCommandHandler handler) {
        // Falls back to the id's text when no source is stored or it holds no tag, which gives
        // "null" for an element without an id.
        Object source = handler.getElementSources().get(id);
        if (source != null) {
            Matcher m = TAG_NAME.matcher(source.toString());
            if (m.find()) {
                return m.group(1);
            }
        }
        return String.valueOf(id);
    }

    private static boolean isInCell(Element elem) {
        // Checks every ancestor, not only the parent, so a table in a div inside a td still
        // counts.
        for (Element e = elem.getParentElement(); e != null; e = e.getParentElement()) {
            Object name = e.getAttributes().getAttribute(AttributeSet.NameAttribute);
            if (name == HTML.Tag.TD || name == HTML.Tag.TH) {
                return true;
            }
        }
        return false;
    }

    /**
     * A click on a label asks the editor's targets to edit the tag (command 193), with the tag
     * name under "tag" and its attributes by name.
     */
    private static LabelClickListener createListener(final Element elem, final String tag, final HTML.Tag attributeTag,
        final EditorCommandHandler handler) {
        return new LabelClickListener() {
            public void labelClicked(ImageLabelPainter source, MouseEvent e) {
                AttributeSet attrs = elem.getAttributes();
                // An inline tag keeps its own attributes as a set stored under the tag key; those
                // replace the content element's attributes when present.
                if (attributeTag != null && attrs.getAttribute(attributeTag) instanceof AttributeSet) {
                    attrs = (AttributeSet) attrs.getAttribute(attributeTag);
                }
                Map map = new HashMap();
                for (Enumeration names = attrs.getAttributeNames(); names.hasMoreElements();) {
                    Object key = names.nextElement();
                    // The element's name is left out; keys and values go in as strings.
                    if (key != AttributeSet.NameAttribute) {
                        map.put(key.toString(), String.valueOf(attrs.getAttribute(key)));
                    }
                }
                // Put last, so it overrides any attribute that is itself named "tag".
                map.put("tag", tag);
                handler.dispatchCommandEvent(new CommandEvent(source, 193, map, 0));
            }
        };
    }
}
