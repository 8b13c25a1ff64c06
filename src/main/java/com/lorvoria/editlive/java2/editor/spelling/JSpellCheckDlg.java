/*
 * Runs a non-modal spelling dialog over the text of one or more editor text components, selecting
 * each problem a spelling session reports and letting the user ignore it, change it, delete it,
 * add it to a dictionary, or undo an earlier edit. A one-shot timer started when the dialog is
 * shown, and every window activation, call runChecker. runChecker rebuilds a StringWordParser from
 * the current component's document, keeping the previous parser cursor, and applies automatic
 * replacements at once. Any other problem fills the problem field, the change-to field and the
 * suggestion list. Button handlers edit the parser and the component together, push UndoRecord
 * entries or write to the session's in-memory lexicon, and then call runChecker again. When one
 * component's text is exhausted, checking moves to the next component in the array, and after the
 * last one the dialog hides and disposes itself.
 */
package com.lorvoria.editlive.java2.editor.spelling;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.languages.Languages;
import com.wintertree.ssce.FileTextLexicon;
import com.wintertree.ssce.Lexicon;
import com.wintertree.ssce.MemTextLexicon;
import com.wintertree.ssce.SpellingSession;
import com.wintertree.ssce.StringWordParser;
import com.wintertree.ssce.SuggestionSet;
import com.wintertree.ssce.TypographicalComparator;
import com.wintertree.ssce.WordComparator;
import com.wintertree.ssce.WordParser;
import com.wintertree.util.MessageBox;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class JSpellCheckDlg extends JDialog implements WindowListener {
    
    /**
     * Starting search depth for suggestions; the full constructor sets it to 10, and runChecker
     * and updateUI reset suggestSearchDepth to it whenever a new problem word is shown.
     */
    public int minSuggestDepth;
    protected SpellingSession speller;
    protected WordParser parser;
    protected WordComparator comparator;
    /**
     * Set by the Cancel button and by a window-closing event, and read through userCanceled.
     */
    protected boolean canceled;
    protected boolean firstTime = true;

    public boolean debug = false;

    JLabel problemLabel = new JLabel();
    JTextField problemTextFld = new JTextField();
    JLabel suggestionsLabel = new JLabel();
    JButton undoButton = new JButton();
    JButton ignoreButton = new JButton();
    JButton ignoreAllButton = new JButton();
    JButton changeButton = new JButton();
    JButton changeAllButton = new JButton();
    JButton suggestButton = new JButton();
    JButton cancelButton = new JButton();
    JButton addButton = new JButton();
    JLabel changeToLabel = new JLabel();
    JTextField changeToTextFld = new JTextField();
    JScrollPane suggestionScrollPane = new JScrollPane();
    JList suggestionList = new JList();
    
    /**
     * True while the shown problem is a doubled word: Change then deletes instead of replacing,
     * and the change-to field, Ignore All, Change All and Suggest are disabled.
     */
    private boolean doubledWord;
    /**
     * Depth passed to speller.suggest. Each Suggest press adds 10, and the button stays enabled
     * only below 100, so starting from 10 the user gets nine presses using depths 10 through 90.
     */
    private int suggestSearchDepth;
    /**
     * Problem word shown when Suggest was last pressed; updateUI keeps the raised depth only while
     * the problem field still equals it.
     */
    private String suggestWord;
    
    /**
     * Fires once, 250 ms after setVisible(true), so the first check runs after the dialog is on
     * screen.
     */
    private Timer checkStartDelayTimer;
    /**
     * UndoRecord entries pushed by changeWord and deleteWord and popped last-in-first-out by undo.
     */
    private Stack undoStack;
    /**
     * Components are checked in array order; _currPos indexes the one being checked, and _jText
     * holds that element.
     */
    private SpellChecker.SpellingTextComponent[] _components;
    private int _currPos = 0;
    SpellChecker.SpellingTextComponent _jText;
    Frame _owner;
    /**
     * File names of the lexicons passed to the full constructor, in argument order.
     */
    Vector userLexVec;
    private int _caretPos = 0;
    private int _startingPos = 0;
    
    DefaultListModel suggestionListModel;
    protected EditorCommandHandler _edCommand;

    /**
     * Makes addNotify add the window insets to the size only once, even if the peer is created
     * again.
     */
    boolean frameSizeAdjusted = false;
    
    /**
     * Builds the two-column layout: a word panel that takes all extra width and height, and a
     * button column of fixed width that only stretches vertically.
     */
    protected JSpellCheckDlg(Frame owner) {
        super(owner);
        JPanel wordPanel = new JPanel(new GridBagLayout());
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        Container container = this.getContentPane();
        container.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.weighty = 1;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        container.add(wordPanel, c);
        c.fill = GridBagConstraints.VERTICAL;
        // With weightx 0 on the button column, any extra width goes entirely to the word panel.
        c.weightx = 0;
        container.add(buttonPanel, c);

        // Both panels place components with gridx fixed at 0 and gridy left relative, so each add
        // goes on a new row below the previous one. GridBagLayout copies the constraints on each
        // add, so an inset change affects only the components added after it.
        GridBagConstraints c1 = new GridBagConstraints();
        c1.weightx = 1;
        c1.weighty = 0;
        c1.insets.right = 0;
        c1.insets.left = 20;
        c1.insets.top = 10;
        c1.insets.bottom = 0;
        c1.gridx = 0;        
        c1.fill = GridBagConstraints.HORIZONTAL;
        
        this.setTitle(Languages.getString(40));
        this.setResizable(false);
        this.setModal(false);
        problemLabel.setText(Languages.getString(117));
        wordPanel.add(problemLabel, c1);
        c1.insets.top = 4;
        problemLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        problemTextFld.setToolTipText(Languages.getString(244));
        wordPanel.add(problemTextFld, c1);
        c1.insets.top = 8;
        changeToLabel.setText(Languages.getString(39));
        wordPanel.add(changeToLabel, c1);
        c1.insets.top = 4;
        changeToLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        changeToTextFld.setToolTipText(Languages.getString(246));
        wordPanel.add(changeToTextFld, c1);
        c1.insets.top = 8;
        suggestionsLabel.setText(Languages.getString(238));
        wordPanel.add(suggestionsLabel, c1);
        suggestionsLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        c1.insets.top = 4;
        c1.insets.bottom = 20;
        // Only the suggestion list fills both directions and gets the 20-pixel bottom margin that
        // closes the word column.
        c1.fill = GridBagConstraints.BOTH;        
        suggestionScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        suggestionScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        suggestionScrollPane.setOpaque(true);
        wordPanel.add(suggestionScrollPane, c1);
        
        suggestionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        suggestionList.setToolTipText(Languages.getString(237));
        suggestionScrollPane.getViewport().add(suggestionList);

        {
            // Pinning the minimum size to the preferred size stops GridBagLayout from collapsing
            // the list when space is short.
            Dimension d = suggestionScrollPane.getPreferredSize();
            suggestionScrollPane.setMinimumSize(d);
        }


	// Resets the shared constraints for the button column, which uses different side margins from
	// the word column.
	c1.weightx = 1;
	c1.weighty = 0;
	c1.insets.right = 20;
	c1.insets.left = 12;
	c1.insets.top = 10;
	c1.insets.bottom = 0;
	c1.gridx = 0;
	c1.fill = GridBagConstraints.HORIZONTAL;

	ignoreButton.setText(Languages.getString(78));
	ignoreButton.setActionCommand("Ignore");
	ignoreButton.setToolTipText(Languages.getString(81));
	buttonPanel.add(ignoreButton, c1);
	c1.insets.top = 8;
	ignoreButton.setFont(new Font("Dialog", Font.PLAIN, 12));
	ignoreAllButton.setText(Languages.getString(79));
	ignoreAllButton.setActionCommand("Ignore All");
	ignoreAllButton.setToolTipText(Languages.getString(80));
	buttonPanel.add(ignoreAllButton, c1);
	ignoreAllButton.setFont(new Font("Dialog", Font.PLAIN, 12));

        addButton.setText(Languages.getString(1052));
	addButton.setActionCommand("Add");
	buttonPanel.add(addButton, c1);
	addButton.setFont(new Font("Dialog", Font.PLAIN, 12));

	changeButton.setText(Languages.getString(35));
	changeButton.setActionCommand("Change");
	changeButton.setToolTipText(Languages.getString(38));

	buttonPanel.add(changeButton, c1);
	changeButton.setFont(new Font("Dialog", Font.PLAIN, 12));
	changeAllButton.setText(Languages.getString(36));
	changeAllButton.setActionCommand("Change All");
	changeAllButton.setToolTipText(Languages.getString(37));
	buttonPanel.add(changeAllButton, c1);
	changeAllButton.setFont(new Font("Dialog", Font.PLAIN, 12));
	suggestButton.setText(Languages.getString(236));
	suggestButton.setActionCommand("Suggest");
	suggestButton.setToolTipText(Languages.getString(108));
	buttonPanel.add(suggestButton, c1);
	suggestButton.setFont(new Font("Dialog", Font.PLAIN, 12));
        undoButton.setText(Languages.getString(250));
        undoButton.setActionCommand("Undo");
        undoButton.setToolTipText(Languages.getString(251));
        buttonPanel.add(undoButton, c1);
        undoButton.setFont(new Font("Dialog", Font.PLAIN, 12));
        
        // Only Cancel, the last button added, gets the bottom margin.
        c1.insets.bottom = 20;
        
        cancelButton.setText(Languages.getString(29));
        cancelButton.setActionCommand("Cancel");
        cancelButton.setToolTipText(Languages.getString(234));
        buttonPanel.add(cancelButton, c1);
        cancelButton.setFont(new Font("Dialog", Font.PLAIN, 12));
        
        //Initialize events
        
        SymAction symAction = new SymAction();
        ignoreButton.addActionListener(symAction);
        ignoreAllButton.addActionListener(symAction);
        changeButton.addActionListener(symAction);
        changeAllButton.addActionListener(symAction);
        suggestButton.addActionListener(symAction);
        cancelButton.addActionListener(symAction);
        undoButton.addActionListener(symAction);
        addButton.addActionListener(symAction);
        
        // The list listener copies the selected suggestion into the change-to field.
        SymListSelection listener = new SymListSelection();
        suggestionList.addListSelectionListener(listener);
        
        suggestionListModel = new DefaultListModel();
        suggestionList.setModel(suggestionListModel);
        
        // The timer shares the buttons' ActionListener; SymAction tells it apart by event source.
        checkStartDelayTimer = new javax.swing.Timer(250, symAction);
        checkStartDelayTimer.setRepeats(false);
        
        pack();
        
        setNames();
    }
    
    /**
     * Gives each control a fixed component name, so it can be looked up by name regardless of its
     * localized text.
     */
    public void setNames() {
    
        problemTextFld.setName("problemTextFld");
        undoButton.setName("undoButton");
        addButton.setName("addButton");
        ignoreButton.setName("ignoreButton");
        ignoreAllButton.setName("ignoreAllButton");
        changeButton.setName("changeButton");
        changeAllButton.setName("changeAllButton");
        suggestButton.setName("suggestButton");
        cancelButton.setName("cancelButton");
        changeToTextFld.setName("changeToTextFld");
        suggestionScrollPane.setName("JScrollPane1");
        suggestionList.setName("suggestionList");

    }

    /**
     * The untyped arguments are cast here, so each must have the matching runtime type. The
     * lexicon array must actually be a FileTextLexicon[], not only hold such elements. A null
     * comparator is replaced by a TypographicalComparator.
     */
    public JSpellCheckDlg(Frame owner, Object sesObj, Object parserObj,
        Object comp, Object[] lexs, Object edCom ) {
        
        this(owner);
        addWindowListener(this);
        _owner = owner;
        
        canceled = false;
        _edCommand = (EditorCommandHandler)edCom;
        speller = (SpellingSession) sesObj;
        parser = (WordParser) parserObj;
        if (comp == null)
            comp = new TypographicalComparator();
        comparator = (WordComparator) comp;
        doubledWord = false;
        minSuggestDepth = 10;
        
        suggestSearchDepth = 0;
        // Casting the array itself fails with ClassCastException unless the array was created as
        // FileTextLexicon[].
        FileTextLexicon files[] = (FileTextLexicon[]) lexs;

        userLexVec = new Vector();
        for (int i = 0; i < files.length; i++) {
            userLexVec.addElement(files[i].getFileName());
        }

        //Loads up the user's custom dictionary
        undoStack = new Stack();
        
        // The handler's custom words go into the session's in-memory lexicon, the same one Ignore
        // All, Change All and Add write to.
        MemTextLexicon tempLex = getTempLex();
        
        Enumeration eLocalWords = _edCommand.getCustomDictionaryWords().elements();
        
        // The loop is inside the try, so the first exception stops loading; words added before it
        // stay in the lexicon.
        try {
            while (eLocalWords.hasMoreElements())
                tempLex.addWord(eLocalWords.nextElement().toString());
        } catch (Exception e) {
            System.err.println("Unable to load local custom dictionary words: " + e.toString());
        }        
        
    }
    
    /**
     * The timer is started before the superclass call, and because the dialog is non-modal that
     * call returns immediately. runChecker therefore runs about 250 ms later on the event thread.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            UIUtils.positionDialog(this);
            
            checkStartDelayTimer.start();
        
        }
        
        super.setVisible(visible);
    }
    
    /**
     * Returns the parser's string form. Because runChecker replaces the parser with one built from
     * the component's document, this reflects the component's text as of the last check.
     */
    public String getText() {
        return parser.toString();
    }
    
    public boolean userCanceled() {
        return canceled;
    }
    
    public void addNotify() {
        // The size is read before the peer exists. The first time only, it is then grown by the
        // decoration insets: content of 300x200 with 4-pixel sides and a 24-pixel top becomes
        // 308x232.
        Dimension size = getSize();
        super.addNotify();
        if (frameSizeAdjusted)
            return;
        frameSizeAdjusted = true;
        Insets insets = getInsets();
        setSize(insets.left + insets.right + size.width, insets.top +
            insets.bottom + size.height);
    }
    
    /**
     * Shows a wait cursor around calls into the spelling session that may take noticeable time.
     */
    protected void busy(boolean isBusy) {
        if (isBusy)
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        else
            setCursor(Cursor.getDefaultCursor());
    }
    
    protected void changeWord() {
        // Change the current wrong word in the document for the user's
        // suggestion.
        
        if (debug)
            System.out.println("replacing " + parser.getWord() + " with " + changeToTextFld.getText());
        
        // The parser and the component are both edited. The component edit relies on runChecker
        // having selected the problem word, so replaceSelection overwrites exactly that word.
        parser.replaceWord(changeToTextFld.getText());
        
        _jText.replaceSelection(changeToTextFld.getText());
        
        UndoRecord undo = new UndoRecord();
        
        // The record reads the problem field, so it must be pushed before runChecker clears that
        // field for the next word.
        undo.offset = parser.getCursor();
        undo.origText = problemTextFld.getText();
        undo.newText = changeToTextFld.getText();
        undoStack.push(undo);
        
    }
    
    protected void deleteWord() {
        // Delete the current problem word from the passed in string.
        if (debug)
            System.out.println("deleting " + parser.getWord());
        
        StringBuffer sb = new StringBuffer();
        // deleteWord writes the removed text into sb and returns its offset. The record's empty
        // newText makes undo insert the text without deleting anything.
        int offset = parser.deleteWord(sb);
        
        _jText.replaceSelection("");
        
        UndoRecord undo = new UndoRecord();
        
        undo.offset = offset;
        undo.origText = sb.toString();
        undo.newText = "";
        undoStack.push(undo);
    }
    
    /**
     * Returns the first attached FileTextLexicon whose file name equals the argument exactly, or
     * null if the session has no lexicons or none match.
     */
    protected FileTextLexicon findLex(String fileName) {
        // Find an attached FileTextLexicon by the given name.
        Lexicon lexicons[] = speller.getLexicons();
        if (lexicons == null)
            return null;
        for (int i = 0; i < lexicons.length; i++) {
            if (lexicons[i] instanceof FileTextLexicon) {
                FileTextLexicon flex = (FileTextLexicon) lexicons[i];
                if (flex.getFileName().equals(fileName))
                    return flex;
            }
        }
        
        return null;
    }
    
    /**
     * Asks for suggestions for the problem field's text, not the parser's word, so a word the user
     * typed into that field is what gets suggestions. The list is cleared before filling, so an
     * empty result leaves it empty, and the return value is the number of entries added.
     */
    protected int getSuggestions() {
        // Get suggestions for the current word and add them to
        // the suggestion list widget.
        
        int size;
        SuggestionSet suggestions = new SuggestionSet(16);
        
        busy(true);
        
        speller.suggest(problemTextFld.getText() , suggestSearchDepth,
        comparator, suggestions);
        suggestionListModel.clear();
        for (size = 0; size < suggestions.size(); size++)
            suggestionListModel.addElement(suggestions.wordAt(size));
        
        busy(false);
        
        return size;
    }
    
    /**
     * Returns the first MemTextLexicon among the session's lexicons, or null. A null result
     * disables Ignore All and Change All in updateUI.
     */
    protected MemTextLexicon getTempLex() {
        //Returns the temporary lexicon attached
            //to the speller session.
        Lexicon lexicons[] = speller.getLexicons();
        if (lexicons == null)
            return null;
        for (int i = 0; i < lexicons.length; i++) {
            if (lexicons[i] instanceof MemTextLexicon)
                return (MemTextLexicon) lexicons[i];
        }
        return null;
    }
    
    /**
     * Re-reads the whole document so that edits made in the component since the last check are
     * seen, and carries over the previous parser's cursor.
     */
    private void updateParser() {
        // Update the parser's reference to the buffer containing the text
        // being spell checked.
        if (_jText != null) {
            try {
            	Document doc = _jText.getDocument();
            	String text = doc.getText(0, doc.getLength());
            	
            	int caret = 0;
            	if (parser != null)
            		caret = parser.getCursor();
            	
                parser = new StringWordParser(text, true);
                // A cursor past the end is clamped to the last character: with text of length 12
                // and a previous cursor of 15, the new cursor is 11.
                if (caret < text.length()) 
                	parser.setCursor(caret);
                else
                	parser.setCursor(text.length()-1);
            }
            catch(BadLocationException e) {
            	e.printStackTrace();
            }
        }
    }

    /**
     * Returns false once the dialog has been closed, either because there is no component or
     * because the last component is exhausted. Returns true when a problem is left on screen for
     * the user.
     */
    protected boolean runChecker() {
        // Loop while there are still errors.
        if (_jText == null) {
            // Close down dialog.
            setVisible(false);
            dispose();
            return false;
        }

        updateParser();

        problemTextFld.setText("");
        changeToTextFld.setText("");
        changeButton.setText(Languages.getString(35));

        doubledWord = false;
        suggestWord = "";

        StringBuffer suggest = new StringBuffer();

        updateUI();

        // These counters detect an automatic replacement that keeps being reported in the same
        // place, so that the loop cannot keep rewriting one word.
        int sameWordCount = 0;
        int maxSameWordCount = 5;
        int currentErrorBegin = -1;
        int currentErrorLength = 0;

        int checkResult;
        // Results flagged for automatic change are applied without user input, and checking
        // repeats until some other result comes back.
        do {
            busy(true);
            checkResult = speller.check(parser, suggest);
            busy(false);

            if (debug)
                System.out.println("runChecker: check result: " + checkResult + 
                    " word: " + (parser.hasMoreElements() ? parser.getWord() : "(none)") +
                    " replWord: " +  suggest.toString());

            // Misspelled word
            if ((checkResult & SpellingSession.AUTO_CHANGE_WORD_RSLT) != 0) {
                // check we are not in a loop...
                int selectionPos = parser.getCursor();
                // The first automatic change is never counted, because the span starts at -1 with
                // length 0. If a change at offset 40 inserts a 6-character word and the next
                // results land in 40 to 45, each one adds 1. On the fifth such repeat the word is
                // skipped instead of changed again.
                if (selectionPos >= currentErrorBegin &&
                    selectionPos < (currentErrorBegin + currentErrorLength)) {
                    sameWordCount++;
                } else
                    sameWordCount = 0;

                if (sameWordCount >= maxSameWordCount) {
                    // move along or user will get stuck
                    parser.nextWord();
                } else {
                    problemTextFld.setText(parser.getWord());
                    // duplicate to the text area
                    changeToTextFld.setText(suggest.toString());

                    // Selecting the word is required: changeWord replaces the component's current
                    // selection.
                    _jText.setSelectionStart(parser.getCursor());
                    // select 'bad' word
                    _jText.setSelectionEnd(parser.getCursor() + parser.getWord().length());

                    try {
                        Rectangle r = _jText.modelToView(parser.getCursor());
                        _jText.scrollRectToVisible(r);
                    } catch (BadLocationException e) {
                        System.err.println("Failed to scroll to spelling error.");
                    }
                    _jText.repaint();
                    _jText.requestFocus();

                    // change word automatically
                    this.changeWord();

                    // save position for the loop check 
                    currentErrorBegin = selectionPos;
                    // The span length is the replacement's length, because after the change the
                    // text at this offset is the replacement.
                    currentErrorLength = suggest.length();
                }
            }
        } while ((checkResult & SpellingSession.AUTO_CHANGE_WORD_RSLT) != 0);

        // Are we done??
        if ((checkResult & SpellingSession.END_OF_TEXT_RSLT) != 0) {

            // look at the next area?
            if ((_currPos+1) < _components.length) {
                _currPos += 1;
                _jText =  _components[_currPos];

                // continue to check??
                updateParser();
                return runChecker();

            } else {
                // Close down dialog.
                setVisible(false);
                dispose();
                return false;
            }

        } else {
            // For results needing the user, the word is highlighted in the parser and selected and
            // scrolled to in the component before the fields are filled.
            parser.highlightWord();
            selectRange(parser.getCursor(), parser.getCursor() + parser.getWord().length());

            // Else fall through and update as appropriate.
            if ((checkResult & SpellingSession.MISSPELLED_WORD_RSLT) != 0) {
                // The bit tests below run in this order, so when several bits are set only the
                // first match is shown. If none matches, the fields keep whatever this call or the
                // automatic-change loop last set.
                problemLabel.setText(Languages.getString(45));
                problemTextFld.setText(parser.getWord());

                // duplicate to the text area
                changeToTextFld.setText(suggest.toString());
                // Suggestions are computed at the minimum depth, but the change-to field keeps the
                // session's own replacement.
                suggestSearchDepth = minSuggestDepth;
                getSuggestions();
                updateUI();

            } else if ((checkResult & 0x80) != 0) {
                problemLabel.setText(Languages.getString(30));
                problemTextFld.setText(parser.getWord());

                // duplicate to the text area
                changeToTextFld.setText(suggest.toString());

                updateUI();

            } else if ((checkResult & SpellingSession.DOUBLED_WORD_RSLT) != 0) {
                // Doubled word
                problemLabel.setText(Languages.getString(58));
                problemTextFld.setText(parser.getWord());

                changeToTextFld.setText("");
                // Marking the doubled word makes Change delete the word and relabels the button
                // through updateUI.
                doubledWord = true;
                updateUI();

            } else if ((checkResult & 0x20) != 0) {
                problemLabel.setText(Languages.getString(112));
                problemTextFld.setText(parser.getWord());
                changeToTextFld.setText(suggest.toString());
                updateUI();

            } else if ((checkResult & 0x40) != 0) {
                problemLabel.setText(Languages.getString(47));
                problemTextFld.setText(parser.getWord());
                changeToTextFld.setText(suggest.toString());
                updateUI();

            } else if ((checkResult & 0x10) != 0) {
                problemLabel.setText(Languages.getString(117));
                problemTextFld.setText(parser.getWord());

                // duplicate to the text area
                changeToTextFld.setText(suggest.toString());
                suggestSearchDepth = minSuggestDepth;
                // In this branch the first suggestion, if any, replaces the session's replacement
                // in the change-to field.
                if (getSuggestions() > 0)
                    changeToTextFld.setText((String) suggestionListModel.getElementAt(0));
                updateUI();
            }
        }

        return true;
    }
    
    /**
     * The selection is taken from the parser cursor and word length rather than from start, and
     * the view scrolls so that offset end is visible.
     */
    private void selectRange(int start, int end) {
        // select 'bad' word in the text area of the spelling component.
        _jText.setSelectionStart(parser.getCursor());
        _jText.setSelectionEnd(parser.getCursor() + parser.getWord().length());

        try {
            Rectangle r = _jText.modelToView(end);

            _jText.scrollRectToVisible(r);

        } catch (BadLocationException e) {
            System.err.println("[WARN] JSpellCheckDlg - Failed to scroll to show found text.");
                e.printStackTrace();
            }

        _jText.repaint();
    }
    
    public void undo() {
        // Callers must ensure the stack is not empty; updateUI enables Undo only then. Undoing a
        // change of "teh" to "the" at offset 10 deletes 3 characters at 10 and inserts "teh".
        UndoRecord undo = (UndoRecord) undoStack.pop();
        
        parser.setCursor(undo.offset);
        
        if (undo.newText.length() > 0) {
            // Delete the new word.
            parser.deleteText(undo.newText.length());
        }
        
        if (undo.origText.length() > 0) {
            parser.insertText(undo.offset, undo.origText);
        }

        // The component is changed back as well, because the next check re-reads its text.
        _jText.setSelectionStart(undo.offset);
        _jText.setSelectionEnd(undo.offset + undo.newText.length());
        _jText.replaceSelection(undo.origText);
        
        // If this word is in memlex then remove it.
        MemTextLexicon lex = getTempLex();
        if (lex != null) {
            StringBuffer suggest = new StringBuffer();
            // Only entries stored with AUTO_CHANGE_ACTION, the action changeAllButton_actionPerformed writes,
            // are removed from the temporary lexicon.
            if (lex.findWord(undo.origText, true, suggest) == Lexicon.AUTO_CHANGE_ACTION) {
                try {
                    lex.deleteWord(undo.origText);
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * Called after every change of the fields, so the enabled state always matches the current
     * problem and the undo stack.
     */
    protected void updateUI() {
        // Grey out/enable components as appropriate.
        if (!problemTextFld.getText().equals(suggestWord))
            suggestSearchDepth = minSuggestDepth;
        
        changeToTextFld.setEnabled(!doubledWord);
        ignoreButton.setEnabled(true);
        ignoreAllButton.setEnabled(!doubledWord && (getTempLex() != null));
        if (doubledWord)
            changeButton.setText(Languages.getString(52));
        else
            changeButton.setText(Languages.getString(35));
        changeButton.setEnabled(true);
        changeAllButton.setEnabled(!doubledWord&& (getTempLex() != null));
        suggestButton.setEnabled(!doubledWord && (suggestSearchDepth < 100 && problemTextFld.getText().length() > 0));
        cancelButton.setEnabled(true);
        // Undo is enabled only when a record exists, which protects the pop in undo.
        undoButton.setEnabled(!undoStack.empty());
    }
    
    /**
     * Skips this one occurrence only; the next matching word is reported again.
     */
    void ignoreButton_actionPerformed(ActionEvent e) {
        parser.nextWord();
        runChecker();
    }
    
    void ignoreAllButton_actionPerformed(ActionEvent e) {
        // Add the current problem word to the temporary lexicon.
        
        MemTextLexicon lex = getTempLex();
        
        String problemWord = problemTextFld.getText();
        // When the strip-possessives option is set, possessive endings are stripped before the word is
        // added to the lexicon.
        if (speller.getOption(SpellingSession.STRIP_POSSESSIVES_OPT)) {
            problemWord = SpellingSession.stripPossessives(problemWord);
        }
        
        try {
            // The parser is not advanced. runChecker re-checks from the same cursor with the word
            // now in the lexicon, and any exception from the add is dropped.
            lex.addWord(problemWord);
        } catch (Exception ex) { }
        
        runChecker();
    }
    
    void changeButton_actionPerformed(ActionEvent e) {
        // Change our problem word for the correction and keep checking.
         if (doubledWord) {
            deleteWord();
        }
        else {
            changeWord();
        }
        runChecker();
    }
    
    /**
     * Only the lexicon entry is written here; the current occurrence is not replaced directly.
     * runChecker's loop applies replacements for results flagged AUTO_CHANGE_WORD_RSLT. If both
     * fields hold the same text, nothing is stored and checking simply resumes.
     */
    void changeAllButton_actionPerformed(ActionEvent e) {
        // Add our problem word to the temporary lexicon then replace our
        // problem word with the correction and on we go ...
        if (!problemTextFld.getText().equals(changeToTextFld.getText())) {
            MemTextLexicon lex = getTempLex();

            String problemWord = problemTextFld.getText();
            String replacedWith = changeToTextFld.getText();
            // When the strip-possessives option is set, possessive endings are stripped from both words
            // before they are stored.
            if (speller.getOption(SpellingSession.STRIP_POSSESSIVES_OPT)) {
                problemWord = SpellingSession.stripPossessives(problemWord);
                replacedWith = SpellingSession.stripPossessives(replacedWith);
            }

            if (lex != null) {
                try {
                    lex.addWord(problemWord, Lexicon.AUTO_CHANGE_ACTION, replacedWith);
                } catch (Exception ex) {
                    // A failed save is reported, but checking still continues below.
                    MessageBox.createMessageBox(getTitle(), "Error saving word: " + ex);
                }
            }
        }

        runChecker();
    }
    
    /**
     * Fetches suggestions at the current depth, then raises the depth for the next press. The
     * first press after a new word uses 10, the second 20, and so on.
     */
    void suggestButton_actionPerformed(ActionEvent e) {
        suggestWord = problemTextFld.getText();
        if (getSuggestions() > 0)
            changeToTextFld.setText((String) suggestionListModel.getElementAt(0));
        suggestSearchDepth += 10;
        updateUI();
    }
    
    /**
     * dispose delivers windowClosed, which shows the closing notice.
     */
    void cancelButton_actionPerformed(ActionEvent e) {
        canceled = true;
        
        setVisible(false);
        this.dispose();
    }
    
    /**
     * Checking resumes at the restored offset, so the restored word is checked again.
     */
    void undoButton_actionPerformed(ActionEvent e) {
        undo();
        runChecker();
    }
    
    void addButton_actionPerformed(ActionEvent e) {
        // Add the current problem word to the temporary lexicon and the
        // custom dictionary.
        
        MemTextLexicon lex = getTempLex();
        
        String problemWord = problemTextFld.getText();
        if (speller.getOption(SpellingSession.STRIP_POSSESSIVES_OPT)) {
            problemWord = SpellingSession.stripPossessives(problemWord);
        }
        
        // The word goes into both the session's in-memory lexicon and the handler's custom
        // dictionary, which the constructor loads on the next run. If the first add throws, the
        // second is skipped.
        try {
            lex.addWord(problemWord);
            _edCommand.addCustomDictionaryWord(problemWord);
        } catch (Exception ex) { }
        
        runChecker();
    }
    
    void checkStartDelayTimer_actionPerformed(ActionEvent e) {
        runChecker();
    }
    
    void suggestionList_valueChanged(ListSelectionEvent e) {
        // Update the changeTo text field with the current selected
        // suggestion.
        int index = suggestionList.getSelectedIndex();
        // An index of -1, as when the model is cleared, leaves the change-to field as it is.
        if (index >= 0)
            changeToTextFld.setText((String) suggestionListModel.getElementAt(index));
    }
    
    class SymListSelection implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            if (e.getSource() == suggestionList)
                suggestionList_valueChanged(e);
        }
    }
    
    /**
     * One listener dispatches all eight buttons by comparing the event source. The timer is tested
     * separately below.
     */
    class SymAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            
            if (source == ignoreButton)
                ignoreButton_actionPerformed(e);
            
            else if (source == ignoreAllButton)
                ignoreAllButton_actionPerformed(e);
            
            else if (source == changeButton)
                changeButton_actionPerformed(e);
            
            else if (source == changeAllButton)
                changeAllButton_actionPerformed(e);
            
            else if (source == suggestButton)
                suggestButton_actionPerformed(e);
            
            else if (source == cancelButton)
                cancelButton_actionPerformed(e);
            
            else if (source == undoButton)
                undoButton_actionPerformed(e);
                
            else if (source == addButton)
                addButton_actionPerformed(e);
            
            if (source == checkStartDelayTimer) {
                checkStartDelayTimer_actionPerformed(e);
            }
        }    
    }

    /**
     * Treats closing the window as a cancel.
     **/
    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            canceled = true;
        }
    }

    /**
     * An empty array leaves _jText unchanged, and runChecker closes the dialog when _jText is
     * null. Checking always restarts at the first component.
     */
    public void setJTextComponent(SpellChecker.SpellingTextComponent[] textComponents) {
         _components = textComponents;
        if (textComponents.length > 0) {
            _jText = textComponents[0];
        }

        _currPos=0;

        updateParser();
    }

    /**
     * Each activation re-reads the text and re-checks from the kept cursor, so edits made in the
     * editor while the dialog was inactive are picked up.
     */
    public void windowActivated(WindowEvent e) {
        updateParser();
        runChecker();
    }

    public void windowClosed(WindowEvent e) {
        // Show a notice to the user once the dialog has closed.
        JOptionPane optionPane = new JOptionPane(
            Languages.getString(346),
            JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);

        // The notice is owned by the editor frame and titled with the handler's product name.
        JDialog dialog = optionPane.createDialog(_owner, _edCommand.getProductName());
        UIUtils.positionDialog(dialog);
        dialog.setVisible(true);
    }

    /**
     * Remaining WindowListener methods are required by the interface and do nothing.
     */
    public void windowClosing(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

}
