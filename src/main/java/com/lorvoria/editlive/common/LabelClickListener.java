package com.lorvoria.editlive.common;

import java.awt.event.MouseEvent;

import com.lorvoria.editlive.java2.editor.views.ImageLabelPainter;

/**
 * Told when a label drawn by an {@link ImageLabelPainter} is clicked.
 */
public interface LabelClickListener
{
    void labelClicked(ImageLabelPainter source, MouseEvent e);
}
