/*
 * Stand-in for the commercial spelling engine's com.wintertree.ssce.Lexicon (the engine cannot be
 * had). A lexicon answers whether it holds a word and what to do with it.
 */
package com.wintertree.ssce;

public abstract class Lexicon
{
    /** Returned by findWord when the lexicon does not hold the word. */
    public static final int NOT_FOUND = 0;
    /** The word is accepted. */
    public static final int IGNORE_ACTION = 'I';
    /** The word is replaced by the other word without asking. */
    public static final int AUTO_CHANGE_ACTION = 'A';

    /**
     * Returns the action stored for the word, or NOT_FOUND; for AUTO_CHANGE_ACTION the
     * replacement is appended to other.
     */
    public abstract int findWord(String word, boolean caseSensitive, StringBuffer other);
}
