package com.lorvoria.editlive.common;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;

/**
 * Helpers shared by the dialogs: button sizes, dialog placement and the escape key.
 */
public class UIUtils
{
    /** The smallest size of the buttons in a button column. */
    public static final Dimension BUTTON_SIZE = new Dimension(80, 25);

    private UIUtils()
    {
    }

    /**
     * Gives every component the same preferred and maximum size: the given size, widened and
     * heightened to fit the largest preferred size among them.
     */
    public static void setPrefSize(JComponent[] components, Dimension size)
    {
        Dimension d = new Dimension(size);
        for (int i = 0; i < components.length; i++)
        {
            Dimension p = components[i].getPreferredSize();
            d.width = Math.max(d.width, p.width);
            d.height = Math.max(d.height, p.height);
        }
        for (int i = 0; i < components.length; i++)
        {
            components[i].setPreferredSize(d);
            components[i].setMaximumSize(d);
        }
    }

    /**
     * Sets the minimum size (when not null), the preferred size and the maximum size of the
     * component. A zero width or height in the preferred size keeps the component's own value.
     */
    public static void setPrefSize(JComponent component, Dimension min, Dimension pref)
    {
        Dimension own = component.getPreferredSize();
        Dimension d = new Dimension(pref.width == 0 ? own.width : pref.width,
                                    pref.height == 0 ? own.height : pref.height);
        if (min != null)
        {
            component.setMinimumSize(min);
        }
        component.setPreferredSize(d);
        component.setMaximumSize(d);
    }

    /**
     * Gives a pair of buttons (OK and cancel, yes and no) the same preferred size, that of the
     * larger one.
     */
    public static void setButtonPrefSize(JButton b1, JButton b2)
    {
        setPrefSize(new JComponent[] {b1, b2}, new Dimension(0, 0));
    }

    /**
     * Centres the window over its owner, or on the screen when it has none or the owner is not
     * showing, and keeps it on the screen.
     */
    public static void positionDialog(Window dialog)
    {
        Rectangle screen = new Rectangle(dialog.getGraphicsConfiguration().getBounds());
        Rectangle over = screen;
        Window owner = dialog.getOwner();
        if (owner != null && owner.isShowing())
        {
            over = owner.getBounds();
        }
        Dimension size = dialog.getSize();
        Point p = new Point(over.x + (over.width - size.width) / 2,
                            over.y + (over.height - size.height) / 2);
        p.x = Math.max(screen.x, Math.min(p.x, screen.x + screen.width - size.width));
        p.y = Math.max(screen.y, Math.min(p.y, screen.y + screen.height - size.height));
        dialog.setLocation(p);
    }

    /**
     * Makes the escape key run the listener (usually the cancel action) anywhere in the dialog.
     */
    public static void registerEscape(RootPaneContainer dialog, ActionListener listener)
    {
        dialog.getRootPane().registerKeyboardAction(listener, "escape",
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
}
