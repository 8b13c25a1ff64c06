package com.lorvoria.editlive.java2;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JFrame;

/**
 * A window holding an editor taken out of its page.
 */
public class DetachedFrame extends JFrame
{
    public DetachedFrame(Component content, String title)
    {
        super(title);
        // The owner decides what closing means, through its window listener.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        getContentPane().add(content, BorderLayout.CENTER);
    }
}
