package com.lorvoria.editlive.java2.editor.xml.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.text.Document;

/**
 * Re-attaches the pane as document listener when the source dialog closes.
 */
class XmlPaneWindowListener extends WindowAdapter
{
    private final XmlPane xmlPane;

    /**
     * @param xmlPane the pane to re-attach
     */
    XmlPaneWindowListener(final XmlPane xmlPane)
    {
        this.xmlPane = xmlPane;
    }

    /**
     * Pairs with showSourceDialog, which removes the pane as document listener before the dialog
     * opens; this adds it back.
     */
    public void windowClosing(final WindowEvent windowEvent)
    {
        final Document document = xmlPane.document;
        document.addDocumentListener(xmlPane);
        windowEvent.getWindow().dispose();
    }

}
