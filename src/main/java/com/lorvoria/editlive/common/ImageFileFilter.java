/*
 * Limits a file chooser to folders, so the user can still browse, and to files named with an image
 * extension.
 */
package com.lorvoria.editlive.common;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and GIF, JPEG and PNG images.
 */
public class ImageFileFilter extends FileFilter
{
    private static final String[] EXTENSIONS = {".gif", ".jpg", ".jpeg", ".png"};

    public boolean accept(File f)
    {
        if (f.isDirectory())
        {
            return true;
        }
        // Lowercasing the name first lets "PHOTO.JPG" match ".jpg" in EXTENSIONS.
        String name = f.getName().toLowerCase();
        for (int i = 0; i < EXTENSIONS.length; i++)
        {
            if (name.endsWith(EXTENSIONS[i]))
            {
                return true;
            }
        }
        return false;
    }

    public String getDescription()
    {
        return "*.gif, *.jpg, *.jpeg, *.png";
    }
}
