/*
 * Stand-in for the commercial spelling engine's com.wintertree.ssce.WordParser (the engine cannot
 * be had): walks the words of a text, and edits the text, at a cursor that sits at the start of
 * the current word.
 */
package com.wintertree.ssce;

public interface WordParser
{
    boolean hasMoreElements();

    String getWord();

    void nextWord();

    int getCursor();

    /** Moves to the word at the offset, or the next word after it. */
    void setCursor(int offset);

    void replaceWord(String word);

    /** Deletes the current word, appends it to deleted and returns its offset. */
    int deleteWord(StringBuffer deleted);

    void deleteText(int count);

    void insertText(int offset, String text);

    void highlightWord();
}
