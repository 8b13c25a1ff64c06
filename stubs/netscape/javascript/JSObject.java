package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser plug-in's LiveConnect class netscape.javascript.JSObject, whose
 * getWindow(Applet) returned the page's window object. No browser plug-in can be had, so
 * getWindow returns a plain window that prints each call the page would receive to System.out,
 * one line each. Seen instead of the JDK's jdk.jsobject module when the JVM runs with
 * --limit-modules java.se.
 */
public abstract class JSObject
{
    private static final JSObject window = new Window();

    public abstract Object call(String methodName, Object[] args);

    /**
     * The window of the page holding the applet: here one window shared by every applet.
     */
    public static JSObject getWindow(Applet applet)
    {
        return window;
    }

    private static class Window extends JSObject
    {
        public Object call(String methodName, Object[] args)
        {
            StringBuffer line = new StringBuffer("[window] call ").append(methodName).append('(');
            for (int i = 0; args != null && i < args.length; i++)
            {
                line.append(i > 0 ? ", " : "").append(args[i]);
            }
            System.out.println(line.append(')'));
            return null;
        }
    }
}
