package com.lorvoria.designer.standalone;

import com.lorvoria.designer.AbstractPlatform;
import com.lorvoria.designer.DesignerCallback;

import java.awt.event.WindowEvent;

/**
 * Description: When the last window is closed this class determines that it is
 * the correct course of action to close the application. 
 */
public class LastWindowCloser extends AbstractPlatform {

  public LastWindowCloser(DesignerCallback callback) {
    super(callback);
  }

  /** 
   * Application level handler for when a designer window has closed. If
   * it is the last window then we stop the JVM.
   *
   * @param we The event produced when a window is closing. 
   */
  public void windowClosed(WindowEvent we) {
    super.windowClosed(we);
    // The frame count is read after the superclass handler has run; only when it reaches zero is
    // the whole JVM stopped, with exit status zero.
    if ( getFrames().size() == 0 ) {
      System.exit(0);
    }
  }
}
