/*
 * Swing editor kit for XML content that creates XMLDocument instances, which see the kit's style
 * sheet through a StyleSheetAdapter and are given the kit's parser. It supplies an XML view
 * factory and a mouse handler, and both get the kit's command handler. The mouse handler shows a
 * hand cursor over "eljbutton" elements and otherwise leaves the cursor choice to the base
 * handler.
 */
package com.lorvoria.editlive.java2.editor.xml;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.EditorKitBase;
import com.lorvoria.editlive.java2.editor.StyleSheetAdapter;
import com.lorvoria.editlive.java2.editor.html.EditorFlags;
import com.lorvoria.editlive.java2.editor.xml.ui.views.XmlViewFactory;

import java.awt.Cursor;
import java.awt.Point;
import java.util.Map;

import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class XmlEditorKit extends EditorKitBase {
    /**
     * One attribute set per kit, returned to every caller of getInputAttributes.
     */
    private MutableAttributeSet inputAttributes = new SimpleAttributeSet();

    public XmlEditorKit(EditorCommandHandler commandHandler) {
        super(commandHandler);
    }

    public Document createDefaultDocument() {
        StyleSheet ss = getStyleSheet();
        // The new document sees the kit's style sheet only through this adapter.
        StyleSheetAdapter ssa = new StyleSheetAdapter(ss);
        XMLDocument doc = new XMLDocument(getCommandHandler(), ssa);
        doc.setParser(getParser());
        return doc;
    }

    public MutableAttributeSet getInputAttributes() {
        return inputAttributes;
    }

    public Cursor getDefaultCursor() {
        return Cursor.getDefaultCursor();
    }

    protected ViewFactory createViewFactory() {
        return new XmlViewFactory(getCommandHandler());
    }

    protected EditorKitBase.EditorMouseHandler createMouseHandler() {
        return new XmlEditorKit.ButtonCursorHandler(getCommandHandler());
    }

    public Class getBaseClass() {
        // For an XmlEditorKit instance this is EditorKitBase; for a subclass of this kit it is
        // XmlEditorKit.
        return getClass().getSuperclass();
    }

    public static class ButtonCursorHandler extends EditorKitBase.EditorMouseHandler {
        private final static HTML.Tag buttonTag = EditorFlags.createTag("eljbutton", false);

        public ButtonCursorHandler(EditorCommandHandler commandHandler) {
            super(commandHandler);
        }

        protected Cursor getButtonCursor(int pos, View v, Map attributeStates, Point point, HTMLEditorKit editorKit, Element locationElement) {
            // The check compares by identity, so only an element whose name attribute is the same
            // tag object held in buttonTag gets the hand cursor.
            if(locationElement.getAttributes().getAttribute(StyleConstants.NameAttribute) == buttonTag) {
                return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
            }
            // Every other element gets whatever cursor the base handler picks.
            return super.getButtonCursor(pos, v, attributeStates, point, editorKit, locationElement);
        }

        protected Class getBaseClass() {
            return super.getClass();
        }
    }
}
