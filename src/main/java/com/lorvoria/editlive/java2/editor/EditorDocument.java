package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.html.EditorFlags;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * The editor's HTML document. Its reader knows the custom tags registered with the handler
 * (EditorCommandHandler.runCommand): a block tag (1) becomes a branch holding its content, an
 * inline tag (2) a single leaf, and the end tags of inline tags are dropped.
 */
public class EditorDocument extends HTMLDocument
{
    protected EditorCommandHandler editor;
    private boolean discarding = false;
    private boolean ignoreEvents = false;

    public EditorDocument(EditorCommandHandler editor, StyleSheetAdapter styles)
    {
        super(styles);
        this.editor = editor;
    }

    public boolean isDiscarding()
    {
        return discarding;
    }

    public void setDiscarding(boolean discarding)
    {
        this.discarding = discarding;
    }

    /** While set, listeners are not told of changes. */
    public void setIgnoreEvents(boolean ignoreEvents)
    {
        this.ignoreEvents = ignoreEvents;
    }

    /**
     * Replaces attributes of one element: the keys given are removed, then the new attributes are
     * added, as one undoable change.
     */
    public void setElementAttributes(Element element, AttributeSet attributes, Collection keysToRemove)
    {
        writeLock();
        try
        {
            SimpleAttributeSet result = new SimpleAttributeSet(element.getAttributes());
            if (keysToRemove != null)
            {
                result.removeAttributes(Collections.enumeration(keysToRemove));
            }
            if (attributes != null)
            {
                result.addAttributes(attributes);
            }
            DefaultDocumentEvent change = new DefaultDocumentEvent(element.getStartOffset(),
                    element.getEndOffset() - element.getStartOffset(), DocumentEvent.EventType.CHANGE);
            change.addEdit(new AttributeUndoableEdit(element, result, true));
            MutableAttributeSet target = (MutableAttributeSet) element;
            target.removeAttributes(target);
            target.addAttributes(result);
            change.end();
            fireChangedUpdate(change);
            fireUndoableEditUpdate(new UndoableEditEvent(this, change));
        }
        finally
        {
            writeUnlock();
        }
    }

    /** setElementAttributes on every leaf from start to end. */
    public void setRangeAttributes(int start, int end, AttributeSet attributes, Collection keysToRemove)
    {
        int pos = start;
        while (pos < end)
        {
            Element leaf = getCharacterElement(pos);
            setElementAttributes(leaf, attributes, keysToRemove);
            pos = Math.max(leaf.getEndOffset(), pos + 1);
        }
    }

    protected void fireInsertUpdate(DocumentEvent e)
    {
        if (!ignoreEvents) super.fireInsertUpdate(e);
    }

    protected void fireRemoveUpdate(DocumentEvent e)
    {
        if (!ignoreEvents) super.fireRemoveUpdate(e);
    }

    protected void fireChangedUpdate(DocumentEvent e)
    {
        if (!ignoreEvents) super.fireChangedUpdate(e);
    }

    public HTMLEditorKit.ParserCallback getReader(int pos)
    {
        Object description = getProperty(StreamDescriptionProperty);
        if (description instanceof URL)
        {
            setBase((URL) description);
        }
        return new EditorReader(pos, 0, 0, null);
    }

    public HTMLEditorKit.ParserCallback getReader(int pos, int popDepth, int pushDepth, HTML.Tag insertTag)
    {
        return new EditorReader(pos, popDepth, pushDepth, insertTag);
    }

    /** The registration {Integer type, view class, init argument} of a tag, or null. */
    protected Object[] getCustomTag(HTML.Tag t)
    {
        if (editor == null || t instanceof HTML.UnknownTag || HTML.getTag(t.toString()) == t) return null;
        return (Object[]) editor.getViews().get(t.toString().toLowerCase());
    }

    /** The shared instance of an editor tag for a tag the parser did not know, else the tag. */
    protected HTML.Tag canonical(HTML.Tag t)
    {
        if (t instanceof HTML.UnknownTag)
        {
            HTML.Tag tag = EditorFlags.getTag(t.toString().toLowerCase(), false);
            if (tag != null) return tag;
        }
        return t;
    }

    /** The reader that builds the element tree, with the registered custom tags. */
    public class EditorReader extends HTMLReader
    {
        public EditorReader(int offset, int popDepth, int pushDepth, HTML.Tag insertTag)
        {
            super(offset, popDepth, pushDepth, insertTag);
            if (editor != null)
            {
                for (java.util.Iterator i = editor.getViews().entrySet().iterator(); i.hasNext();)
                {
                    Map.Entry tag = (Map.Entry) i.next();
                    if (((Integer) ((Object[]) tag.getValue())[0]).intValue() == 1)
                    {
                        registerTag(EditorFlags.createTag((String) tag.getKey(), true), new BlockAction());
                    }
                }
            }
        }

        public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos)
        {
            super.handleStartTag(canonical(t), a, pos);
        }

        public void handleEndTag(HTML.Tag t, int pos)
        {
            super.handleEndTag(canonical(t), pos);
        }

        public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos)
        {
            t = canonical(t);
            Object[] custom = getCustomTag(t);
            if (custom == null)
            {
                super.handleSimpleTag(t, a, pos);
                return;
            }
            boolean end = a.isDefined(HTML.Attribute.ENDTAG);
            // The parser reads "<tag ... />" with a "/" attribute.
            a.removeAttribute("/");
            if (((Integer) custom[0]).intValue() == 1)
            {
                if (end)
                {
                    handleEndTag(t, pos);
                }
                else
                {
                    handleStartTag(t, a, pos);
                }
            }
            else if (!end)
            {
                super.handleSimpleTag(t, a, pos);
            }
        }
    }
}
