/*
 * Declares no members; in these files an instance is only stored as an error's owner.
 */
package com.lorvoria.editlive.java2.editor.xml.validation;

public class ValidationContext
{
}
