/*
 * Previews the chosen image beside a file chooser. The constructor registers this label for
 * changes of the chooser's selected file. Each change loads that file as an image and shows it as
 * the icon, scaled down when a side exceeds SIZE.
 */
package com.lorvoria.editlive.common;

import java.awt.Dimension;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

/**
 * A preview beside a file chooser: the selected image, scaled down to fit.
 */
public class FileChooserAccessory extends JLabel implements PropertyChangeListener
{
    private static final int SIZE = 100;

    public FileChooserAccessory(JFileChooser chooser)
    {
        setPreferredSize(new Dimension(SIZE + 10, SIZE + 10));
        setHorizontalAlignment(CENTER);
        chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, this);
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        File file = (File) e.getNewValue();
        ImageIcon icon = null;
        if (file != null && file.isFile())
        {
            icon = new ImageIcon(file.getPath());
            int w = icon.getIconWidth();
            int h = icon.getIconHeight();
            // A file that cannot be loaded as an image gives a non-positive size, so no preview is
            // shown.
            if (w <= 0 || h <= 0)
            {
                icon = null;
            }
            else if (w > SIZE || h > SIZE)
            {
                // The longer side is scaled to SIZE and -1 keeps the aspect ratio, so 400x200
                // becomes 100x50.
                icon = w >= h
                    ? new ImageIcon(icon.getImage().getScaledInstance(SIZE, -1, Image.SCALE_SMOOTH))
                    : new ImageIcon(icon.getImage().getScaledInstance(-1, SIZE, Image.SCALE_SMOOTH));
            }
        }
        setIcon(icon);
    }
}
