package com.lorvoria.designer.layout;

import java.io.PrintStream;
import java.io.PrintWriter;

public class LayoutException extends Exception
{

    /**
     * Held here, not passed to the superclass, so the inherited getCause returns null and only the
     * printStackTrace overrides below report it.
     */
    private Throwable cause;



    // Construct an exception
    public LayoutException()
    {
        super();
    }

    // Construct an exception with a error message
    public LayoutException(String s)
    {
        super(s);
    }

    // Construct an exception with a error message and nested exception
    public LayoutException(String message, Throwable t)
    {
        super(message);

        cause = t;
    }

    /**
     * Prints the stack trace and the nested exception trace to the 
     * specified stream.
     * 
     * @param out Where to output the trace to.
     */
    public void printStackTrace(PrintStream out)
    {
        super.printStackTrace(out);

        if (cause != null)
        {
            // Printed without a line break, so the nested trace's first line follows on the same
            // line.
            out.print("Caused by:");
            cause.printStackTrace(out);
        }
    }

    /**
     * Prints the stack trace and the nested exception trace to the 
     * specified writer.
     * 
     * @param out Where to output the trace to.
     */
    public void printStackTrace(PrintWriter out)
    {
        super.printStackTrace(out);

        if (cause != null)
        {
            out.print("Caused by:");
            cause.printStackTrace(out);
        }
    }
}
