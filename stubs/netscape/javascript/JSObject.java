package netscape.javascript;

import java.applet.Applet;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the browser plug-in's LiveConnect class netscape.javascript.JSObject, whose
 * getWindow(Applet) returned the page's window object. No browser plug-in can be had, so
 * getWindow returns a plain window that prints each call, eval and member set the page would
 * receive to System.out, one line each, and keeps the members that are set. Seen instead of the
 * JDK's jdk.jsobject module when the JVM runs with --limit-modules java.se.
 */
public abstract class JSObject
{
    private static final JSObject window = new Window();

    public abstract Object call(String methodName, Object[] args);

    public abstract Object eval(String s);

    public abstract Object getMember(String name);

    public abstract void setMember(String name, Object value);

    public abstract void removeMember(String name);

    public abstract Object getSlot(int index);

    public abstract void setSlot(int index, Object value);

    /**
     * The window of the page holding the applet: here one window shared by every applet.
     */
    public static JSObject getWindow(Applet applet)
    {
        return window;
    }

    private static class Window extends JSObject
    {
        private final Map members = new HashMap();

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

        public Object eval(String s)
        {
            System.out.println("[window] eval " + s);
            return null;
        }

        public Object getMember(String name)
        {
            return members.get(name);
        }

        public void setMember(String name, Object value)
        {
            System.out.println("[window] set " + name + " = " + value);
            members.put(name, value);
        }

        public void removeMember(String name)
        {
            members.remove(name);
        }

        public Object getSlot(int index)
        {
            return members.get(String.valueOf(index));
        }

        public void setSlot(int index, Object value)
        {
            setMember(String.valueOf(index), value);
        }
    }
}
