/*
 * Edits an XML document through a read-only rendering of it in xmlArea, with values typed into
 * fields that the rendering embeds. Command events from the handler enter through handleEvent,
 * which routes them to node edits, selection, clipboard, error highlighting and tab switching.
 * Each node edit goes through applyEdit, which detaches the pane as document listener, runs an
 * XMLAction on the node ids taken from the SelectionCaret, re-renders through refreshXml and then
 * re-attaches the pane. Validation errors arrive one event at a time, are kept in errors and drawn
 * as highlights, and are redrawn after every tab switch. The methods share the current node id,
 * the focused field, the open popup and per-tab scroll positions.
 */
package com.lorvoria.editlive.java2.editor.xml.ui;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.EditorUtils;
import com.lorvoria.editlive.common.edit.EditorDocumentListener;
import com.lorvoria.editlive.java2.FileChooserFilter;
import com.lorvoria.editlive.java2.editor.EPane;
import com.lorvoria.editlive.java2.editor.HtmlTextComponent;
import com.lorvoria.editlive.java2.editor.ClipboardUtils;
import com.lorvoria.editlive.java2.editor.EditorKitBase;
import com.lorvoria.editlive.java2.editor.HtmlWriter;
import com.lorvoria.editlive.java2.editor.dialog.SourceDialog;
import com.lorvoria.editlive.java2.editor.context.ContextPopupMenu;
import com.lorvoria.editlive.java2.editor.spelling.SpellChecker;
import com.lorvoria.editlive.java2.editor.wordimport.WordImporter;
import com.lorvoria.editlive.java2.editor.xml.actions.InsertElementAction;
import com.lorvoria.editlive.java2.editor.xml.actions.InsertIntoAction;
import com.lorvoria.editlive.java2.editor.xml.actions.MoveNodeAction;
import com.lorvoria.editlive.java2.editor.xml.actions.PreviewAction;
import com.lorvoria.editlive.java2.editor.xml.actions.RemoveNodeAction;
import com.lorvoria.editlive.java2.editor.xml.actions.SetAttributeAction;
import com.lorvoria.editlive.java2.editor.xml.actions.SetStylesheetAction;
import com.lorvoria.editlive.java2.editor.xml.actions.WrapNodeAction;
import com.lorvoria.editlive.java2.editor.xml.XmlDocumentManager;
import com.lorvoria.editlive.java2.editor.xml.XMLFormatter;
import com.lorvoria.editlive.java2.editor.xml.XMLAction;
import com.lorvoria.editlive.java2.editor.xml.XmlEditorKit;
import com.lorvoria.editlive.java2.editor.xml.XMLDocument;
import com.lorvoria.editlive.java2.editor.xml.ui.highlight.ErrorHighlightPainter;
import com.lorvoria.editlive.java2.editor.xml.ui.highlight.ErrorHighlighter;
import com.lorvoria.editlive.java2.editor.xml.ui.highlight.SelectionCaret;
import com.lorvoria.editlive.java2.editor.xml.ui.views.ContextPopup;
import com.lorvoria.editlive.java2.editor.xml.ui.views.XPathView;
import com.lorvoria.editlive.java2.editor.xml.validation.ValidationError;
import com.lorvoria.editlive.languages.Languages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlPane extends EPane
{
    /**
     * The logger is looked up by this fixed name rather than by the class, so its level is
     * configured under that name.
     */
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.XMLPane");

    /**
     * Background of the error banner; public so other panes can match the look.
     */
    public static final Color NOTE_BACKGROUND = new Color(0xff, 0xff, 0xcc);

    /**
     * Holds the multi-node selection; its node id list is consulted before the caret position by
     * getSelectedNodeId, getCaretNodeId and applyEdit.
     */
    private SelectionCaret caret;

    /**
     * Banner along the top that is visible only while errors are held: addError shows it and
     * clearHighlights hides it.
     */
    private JLabel errorLabel = new JLabel(Languages.getString(849));
    /**
     * ValidationErrors received through addError; kept across tab switches so rehighlightErrors
     * can draw them again, and emptied only by clearHighlights.
     */
    private Collection errors = new ArrayList();
    /**
     * Tags returned by the highlighter, one per drawn error, kept so they can be removed again
     * before a redraw or a clear.
     */
    private List highlights = new ArrayList();

    /**
     * False while setContent transforms and renders, so highlightError ignores errors reported
     * against a half-built rendering.
     */
    private boolean highlightEnabled = true;

    private ContextPopupMenu popupMenu;

    /**
     * Popup that registered itself through event 216; it is dismissed and cleared on event 217, on
     * a tab change and in getXmlText.
     */
    public ContextPopup activePopup = null;
    /**
     * Node id last reported through event 207; caretUpdate compares against it to avoid
     * re-sending, getSelectedNodeId falls back to it, and sendNodeValue reads it.
     */
    private String currentNodeId = null;

    /**
     * Target of select all, cut, copy and paste outside source mode. null, or a field that a new
     * rendering replaced, is treated as xmlArea.
     */
    private JTextComponent focusedComponent = null;
    /**
     * Maps a tab id to the visible rectangle xmlArea showed when that tab was left; applyState
     * reads it back.
     */
    private Map scrollPositions = new HashMap();

    /**
     * Builds the banner, one tab per saved state, the selection caret and the error highlighter,
     * then registers XPathView with the handler.
     */
    public XmlPane(EditorCommandHandler commandHandler)
    {
        super(commandHandler);

        JPanel topPane = new JPanel(new GridLayout(0,1));
        topPane.setOpaque(false);

        errorLabel.setVisible(false);
        errorLabel.setBackground(NOTE_BACKGROUND);
        errorLabel.setOpaque(true);
        errorLabel.setIcon(new ImageIcon(getClass().getResource("error16.gif")));

        add(errorLabel, BorderLayout.NORTH);

        // One tab per view and the source tab; choosing a tab runs doCommand with its index.
        final JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM);
        // Stops at the first null saved state, so tab index i always matches saved state i, which
        // doCommand relies on when it looks up getSavedState(tabId).
        for (int i = 0; commandHandler.getSavedState(i) != null; i++)
        {
            Object[] tab = (Object[]) commandHandler.getSavedState(i);
            // The source tab is found by reference comparison of tab[1] with SOURCE_TAB; every
            // other tab is titled with tab[0].
            tabs.addTab(tab[1] == EditorCommandHandler.SOURCE_TAB ? Languages.getString(275) : String.valueOf(tab[0]), new JPanel(null));
        }
        // The listener is added only after all tabs exist, so the automatic selection of the first
        // tab during addTab does not trigger doCommand.
        tabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e)
            {
                doCommand(tabs.getSelectedIndex());
            }
        });
        // The height is just the tab row plus 4 pixels, taken from the bounds of tab 0, so the
        // empty tab panels take no space; this needs at least one saved state to measure.
        tabs.setPreferredSize(new Dimension(0, tabs.getUI().getTabBounds(tabs, 0).height + 4));
        add(tabs, BorderLayout.SOUTH);

        popupMenu = new ContextPopupMenu(this.commandHandler);

        caret = new SelectionCaret();
        xmlArea.setCaret(caret);

        // An ErrorHighlighter lets highlightError paint each error in its severity colour through
        // addColoredHighlight.
        xmlArea.setHighlighter(new ErrorHighlighter());

        // Values are edited in the fields of the view (XmlViewFactory); the rendered text, and
        // the marker comments in it, are not.
        xmlArea.setEditable(false);

        // Gaining focus makes xmlArea the clipboard target again; the embedded fields claim that
        // role through event 224 instead.
        xmlArea.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e)
            {
                focusedComponent = xmlArea;
            }

            public void focusLost(FocusEvent e)
            {
            }
        });

        // Only the class name is passed on.
        this.commandHandler.runCommand("xpath",
            2,
            XPathView.class.getName(),
            this.commandHandler);
    }

    /**
     * A negative priority makes the Swing document load synchronously, so a rendering is complete
     * by the time setContent returns.
     */
    protected void setupPane()
    {
        super.setupPane();

        document.setAsynchronousLoadPriority(-1);
    }

    /**
     * Maps command ids to pane operations; any id not handled here goes to EPane.
     */
    public void handleEvent(CommandEvent e)
    {
        switch (e.getCommandId())
        {
            case -1:
                // Logs the fully serialized XML, only when debug logging is on.
                if (log.isDebugEnabled()) log.debug(commandHandler.getXmlManager().serialize(null));
                break;
            // Before EPane handles the event, a 207 with a null value is sent, which this pane's
            // own 207 case ignores; afterwards 217 dismisses any open popup.
            case 29:
                commandHandler.dispatchCommandEvent(new CommandEvent(this, 207, null, -1));
                super.handleEvent(e);
                commandHandler.dispatchCommandEvent(new CommandEvent(this, 217, null, -1));
                break;
            // Same wrapping as case 29.
            case 30:
                commandHandler.dispatchCommandEvent(new CommandEvent(this, 207, null, -1));
                super.handleEvent(e);
                commandHandler.dispatchCommandEvent(new CommandEvent(this, 217, null, -1));
                break;
            case 96:
                // The value is a saved tab state; only non-source tabs need the rendering rebuilt.
                Object[] state = (Object[]) e.getValue();
                if (state[1] != EditorCommandHandler.SOURCE_TAB) refreshXhtml();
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
            case 85:
                // The event source is the text Element of an attribute field, whose ephoxid
                // attribute names the node.
                setAttributeValue((Element) e.getSource(), e.getStringValue());
                break;
            case 202:
                applyEdit(new RemoveNodeAction(e.getStringValue()));
                break;
            // Cases 200 and 201 differ only in the int passed to InsertElementAction.
            case 200:
                applyEdit(new InsertElementAction(0, e.getValue()));
                break;
            case 201:
                applyEdit(new InsertElementAction(1, e.getValue()));
                break;
            case 203:
                applyEdit(new InsertIntoAction(e.getValue()));
                break;
            case 225:
                applyEdit(new SetAttributeAction(e.getValue()));
                break;
            // Cases 204 and 205 differ only in the int passed to MoveNodeAction.
            case 204:
                applyEdit(new MoveNodeAction(0));
                break;
            case 205:
                applyEdit(new MoveNodeAction(1));
                break;
            case 209:
                // Passes multiSelectedOnly as true, so the node ids keep any '#' suffix.
                applyEdit(new WrapNodeAction(e.getValue()), true);
                break;
            case 206:
                commandHandler.getXmlManager().normalizeDocument();
                break;
            case 207:
                // A null id or an unchanged id is ignored, so this case never sets currentNodeId
                // back to null and dismisses the popup through 217 only when the node really
                // changes.
                if (e.getStringValue() != null && !e.getStringValue().equals(currentNodeId))
                {
                    currentNodeId = e.getStringValue();
                    commandHandler.dispatchCommandEvent(new CommandEvent(this, 217, null, -1));
                }
                break;
            case 208:
                // An int value of exactly 1 marks the selection as coming from a popup.
                selectNode(e.getStringValue(), e.getIntValue() == 1);
                break;
            case 199:
                handleDocumentEvent(e);
                break;
            case 210:
                refreshXml();
                break;
            case 214:
                clearHighlights();
                break;
            case 213:
                addError((ValidationError) e.getValue());
                break;
            case 215:
                fixErrors();
                break;
            case 217:
                if (activePopup != null) activePopup.dismiss();
                activePopup = null;
                break;
            case 216:
                // Any source that is not a ContextPopup is ignored, leaving the current popup in
                // place.
                if (e.getSource() instanceof ContextPopup)
                {
                    activePopup = (ContextPopup) e.getSource();
                }
                break;
            case 218:
                caret.reset();
                break;
            case 229:
                formatSource();
                break;
            case 224:
                // The value must be a JTextComponent, otherwise the cast throws.
                focusedComponent = (JTextComponent) e.getValue();
                break;
            case 227:
                applyEdit(new PreviewAction());
                break;
            case 219:
                applyState((Object[]) e.getValue());
                break;
            case 231:
                focusById(e.getStringValue());
                break;
            case 236:
                sendNodeValue(e);
                break;
            default:
                super.handleEvent(e);
                break;
        }
    }

    /**
     * Sends the pair {id, value} of the current node to the named callback. An element with no
     * value of its own and exactly one child sends that child's value, with "#1" appended to the
     * id, the same suffix findElements uses for text. For example, node n5 holding the single text
     * "Hello" sends {"n5#1", "Hello"}. Nothing is sent without a current node or when the manager
     * no longer has it; with more children, the value sent is null.
     */
    private void sendNodeValue(CommandEvent ce)
    {
        if (currentNodeId == null) return;
        String id = currentNodeId;
        String callback = ce.getStringValue();
        XmlDocumentManager xmlManager = commandHandler.getXmlManager();
        Node node = xmlManager.getNodeById(id);
        if (node == null) return;

        String value = node.getNodeValue();
        if (value == null && node.getChildNodes().getLength() == 1)
        {
            value = node.getChildNodes().item(0).getNodeValue();
            id += "#1";
        }

        EditorUtils.sendValue(commandHandler, callback, new String[]{id,value});
    }

    /**
     * Saves the scroll position of the tab being left, applies the tab's stylesheet and then
     * restores whatever rectangle is stored under the tab id current after the action.
     */
    private void applyState(Object[] state)
    {
        if (! sourceMode) scrollPositions.put(commandHandler.getCurrentTabId(), xmlArea.getVisibleRect());

        applyEdit(new SetStylesheetAction(state));

        final Rectangle visibleRect = (Rectangle) scrollPositions.get(commandHandler.getCurrentTabId());
        // Later, once the caret of the new rendering has scrolled to its start.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                if (visibleRect != null)
                {
                    if (! sourceMode) xmlArea.scrollRectToVisible(visibleRect);
                }
                else
                {
                    // An empty Rectangle lies at 0,0, so with no stored position the view scrolls
                    // to its top-left corner.
                    if (! sourceMode) xmlArea.scrollRectToVisible(new Rectangle());
                    else sourceArea.scrollRectToVisible(new Rectangle());
                }
            }
        });
    }

    /**
     * The search is deferred because the fields of a fresh rendering may not yet be in xmlArea's
     * component tree.
     */
    protected void focusById(final String ephoxid)
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                Component result = findComponent(ephoxid, xmlArea);
                if (result != null)
                {
                    result.requestFocus();
                }
            }
        });
    }

    /**
     * Depth-first search of parent's descendants for a JComponent whose "ephoxid" client property
     * matches, ignoring any '#' suffix. For example, a field tagged "n5#1" matches "n5". A
     * property starting with '#' is compared whole, since only a '#' past index 0 is cut. The
     * first match in component order wins, and null means none.
     */
    protected Component findComponent(String ephoxid, Container parent)
    {
        for (int i = 0; i < parent.getComponentCount(); i++)
        {
            Component component = parent.getComponent(i);
            if (component instanceof JComponent)
            {
                JComponent jc = (JComponent) component;
                String componentId = (String) jc.getClientProperty("ephoxid");
                if (componentId != null)
                {
                    if (componentId.indexOf("#") > 0)
                    {
                        componentId = componentId.substring(0, componentId.indexOf("#"));
                    }

                    if (componentId.equals(ephoxid))
                    {
                        return component;
                    }
                }
            }

            if (component instanceof Container)
            {
                Component child = findComponent(ephoxid, (Container) component);
                if (child != null) return child;
            }
        }

        return null;
    }

    protected void formatSource()
    {
        // Only the source text is formatted; in the rendered view this does nothing.
        if (! sourceMode) return;

        sourceArea.setText(XMLFormatter.format(sourceArea.getText(), commandHandler.getEncoding()));
    }

    /**
     * Selects all in the source area, in the last focused field, or in xmlArea, in that order of
     * preference.
     */
    protected void selectAllText()
    {
        if (sourceMode) sourceArea.selectAll();
        else if (focusedComponent != null)
        {
            focusedComponent.selectAll();
        }
        else
        {
            xmlArea.selectAll();
        }
    }

    /**
     * Outside source mode, pending edits are finished and the pane stops listening to the document
     * while the dialog is open; XmlPaneWindowListener re-attaches it when the dialog window is
     * closed.
     */
    protected void showSourceDialog()
    {
        if (sourceMode) super.showSourceDialog();
        else
        {
            finishEditing();

            document.removeDocumentListener(this);

            SourceDialog dialog = new SourceDialog(commandHandler, this, commandHandler.getDocumentPath());
            dialog.addWindowListener(new XmlPaneWindowListener(this));
            dialog.setVisible(true);
        }
    }

    /**
     * Adds up words, characters and paragraphs over every text component of the handler and shows
     * the totals in a message dialog; any exception is printed instead of shown.
     */
    protected void showWordCount()
    {
        int numberParagraphs = 0;
        int numberWords = 0;
        int numberChars = 0;

        try
        {
            Collection c = commandHandler.getTextComponents();

            for (final Iterator iterator = c.iterator(); iterator.hasNext();)
            {
                final JTextComponent t = (JTextComponent) iterator.next();

                // only the body text of HTML components is counted.
                String text = null;
                // For HTML components only the body element is counted; with no html root or no
                // body child, the whole document is counted.
                if (t instanceof HtmlTextComponent)
                {
                    Document doc = t.getDocument();
                    int bodyStart = 0;
                    int bodyEnd = doc.getLength();
                    Element[] rootElements = doc.getRootElements();

                    // Only the first root named html is searched, and only its first body child.
                    for (int i=0; i<rootElements.length; i++)
                    {
                        if (rootElements[i].getName().equalsIgnoreCase("html"))
                        {
                            Element htmlNode = rootElements[i];
                            for (int j=0; j<htmlNode.getElementCount(); j++)
                            {
                                Element child = htmlNode.getElement(j);
                                if (child.getName().equalsIgnoreCase( "body" ) )
                                {
                                    bodyStart = child.getStartOffset();
                                    bodyEnd = child.getEndOffset();
                                    break;
                                }
                            }
                            break;
                        }
                    }

                    text = doc.getText( bodyStart, bodyEnd-bodyStart);
                }
                else
                {
                    text = t.getText();
                }

                numberWords += countWords(text);
                numberChars += countChars(text);
                numberParagraphs += countParagraphs(text);
            }

            // The message arguments are in the order paragraphs, words, characters.
            String[] strArgs = { String.valueOf(numberParagraphs),
                String.valueOf(numberWords),
                String.valueOf(numberChars)};
            JOptionPane.showMessageDialog(this,
                                          new String(Languages.getString(232,
                                                                         strArgs)),
                                          Languages.getString(261),
                                          JOptionPane.INFORMATION_MESSAGE );
        }
        catch (Exception ex)
        {
            System.err.println("Exception while trying in Word Count.");
            ex.printStackTrace();
        }
    }

    /**
     * The cast throws if the pane's document is not an XMLDocument.
     */
    protected XMLDocument getXmlDocument()
    {
        return (XMLDocument) document;
    }

    public String getXmlText()
    {
        // Event 29 with "true" is sent before reading, and sourceMode is tested again afterwards
        // because handling that event may change it.
        if (sourceMode) commandHandler.dispatchCommandEvent(new CommandEvent(this, 29, "true", -1));

        if (sourceMode)
        {
            return sourceArea.getText();
        }
        else
        {
            // An open popup is dismissed before the XML is read.
            if (activePopup != null)
            {
                activePopup.dismiss();
            }

            String xml = commandHandler.getXmlManager().getCleanXml();
            // Indents only when the property equals "true" ignoring case; a missing property
            // leaves the XML as the manager returns it.
            if ("true".equalsIgnoreCase(commandHandler.getConfiguration().getProperty("htmlFilter.indentContent")))
            {
                xml = XMLFormatter.format(xml, commandHandler.getEncoding());
            }

            return xml;
        }
    }

    /**
     * Transforms the XML text to XHTML through the manager, renders it with error highlighting
     * switched off, then normalizes the document and re-evaluates the model while the pane is not
     * listening. A failed transform is logged, highlighting is turned back on and a
     * RuntimeException carrying only the message is thrown, with nothing rendered.
     */
    public void setContent(String text, String characterSet)
    {
        highlightEnabled = false;

        XmlDocumentManager manager = commandHandler.getXmlManager();
        String xhtml = null;
        try
        {
            xhtml = manager.transformDocument(text);
        }
        catch (Exception e)
        {
            log.error("Failed to transform XML.", e);
            highlightEnabled = true;
            throw new RuntimeException(e.getMessage());
        }

        // Edits recorded against the old content are cleared before the new rendering replaces it.
        commandHandler.clearEdits();
        super.setContent(xhtml, characterSet);

        highlightEnabled = true;

        if (errorLabel != null)
        {
            manager.normalizeDocument();
        }

        // The pane is re-attached only if it was listening before, so a caller that had detached
        // it keeps it detached.
        boolean wasListening = hasListener();

        document.removeDocumentListener(this);
        manager.getModel().reevaluateAll();

        if (wasListening) document.addDocumentListener(this);

        document.setIgnoreEvents(false);
    }

    /**
     * In source mode, event 96 is sent for the current tab before EPane's undo. If that throws,
     * the pane is forced back into source mode, the error is shown, the source tab's saved state
     * is found by scanning saved states and restored, 96 is sent again for it, and the text from
     * before the attempt is put back.
     */
    protected void undo()
    {
        if (sourceMode)
        {
            String oldText = sourceArea.getText();

            try {
                commandHandler.dispatchCommandEvent(new CommandEvent(this, 96, commandHandler.getCurrentTabId(), -1));
                super.undo();
            }
            catch (Exception e)
            {
                sourceMode = true;

                JOptionPane.showMessageDialog(this,
                        Languages.getString(866),
                        Languages.getString(68),
                        JOptionPane.ERROR_MESSAGE);

                cardLayout.show(cardPanel, "html");

                Object[] sourceTab = null;

                for (int i=0; commandHandler.getSavedState(i) != null; i++)
                {
                    Object[] aTab = (Object[]) commandHandler.getSavedState(i);
                    if (aTab[1] == EditorCommandHandler.SOURCE_TAB)
                    {
                        sourceTab = aTab;
                        break;
                    }
                }


                if (sourceTab == null)
                {
                    log.error("Failed to find code tab.");
                }
                else
                {
                    commandHandler.restoreState(sourceTab);
                    commandHandler.dispatchCommandEvent(new CommandEvent(this, 96, commandHandler.getCurrentTabId(), -1));
                }

                sourceArea.setText(oldText);

                return;
            }
        }
        else
        {
            super.undo();
        }
    }

    /**
     * Called with the selected tab index. Source, HTML or missing states go to EPane. A stylesheet
     * tab chosen while in source mode applies its stylesheet directly and then sends 29 with
     * "true"; otherwise applyState renders it and restores its scroll position. Errors are redrawn
     * against the new rendering after every switch.
     */
    protected void doCommand(int tabId)
    {
        Object[] state = (Object[]) commandHandler.getSavedState(tabId);

        if (activePopup != null)
        {
            activePopup.dismiss();
            activePopup = null;
        }

        if (state == null || state[1] == EditorCommandHandler.SOURCE_TAB || state[1] == EditorCommandHandler.HTML_TAB)
        {
            super.doCommand(tabId);
        }
        else
        {
            if (sourceMode)
            {
                SetStylesheetAction action = new SetStylesheetAction(state);
                action.execute(this, commandHandler, null);
                commandHandler.dispatchCommandEvent(new CommandEvent(this,
                        29, "true", -1));
            }
            else
            {
                applyState(state);
            }
        }

        rehighlightErrors();
    }

    public void caretUpdate(CaretEvent e)
    {
        String nodeId = getCaretNodeId();

        // A node selection held by the caret takes precedence over the node under the caret
        // position.
        if (caret != null && caret.getNodeIds() != null && caret.getNodeIds().size() > 0)
        {
            nodeId = (String) caret.getNodeIds().get(0);
        }

        // The reference test covers both ids being null; the equals test covers equal strings that
        // are different objects.
        if (nodeId != currentNodeId && (nodeId == null || ! nodeId.equals(currentNodeId)))
        {
            commandHandler.dispatchCommandEvent(new CommandEvent(this, 217, null, -1));
            // A null id is still sent, but handleEvent's 207 case ignores it, so moving onto
            // unmarked text keeps the last node current.
            commandHandler.dispatchCommandEvent(new CommandEvent(this, 207, nodeId, 0));
        }

        super.caretUpdate(e);
    }

    /**
     * Applies the action to every selected node id, with '#' suffixes trimmed as described below.
     */
    protected void applyEdit(final XMLAction action)
    {
        applyEdit(action, false);
    }

    /**
     * Runs action on the caret's selected node ids, between events 42 and 41; 41 is sent even if
     * the action throws. The pane stops listening to the document while the action runs, so
     * changes it makes are not tracked as typing. When execute returns true, the XML is
     * re-rendered and the action reset. Pending edits are flushed before the pane listens again.
     */
    protected void applyEdit(final XMLAction action, boolean multiSelectedOnly)
    {
        commandHandler.dispatchCommandEvent(new CommandEvent(this, 42, null, -1));

        try
        {
            document.removeDocumentListener(this);

            if (action.clearsSelection()) clearEditorSelection();

            List nodeList = caret.getNodeIds();
            // With no multi-node selection, the single selected id is used; it can be null when no
            // node is current.
            if (nodeList.size() == 0)
            {
                nodeList.add(getSelectedNodeId());
            }

            if (! multiSelectedOnly)
            {
                // Removing at i and inserting at i replaces each id in place, keeping the order
                // and size of the list.
                for (int i=0; i<nodeList.size(); i++)
                {
                    String nodeId = (String) nodeList.remove(i);
                    // An id with a '#' suffix is trimmed to its base node unless the caret is on
                    // text. For example, "n5#1" becomes "n5" when the caret is on an element.
                    if (nodeId != null && nodeId.indexOf("#") >= 0 && ! isTextAt(xmlArea.getCaretPosition()))
                    {
                        nodeId = nodeId.substring(0, nodeId.indexOf("#"));
                    }

                    nodeList.add(i, nodeId);
                }
            }

            if (action.execute(this, commandHandler, nodeList))
            {
                refreshXml();
                action.reset();
            }

            editTracker.flush();

            document.addDocumentListener(this);
        }
        finally
        {
            commandHandler.dispatchCommandEvent(new CommandEvent(this, 41, null, -1));
        }
    }

    /**
     * Clears all highlights and errors, re-renders the XML, normalizes the document, re-evaluates
     * the model and marks the document modified. A failed render is only logged, and the later
     * steps still run.
     */
    protected void refreshXml()
    {
        clearHighlights();

        try
        {
            super.setContent(commandHandler.getXmlManager().renderToString(), null);
        }
        catch (Exception e)
        {
            log.error("An error occurred while transforming the XML.", e);
        }

        commandHandler.getXmlManager().normalizeDocument();
        commandHandler.getXmlManager().getModel().reevaluateAll();

        commandHandler.setModified(true);
    }

    /**
     * Re-renders only, leaving errors, highlights and the modified flag as they are; used when a
     * non-source tab state arrives through event 96.
     */
    protected void refreshXhtml()
    {
        try
        {
            super.setContent(commandHandler.getXmlManager().renderToString(), null);
        }
        catch (Exception e)
        {
            log.error("Failed to refresh XHTML.", e);
        }
    }

    /**
     * Removes every drawn highlight, empties errors and hides the banner.
     */
    protected void clearHighlights()
    {
        if (highlights != null)
        {
            Iterator iterator = highlights.iterator();
            while (iterator.hasNext())
            {
                xmlArea.getHighlighter().removeHighlight(iterator.next());
                iterator.remove();
            }

            if (errors != null) errors.clear();
            errorLabel.setVisible(false);
        }
    }

    /**
     * Stores the error, draws it, and sets the banner text to the fixed caption followed by this
     * error's message, so the banner shows the latest error.
     */
    protected void addError(ValidationError error)
    {
        if (errors == null) return;

        errors.add(error);
        highlightError(error);

        // The banner tells of the errors, with the message of the last one.
        errorLabel.setText(Languages.getString(849) + " " + error.getTruncatedMessage());
        errorLabel.setVisible(true);
    }

    /**
     * True while no error has been added since the last clear.
     */
    public boolean hasNoErrors()
    {
        return errors.size() == 0;
    }

    /**
     * Highlights the span from the lowest start to the highest end of all elements that render the
     * error's node and its descendants. For example, elements at 10–15 and 20–30 give one
     * highlight over 10–30, gap included. Nothing is drawn while highlightEnabled is false or when
     * the node has no rendered element.
     */
    protected void highlightError(ValidationError error)
    {
        if (! highlightEnabled) return;

        Highlighter highlighter = xmlArea.getHighlighter();
        Element[] nodes = findElements(error.getRelatedNode());

        if (nodes.length == 0)
        {
            if (log.isDebugEnabled()) log.debug("Could not highlight error as it has no representation in the HTML DOM.");
            return;
        }

        int startOffset = Integer.MAX_VALUE, endOffset = 0;

        for (int j = 0; j < nodes.length; j++)
        {
            startOffset = Math.min(startOffset, nodes[j].getStartOffset());
            endOffset = Math.max(endOffset, nodes[j].getEndOffset());
        }

        ErrorHighlightPainter painter =
                new ErrorHighlightPainter(error.getTruncatedMessage());

        try
        {
            if (highlighter instanceof ErrorHighlighter)
            {
                Object highlight = ((ErrorHighlighter) highlighter).addColoredHighlight(startOffset, endOffset, error.getSeverityColor(), painter);
                highlights.add(highlight);
            }
            else
            {
                Object highlight = highlighter.addHighlight(startOffset, endOffset, painter);
                highlights.add(highlight);
            }
        }
        catch (BadLocationException e)
        {
            log.error("Failed to add highlight for XML error.", e);
        }
    }

    /**
     * Removes the drawn highlights but keeps errors, then draws each again so the offsets match
     * the current rendering.
     */
    protected void rehighlightErrors()
    {
        Highlighter highlighter = xmlArea.getHighlighter();

        for (Iterator iter = highlights.iterator(); iter.hasNext();)
        {
            Object oldHighlight = iter.next();

            highlighter.removeHighlight(oldHighlight);
            iter.remove();
        }

        for (Iterator iterator = errors.iterator(); iterator.hasNext();)
        {
            ValidationError error = (ValidationError) iterator.next();
            highlightError(error);
        }
    }

    /**
     * The entity cache is flushed before re-rendering, and refreshXml clears the error list so
     * that new errors can be reported.
     */
    protected void fixErrors()
    {
        commandHandler.getXmlManager().flushEntityCache();
        refreshXml();
    }

    /**
     * Writes text into the node named by the element's ephoxid attribute, then normalizes the
     * document.
     */
    protected void setAttributeValue(Element attributeElement, String text)
    {
        String id = (String) attributeElement.getAttributes().getAttribute("ephoxid");
        commandHandler.getXmlManager().setNodeValue(id, text);
        commandHandler.getXmlManager().normalizeDocument();
    }

    /**
     * Once the spell checker is ready, every text component from the handler is handed to it in
     * one array, in collection order.
     */
    protected void checkSpelling()
    {
        new SpellChecker(this, commandHandler, new SpellChecker.SpellCheckCallback()
        {
            public void spellCheckerReady(SpellChecker checker)
            {
                Collection c = commandHandler.getTextComponents();
                JTextComponent[] allComponents = new JTextComponent[c.size()];
                int index = 0;

                Set attributeEditors = new HashSet();

                for (Iterator iterator = c.iterator(); iterator.hasNext();)
                {
                    JTextComponent textComponent = (JTextComponent) iterator.next();
                    allComponents[index++] = textComponent;

                    attributeEditors.add(textComponent);
                }

                checker.checkSpelling(allComponents);
            }
        });
    }

    /**
     * The caret moves to the clicked point only when nothing is selected, no node is selected,
     * xmlArea has focus and the point maps to a document position. The menu opens on the focused
     * field, falling back to xmlArea, at the point converted out of xmlArea's coordinates.
     */
    protected void showContextMenu(Point p)
    {
        if (xmlArea.getSelectionStart() == xmlArea.getSelectionEnd() &&
                caret.getNodeIds().size() == 0 && xmlArea.hasFocus() &&
                xmlArea.viewToModel(p) >= 0)
        {
            xmlArea.setCaretPosition(xmlArea.viewToModel(p));
        }

        if (focusedComponent == null || ! focusedComponent.isShowing()) focusedComponent = xmlArea;

        focusedComponent.requestFocus();

        p = SwingUtilities.convertPoint(xmlArea, p, focusedComponent);
        popupMenu.show(focusedComponent, (int) p.getX(), (int) p.getY());
    }

    protected boolean isEnabledInXml()
    {
        return true;
    }

    /**
     * Selects the whole span of the node's rendered elements as a node selection and reports the
     * node through 207. Setting the caret to its own position first collapses any text selection.
     * The text caret is hidden afterwards so only the node selection shows. A node with no
     * rendered element only collapses the selection.
     */
    protected void selectNode(String nodeId, boolean popupSelected)
    {
        Element[] nodes = findElements(commandHandler.getXmlManager().getNodeById(nodeId));
        if (nodes.length == 0)
        {
            log.debug("Could not select node as it has no representation in the HTML DOM: " + nodeId);
            xmlArea.setCaretPosition(xmlArea.getCaretPosition());
            return;
        }

        int startOffset = Integer.MAX_VALUE, endOffset = 0;

        for (int j = 0; j < nodes.length; j++)
        {
            startOffset = Math.min(startOffset, nodes[j].getStartOffset());
            endOffset = Math.max(endOffset, nodes[j].getEndOffset());
        }

        xmlArea.setCaretPosition(xmlArea.getCaretPosition());

        caret.select(nodeId, startOffset, endOffset);

        commandHandler.dispatchCommandEvent(new CommandEvent(this, 207, nodeId, -1));

        xmlArea.requestFocus();

        caret.setVisible(false);
    }

    /**
     * Collects the elements rendered for node and, recursively, for all its descendants, matched
     * by their id. A node without children also matches its id with "#1" appended. For example,
     * element n5 holding the text node n6 gives the elements of n5, n6 and n6#1. A null node gives
     * an empty array.
     */
    protected Element[] findElements(Node node)
    {
        if (node == null) return new Element[0];

        List nodes = new LinkedList();

        Element[] domNodes = getXmlDocument().getElementsById(XmlDocumentManager.getLorvoriaId(node));
        for (int j = 0; j < domNodes.length; j++) nodes.add(domNodes[j]);

        NodeList children = node.getChildNodes();
        for (int c = 0; c < children.getLength(); c++)
        {
            Element[] childNodes = findElements(children.item(c));
            for (int j = 0; j < childNodes.length; j++) nodes.add(childNodes[j]);
        }

        if (children.getLength() == 0)
        {
            domNodes = getXmlDocument().getElementsById(XmlDocumentManager.getLorvoriaId(node) + "#1");
            for (int j = 0; j < domNodes.length; j++) nodes.add(domNodes[j]);
        }

        return (Element[]) nodes.toArray(new Element[nodes.size()]);
    }

    /**
     * The first caret-selected node id, falling back to currentNodeId.
     */
    protected String getSelectedNodeId()
    {
        if (caret == null) return null;

        List nodeIds = caret.getNodeIds();
        return (nodeIds.size() > 0 ? (String) nodeIds.get(0) : currentNodeId);
    }

    /**
     * The first caret-selected node id, falling back to the ephoxid attribute at the caret
     * position, which can be null.
     */
    protected String getCaretNodeId()
    {
        if (caret == null) return null;

        List nodeIds = caret.getNodeIds();
        return (nodeIds.size() > 0 ? (String) nodeIds.get(0) :
        getXmlDocument().getAttributeValueAt(xmlArea.getCaretPosition(), "ephoxid"));
    }

    /**
     * Reads the istext attribute at offset; a missing attribute or any value other than "true"
     * ignoring case gives false.
     */
    protected boolean isTextAt(int offset)
    {
        String text = getXmlDocument().getAttributeValueAt(offset, "istext");
        if (text != null) return Boolean.valueOf(text).booleanValue();

        return false;
    }

    protected String getTextSourceName()
    {
        return null;
    }

    /**
     * While the pane listens to the document, an edit reported by an EditorDocumentListener is
     * tracked and flushed at once, and any other source clears the selection. When not listening,
     * a text component source has its document searched for EditorDocumentListeners, and each
     * one's edit is tracked. That document must be an AbstractDocument, or the cast throws.
     */
    public void handleDocumentEvent(CommandEvent ce)
    {
        if (hasListener())
        {
            if (ce.getSource() instanceof EditorDocumentListener)
            {
                EditorDocumentListener edit = (EditorDocumentListener) ce.getSource();
                editTracker.track(edit.getEditId(), ce.getStringValue(), edit.getOffset(), edit.getLength());
                editTracker.flush();
            }
            else
            {
                clearEditorSelection();
            }
        }
        else if (ce.getSource() instanceof JTextComponent)
        {
            AbstractDocument textDocument = (AbstractDocument) ((JTextComponent) ce.getSource()).getDocument();
            EventListener[] listeners = textDocument.getListeners(DocumentListener.class);
            for (int i = 0; i < listeners.length; i++)
            {
                if (listeners[i] instanceof EditorDocumentListener)
                {
                    EditorDocumentListener listener = (EditorDocumentListener) listeners[i];
                    editTracker.track(listener.getEditId(), ce.getStringValue(), listener.getOffset(), listener.getLength());
                    editTracker.flush();
                }
            }
        }
    }

    /**
     * Key events need no handling here.
     */
    protected void onKeyEvent(KeyEvent ke)
    {
    }

    protected EditorKitBase createEditorView()
    {
        return new XmlEditorKit(commandHandler);
    }

    /**
     * Type 1 gives the runtime class; any other type gives its superclass, since super.getClass()
     * still returns the runtime class. The clipboard calls pass 0.
     */
    protected Class getEditorClass(int type)
    {
        return (type == 1 ? getClass() : super.getClass().getSuperclass());
    }

    /**
     * Outside source mode, the focused field (or xmlArea) is cut. With the handler's version field
     * at least 4 and word import enabled, the xmlArea selection is written as HTML and removed;
     * other fields use plain text, all between events 42 and 41. Otherwise the component's own cut
     * is used. Event 10 follows in every non-source case.
     */
    protected void cut()
    {
        if (sourceMode)
        {
            super.cut();
            return;
        }

        if (focusedComponent == null || ! focusedComponent.isShowing()) focusedComponent = xmlArea;

        if (EditorCommandHandler.version >= 4 &&
            EditorCommandHandler.wordImportEnabled)
        {
            commandHandler.dispatchCommandEvent(new CommandEvent(this, 42, null, -1));

            if (focusedComponent == xmlArea)
            {
                try
                {
                    StringWriter writer = new StringWriter();
                    HtmlWriter htmlWriter = new HtmlWriter(writer, document, xmlArea.getSelectionStart(), xmlArea.getSelectionEnd() - xmlArea.getSelectionStart());
                    htmlWriter.write();
                    ClipboardUtils.copyTo(getEditorClass(0), writer.toString(), xmlArea, document);
                    xmlArea.replaceSelection("");
                }
                catch (Exception e)
                {
                    System.err.println("HTML cut operation failed:");
                    e.printStackTrace();
                }
            }
            else
            {
                ClipboardUtils.copyTo(getEditorClass(0), focusedComponent.getSelectedText());
                focusedComponent.replaceSelection("");
            }

            commandHandler.dispatchCommandEvent(new CommandEvent(this, 41, null, -1));
        }
        else
        {
            focusedComponent.cut();
        }

        textChanged = false;
        commandHandler.dispatchCommandEvent(new CommandEvent(this, 10, null, -1));
        focusedComponent.requestFocus();
    }

    /**
     * Same choice of target and path as cut, without removing the selection or sending event 10.
     */
    protected void copy()
    {
        if (sourceMode)
        {
            super.copy();
            return;
        }

        if (focusedComponent == null || ! focusedComponent.isShowing()) focusedComponent = xmlArea;
        if (EditorCommandHandler.version >= 4 &&
            EditorCommandHandler.wordImportEnabled)
        {
            commandHandler.dispatchCommandEvent(new CommandEvent(this, 42, null, -1));

            if (focusedComponent == xmlArea)
            {
                try
                {
                    StringWriter writer = new StringWriter();
                    HtmlWriter htmlWriter = new HtmlWriter(writer, document, xmlArea.getSelectionStart(), xmlArea.getSelectionEnd() - xmlArea.getSelectionStart());
                    htmlWriter.write();
                    ClipboardUtils.copyTo(getEditorClass(0), writer.toString(), xmlArea, document);
                }
                catch (Exception e)
                {
                    System.err.println("HTML copy operation failed:");
                    e.printStackTrace();
                }
            }
            else
            {
                ClipboardUtils.copyTo(getEditorClass(0), focusedComponent.getSelectedText());
            }

            commandHandler.dispatchCommandEvent(new CommandEvent(this, 41, null, -1));
        }
        else
        {
            focusedComponent.copy();
        }

        focusedComponent.requestFocus();
    }

    /**
     * On the word import path, xmlArea's paste runs through WordImporter while the pane is not
     * listening and with the selection cleared, then the edit state is updated; other fields get
     * the clipboard text as plain text.
     */
    protected void paste()
    {
        if (sourceMode)
        {
            super.paste();
            return;
        }

        if (focusedComponent == null || ! focusedComponent.isShowing()) focusedComponent = xmlArea;
        if (EditorCommandHandler.version >= 4 &&
            EditorCommandHandler.wordImportEnabled)
        {
            if (focusedComponent == xmlArea)
            {
                document.removeDocumentListener(this);

                clearEditorSelection();

                commandHandler.dispatchCommandEvent(new CommandEvent(this, 42, null, -1));
                new WordImporter(this, xmlArea, importParent, document, commandHandler);
                commandHandler.dispatchCommandEvent(new CommandEvent(this, 41, null, -1));

                updateEditState();

                document.addDocumentListener(this);
            }
            else
            {
                focusedComponent.replaceSelection(
                    ClipboardUtils.readFrom(getEditorClass(0)));
            }
        }
        else
        {
            log.debug("Not using word import code." + focusedComponent);
            focusedComponent.paste();
        }

        focusedComponent.requestFocus();
    }

    /**
     * The manager's caches are flushed before EPane resets the pane.
     */
    protected void reset(String errorMessage)
    {
        commandHandler.getXmlManager().flushCaches();

        super.reset(errorMessage);
    }

    /**
     * A new FileChooserFilter is returned on each call.
     */
    protected javax.swing.filechooser.FileFilter getFileFilter()
    {
        return new FileChooserFilter();
    }
}
