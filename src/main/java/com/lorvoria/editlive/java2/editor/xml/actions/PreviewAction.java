/*
 * Writes the current document through the XML manager into a new temporary .html file and opens
 * that file's URL with Browser.openUrl. Any failure is only logged, and the action always reports
 * false.
 */
package com.lorvoria.editlive.java2.editor.xml.actions;

import com.lorvoria.editlive.common.Browser;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.XMLAction;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PreviewAction implements XMLAction
{
    private static final Log log =
            LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.actions.PreviewAction");

    public PreviewAction()
    {
    }

    public boolean execute(javax.swing.JComponent comp, EditorCommandHandler handler, java.util.List params)
    {
        try
        {
            // Each call creates a new temp file; nothing here deletes it.
            File preview = File.createTempFile("elxpreview", ".html");
            BufferedOutputStream ofs = new BufferedOutputStream(new FileOutputStream(preview));

            try
            {
                handler.getXmlManager().writeTo(ofs);

                ofs.flush();
            }
            finally
            {
                // Closing in finally releases the file even if writeTo throws; that exception then
                // reaches the catch and the browser is not opened.
                ofs.close();
            }

            Browser.openUrl(preview.toURL().toString());
        }
        catch (Exception e){log.error("Failed to create preview.", e);}

        // Returns false whether or not the preview opened.
        return false;
    }

    public void reset() {
    }

    public boolean isEnabled() {
        return true;
    }
}
