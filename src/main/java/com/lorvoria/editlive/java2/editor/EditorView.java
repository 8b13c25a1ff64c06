package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.ui.XmlPane;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The editor as shown: the tool bar strip above the pane. The menu bar is built with it and
 * placed by the host.
 */
public class EditorView extends JPanel
{
    private EditorMenuBar menuBar;
    private EditorToolBars toolBars;
    private EPane pane;

    /**
     * @param html the document to edit
     * @param baseUri the base of the document's relative URIs
     * @param commandHandler the configured handler
     * @param unused always false
     */
    public EditorView(String html, String baseUri, EditorCommandHandler commandHandler, boolean unused)
    {
        super(new BorderLayout());
        pane = commandHandler.getEditorPane();
        menuBar = new EditorMenuBar(commandHandler);
        toolBars = new EditorToolBars(commandHandler);
        add(toolBars, BorderLayout.NORTH);
        add(pane, BorderLayout.CENTER);
        // An XmlPane's content is the XML document; the bean's blank page stands for a new one.
        pane.setDocumentHtml(pane instanceof XmlPane && html.startsWith("<html>") ? "" : html, baseUri);
    }

    public EditorMenuBar getMenuBar()
    {
        return menuBar;
    }

    /**
     * Takes the strip out of this view, or puts it back; a host such as the designer places the
     * strip itself (getEditorComponent) after taking it out.
     */
    public void setToolBarVisible(boolean visible)
    {
        if (visible)
        {
            add(toolBars, BorderLayout.NORTH);
        }
        else
        {
            remove(toolBars);
        }
        revalidate();
    }

    /** The tool bar strip. */
    public JComponent getEditorComponent()
    {
        return toolBars;
    }
}
