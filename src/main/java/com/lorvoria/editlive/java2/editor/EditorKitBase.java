package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.views.EditorViews;
import com.lorvoria.editlive.common.ValueComponent;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The editor kit of the design view: EditorDocuments, a view factory that builds the views
 * registered for custom tags, and a mouse handler that passes mouse events to the views that
 * take them.
 */
public class EditorKitBase extends HTMLEditorKit
{
    private static final Log log = LogFactory.getLog(EditorKitBase.class);

    private EditorCommandHandler commandHandler;
    private ViewFactory viewFactory;
    private EditorMouseHandler mouseHandler;

    public EditorKitBase(EditorCommandHandler commandHandler)
    {
        this.commandHandler = commandHandler;
    }

    public EditorCommandHandler getCommandHandler()
    {
        return commandHandler;
    }

    public Document createDefaultDocument()
    {
        EditorDocument doc = new EditorDocument(commandHandler, new StyleSheetAdapter(getStyleSheet()));
        doc.setParser(getParser());
        doc.setAsynchronousLoadPriority(-1);
        return doc;
    }

    /**
     * Swing's parser ends an attribute name at ':', so a namespace declaration such as the
     * xmlns:lorvoria of an inserted value-of would overwrite the element's xmlns with "#DEFAULT".
     * The element tree has no use for prefix declarations, so they are left out of the text parsed.
     * Each MathML element stands as an equation's image, its source kept by id as insertequation keeps it.
     */
    protected Parser getParser()
    {
        return new ParserDelegator()
        {
            public void parse(Reader r, ParserCallback cb, boolean ignoreCharSet) throws IOException
            {
                StringWriter text = new StringWriter();
                r.transferTo(text);
                Map sources = commandHandler.getElementSources();
                String html = Pattern.compile("(?is)<(math\\b.*?</math\\s*)>").matcher(text.toString()).replaceAll(m ->
                {
                    String id = "elMathML" + sources.size();
                    sources.put(id, m.group(1));
                    return "<img id=\"" + id + "\" src=\"mathml:" + id + "\">";
                });
                super.parse(new StringReader(html.replaceAll("\\s+xmlns:[\\w.-]+\\s*=\\s*(\"[^\"]*\"|'[^']*')", "")), cb, ignoreCharSet);
            }
        };
    }

    public ViewFactory getViewFactory()
    {
        if (viewFactory == null)
        {
            viewFactory = createViewFactory();
        }
        return viewFactory;
    }

    protected ViewFactory createViewFactory()
    {
        return new EditorViewFactory(commandHandler);
    }

    protected EditorMouseHandler createMouseHandler()
    {
        return new EditorMouseHandler(commandHandler);
    }

    public void install(JEditorPane c)
    {
        super.install(c);
        mouseHandler = createMouseHandler();
        mouseHandler.kit = this;
        c.addMouseListener(mouseHandler);
        c.addMouseMotionListener(mouseHandler);
    }

    public void deinstall(JEditorPane c)
    {
        if (mouseHandler != null)
        {
            c.removeMouseListener(mouseHandler);
            c.removeMouseMotionListener(mouseHandler);
        }
        super.deinstall(c);
    }

    /**
     * The HTML views, and for each tag registered with the handler a view of the registered
     * class, built with its (Element, Object) constructor and the registered init argument.
     */
    public static class EditorViewFactory extends HTMLFactory
    {
        private final EditorCommandHandler commandHandler;

        public EditorViewFactory(EditorCommandHandler commandHandler)
        {
            this.commandHandler = commandHandler;
        }

        public View create(Element elem)
        {
            Object name = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
            if (commandHandler != null && name instanceof HTML.Tag)
            {
                Object[] custom = (Object[]) commandHandler.getViews().get(name.toString().toLowerCase());
                if (custom != null && !elem.getAttributes().isDefined(HTML.Attribute.ENDTAG))
                {
                    try
                    {
                        return (View) Class.forName((String) custom[1]).getConstructor(new Class[] {Element.class, Object.class})
                                .newInstance(new Object[] {elem, custom[2]});
                    }
                    catch (Exception e)
                    {
                        log.error("Failed to create the view " + custom[1] + " for " + name, e);
                    }
                }
            }
            View view = EditorViews.createView(elem, commandHandler);
            if (view != null)
            {
                return view;
            }
            return super.create(elem);
        }
    }

    /**
     * Finds the view under the mouse: a view that takes mouse events (a ValueComponent) gets
     * them and sets the cursor; elsewhere the cursor is getButtonCursor's.
     */
    public static class EditorMouseHandler implements MouseListener, MouseMotionListener
    {
        protected EditorCommandHandler commandHandler;
        HTMLEditorKit kit;
        /** The view that takes mouse events under the mouse now, told of entering and leaving. */
        private ValueComponent hovered;

        public EditorMouseHandler(EditorCommandHandler commandHandler)
        {
            this.commandHandler = commandHandler;
        }

        /** The cursor over an element that no view set one for; null keeps the text cursor. */
        protected Cursor getButtonCursor(int pos, View v, Map attributeStates, Point point, HTMLEditorKit editorKit, Element locationElement)
        {
            return null;
        }

        /** The innermost view at the point of the event, or null. */
        protected View findView(MouseEvent e)
        {
            JEditorPane pane = (JEditorPane) e.getSource();
            View view = pane.getUI().getRootView(pane);
            Shape alloc = new Rectangle(pane.getInsets().left, pane.getInsets().top,
                    pane.getWidth() - pane.getInsets().left - pane.getInsets().right,
                    pane.getHeight() - pane.getInsets().top - pane.getInsets().bottom);
            while (view != null && !(view instanceof ValueComponent) && view.getViewCount() > 0)
            {
                int i = view.getViewIndex(e.getX(), e.getY(), alloc);
                if (i < 0) return null;
                Shape child = view.getChildAllocation(i, alloc);
                view = view.getView(i);
                if (child == null) return null;
                alloc = child;
            }
            if (alloc != null && !alloc.contains(e.getX(), e.getY())) return null;
            return view;
        }

        private boolean forward(MouseEvent e)
        {
            View view = findView(e);
            if (!(view instanceof ValueComponent)) return false;
            ValueComponent target = (ValueComponent) view;
            switch (e.getID())
            {
                case MouseEvent.MOUSE_CLICKED: target.mouseClicked(e); break;
                case MouseEvent.MOUSE_PRESSED: target.mousePressed(e); break;
                case MouseEvent.MOUSE_RELEASED: target.mouseReleased(e); break;
                default: break;
            }
            return true;
        }

        public void mouseClicked(MouseEvent e)
        {
            forward(e);
        }

        public void mousePressed(MouseEvent e)
        {
            forward(e);
        }

        public void mouseReleased(MouseEvent e)
        {
            forward(e);
        }

        public void mouseEntered(MouseEvent e)
        {
        }

        public void mouseExited(MouseEvent e)
        {
            hover(null, e);
        }

        private void hover(ValueComponent view, MouseEvent e)
        {
            if (view != hovered)
            {
                if (hovered != null) hovered.mouseExited(e);
                hovered = view;
                if (view != null) view.mouseEntered(e);
            }
        }

        public void mouseDragged(MouseEvent e)
        {
        }

        public void mouseMoved(MouseEvent e)
        {
            JEditorPane pane = (JEditorPane) e.getSource();
            View view = findView(e);
            Cursor cursor = null;
            hover(view instanceof ValueComponent ? (ValueComponent) view : null, e);
            if (view instanceof ValueComponent)
            {
                cursor = ((ValueComponent) view).getCursorForView();
            }
            else
            {
                int pos = pane.viewToModel2D(e.getPoint());
                if (pos >= 0 && pane.getDocument() instanceof EditorDocument)
                {
                    Element element = ((EditorDocument) pane.getDocument()).getCharacterElement(pos);
                    cursor = getButtonCursor(pos, view, new HashMap(), e.getPoint(), kit, element);
                }
            }
            pane.setCursor(cursor != null ? cursor : Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        }
    }
}
