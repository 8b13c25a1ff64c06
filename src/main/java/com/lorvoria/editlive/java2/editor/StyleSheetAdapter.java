package com.lorvoria.editlive.java2.editor;

import javax.swing.text.html.StyleSheet;

/**
 * The style sheet of one document: its own rules on top of the kit's shared sheet, so rules a
 * document adds do not reach other documents.
 */
public class StyleSheetAdapter extends StyleSheet
{
    public StyleSheetAdapter(StyleSheet base)
    {
        if (base != null)
        {
            addStyleSheet(base);
        }
    }
}
