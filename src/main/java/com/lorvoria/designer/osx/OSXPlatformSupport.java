package com.lorvoria.designer.osx;

import com.lorvoria.designer.DesignerApplet;
import com.lorvoria.designer.AbstractPlatform;
import com.lorvoria.designer.DesignerCallback;
import com.lorvoria.designer.layout.view.Stylesheet;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.java2.WindowLookup;
import com.lorvoria.editlive.script.ScriptBridge;

import java.applet.Applet;
import java.io.OutputStream;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Description: Platform support for when the applet is running under the Mac OS
 * X operating system.
 */
public class OSXPlatformSupport extends AbstractPlatform {
  
  private static final Log log = LogFactory.getLog("com.lorvoria.designer.osx.OSXPlatform");
  
  private Process process;
  
  private OutputStream outputStream;
  
  public OSXPlatformSupport(DesignerCallback callback) {
  	super(callback);
  	// With no user agent, only the screen menu bar properties are set and no script process is
  	// started; process and outputStream stay null.
  	if (getUserAgent() == null) {
      //Ask the JVM to put the menu bar at the top of the screen.
      System.setProperty("com.apple.macos.useScreenMenuBar", "true");
      System.setProperty("apple.laf.useScreenMenuBar", "true");
  	} else {
  	  try {
  	    // A failure is only printed, leaving outputStream null for later script calls.
  	    process = ScriptBridge.startProcess();
  	    outputStream = process.getOutputStream();
  	  } catch (Exception e) {
  	    e.printStackTrace();
  	  }
  	}
  }
  
  /** 
   * Generates a button panel using an appropriate OS button generation scheme.
   *
   * @see UIUtils#setButtonPrefSize(JButton, JButton) This does the work with setting the button preferred sizes. 
   * @return The button panel for the generated buttons. 
   */  
  public JPanel buttonPanel(JButton okButton, JButton cancelButton) {
    JPanel panel = new JPanel();
    UIUtils.setButtonPrefSize(okButton, cancelButton);
    // Cancel is added before OK, so on screen the buttons appear in the reverse of the argument order.
    panel.add(cancelButton);
    panel.add(okButton);
    return panel;
  }

	public void initWindow(Applet applet) {
	  try {
	    // outputStream is null here whenever the constructor started no process.
	    ScriptBridge.callFunctions(applet.getParameter("JSWindowLoc"), null, applet.getDocumentBase().toString(), outputStream, isSafari(),
	        new String[] {"EditLiveCommonStatic_submitFunction()"});
	  } catch(Exception e) {
	    log.error("Failed to call submit.", e);
	  }
	}
	
  public void storeViews(DesignerApplet applet, Stylesheet[] sheets, String charset, String schema) {
    String appletName = applet.getAppletName();
    
    //Strip a trailing _elj suffix from the applet name
    if (appletName.endsWith("_elj")) {
      // For example, "form_elj" becomes "form", and the schema value then goes to "form_xsd".
      appletName = appletName.substring(0, appletName.lastIndexOf("_elj"));
    }
    try {
      // One call stores the views, the other sets the schema form value
      int totalLength = 2;
      String[] statements = new String[totalLength];
      StringBuffer stylesBuf = new StringBuffer();
      stylesBuf.append("VisualDesigner_storeViews(\"");
      stylesBuf.append(appletName);
      stylesBuf.append("\"");
      // The call takes the applet name, then name and content pairs: two sheets give
      // VisualDesigner_storeViews("form", "n1", "c1", "n2", "c2");. With no sheets, only the name
      // is passed.
      for(int i=0; i<sheets.length; i++) {
        String content = sheets[i].getContent();
        String name = sheets[i].getName();
        stylesBuf.append(", \"");
        EditorCommandHandler.appendEscaped(name, stylesBuf);
        stylesBuf.append("\", \"");
        // Names and contents sit inside double-quoted script strings, so they go through
        // appendEscaped rather than being appended as they are.
        EditorCommandHandler.appendEscaped(content, stylesBuf);
        stylesBuf.append("\"");
      }
      stylesBuf.append(");");
      statements[0] = stylesBuf.toString();
      StringBuffer xsdValBuf = new StringBuffer();
      xsdValBuf.append("setFormValue(\"");
      xsdValBuf.append(appletName + "_xsd");
      xsdValBuf.append("\",\"");
      EditorCommandHandler.appendEscaped(schema, xsdValBuf);
      xsdValBuf.append("\")");
      statements[1] = xsdValBuf.toString();
      // Both calls go out together with the charset, which initWindow passes as null.
      ScriptBridge.callFunctions(applet.getParameter("JSWindowLoc"), charset, applet.getDocumentBase().toString(), outputStream, isSafari(), statements);
    } catch (Exception e) {
      log.error("Failed to store source.", e);
    }
    log.debug("Source stored.");
  }
  
  public void callJs(Applet applet, String methodName, Object[] args) {
    // The page function gets its arguments as script strings, through the script process.
    StringBuffer call = new StringBuffer(methodName);
    call.append("(");
    for (int i = 0; i < args.length; i++) {
      call.append(i > 0 ? ", \"" : "\"");
      EditorCommandHandler.appendEscaped(String.valueOf(args[i]), call);
      call.append("\"");
    }
    call.append(");");
    try {
      ScriptBridge.callFunctions(applet.getParameter("JSWindowLoc"), null, applet.getDocumentBase().toString(), outputStream, isSafari(), new String[] {call.toString()});
    } catch (Exception e) {
      log.error("Failed to call " + methodName + ".", e);
    }
  }

	public Object getWindow(Applet applet) {
	  return WindowLookup.find(applet.getParameter("JSWindowLoc"));
	}
}
