/*
 * Passes each key-pressed event to a KeyPressHandler; typed and released events are ignored.
 */
package com.lorvoria.editlive.java2.editor.image;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyForwarder extends KeyAdapter {

    KeyPressHandler handler;

    KeyForwarder(KeyPressHandler handler) {
        this.handler = handler;
    }

    public void keyPressed(KeyEvent keyEvent) {
        handler.handleKeyPress(keyEvent);
    }
}
