/*
 * Defines the hooks a host supplies to the designer: opening and creating documents, reporting
 * progress and providing a JavaScript object, plus two view hooks that do nothing by default. save
 * writes each of an editor's views, then its schema, through a JarFormatWriter into the editor's
 * file.
 */
package com.lorvoria.designer;

import com.lorvoria.designer.io.JarFormatWriter;
import com.lorvoria.designer.layout.view.Stylesheet;
import com.lorvoria.editlive.languages.Languages;

import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Host hooks for the designer. onWindowView and onBrowserView do nothing unless overridden.
 */
public abstract class DesignerCallback {
  /**
   * Logger for this class.
   */
  private static final Log log = LogFactory.getLog(DesignerCallback.class);

  public abstract boolean openDocument(String document);

  public abstract void newDocument();

  public abstract void incrementProgress(int amount);

  public abstract Object getJSObject();

  public void onWindowView() {
  }

  public void onBrowserView() {
  }

  /**
   * Save a file.
   * @param editor Editor panel being saved.
   * @return True if successful.
   */
  public boolean save(Editor editor) {
    // Editor.getFile asks the user for a file when none is set, so null here means none was
    // chosen; then nothing is written and false is returned without a dialog.
    File file = editor.getFile();
    if (file != null) {
      // Any exception from opening, writing or closing is caught below, where it is logged, an
      // error dialog is shown and false is returned.
      try (FileOutputStream out = new FileOutputStream(file)) {
        log.debug("Save to file: " + file.getAbsolutePath());
        JarFormatWriter writer = new JarFormatWriter(out);
        Stylesheet[] views = editor.getViews();
        for (int i = 0; i < views.length; i++) {
          writer.writeEntry(views[i].getName(), views[i].getContent());
        }
        // The schema is written only after every view entry.
        writer.writeSchema(editor.getSchemaText());
        writer.close();
        return true;
      }
      catch (Exception e) {
        log.error("Failed to save document.", e);
        JOptionPane.showMessageDialog(
          editor,
          Languages.getString(20),
          Languages.getString(68),
          JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }
    else {
      log.debug("File is null.");
    }
    return false;
  }
}
