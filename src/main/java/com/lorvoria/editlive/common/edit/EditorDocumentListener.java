package com.lorvoria.editlive.common.edit;

import javax.swing.event.DocumentListener;

/**
 * A document listener that belongs to one editable part of a view and can tell which edit it
 * tracks and the document range it covers.
 */
public interface EditorDocumentListener extends DocumentListener
{
    /**
     * The key the edit tracker files this listener's edits under.
     */
    Object getEditId();

    int getOffset();

    int getLength();
}
