/*
 * Detects the operating system and the Java specification version once, at class load. It also
 * records the browser family from a user-agent string passed to create. create returns a
 * platform-specific subclass, checking Mac OS, then Windows, then Sun, and otherwise falls back to
 * this base class. An instance forwards file opening to its DesignerCallback and keeps the frames
 * given to registerFrame, dropping each one when its windowClosed event arrives. It also hands
 * applet data to page JavaScript through JSObject and JavaScriptBridge; the user agent and browser
 * flags are static, so all instances share them.
 */
package com.lorvoria.designer;

import com.lorvoria.designer.layout.view.Stylesheet;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.js.JavaScriptBridge;

import java.applet.Applet;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for platform-specific support; create() picks the subclass
 * matching the current platform.
 *
 */
public class AbstractPlatform extends WindowAdapter {
  /**
   * Logger for this class.
   */
  private static final Log log = LogFactory.getLog(AbstractPlatform.class);

  /**
   * Mac OS is detected by the presence of the mrj.version system property, not by os.name.
   */
  public static final boolean isMacOs = (System.getProperty("mrj.version") != null);
  /**
   * Both this test and isSun are substring matches on the lower-cased os.name, so any name
   * containing the word counts.
   */
  public static final boolean isWindows =
    (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1);
  public static final boolean isSun =
    (System.getProperty("os.name").toLowerCase().indexOf("sun") != -1);

  private static boolean safari = false;
  private static boolean mozilla = false;
  private static boolean msie = false;
  
  public static final int javaMinorVersion;
  public static final int javaMajorVersion;

  static {
    // "1.4" gives major 1 and minor 4; "1.4.2" also gives minor 4, since text after the second dot
    // is ignored. "17" has no dot and gives major 17, minor 0.
    String ver = System.getProperty("java.specification.version");
    if (ver.indexOf(".") < 0) ver = ver + ".0";
    javaMajorVersion = Integer.parseInt(ver.substring(0, ver.indexOf(".")));
    if (ver.indexOf(".", ver.indexOf(".")+1) >= 0) {
      String minor = ver.substring(
        ver.indexOf(".")+1, ver.indexOf(".", ver.indexOf(".")+1));
      javaMinorVersion = Integer.parseInt(minor);
    }
    else {
      javaMinorVersion = Integer.parseInt(ver.substring(ver.indexOf(".")+1));
    }
  }

  /**
   * Set on every call to create, including to null by the one-argument overload.
   */
  private static String userAgent;

  private DesignerCallback callback;

  /**
   * Holds the frames added by registerFrame; windowClosed removes them again.
   */
  private List windows = new ArrayList();

  protected AbstractPlatform(DesignerCallback callback) {
    this.callback = callback;
  }

  public static AbstractPlatform create(DesignerCallback callback,
    String userAgent) {

    // Stored before the null check, so a null argument replaces any earlier value with null.
    AbstractPlatform.userAgent = userAgent;

    if (AbstractPlatform.userAgent != null) {
      log.debug("User agent: " + AbstractPlatform.userAgent);
      String lcUA = AbstractPlatform.userAgent.toLowerCase();
      // Only the first matching word sets a flag; for example, a string containing both "safari"
      // and "mozilla" sets only safari.
      if (lcUA.indexOf("safari") >= 0) {
        safari = true;
      }
      else if (lcUA.indexOf("msie") >= 0) {
        msie = true;
      }
      else if (lcUA.indexOf("mozilla") >= 0) {
        mozilla = true;
      }
    }

    // The first matching test wins, so the Mac check takes precedence over both os.name checks.
    if (isMacOs) {
      return new com.lorvoria.designer.osx.OSXPlatformSupport(callback);
    }
    if (isWindows) {
      return new com.lorvoria.designer.desktop.ApplicationExitHandler(callback);
    }
    if (isSun) {
      return new com.lorvoria.designer.standalone.LastWindowCloser(callback);
    }
    return new AbstractPlatform(callback);
  }

  /**
   * Initialize the appropriate PlatformSupport-extension for the specified
   * DesignerCallback-instance.
   */
  public static AbstractPlatform create(DesignerCallback callback) {
    return create(callback, null);
  }

  protected DesignerCallback getCallback() {
    return callback;
  }

  /**
   * A set of filenames to opened. If the number of files is zero, then the
   * default document should be opened.
   */
  public void openFiles(String[] names) {
    // Falls back to a new document both when no names are given and when every openDocument call
    // returns false; for example, two names that both fail to open give one newDocument call.
    if (names.length > 0) {
      boolean opened = false;
      for (int i = 0; i < names.length; i++) {
        if (getCallback().openDocument(names[i])) {
          opened = true;
        }
      }
      if (opened == false) {
        getCallback().newDocument();
      }
    }
    else {
      getCallback().newDocument();
    }
  }

  /**
   * Track the frame and listen for it closing.
   * @param frame The frame to register.
   */
  public void registerFrame(JFrame frame) {
    windows.add(frame);
    // This instance listens so that windowClosed removes the frame again.
    frame.addWindowListener(this);
  }

  public JPanel buttonPanel(JButton okButton, JButton cancelButton) {
    JPanel pnl = new JPanel();
    UIUtils.setButtonPrefSize(okButton, cancelButton);
    pnl.add(okButton);
    pnl.add(cancelButton);

    return pnl;
  }

  public void initWindow(Applet applet) {
    JavaScriptBridge.init(JSObject.getWindow(applet));
  }

  public void storeViews(
    DesignerApplet applet,
    Stylesheet[] views,
    String charset,
    String schema) {

    // For example, applet name "main_elj" becomes id "main", and the schema is then stored under
    // "main_xsd".
    String id = applet.getAppletName();
    if (id.endsWith("_elj")) {
      id = id.substring(0, id.length() - "_elj".length());
    }

    String xsdName = id + "_xsd";
    JSObject win = JSObject.getWindow(applet);
    JavaScriptBridge.storeSchema(win, getUserAgent(), xsdName, schema);

    // Flat argument array holding the id, then the name and content of each view in turn; two
    // views give five elements.
    Object[] args = new Object[(views.length * 2) + 1];
    args[0] = id;
    int j = 1;
    for (int i = 0; i < views.length; i++) {
      Stylesheet view = views[i];
      args[j] = view.getName();
      j++;
      args[j] = view.getContent();
      j++;
    }

    win.call("VisualDesigner_storeViews", args);
  }

  public void callJs(Applet applet, String methodName, Object[] args) {
    JSObject win = JSObject.getWindow(applet);
    win.call(methodName, args);
  }

  public Object getWindow(Applet applet) {
    return JSObject.getWindow(applet);
  }

  /**
   * Returns the live list rather than a copy, so changes made by the caller change the tracked
   * frames.
   */
  protected List getFrames() {
    return windows;
  }

  // for WindowListener
  public void windowClosed(WindowEvent evt) {
    // A window that was never registered leaves the list unchanged.
    windows.remove(evt.getWindow());
  }

  public static String getUserAgent() {
    return userAgent;
  }

  public static boolean isSafari() {
    return safari;
  }

}
