/*
 * Stand-in for the commercial spelling engine's com.wintertree.ssce.MemTextLexicon (the engine
 * cannot be had): words kept in memory for one session, each with its action and, for an
 * auto-change word, its replacement.
 */
package com.wintertree.ssce;

import java.util.HashMap;
import java.util.Map;

public class MemTextLexicon extends Lexicon
{
    private final Map words = new HashMap();

    public void addWord(String word)
    {
        addWord(word, IGNORE_ACTION, null);
    }

    public void addWord(String word, int action, String other)
    {
        words.put(word, new Object[] {Integer.valueOf(action), other});
    }

    public void deleteWord(String word)
    {
        words.remove(word);
    }

    public int findWord(String word, boolean caseSensitive, StringBuffer other)
    {
        Object[] entry = (Object[]) words.get(word);
        if (entry == null && !caseSensitive)
        {
            entry = (Object[]) words.get(word.toLowerCase());
        }
        if (entry == null)
        {
            return NOT_FOUND;
        }
        if (entry[1] != null && other != null)
        {
            other.append(entry[1]);
        }
        return ((Integer) entry[0]).intValue();
    }
}
