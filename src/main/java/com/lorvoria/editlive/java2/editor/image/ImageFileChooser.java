/*
 * Shows a file dialog limited to image files and returns the chosen file's absolute path, or an
 * empty string if none is approved.
 */
package com.lorvoria.editlive.java2.editor.image;

import com.lorvoria.editlive.common.FileChooserAccessory;
import com.lorvoria.editlive.common.ImageFileFilter;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

public class ImageFileChooser {

    private Component owner;

    public ImageFileChooser(Component owner) {
        this.owner = owner;
    }

    public String chooseFilePath() {
        String filePath = "";

        JFileChooser fc = new JFileChooser();
        // Removing the default filter leaves the image filter as the only choice.
        fc.removeChoosableFileFilter(fc.getFileFilter());
        fc.setDialogTitle(Languages.getString(90));
        fc.addChoosableFileFilter(new ImageFileFilter());
        fc.setAccessory(new FileChooserAccessory(fc));
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // The title and the approve button text come from the Languages string table.
        int result = fc.showDialog(owner, Languages.getString(309));

        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            filePath = file.getAbsolutePath();
        }

        return filePath;
    }
}
