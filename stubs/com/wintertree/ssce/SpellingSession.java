/*
 * Stand-in for the commercial spelling engine's com.wintertree.ssce.SpellingSession (the engine
 * cannot be had): checks a parser's words against its lexicons (word lists held in Jazzy
 * dictionaries and in-memory lexicons) and finds doubled words; suggestions come from Jazzy.
 */
package com.wintertree.ssce;

import com.swabunga.spell.engine.Word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpellingSession
{
    public static final int AUTO_CHANGE_WORD_RSLT = 0x1;
    public static final int MISSPELLED_WORD_RSLT = 0x2;
    public static final int DOUBLED_WORD_RSLT = 0x4;
    public static final int END_OF_TEXT_RSLT = 0x8;

    /** Option: possessive endings ('s, s') are stripped before a word is looked up. */
    public static final int STRIP_POSSESSIVES_OPT = 16384;

    private final Lexicon[] lexicons;
    private final int options;

    public SpellingSession(Lexicon[] lexicons, int options)
    {
        this.lexicons = lexicons;
        this.options = options;
    }

    public Lexicon[] getLexicons()
    {
        return lexicons;
    }

    public boolean getOption(int option)
    {
        return (options & option) != 0;
    }

    public static String stripPossessives(String word)
    {
        if (word.endsWith("'s") || word.endsWith("\u2019s"))
        {
            return word.substring(0, word.length() - 2);
        }
        if (word.endsWith("s'"))
        {
            return word.substring(0, word.length() - 1);
        }
        return word;
    }

    /**
     * Checks from the parser's cursor up to the first problem and returns what it is: an
     * auto-change word (its replacement put in replacement), a misspelt word (the best
     * suggestion put in replacement), a word that repeats the one before it, or the end of the
     * text. Words with digits are not checked.
     */
    public int check(WordParser parser, StringBuffer replacement)
    {
        replacement.setLength(0);
        for (; parser.hasMoreElements(); parser.nextWord())
        {
            String word = parser.getWord();
            if (word.equalsIgnoreCase(previousWord(parser)))
            {
                return DOUBLED_WORD_RSLT;
            }
            if (hasDigit(word))
            {
                continue;
            }
            int action = lookUp(word, replacement);
            if (action == Lexicon.NOT_FOUND && getOption(STRIP_POSSESSIVES_OPT))
            {
                action = lookUp(stripPossessives(word), replacement);
            }
            if (action == Lexicon.AUTO_CHANGE_ACTION)
            {
                return AUTO_CHANGE_WORD_RSLT;
            }
            if (action == Lexicon.NOT_FOUND)
            {
                List suggestions = getSuggestions(word, 10);
                if (!suggestions.isEmpty())
                {
                    replacement.append(((Word) suggestions.get(0)).getWord());
                }
                return MISSPELLED_WORD_RSLT;
            }
        }
        return END_OF_TEXT_RSLT;
    }

    /**
     * Fills the set with the word's suggestions; a greater depth (10 to 100) allows words
     * further from it. The comparator's ranking is Jazzy's edit cost here.
     */
    public void suggest(String word, int depth, WordComparator comparator, SuggestionSet suggestions)
    {
        List words = getSuggestions(word, depth);
        for (int i = 0; i < words.size(); i++)
        {
            suggestions.add(((Word) words.get(i)).getWord());
        }
    }

    /**
     * Jazzy's suggestions and, beyond the least depth (10), the words of the word lists within
     * one edit more for each further 10 of depth (up to half the word's length), best first.
     */
    private List getSuggestions(String word, int depth)
    {
        List result = new ArrayList();
        for (int i = 0; i < lexicons.length; i++)
        {
            if (lexicons[i] instanceof FileTextLexicon)
            {
                FileTextLexicon lexicon = (FileTextLexicon) lexicons[i];
                result.addAll(lexicon.getDictionary().getSuggestions(word, 0));
                if (depth > 10)
                {
                    lexicon.addNearWords(word, Math.min(depth / 10, Math.max(1, word.length() / 2)), result);
                }
            }
        }
        Collections.sort(result, new Word());
        return result;
    }

    private int lookUp(String word, StringBuffer replacement)
    {
        int found = Lexicon.NOT_FOUND;
        for (int i = 0; i < lexicons.length && found != Lexicon.AUTO_CHANGE_ACTION; i++)
        {
            int action = lexicons[i].findWord(word, false, replacement);
            if (action != Lexicon.NOT_FOUND)
            {
                found = action;
            }
        }
        return found;
    }

    /** The word just before the cursor when only spaces lie between, or null. */
    private static String previousWord(WordParser parser)
    {
        String text = parser.toString();
        int end = parser.getCursor();
        while (end > 0 && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == '\t'))
        {
            end--;
        }
        if (end == parser.getCursor())
        {
            return null;
        }
        int start = end;
        while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1)))
        {
            start--;
        }
        return start < end ? text.substring(start, end) : null;
    }

    private static boolean hasDigit(String word)
    {
        for (int i = 0; i < word.length(); i++)
        {
            if (Character.isDigit(word.charAt(i)))
            {
                return true;
            }
        }
        return false;
    }
}
