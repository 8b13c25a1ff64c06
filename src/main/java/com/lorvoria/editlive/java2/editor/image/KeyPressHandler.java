package com.lorvoria.editlive.java2.editor.image;

import java.awt.event.KeyEvent;

/**
 * Takes the key presses a KeyForwarder passes on.
 */
interface KeyPressHandler {
    void handleKeyPress(KeyEvent e);
}
