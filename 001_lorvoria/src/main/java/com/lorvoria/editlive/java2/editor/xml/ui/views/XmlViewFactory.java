package com.lorvoria.editlive.java2.editor.xml.ui.views;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.EditorKitBase;

/**
 * Creates the views of the XML pane's rendering: the editor's views, and the views registered for
 * the pane's own tags (such as "xpath", registered by XmlPane).
 */
public class XmlViewFactory extends EditorKitBase.EditorViewFactory
{
    public XmlViewFactory(EditorCommandHandler commandHandler)
    {
        super(commandHandler);
    }
}
