/*
 * Offers the schema elements allowed at a node in a modal list and reports the chosen one. The
 * constructor asks XmlDocumentManager for element declarations by mode and fills two parallel
 * lists: short labels for display and qualified names for the caller. The caller shows the dialog
 * with setVisible(true), which blocks until OK, Cancel or a double-click runs close. Only then
 * should it read isConfirmed and getElementName.
 */
package com.lorvoria.editlive.java2.editor.xml.ui;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.XmlDocumentManager;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.xerces.xs.XSElementDeclaration;
import org.w3c.dom.Node;

/**
 * Asks for the element to insert before (mode 0) or after (mode 1) a node, or to put in its place
 * (mode 2), listing the elements the schema allows there.
 */
public class ElementDialog extends JDialog
{
    /**
     * Qualified names, one per declaration and in the same order as the displayed labels, so a
     * list index selects the matching name.
     */
    private List names = new ArrayList();
    private JList list;
    private boolean confirmed = false;

    public ElementDialog(JComponent owner, int mode, Node node, EditorCommandHandler commandHandler)
    {
        super(SwingUtilities.getWindowAncestor(owner), Dialog.ModalityType.APPLICATION_MODAL);

        XmlDocumentManager manager = commandHandler.getXmlManager();
        Collection decls;
        // Mode 0 uses getValidAfterSibling and mode 1 uses getValidInsertions; any other mode, not
        // only 2, falls to the replacements query.
        switch (mode)
        {
            case 0: decls = manager.getValidAfterSibling(node); break;
            case 1: decls = manager.getValidInsertions(node); break;
            default: decls = manager.getValidReplacements(node); break;
        }

        List labels = new ArrayList();
        for (Iterator i = decls.iterator(); i.hasNext();)
        {
            XSElementDeclaration decl = (XSElementDeclaration) i.next();
            labels.add(decl.getName());
            // The displayed label stays the bare local name, so two declarations with the same
            // local name in different namespaces look alike.
            names.add(decl.getNamespace() == null ? decl.getName() : decl.getNamespace() + ":" + decl.getName());
        }

        list = new JList(labels.toArray());
        // With an empty list nothing is selected, so OK leaves the dialog unconfirmed.
        if (labels.size() > 0) list.setSelectedIndex(0);
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2) close(true);
            }
        });

        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                close(true);
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                close(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter triggers OK, so the first-selected entry can be accepted straight from the
        // keyboard.
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(owner);
    }

    private void close(boolean ok)
    {
        // A confirmation needs a selected row, which lets getElementName rely on a valid index.
        confirmed = ok && list.getSelectedIndex() >= 0;
        setVisible(false);
        dispose();
    }

    public boolean isConfirmed()
    {
        return confirmed;
    }

    /**
     * "namespaceURI:localName", or the local name of an element in no namespace.
     */
    public String getElementName()
    {
        // Throws if there is no selection (index -1), so call it only after isConfirmed returns
        // true.
        return (String) names.get(list.getSelectedIndex());
    }
}
