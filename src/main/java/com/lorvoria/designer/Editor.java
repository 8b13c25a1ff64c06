package com.lorvoria.designer;

import com.lorvoria.designer.layout.LayoutEditorPanel;
import com.lorvoria.designer.layout.view.Stylesheet;
import com.lorvoria.designer.listener.BlankComponent;
import com.lorvoria.designer.listener.SchemaListener;
import com.lorvoria.designer.preview.ScriptPreviewDialog;
import com.lorvoria.designer.schema.SchemaController;
import com.lorvoria.designer.schema.model.SchemaNode;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.HistoryEntry;
import com.lorvoria.editlive.common.UndoHistory;
import com.lorvoria.editlive.common.ActionTarget;
import com.lorvoria.editlive.languages.Languages;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;

import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * This class implements the entire GUI editor, including import and export
 * capabilities.
 *
 */
public class Editor extends JPanel implements ActionTarget, SchemaListener {
  /**
   * Logger for this class.
   */
  private static final Log log = LogFactory.getLog(Editor.class);

  /**
   * The pane being wrapped for this editor.
   */
  private LayoutEditorPanel view;

  /**
   * Schema controller.
   */
  private SchemaController schema;

  /**
   * Callback interface.
   */
  private DesignerCallback callback;

  /**
   * Undo/redo history.
   */
  private UndoHistory history = new UndoHistory();

  /**
   * True while the text after the latest schema change is not yet in the history.
   */
  private boolean unrecorded = false;

  /**
   * Internal storage of the current file being edited.
   */
  private File file;

  /**
   * Basic constructor.
   */
  public Editor(
    DesignerCallback callback,
    Document config,
    AbstractPlatform platform,
    Stylesheet[] xslts,
    String schema,
    String encoding,
    String html) {

    this.callback = callback;
    this.callback.incrementProgress(5);

    // A null or empty schema builds a controller with no schema read. Otherwise the text is
    // parsed, and an IOException is rethrown unchecked, so construction stops instead of
    // continuing without a controller.
    if (schema == null || schema.equals("")) {
      this.schema = new SchemaController(platform);
    }
    else {
      try {
        this.schema = new SchemaController(new StringReader(schema), platform);
      }
      catch (IOException e) {
        log.error("Failed to read schema.", e);
        throw new RuntimeException("Failed to read schema.");
      }
    }
    // Registers this editor so the controller's changes reach onSchemaChanged and onNodeChanged.
    this.schema.setChangeListener(this);
    this.callback.incrementProgress(5);

    setLayout(new BorderLayout());

    // A failure here is logged and rethrown unchecked, so construction stops instead of going on
    // without a view.
    try {
      this.view = new LayoutEditorPanel(
        platform,
        this.callback,
        config,
        this.schema,
        xslts,
        encoding,
        html,
        this);
    }
    catch (Exception e) {
      log.error("Failed to transform XSLT for display.", e);
      throw new RuntimeException("Failed to transform XSLT for display.", e);
    }

    this.callback.incrementProgress(5);

    // A locked view shows only a label. Otherwise the view sits left of a tab pane holding the
    // schema tree and the stylesheet list, with the editor component above both.
    if (!this.view.isLocked()) {
      JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM);
      tabs.addTab(Languages.getString(1061), this.schema.getTreePanel());
      tabs.addTab(Languages.getString(1050), this.view.getXsltList());
      // The preferred size is set to the minimum so the split gives the tab pane no more width
      // than it needs.
      tabs.setPreferredSize(tabs.getMinimumSize());

      JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, this.view, tabs);
      split.setContinuousLayout(true);
      // A weight of 1.0 gives all extra width on resize to the view on the left.
      split.setResizeWeight(1.0d);

      add(split, BorderLayout.CENTER);
      add(this.view.getEditorComponent(), BorderLayout.NORTH);
    }
    else {
      add(new JLabel(Languages.getString(265)));
    }
    // Pushes the initial undo/redo state into the view.
    updateUndoRedo();
  }

  /**
   * Offer to save pending changes before closing.
   * @return False if the user cancelled.
   */
  public boolean confirmClose() {
      // Yes saves and returns true even if the save fails. No, or closing the dialog, also returns
      // true; only Cancel returns false.
      if (view.isModified() || schema.isModified()) {
          int save = JOptionPane.showConfirmDialog(this, Languages.getString(57), Languages.getString(1018), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
          if (save == JOptionPane.YES_OPTION) {
            callback.save(this);
          }
          else if (save == JOptionPane.CANCEL_OPTION) {
            return false;
          }
      }
      return true;
  }

  /**
   * Retrieve the current export file.
   */
  public File getFile() {
    // Asks once and keeps the answer. This returns null if the dialog is cancelled, and a later
    // call asks again.
    if (file == null) {
      file = chooseFile(FileDialog.SAVE, ".els");
    }
    return file;
  }

  /**
   * Set the export file.
   */
  public void setFile(File file) {
    this.file = file;
  }

  /**
   * Open a file chooser for saving or loading a layout.
   */
  private File chooseFile(int type, String extension) {
      String caption;
      if (type == FileDialog.SAVE) {
        caption = Languages.getString(1022);
      }
      else {
        caption = Languages.getString(1021);
      }
      Frame parent = JOptionPane.getFrameForComponent(this);
      FileDialog dialog = new FileDialog(parent, caption, type);
      dialog.setFilenameFilter(new FilenameFilter() {
        public boolean accept(File dir, String name) {
          return name.endsWith(extension);
        }
      });
      // FileDialog is modal, so this blocks until the user picks or cancels.
      dialog.show();
      String filename = dialog.getFile();
      dialog.dispose();
      // When the picked name lacks the extension, it is appended, so "layout" becomes
      // "layout.els". The appended file may differ from the one picked, so an existing file is
      // confirmed here, and No reopens the chooser.
      if (filename != null && !filename.endsWith(extension)) {
        String name = filename + extension;
        File file = new File(dialog.getDirectory(), name);
        if (file.exists()) {
          if (JOptionPane.showConfirmDialog(
                this,
                Languages.getString(243, name),
                Languages.getString(218),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION) {
            return chooseFile(type, extension);
          }
        }
        return file;
      }
      else if (filename != null) {
        return new File(dialog.getDirectory(), filename);
      }
      // Cancelling the dialog returns null.
      return null;
  }

  /**
   * Retrieve a menu bar for the window associated with this editor.
   */
  public JMenuBar getMenuBar() {
    return view.getMenuBar();
  }

  /**
   * Get a serialized form of the current XSLT.
   */
  public String getXslt() {
      try {
        return view.getSerializedSource();
      }
      catch (Exception e) {
        log.error("Failed to retrieve XSLT.", e);
        // Callers get null when serialization fails.
        return null;
      }
  }

  /**
   * Set the current XSLT being edited in this panel.
   */
  public void setXslt(String xslt) {
     try {
      view.setSource(xslt);
     }
     catch (Exception e) {
        log.error("Failed to set current XSLT.", e);
     }
  }

  /**
   * Retrieve a list of views from this editor.
   */
  public Stylesheet[] getViews() {
    try {
      return view.getTransformedXslts();
    }
    catch (Exception e) {
      log.error("Failed to retreive views.", e);
      // Callers get null when the views cannot be produced.
      return null;
    }
  }

  /**
   * Update the text of all views.
   */
  public void refresh() {
    view.getXsltList().resetToDefault();
  }

  /**
   * Retrieve the schema text.
   */
  public String getSchemaText() {
    return schema.getSchemaText();
  }

  /**
   * Set the schema text.
   */
  public void setSchemaText(String text) {
    schema.setSchemaText(text);
  }

  private void openFile() {
    File f = chooseFile(FileDialog.LOAD, ".els");
    if (f != null) {
      callback.openDocument(f.getAbsolutePath());
    }
  }

  /**
   * Respond to an edit event.
   */
  public void handleEvent(CommandEvent evt) {
    // Events count as handled unless a case below clears the flag.
    evt.setHandled(true);
    switch (evt.getCommandId()) {
      // redo / undo state updates
      case 0:
      // State events this editor raised itself are left unhandled. Events from elsewhere refresh
      // the state, which raises new events with this as source, so the refresh does not loop.
      case 1:
        if (evt.getSource() == this) evt.setHandled(false);
        else updateUndoRedo();
        break;

      // redo
      case 2:
        evt.setHandled(redo());
        break;
      // undo
      case 3:
        evt.setHandled(undo());
        break;

      // window view
      case 4:
        callback.onWindowView();
        break;
      // browser view
      case 5:
        callback.onBrowserView();
        break;

      // open file
      case 78:
        openFile();
        break;
      // new file
      case 79:
        callback.newDocument();
        break;
      // save file as
      case 80:
        callback.save(this);
        break;
      // save file
      case 81:
        save();
        break;

      // external command
      case 82:
        // Only external commands whose int value is 0 are executed here; any other value leaves
        // the event unhandled.
        if (evt.getIntValue() == 0) {
          evt.setHandled(executeCommand(evt.getValue()));
        }
        else {
          evt.setHandled(false);
        }
        break;

      // increment progress
      case 83:
        callback.incrementProgress(evt.getIntValue());
        break;

      // reset undo/redo history
      case 230:
        // Adds a BlankComponent marker. Undo or redo that reaches it returns false and leaves the
        // schema text as it is.
        history.add(new BlankComponent(), true);
        updateUndoRedo();
        break;

      default:
        evt.setHandled(false);
    }
  }

  /**
   * Modify the current file being edited. Use setFileModified(boolean) with
   * a value of true to force a save dialog to open.
   */
  protected void save() {
    // Clearing file makes callback.save ask for a new file through getFile. If the save fails or
    // is cancelled, the previous file is restored.
    File current = file;
    file=null;
    if (callback.save(this) == false) {
      file = current;
    }
  }

  /**
   * Shows the editor in a window of its own (command 4) or back in the page (command 5).
   */
  public void setWindowView(boolean inWindow) {
    if (inWindow) {
      view.forwardEditEvent(new CommandEvent(this, 4, null, -1));
    }
    else {
      view.forwardEditEvent(new CommandEvent(this, 5, null, -1));
    }
  }

  protected void updateUndoRedo() {
    // view is null when the panel failed to build in the constructor. Undo state goes out as
    // command 1 and redo state as command 0, each as a string.
    if (view != null && history != null) {
      view.forwardEditEvent(
        new CommandEvent(this, 1, String.valueOf(history.getUndoState()), -1));
      view.forwardEditEvent(
        new CommandEvent(this, 0, String.valueOf(history.getRedoState()), -1));
    }
  }

  /**
   * Record a schema change in the undo history.
   */
  public void onSchemaChanged(String oldText) {
    // Records the schema text from before the change. Undo and redo later apply an entry's text as
    // the schema text; the text after the change is recorded by the first undo.
    history.add(new HistoryEntry(oldText, 0, 0), true);
    unrecorded = true;
    updateUndoRedo();
  }

  /**
   * Remove the latest change in this document.
   */
  private boolean undo() {
    // The current text goes into the history first, so that redo can come back to it.
    if (unrecorded && history.getUndoState()) {
      history.add(new HistoryEntry(schema.getSchemaText(), 0, 0), true);
      history.undo();
      unrecorded = false;
    }
    final HistoryEntry action = history.undo();
    // The state is refreshed before the result is checked, so the view matches the history even
    // when nothing is applied.
    updateUndoRedo();
    if (action == null) {
      log.error("Undo action activated when no undo is available.");
      return false;
    }

    if (action instanceof BlankComponent) {
      return false;
    }
    schema.setSchemaText(action.getText());
    return true;
  }

  /**
   * Add a change in this document.
   */
  private boolean redo() {
    final HistoryEntry action = history.redo();
    updateUndoRedo();
    if (action == null) {
      log.error("Redo action activated when no redo is available.");
      return false;
    }

    if (action instanceof BlankComponent) {
      return false;
    }
    schema.setSchemaText(action.getText());
    return true;
  }

  private boolean executeCommand(Object command) {
    // Names are compared to toString() ignoring case. A null or unknown command is reported as not
    // handled.
    if (command == null) {
      return false;
    }
    else if ("exportXSD".equalsIgnoreCase(command.toString())) {
      exportText(getSchemaText(), ".xsd");
    }
    else if ("exportXSLT".equalsIgnoreCase(command.toString())) {
      exportText(getXslt(), ".xsl");
    }
    else if ("exportJS".equalsIgnoreCase(command.toString())) {
      exportJS();
    }
    else if ("setNamespace".equalsIgnoreCase(command.toString())) {
      schema.performAction(512, null);
    }
    else if (command instanceof Stylesheet) {
      exportText(((Stylesheet) command).getContent(), ".xsl");
    }
    else {
      return false;
    }
    return true;
  }

  private void exportText(String text, String ext) {
    File file = chooseFile(FileDialog.SAVE, ext);
    if (file != null) {
      // The encoding comes from the content's own XML declaration, so the bytes written match what
      // it declares. An unknown charset name throws and lands in the error dialog.
      String charset = getCharset(text);
      try (BufferedWriter out = new BufferedWriter(
          new OutputStreamWriter(new FileOutputStream(file), charset))) {
        out.write(text);
        out.flush();
        out.close();
      }
      catch (Exception e) {
        JOptionPane.showMessageDialog(
          this,
          Languages.getString(1033, e.getMessage()),
          Languages.getString(68),
          JOptionPane.ERROR_MESSAGE);
        log.error("Failed to export XSD.", e);
      }
    }
  }

  private void exportJS() {
    Frame frame = JOptionPane.getFrameForComponent(this);
    ScriptPreviewDialog dlg = new ScriptPreviewDialog(
      frame,
      getViews(),
      getSchemaText());
    dlg.show();
  }

  /**
   * Specify a namespace to insert into the XSLT.
   */
  public void setNamespace(String namespace) {
    view.insertText(namespace);
  }

  /**
   * Detect the character encoding declared in the XML prolog.
   */
  public static String getCharset(String xslt) {
    // <?xml version="1.0" encoding="UTF-8"?>
    String charset = "UTF-8";
    if (xslt != null) {
      // The search only covers the declaration at the very start, up to "?>". For <?xml
      // version="1.0" encoding="ISO-8859-1"?> this returns ISO-8859-1. Null text, text with no
      // declaration, or a declaration with no encoding gives UTF-8.
      if (xslt.startsWith("<?xml")) {
        int end = xslt.indexOf("?>");
        xslt = xslt.substring(0, end < 0 ? xslt.length() : end);
        int start = xslt.indexOf("encoding");
        if (start >= 0) {
          xslt = xslt.substring(start).replace('\'', '"');
          start = xslt.indexOf("\"");
          xslt = xslt.substring(start + 1);
          end = xslt.indexOf("\"");
          charset = xslt.substring(0, end);
          log.debug("Detected charset: " + charset);
          return charset;
        }
      }
    }
    log.debug("Using default XSLT charset, UTF-8");
    return charset;
  }

  /**
   * Listen for a schema node after it has been created.
   */
  public void onNodeChanged(SchemaNode node) {
    // No drop location is given.
    view.dropNode(node, null);
  }
}
