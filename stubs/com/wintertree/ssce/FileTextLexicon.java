/*
 * Stand-in for the commercial spelling engine's com.wintertree.ssce.FileTextLexicon (the engine
 * cannot be had): a plain word list file, one word a line, held in a Jazzy dictionary, which
 * also gives the suggestions.
 */
package com.wintertree.ssce;

import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.SpellDictionaryHashMap;

import java.io.File;
import java.io.IOException;

public class FileTextLexicon extends Lexicon
{
    private final String fileName;
    private final SpellDictionaryHashMap dictionary;

    public FileTextLexicon(String fileName) throws IOException
    {
        this.fileName = fileName;
        this.dictionary = new SpellDictionaryHashMap(new File(fileName));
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
}
