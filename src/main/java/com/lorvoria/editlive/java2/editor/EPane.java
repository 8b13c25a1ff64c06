package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.common.ActionTarget;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.caret.TableCaret;
import com.lorvoria.editlive.java2.editor.context.ContextPopupMenu;
import com.lorvoria.editlive.java2.editor.html.EditorFlags;
import com.lorvoria.editlive.java2.editor.spelling.SpellChecker;
import com.lorvoria.editlive.languages.Languages;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.undo.UndoManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The HTML editing pane: a design card ("html", the text pane on the editor kit) and a source
 * card ("source", the markup as text). Every command event that no target handled comes to
 * handleEvent, the pane's own handling.
 */
public class EPane extends JPanel implements ActionTarget, DocumentListener, CaretListener
{
    private static final Log log = LogFactory.getLog(EPane.class);

    protected EditorCommandHandler commandHandler;
    /** The design view. */
    protected JTextPane xmlArea;
    /** The source view. */
    protected JTextComponent sourceArea;
    /** The document of the design view; public so that helpers of subclasses reach it. */
    public EditorDocument document;
    protected boolean sourceMode = false;
    protected CardLayout cardLayout = new CardLayout();
    protected JPanel cardPanel = new JPanel(cardLayout);
    protected EditTracker editTracker = new EditTracker();
    protected boolean textChanged = false;
    /** The component the word importer pastes relative to. */
    protected Object importParent = this;
    protected EditorKitBase kit;
    protected UndoManager undoManager = new UndoManager();
    /** Keeps each edit for undo and tells the targets what can be undone now. */
    private UndoableEditListener undoListener = new UndoableEditListener()
    {
        public void undoableEditHappened(UndoableEditEvent e)
        {
            undoManager.addEdit(e.getEdit());
            updateEditState();
        }
    };
    private ContextPopupMenu popupMenu;
    private JPanel tabButtons;
    /** The editing commands of ActionHandler's default actions, and the caret signals. */
    protected EditorCommands commands = new EditorCommands(this);

    public EPane(EditorCommandHandler commandHandler)
    {
        super(new BorderLayout());
        this.commandHandler = commandHandler;
        kit = createEditorView();
        xmlArea = new HtmlTextComponent();
        xmlArea.setEditorKit(kit);
        xmlArea.setCaret(new TableCaret());
        sourceArea = new JTextArea();
        sourceArea.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                EPane.this.commandHandler.setModified(true);
            }

            public void removeUpdate(DocumentEvent e)
            {
                EPane.this.commandHandler.setModified(true);
            }

            public void changedUpdate(DocumentEvent e)
            {
            }
        });
        setupPane();

        cardPanel.add(new JScrollPane(xmlArea), "html");
        cardPanel.add(new JScrollPane(sourceArea), "source");
        add(cardPanel, BorderLayout.CENTER);

        xmlArea.addCaretListener(this);
        MouseAdapter popup = new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                if (e.isPopupTrigger()) showContextMenu(e.getPoint());
            }

            public void mouseReleased(MouseEvent e)
            {
                if (e.isPopupTrigger()) showContextMenu(e.getPoint());
            }
        };
        xmlArea.addMouseListener(popup);
        KeyAdapter keys = new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                onKeyEvent(e);
            }
        };
        xmlArea.addKeyListener(keys);
        createTabs();
    }

    /**
     * A row of tabs below the pane, one per tab state of the handler (design, source and the
     * views of an XML editor), unless there is only one or wysiwygEditor/@tabPlacement is "off".
     */
    protected void createTabs()
    {
        if ("off".equalsIgnoreCase(commandHandler.getConfiguration().getProperty("wysiwygEditor.tabPlacement"))
                || commandHandler.getSavedState(1) == null)
        {
            return;
        }
        JPanel strip = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; commandHandler.getSavedState(i) != null; i++)
        {
            final int tabId = i;
            Object[] tab = (Object[]) commandHandler.getSavedState(i);
            String label = String.valueOf(tab[0]);
            if (tab[1] == EditorCommandHandler.HTML_TAB || tab[1] == EditorCommandHandler.SOURCE_TAB)
            {
                label = (String) commandHandler.getActionHandler().findActionByName(tab[1] == EditorCommandHandler.HTML_TAB ? "designView" : "htmlView").get("text");
            }
            JToggleButton button = new JToggleButton(label);
            button.putClientProperty("tab", tab);
            button.setFocusable(false);
            button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    doCommand(tabId);
                    selectTab();
                }
            });
            group.add(button);
            strip.add(button);
        }
        tabButtons = strip;
        selectTab();
        add(strip, BorderLayout.SOUTH);
    }

    /** Marks the tab of the handler's current tab state as selected. */
    protected void selectTab()
    {
        if (tabButtons == null) return;
        for (int i = 0; i < tabButtons.getComponentCount(); i++)
        {
            JToggleButton button = (JToggleButton) tabButtons.getComponent(i);
            button.setSelected(button.getClientProperty("tab") == commandHandler.getCurrentTabId());
        }
    }

    /** The current tab state becomes the first one whose marker is the given one. */
    private void restoreTab(Object marker)
    {
        for (int i = 0; commandHandler.getSavedState(i) != null; i++)
        {
            Object[] tab = (Object[]) commandHandler.getSavedState(i);
            if (tab[1] == marker || tab == marker)
            {
                commandHandler.restoreState(tab);
                break;
            }
        }
        selectTab();
    }

    /** Takes the document the kit made for the design view and listens to it. */
    protected void setupPane()
    {
        document = (EditorDocument) xmlArea.getDocument();
        document.addDocumentListener(this);
        document.addUndoableEditListener(undoListener);
    }

    public EditorCommandHandler getCommandHandler()
    {
        return commandHandler;
    }

    public JTextPane getHTMLPane()
    {
        return xmlArea;
    }

    public JTextComponent getSourcePane()
    {
        return sourceArea;
    }

    public EditorKitBase getEditorKit()
    {
        return kit;
    }

    // ------------------------------------------------------------------ content

    public void setDocumentHtml(String html, String baseUri)
    {
        commandHandler.setBaseUri(baseUri);
        setContent(html, null);
        if (sourceMode)
        {
            sourceArea.setText(getXmlText());
        }
        commandHandler.setModified(false);
    }

    /** Loads the text into a new document of the design view. */
    public void setContent(String text, String charset)
    {
        loadHtml(text);
    }

    private void loadHtml(String text)
    {
        boolean listening = document == null || hasListener();
        EditorDocument doc = (EditorDocument) kit.createDefaultDocument();
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        if (commandHandler.getBaseURL() != null)
        {
            doc.setBase(commandHandler.getBaseURL());
        }
        // The pane takes the document while it is empty: the fonts it then sets on the document's
        // styles post no deferred change event that would mark the new content modified.
        xmlArea.setDocument(doc);
        try
        {
            // An XML declaration (the designer's layouts start with one) is not HTML text.
            kit.read(new StringReader(text.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "")), doc, 0);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage());
        }
        if (document != null)
        {
            document.removeDocumentListener(this);
            document.removeUndoableEditListener(undoListener);
        }
        document = doc;
        if (listening) doc.addDocumentListener(this);
        doc.addUndoableEditListener(undoListener);
        undoManager.discardAllEdits();
        // The caret starts in the body, where typing and insertions go.
        Element root = doc.getDefaultRootElement();
        for (int i = 0; i < root.getElementCount(); i++)
        {
            if ("body".equalsIgnoreCase(root.getElement(i).getName()))
            {
                xmlArea.setCaretPosition(root.getElement(i).getStartOffset());
            }
        }
        textChanged = false;
        updateEditState();
    }

    /** The document as markup, written as the configuration's htmlFilter asks. */
    public String getDocumentHtml()
    {
        try
        {
            StringWriter out = new StringWriter();
            HtmlWriter writer = new HtmlWriter(out, document, 0, document.getLength());
            EditorCommandHandler.Config config = commandHandler.getConfiguration();
            writer.setOptions("true".equalsIgnoreCase(config.getProperty("htmlFilter.outputXML"))
                    || "true".equalsIgnoreCase(config.getProperty("htmlFilter.outputXHTML")),
                    "true".equalsIgnoreCase(config.getProperty("htmlFilter.uppercaseTags")),
                    "true".equalsIgnoreCase(config.getProperty("htmlFilter.uppercaseAttributes")));
            writer.write();
            return out.toString();
        }
        catch (Exception e)
        {
            log.error("Failed to write the document.", e);
            return "";
        }
    }

    /** The text being edited: the source view's text in source mode, else the document. */
    public String getXmlText()
    {
        return sourceMode ? sourceArea.getText() : getDocumentHtml();
    }

    /** Inserts an HTML fragment at the given offset of the design view. */
    public void insertHtml(String html, int pos)
    {
        if (sourceMode)
        {
            sourceArea.replaceSelection(html);
            return;
        }
        try
        {
            // Text before the first tag goes in as text; the rest from its first tag on.
            int lt = html.indexOf('<');
            String text = unescape(lt < 0 ? html : html.substring(0, lt));
            if (text.length() > 0)
            {
                document.insertString(pos, text, null);
                pos += text.length();
            }
            if (lt >= 0)
            {
                String rest = html.substring(lt);
                int nameEnd = lt + 1;
                while (nameEnd < html.length() && " \t\r\n/>".indexOf(html.charAt(nameEnd)) < 0) nameEnd++;
                String name = html.substring(lt + 1, nameEnd).toLowerCase();
                HTML.Tag tag = EditorFlags.getTag(name, false);
                if (tag == null)
                {
                    tag = EditorFlags.createTag(name, false);
                }
                // Inline content goes into the paragraph at pos; a block goes beside it, before
                // it at its start and after its end elsewhere (after the last paragraph that is
                // past the document's last line end, so that no empty paragraph stays behind).
                Element paragraph = document.getParagraphElement(pos);
                Element parent = paragraph;
                if (tag.isBlock())
                {
                    parent = paragraph.getParentElement();
                    pos = pos == paragraph.getStartOffset() ? pos : paragraph.getEndOffset();
                }
                // The reader leaves the elements around pos - 1 (pop) and enters those down to
                // parent (push); at the start of an element these differ.
                Element common = parent;
                int push = 0;
                while (common.getParentElement() != null && common.getStartOffset() > Math.max(0, pos - 1))
                {
                    common = common.getParentElement();
                    push++;
                }
                int pop = 0;
                for (Element e = document.getCharacterElement(Math.max(0, pos - 1)); e != null && e != common; e = e.getParentElement())
                {
                    pop++;
                }
                // The parser opens the body for HTML's own tags only; the reader takes nothing before
                // it. The reader is used as the kit's insertHTML does, as that refuses the offset
                // past the last line end.
                HTMLEditorKit.ParserCallback reader = document.getReader(pos, Math.max(0, pop - 1), push, tag);
                document.getParser().parse(new StringReader("<html><body>" + rest), reader, true);
                reader.flush();
            }
        }
        catch (Exception e)
        {
            log.error("Failed to insert HTML.", e);
        }
    }

    /** The text of markup without tags: character references resolved. */
    private static String unescape(String text)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            int semi = text.indexOf(';', i);
            if (text.charAt(i) == '&' && semi > i)
            {
                String ref = text.substring(i + 1, semi);
                String c = ref.equals("amp") ? "&" : ref.equals("lt") ? "<" : ref.equals("gt") ? ">" : ref.equals("quot") ? "\""
                        : ref.equals("nbsp") ? "\u00a0" : ref.startsWith("#x") ? String.valueOf((char) Integer.parseInt(ref.substring(2), 16))
                        : ref.startsWith("#") ? String.valueOf((char) Integer.parseInt(ref.substring(1))) : null;
                if (c != null)
                {
                    sb.append(c);
                    i = semi;
                    continue;
                }
            }
            sb.append(text.charAt(i));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ commands

    /**
     * The editor's own handling of a command event that no target handled.
     */
    public void handleEvent(CommandEvent e)
    {
        switch (e.getCommandId())
        {
            case 2:
                redo();
                break;
            case 3:
                undo();
                break;
            case 29:
                showDesign();
                break;
            case 30:
                showSource();
                break;
            case 31:
                cut();
                break;
            case 32:
                copy();
                break;
            case 33:
                paste();
                break;
            case 34:
                selectAllText();
                break;
            case 45:
                showWordCount();
                break;
            case 46:
                checkSpelling();
                break;
            case 82:
                handleApiCommand(e);
                break;
            case 229:
                formatSource();
                break;
            default:
                commands.execute(e);
                break;
        }
    }

    /** The 82 family; the int value tells the sub-commands apart. */
    protected void handleApiCommand(CommandEvent e)
    {
        switch (e.getIntValue())
        {
            case 2:
                insertHtml(e.getStringValue(), xmlArea.getCaretPosition());
                break;
            case 6:
                setDocumentHtml(e.getStringValue(), commandHandler.getBaseUri());
                break;
            default:
                commands.execute(e);
                break;
        }
    }

    protected void showDesign()
    {
        if (!sourceMode) return;
        sourceMode = false;
        setContent(sourceArea.getText(), null);
        cardLayout.show(cardPanel, "html");
        Object view = commandHandler.getStylesheetSource();
        restoreTab(view != null ? view : EditorCommandHandler.HTML_TAB);
    }

    protected void showSource()
    {
        if (sourceMode) return;
        // Without a source editor (sourceEditor/@enabled="false") the source is shown in a dialog,
        // and the menus go back to the design view.
        if (!commandHandler.isSourceEnabled())
        {
            showSourceDialog();
            commandHandler.dispatchCommandEvent(new CommandEvent(this, 29, "true", -1));
            return;
        }
        String text = getXmlText();
        boolean dirty = commandHandler.isDirty();
        sourceMode = true;
        sourceArea.setText(text);
        commandHandler.setModified(dirty);
        cardLayout.show(cardPanel, "source");
        restoreTab(EditorCommandHandler.SOURCE_TAB);
    }

    /** Switches to the tab with the given index of the handler's tab states. */
    protected void doCommand(int tabId)
    {
        Object[] tab = (Object[]) commandHandler.getSavedState(tabId);
        if (tab == null) return;
        commandHandler.restoreState(tab);
        commandHandler.dispatchCommandEvent(new CommandEvent(this, tab[1] == EditorCommandHandler.SOURCE_TAB ? 30 : 29, "true", -1));
    }

    protected JTextComponent getFocusedText()
    {
        return sourceMode ? sourceArea : xmlArea;
    }

    protected void cut()
    {
        getFocusedText().cut();
    }

    protected void copy()
    {
        getFocusedText().copy();
    }

    protected void paste()
    {
        // Text copied from inside one paragraph goes into the paragraph at the caret, not beside it.
        try
        {
            Matcher m = Pattern.compile("(?s)<body>\\s*<p[^>]*>(.*?)</p>\\s*</body>").matcher((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(new DataFlavor("text/html;class=java.lang.String")));
            if (!sourceMode && m.find() && m.group(1).indexOf("<p") < 0)
            {
                xmlArea.replaceSelection("");
                insertHtml(m.group(1).trim().replaceAll("\\s+", " "), xmlArea.getCaretPosition());
                return;
            }
        }
        catch (Exception e)
        {
            log.debug("No HTML on the clipboard.", e);
        }
        getFocusedText().paste();
    }

    protected void selectAllText()
    {
        getFocusedText().selectAll();
    }

    protected void undo()
    {
        if (undoManager.canUndo()) undoManager.undo();
        updateEditState();
    }

    protected void redo()
    {
        if (undoManager.canRedo()) undoManager.redo();
        updateEditState();
    }

    /** Sends the undo (1) and redo (0) availability to the targets. */
    protected void updateEditState()
    {
        commandHandler.dispatchCommandEvent(new CommandEvent(this, 1, String.valueOf(undoManager.canUndo()), 0));
        commandHandler.dispatchCommandEvent(new CommandEvent(this, 0, String.valueOf(undoManager.canRedo()), 0));
    }

    /** The source is read into the design view and written out again. */
    protected void formatSource()
    {
        if (sourceMode)
        {
            setContent(sourceArea.getText(), null);
            sourceArea.setText(getDocumentHtml());
        }
    }

    protected void showSourceDialog()
    {
        JTextArea text = new JTextArea(getXmlText(), 20, 60);
        text.setEditable(false);
        JOptionPane.showMessageDialog(this, new JScrollPane(text));
    }

    protected void showWordCount()
    {
        try
        {
            Element body = document.getDefaultRootElement();
            for (int i = 0; i < body.getElementCount(); i++)
            {
                if ("body".equalsIgnoreCase(body.getElement(i).getName()))
                {
                    body = body.getElement(i);
                    break;
                }
            }
            String text = document.getText(body.getStartOffset(), Math.min(body.getEndOffset(), document.getLength()) - body.getStartOffset());
            String[] args = {String.valueOf(countParagraphs(text)), String.valueOf(countWords(text)), String.valueOf(countChars(text))};
            JOptionPane.showMessageDialog(this, Languages.getString(232, args), Languages.getString(261), JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception ex)
        {
            log.error("Word count failed.", ex);
        }
    }

    protected int countWords(String text)
    {
        return new StringTokenizer(text).countTokens();
    }

    protected int countChars(String text)
    {
        int n = 0;
        for (int i = 0; i < text.length(); i++)
        {
            if (!Character.isWhitespace(text.charAt(i))) n++;
        }
        return n;
    }

    protected int countParagraphs(String text)
    {
        int n = 0;
        StringTokenizer lines = new StringTokenizer(text, "\n");
        while (lines.hasMoreTokens())
        {
            if (!lines.nextToken().trim().equals("")) n++;
        }
        return n;
    }

    protected void checkSpelling()
    {
        new SpellChecker(this, commandHandler, new SpellChecker.SpellCheckCallback()
        {
            public void spellCheckerReady(SpellChecker checker)
            {
                Collection c = commandHandler.getTextComponents();
                checker.checkSpelling((JTextComponent[]) c.toArray(new JTextComponent[c.size()]));
            }
        });
    }

    protected void showContextMenu(Point p)
    {
        if (popupMenu == null)
        {
            popupMenu = new ContextPopupMenu(commandHandler);
            commands.resendCaretState();
        }
        popupMenu.show(xmlArea, p.x, p.y);
    }

    protected void onKeyEvent(KeyEvent ke)
    {
    }

    protected EditorKitBase createEditorView()
    {
        return new EditorKitBase(commandHandler);
    }

    /** Empties the view; a message, when given, is shown. */
    protected void reset(String errorMessage)
    {
        loadHtml("<html><body><p></p></body></html>");
        if (errorMessage != null)
        {
            JOptionPane.showMessageDialog(this, errorMessage, Languages.getString(68), JOptionPane.ERROR_MESSAGE);
        }
    }

    protected javax.swing.filechooser.FileFilter getFileFilter()
    {
        return new FileNameExtensionFilter("HTML", new String[] {"htm", "html"});
    }

    /** Moves the focus back to the design view, so an embedded field gives up its edit. */
    protected void finishEditing()
    {
        xmlArea.requestFocusInWindow();
    }

    protected void clearEditorSelection()
    {
        xmlArea.setCaretPosition(xmlArea.getCaretPosition());
    }

    protected boolean hasListener()
    {
        return Arrays.asList(document.getDocumentListeners()).contains(this);
    }

    // ------------------------------------------------------------------ listeners

    public void insertUpdate(DocumentEvent e)
    {
        documentChanged();
    }

    public void removeUpdate(DocumentEvent e)
    {
        documentChanged();
    }

    public void changedUpdate(DocumentEvent e)
    {
        documentChanged();
    }

    protected void documentChanged()
    {
        textChanged = true;
        commandHandler.setModified(true);
    }

    public void caretUpdate(CaretEvent e)
    {
        commands.sendCaretState();
    }

    /**
     * Collects the edits of embedded fields (id, text, offset, length); flush hands them on as
     * a change of the document.
     */
    public class EditTracker
    {
        private final List edits = new ArrayList();

        public void track(Object editId, String text, int offset, int length)
        {
            edits.add(new Object[] {editId, text, new Integer(offset), new Integer(length)});
        }

        public void flush()
        {
            if (!edits.isEmpty())
            {
                edits.clear();
                commandHandler.setModified(true);
            }
        }
    }
}
