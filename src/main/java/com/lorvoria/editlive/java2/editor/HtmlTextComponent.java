package com.lorvoria.editlive.java2.editor;

import javax.swing.JTextPane;

/**
 * The text component that edits HTML in the design view; told apart from plain text components
 * (source view, fields) by its type.
 */
public class HtmlTextComponent extends JTextPane
{
}
