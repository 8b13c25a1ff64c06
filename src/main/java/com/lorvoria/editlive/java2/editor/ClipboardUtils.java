/*
 * Puts editor content on the system clipboard and reads text back from it, each method going
 * through the default toolkit's system clipboard. The first copyTo offers HTML together with the
 * component's selected text, so a paste target takes whichever of the two flavours it accepts; the
 * second copyTo offers plain text only.
 */
package com.lorvoria.editlive.java2.editor;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Copies editor content to the system clipboard as HTML with its plain text, or as plain text,
 * and reads text back from it.
 */
public class ClipboardUtils
{
    public static void copyTo(Class editorClass, final String html, JTextComponent component, Document document)
    {
        // The selection is read once, at copy time, so later caret moves do not change what is
        // pasted.
        final String text = component.getSelectedText();
        getClipboard().setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors()
            {
                return new DataFlavor[] {DataFlavor.allHtmlFlavor, DataFlavor.stringFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor)
            {
                return flavor.equals(DataFlavor.allHtmlFlavor) || flavor.equals(DataFlavor.stringFlavor);
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
            {
                if (flavor.equals(DataFlavor.allHtmlFlavor)) return html;
                // A null selection is served as "" so a plain-text paste never receives null.
                if (flavor.equals(DataFlavor.stringFlavor)) return (text == null ? "" : text);
                throw new UnsupportedFlavorException(flavor);
            }
        }, null);
    }

    public static void copyTo(Class editorClass, String text)
    {
        // Null text becomes "" so the clipboard always holds a string.
        getClipboard().setContents(new StringSelection(text == null ? "" : text), null);
    }

    /**
     * The clipboard's text, or "" when it holds none.
     */
    public static String readFrom(Class editorClass)
    {
        try
        {
            // A clipboard without text, a busy clipboard or unreadable data all end in the catch,
            // which gives "".
            return (String) getClipboard().getData(DataFlavor.stringFlavor);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    private static Clipboard getClipboard()
    {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }
}
