/*
 * Stand-in for the commercial spelling engine's com.wintertree.ssce.FileTextLexicon (the engine
 * cannot be had): a plain word list file, one word a line, held in a Jazzy dictionary, which
 * also gives the suggestions.
 */
package com.wintertree.ssce;

import com.swabunga.spell.engine.EditDistance;
import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.swabunga.spell.engine.Word;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class FileTextLexicon extends Lexicon
{
    private final String fileName;
    private final SpellDictionaryHashMap dictionary;
    private final String[] words;

    public FileTextLexicon(String fileName) throws IOException
    {
        this.fileName = fileName;
        String text = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
        this.words = text.split("\\s+");
        this.dictionary = new SpellDictionaryHashMap(new StringReader(text));
    }

    public String getFileName()
    {
        return fileName;
    }

    public int findWord(String word, boolean caseSensitive, StringBuffer other)
    {
        if (dictionary.isCorrect(word) || (!caseSensitive && dictionary.isCorrect(word.toLowerCase())))
        {
            return IGNORE_ACTION;
        }
        return NOT_FOUND;
    }

    SpellDictionary getDictionary()
    {
        return dictionary;
    }

    /**
     * Adds the words at most the given number of edits (letters inserted, removed or changed)
     * away from the word, each with Jazzy's cost for it.
     */
    void addNearWords(String word, int maxEdits, List result)
    {
        String lower = word.toLowerCase();
        int[] previous = new int[lower.length() + 1];
        int[] current = new int[lower.length() + 1];
        for (int i = 0; i < words.length; i++)
        {
            String candidate = words[i].toLowerCase();
            if (Math.abs(candidate.length() - lower.length()) > maxEdits)
            {
                continue;
            }
            for (int k = 0; k <= lower.length(); k++)
            {
                previous[k] = k;
            }
            int best = 0;
            for (int j = 1; j <= candidate.length(); j++)
            {
                current[0] = j;
                best = j;
                for (int k = 1; k <= lower.length(); k++)
                {
                    int change = previous[k - 1] + (candidate.charAt(j - 1) == lower.charAt(k - 1) ? 0 : 1);
                    current[k] = Math.min(change, Math.min(previous[k], current[k - 1]) + 1);
                    best = Math.min(best, current[k]);
                }
                if (best > maxEdits)
                {
                    break;
                }
                int[] swap = previous;
                previous = current;
                current = swap;
            }
            if (best <= maxEdits && previous[lower.length()] <= maxEdits)
            {
                result.add(new Word(words[i], EditDistance.getDistance(word, words[i])));
            }
        }
    }
}
