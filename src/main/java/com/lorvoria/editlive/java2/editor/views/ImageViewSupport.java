package com.lorvoria.editlive.java2.editor.views;

/**
 * Marks the views that show an image element.
 */
public interface ImageViewSupport {
}
