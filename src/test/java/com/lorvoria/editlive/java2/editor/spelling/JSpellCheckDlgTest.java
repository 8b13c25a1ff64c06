/*
 * Opens a text pane in a frame, starts a SpellChecker on it, and finds the resulting
 * JSpellCheckDlg among the open windows. It then presses the dialog's buttons and checks the pane
 * text, the problem word, the change-to field and the suggestions after each step. setUp saves and
 * clears the dictionary key in the Registry, and tearDown restores it and disposes every window,
 * so each test starts without custom words. check must run before click or any dialog field is
 * read, because check sets frame, pane and dialog. The tests poll with sleeps because the checker
 * and its modal end notice run on their own schedule.
 */
package com.lorvoria.editlive.java2.editor.spelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.languages.Languages;
import com.lorvoria.editlive.registry.Registry;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The spelling dialog driven through its buttons on a pane's text, checked against the word list
 * (the system's /usr/share/dict/words unless the editlive.spelling.words property names another).
 */
public class JSpellCheckDlgTest
{
    /**
     * Passed to each SpellChecker that check starts. The last test replaces it to show that an
     * added word outlives the handler that added it.
     */
    private EditorCommandHandler handler = new EditorCommandHandler();
    private JFrame frame;
    private JTextPane pane;
    private JSpellCheckDlg dialog;
    /**
     * The dictionary value from before the test; a zero-length value makes tearDown remove the key
     * instead of writing it back.
     */
    private String savedWords;

    @Before
    public void setUp() throws Exception
    {
        savedWords = new Registry().getProperty2(EditorCommandHandler.DICTIONARY_KEY);
        // Clearing the key means words added by an earlier test are not known.
        new Registry().removeProperty2(EditorCommandHandler.DICTIONARY_KEY);
    }

    @After
    public void tearDown() throws Exception
    {
        if (savedWords.length() > 0)
        {
            new Registry().setProperty(EditorCommandHandler.DICTIONARY_KEY, savedWords);
        }
        else
        {
            new Registry().removeProperty2(EditorCommandHandler.DICTIONARY_KEY);
        }
        // Disposes every window, including a dialog or notice a failed test left open, so the next
        // window search finds only the new one.
        SwingUtilities.invokeAndWait(() -> {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++)
            {
                windows[i].dispose();
            }
        });
    }

    @Test
    public void testChangeDeleteDoubledWordIgnoreAndEnd() throws Exception
    {
        // Problems come in this order: the misspelling tset, the doubled the, then chekc.
        check("A tset of the the chekc here.");
        assertEquals("tset", pane.getSelectedText());
        assertEquals("test", dialog.changeToTextFld.getText());
        assertTrue(dialog.suggestionListModel.contains("set"));

        click(dialog.changeButton);
        assertEquals("A test of the the chekc here.", pane.getText());
        assertEquals("the", dialog.problemTextFld.getText());
        // a doubled word is offered for deletion
        assertEquals(Languages.getString(52), dialog.changeButton.getText());
        assertFalse(dialog.changeToTextFld.isEnabled());

        // In delete mode the change button removes the second the and leaves the spaces on both
        // sides of it, hence the double space.
        click(dialog.changeButton);
        assertEquals("A test of the  chekc here.", pane.getText());
        assertEquals("chekc", dialog.problemTextFld.getText());

        // Ignoring the last problem reaches the end of the text. The dialog closes without
        // counting as cancelled, and the end notice appears.
        click(dialog.ignoreButton);
        assertFalse(dialog.isDisplayable());
        assertFalse(dialog.userCanceled());
        closeNotice();
    }

    @Test
    public void testChangeAllChangesLaterWordsAndUndoRestoresTheLast() throws Exception
    {
        // zzxq supplies a later problem, so the dialog is still open after change all.
        check("We recieve it, recieve more and zzxq.");
        assertEquals("recieve", dialog.problemTextFld.getText());
        dialog.changeToTextFld.setText("receive");
        // Change all replaces both occurrences of recieve before moving on to zzxq.
        click(dialog.changeAllButton);
        assertEquals("We receive it, receive more and zzxq.", pane.getText());
        assertEquals("zzxq", dialog.problemTextFld.getText());

        // Undo reverts only the most recent change, the second recieve, and selects it again as
        // the current problem.
        click(dialog.undoButton);
        assertEquals("We receive it, recieve more and zzxq.", pane.getText());
        assertEquals("recieve", dialog.problemTextFld.getText());
        assertEquals("recieve", pane.getSelectedText());
    }

    @Test
    public void testSuggestAndPickASuggestion() throws Exception
    {
        check("Speling.");
        int before = dialog.suggestionListModel.size();
        // Suggest is clicked twice; the test requires only that the list grows beyond its first
        // content, whatever each click adds.
        click(dialog.suggestButton);
        click(dialog.suggestButton);
        assertTrue(dialog.suggestionListModel.size() > before);
        // Selecting a row is expected to copy that suggestion into the change-to field.
        SwingUtilities.invokeAndWait(() -> dialog.suggestionList.setSelectedIndex(1));
        assertEquals(dialog.suggestionListModel.get(1), dialog.changeToTextFld.getText());

        // Cancelling leaves the text untouched, and the end notice still appears.
        click(dialog.cancelButton);
        assertTrue(dialog.userCanceled());
        assertEquals("Speling.", pane.getText());
        closeNotice();
    }

    @Test
    public void testIgnoreAllAndAddedWordKnownInANewCheck() throws Exception
    {
        check("blorft and blorft then quuxly.");
        // Ignore all passes over both blorft occurrences. Add then records quuxly, and since it is
        // the last problem the check ends.
        click(dialog.ignoreAllButton);
        assertEquals("quuxly", dialog.problemTextFld.getText());
        click(dialog.addButton);
        assertFalse(dialog.isDisplayable());
        closeNotice();
        assertTrue(handler.getCustomDictionaryWords().contains("quuxly"));

        // a new check (and a new handler reading the Registry) knows the added word
        handler = new EditorCommandHandler();
        // The new check flags blorft again, because ignore all applied only to the earlier check,
        // while the stored quuxly passes.
        check("quuxly blorft");
        assertEquals("blorft", dialog.problemTextFld.getText());
    }

    /** Shows the pane with the text and starts a check on it, as EPane does. */
    private void check(final String text) throws Exception
    {
        // When check runs a second time in one test, the previous frame is disposed first.
        if (frame != null)
        {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            pane = new JTextPane();
            pane.setText(text);
            frame.getContentPane().add(pane);
            frame.setSize(400, 200);
            frame.setVisible(true);
            // The SpellChecker is given a callback that starts the check on this pane; the dialog
            // is then found by searching windows, not through this object.
            new SpellChecker(pane, handler, checker -> checker.checkSpelling(new JTextComponent[] {pane}));
        });
        // Polls for up to 15 seconds until a visible dialog shows a problem word. If none does,
        // the loop just ends and the test's own assertions fail.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && (dialog == null || !dialog.isVisible()
            || dialog.problemTextFld.getText().length() == 0))
        {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++)
                {
                    // Only a displayable dialog is taken, so a dialog disposed by an earlier check
                    // in the same test is passed over.
                    if (windows[i] instanceof JSpellCheckDlg && windows[i].isDisplayable())
                    {
                        dialog = (JSpellCheckDlg) windows[i];
                    }
                }
            });
        }
        // the dialog checks again when it is activated, which may come later
        Thread.sleep(1000);
        // The empty task waits until events queued before it, such as the later check, have run.
        SwingUtilities.invokeAndWait(() -> {});
    }

    private static void click(final javax.swing.JButton button) throws Exception
    {
        // invokeLater leaves the test thread free to keep going while the click runs.
        SwingUtilities.invokeLater(() -> button.doClick());
        // the end-of-text notice is modal, so the test does not wait on the click itself
        Thread.sleep(300);
        // Returns once the event thread reaches this empty task, after the click and anything it
        // queued earlier.
        SwingUtilities.invokeAndWait(() -> {});
    }

    /** Closes the notice shown when the dialog closes. */
    private static void closeNotice() throws Exception
    {
        // Polls for up to 5 seconds for a visible JDialog whose content pane's first child is a
        // JOptionPane, then disposes it. The test fails if no such dialog appears in that time.
        long end = System.currentTimeMillis() + 5000;
        final boolean[] closed = new boolean[1];
        while (!closed[0] && System.currentTimeMillis() < end)
        {
            Thread.sleep(100);
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++)
            {
                if (windows[i] instanceof JDialog && windows[i].isVisible()
                    && ((JDialog) windows[i]).getContentPane().getComponent(0) instanceof JOptionPane)
                {
                    final Window w = windows[i];
                    w.dispose();
                    closed[0] = true;
                }
            }
        }
        assertTrue(closed[0]);
    }
}
