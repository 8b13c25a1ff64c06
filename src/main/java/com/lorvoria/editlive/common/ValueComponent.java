package com.lorvoria.editlive.common;

import java.awt.Cursor;
import java.awt.event.MouseListener;

/**
 * A view that takes the mouse events over it and names the cursor shown there.
 */
public interface ValueComponent extends MouseListener
{
    Cursor getCursorForView();
}
