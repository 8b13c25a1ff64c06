/*
 * Builds a modal, read-only, monospaced view of the XML manager's cleaned XML, titled with the
 * given path and centred on the owner.
 */
package com.lorvoria.editlive.java2.editor.dialog;

import com.lorvoria.editlive.common.EditorCommandHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows the source of the edited XML document, titled with the document's path.
 */
public class SourceDialog extends JDialog
{
    public SourceDialog(EditorCommandHandler commandHandler, Component owner, String path)
    {
        super(SwingUtilities.getWindowAncestor(owner), path, Dialog.ModalityType.APPLICATION_MODAL);
        // The text is read once, here, so edits made later are not shown.
        JTextArea text = new JTextArea(commandHandler.getXmlManager().getCleanXml(), 30, 80);
        text.setEditable(false);
        text.setFont(new Font("Monospaced", Font.PLAIN, 12));
        getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
        // Pack sizes the dialog to the 30 by 80 text area before it is placed.
        pack();
        setLocationRelativeTo(owner);
    }
}
