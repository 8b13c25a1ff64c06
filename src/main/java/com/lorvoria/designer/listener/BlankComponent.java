package com.lorvoria.designer.listener;

import com.lorvoria.editlive.common.HistoryEntry;

/**
 * Description: Blank instance with an empty string and zero values.
 */
public class BlankComponent extends HistoryEntry {

  public BlankComponent() {
    // Every instance is the same: empty text and both numbers zero.
    super("", 0, 0);
  }
}
