package com.lorvoria.editlive.java2.editor.spelling;

/**
 * One change made by the spelling dialog: at offset, origText was replaced by newText.
 */
class UndoRecord {
    int offset;
    String origText;
    String newText;
}
