/*
 * Stand-in for the commercial spelling engine's com.wintertree.ssce.SuggestionSet (the engine
 * cannot be had): the best suggestions for a word, in order, up to a capacity.
 */
package com.wintertree.ssce;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSet
{
    private final int capacity;
    private final List words = new ArrayList();

    public SuggestionSet(int capacity)
    {
        this.capacity = capacity;
    }

    /** Adds the word when there is room and it is not in the set yet. */
    void add(String word)
    {
        if (words.size() < capacity && !words.contains(word))
        {
            words.add(word);
        }
    }

    public int size()
    {
        return words.size();
    }

    public String wordAt(int i)
    {
        return (String) words.get(i);
    }
}
