/*
 * Stand-in for the commercial spelling engine's com.wintertree.util.MessageBox (the engine cannot
 * be had): a plain message dialog.
 */
package com.wintertree.util;

import javax.swing.JOptionPane;

public class MessageBox
{
    public static void createMessageBox(String title, String message)
    {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
