package com.lorvoria.editlive.java2.editor.xml;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Houses the <code>log</code> object for the ELXLoader class.
 */
public class ElxLoaderLog {
  private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.ELXLoader");

  private ElxLoaderLog() {
    // Do-nothing constructor.
  }
}
