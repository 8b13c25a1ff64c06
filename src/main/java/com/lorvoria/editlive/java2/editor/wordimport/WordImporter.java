package com.lorvoria.editlive.java2.editor.wordimport;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.EPane;

import javax.swing.JTextPane;
import javax.swing.text.Document;

/**
 * Pastes the clipboard into an editing pane; the pane's transfer handler takes HTML (as copied
 * from a word processor) before plain text.
 */
public class WordImporter
{
    public WordImporter(EPane pane, JTextPane textPane, Object importParent, Document document, EditorCommandHandler commandHandler)
    {
        textPane.paste();
    }
}
