package com.lorvoria.editlive.java2;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for XML documents: folders and files ending in ".xml".
 */
public class FileChooserFilter extends FileFilter
{
    public boolean accept(File f)
    {
        return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
    }

    public String getDescription()
    {
        return "*.xml";
    }
}
