package com.lorvoria.designer.desktop;

import com.lorvoria.designer.AbstractPlatform;
import com.lorvoria.designer.DesignerCallback;

import java.awt.event.WindowEvent;

/**
 * Description: When the last window is closed this class determines that it is
 * the correct course of action to close the application. 
 */
public class ApplicationExitHandler extends AbstractPlatform {

  public ApplicationExitHandler(DesignerCallback callback) {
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
    // Checked after the superclass handler has run; when no designer frames remain, the JVM is
    // stopped with exit status zero.
    if ( getFrames().size() == 0 ) {
      System.exit(0);
    }
  }
}
