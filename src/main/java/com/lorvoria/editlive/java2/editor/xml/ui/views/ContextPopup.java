package com.lorvoria.editlive.java2.editor.xml.ui.views;

import javax.swing.JPopupMenu;

/**
 * A popup opened by a view of the XML pane (such as a list of values). The pane registers the one
 * that is open (event 216) and dismisses it when the current node changes.
 */
public class ContextPopup extends JPopupMenu
{
    public void dismiss()
    {
        setVisible(false);
    }
}
