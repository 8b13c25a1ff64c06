package com.lorvoria.editlive.script;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.StringTokenizer;

/**
 * Runs script in the page through an outside script process, for browsers that offer no
 * LiveConnect. The process is named by the setting com.lorvoria.editlive.script.process (a
 * command line, default the Mac's "osascript -i", which reads one line at a time); each
 * statement goes to it as one line of AppleScript telling Safari to run it in the page.
 */
public class ScriptBridge
{
    public static final String PROCESS_PROPERTY = "com.lorvoria.editlive.script.process";

    public static Process startProcess() throws IOException
    {
        StringTokenizer st = new StringTokenizer(System.getProperty(PROCESS_PROPERTY, "osascript -i"));
        String[] cmd = new String[st.countTokens()];
        for (int i = 0; i < cmd.length; i++)
        {
            cmd[i] = st.nextToken();
        }
        return Runtime.getRuntime().exec(cmd);
    }

    /**
     * Sends each statement, run on the window jsWindowLoc (default "window") of the page at
     * documentBase, to the process's input. The charset, when given, encodes the lines.
     * Only Safari takes script this way, so the safari flag changes nothing here.
     */
    public static void callFunctions(String jsWindowLoc, String charset, String documentBase,
        OutputStream processStdin, boolean safari, String[] jsStatements) throws IOException
    {
        String loc = (jsWindowLoc == null || jsWindowLoc.length() == 0) ? "window" : jsWindowLoc;
        Writer out = new OutputStreamWriter(processStdin, charset == null ? "UTF-8" : charset);
        for (int i = 0; i < jsStatements.length; i++)
        {
            out.write("tell application \"Safari\" to do JavaScript \"");
            out.write(quote(loc + "." + jsStatements[i]));
            out.write("\" in (first document whose URL is \"");
            out.write(quote(documentBase));
            out.write("\")\n");
        }
        out.flush();
    }

    private static String quote(String s)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '"' || c == '\\')
            {
                buf.append('\\');
            }
            buf.append(c);
        }
        return buf.toString();
    }
}
