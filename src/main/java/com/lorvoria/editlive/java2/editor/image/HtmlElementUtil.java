/*
 * Static helpers for HTML elements in a Swing text pane. One checks whether an element's ID starts
 * with an editor-specific prefix. The other finds the image element that the current selection, or
 * a caret right after it, sits on.
 */
package com.lorvoria.editlive.java2.editor.image;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

public class HtmlElementUtil {

    private HtmlElementUtil() {
    }

    /**
     * Case-insensitive prefix check; an element with no ID gives false.
     */
    public static boolean isCustomElement(Element curElement) {
        boolean isSpecialElement = false;

        String id = null;
        Object idValue = curElement.getAttributes().getAttribute(HTML.Attribute.ID);
        if(idValue != null) {
            id = idValue.toString();
            id = id.toLowerCase();
            if(id.startsWith("elcustomtag") ||
               id.startsWith("eljavascripttag") ||
               id.startsWith("elbookmark")) {
                isSpecialElement = true;
            }
        }

        return isSpecialElement;
    }

    public static Element getSelectedImageElement(JTextPane editor) {
        HTMLDocument doc = (HTMLDocument) editor.getDocument();

        int startOffset = editor.getSelectionStart();
        int endOffset = editor.getSelectionEnd();
        int checkOffset = editor.getSelectionStart();

        Element elem = doc.getCharacterElement(checkOffset);
        AttributeSet attrs = elem.getAttributes();

        // if image not selected, check before that element
        if (attrs.getAttribute(AttributeSet.NameAttribute) != HTML.Tag.IMG) {
            // For a caret with no selection, the character just before it is also checked, so a
            // caret after an image still finds it.
            if (startOffset == endOffset && startOffset > 1) {
                checkOffset--;
                elem = doc.getCharacterElement(checkOffset);
                attrs = elem.getAttributes();
            }
        }

        if (attrs.getAttribute(AttributeSet.NameAttribute) == HTML.Tag.IMG) {
            int elemStartOffset = elem.getStartOffset();
            int elemEndOffset = elem.getEndOffset();

            // Both selection ends must lie on the image's bounds. Example: an image at 10 to 11
            // with the caret at 11 is found through offset 10.
            if ((
                    startOffset == elemStartOffset ||
                    startOffset == elemEndOffset
                    ) && (
                    endOffset == elemStartOffset ||
                    endOffset == elemEndOffset
                    )) {
                return elem;
            }
        }

        return null;
    }
}
