package com.lorvoria.editlive.common;

/**
 * Marks a view whose content is drawn from outside its element (such as a label or a field), so
 * that it may be laid out again when that source changes.
 */
public interface Refreshable
{
}
