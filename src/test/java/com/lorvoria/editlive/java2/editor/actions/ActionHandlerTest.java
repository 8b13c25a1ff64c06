/*
 * Builds an editor bean on the event thread from a fixed XML configuration with one menu, one tool
 * bar and a shortcut menu, then records each command event the bean raises to its listeners. The
 * tests drive menu items, tool bar controls, the caret and property dispatches, then check the
 * recorded commands and the resulting HTML. build must run first in each bean test, because tool,
 * last and openProperties read the bean field it sets and the events list its listener fills.
 * Swing work goes through invokeAndWait, so assertions run only after the event thread has
 * finished the clicks. The popup test uses a standalone command handler instead of a bean.
 */
package com.lorvoria.editlive.java2.editor.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvoria.editlive.EditLiveBean;
import com.lorvoria.editlive.common.ActionTarget;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.context.ContextPopupMenu;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The menus, tool bars and shortcut items built from a configuration through ActionHandler, the
 * toggles following the caret, and the element properties flow.
 */
public class ActionHandlerTest
{
    /**
     * The format menu holds two entries: mnuBold, and a custom item whose raiseEvent action
     * carries the value insertButton. That is why the first test expects an item count of 2. The
     * tool bar holds a face combo box whose single item maps display text Serif font to the name
     * Serif, followed by the tlbItalic and tlbBold buttons. The tests look these buttons up as the
     * first and second JToggleButton in component order.
     */
    private static final String CONFIG = "<c><menubar><menu name='mnuFormat' text='F'><menuItem name='mnuBold'/>"
            + "<customMenuItem name='insertButton' action='raiseEvent' value='insertButton' text='Insert button'/></menu></menubar>"
            + "<toolbars><toolbar name='tlbFormat'><toolbarComboBox name='tlbFace'><item name='Serif' text='Serif font'/></toolbarComboBox>"
            + "<toolbarButton name='tlbItalic'/><toolbarButton name='tlbBold'/></toolbar></toolbars>"
            + "<shortcutMenu><shrtMenu/></shortcutMenu></c>";

    /**
     * Set on the event thread by build and read from the test thread afterwards; invokeAndWait
     * returning orders the write before those reads.
     */
    private EditLiveBean bean;
    /**
     * Every CommandEvent handed to the listener that build adds, in arrival order; last scans it
     * from the end.
     */
    private final List events = new ArrayList();

    /**
     * Creates the bean from the given HTML, a 600 by 400 size and the parsed CONFIG document, all
     * on the event thread. A parse or construction failure is rethrown as RuntimeException, which
     * invokeAndWait reports to the caller as an InvocationTargetException.
     */
    private void build(final String html) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    bean = new EditLiveBean(html, null, 600, 400, DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new InputSource(new StringReader(CONFIG))), true);
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
                // The recorder is added after construction, so events raised while the bean is
                // being built are not in the list.
                bean.addListener(new ActionTarget()
                {
                    public void handleEvent(CommandEvent e)
                    {
                        events.add(e);
                    }
                });
            }
        });
    }

    /**
     * Blocks until r has run on the event thread, so component state read afterwards reflects it.
     */
    private void edt(Runnable r) throws Exception
    {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Returns the most recent event with the given id, or null when none matched. For example,
     * with ids 82, 75, 82 recorded, last(82) returns the third event.
     */
    private CommandEvent last(int command)
    {
        for (int i = events.size() - 1; i >= 0; i--)
        {
            if (((CommandEvent) events.get(i)).getCommandId() == command)
            {
                return (CommandEvent) events.get(i);
            }
        }
        return null;
    }

    /**
     * Depth-first pre-order walk that appends every descendant of c, but not c itself, to list and
     * returns that same list. A child is listed before its own children, and this fixes the index
     * order tool depends on.
     */
    private static List components(Container c, List list)
    {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++)
        {
            list.add(children[i]);
            if (children[i] instanceof Container)
            {
                components((Container) children[i], list);
            }
        }
        return list;
    }

    /**
     * Returns the index-th component of the given type, counting from 0 in components order, or
     * null when there are fewer. Because && short-circuits, index is decremented only on a type
     * match. So tool(JToggleButton.class, 1) passes over the first toggle button and returns the
     * second.
     */
    private Component tool(Class type, int index)
    {
        List all = components(bean.getEditorComponent(), new ArrayList());
        for (int i = 0; i < all.size(); i++)
        {
            if (type.isInstance(all.get(i)) && index-- == 0)
            {
                return (Component) all.get(i);
            }
        }
        return null;
    }

    @Test
    public void configuredItemsSendTheirCommands() throws Exception
    {
        build("<html><body><p>text</p></body></html>");
        final JMenu menu = bean.getMenuBar().getMenu(0);
        assertEquals(2, menu.getItemCount());
        edt(new Runnable()
        {
            public void run()
            {
                // The selection from offset 1 to 3 gives the bold item text to act on; the later
                // check for a b tag depends on it.
                bean.getHtmlPane().select(1, 3);
                // Item 0 is mnuBold and applies bold to the selection; item 1 is the custom item,
                // whose click should raise its event.
                menu.getItem(0).doClick();
                menu.getItem(1).doClick();
                ((JComboBox) tool(JComboBox.class, 0)).setSelectedItem("Serif font");
                ((AbstractButton) tool(JToggleButton.class, 0)).doClick();
            }
        });
        // mnuBold is built as a check box item, which lets it show the bold state that
        // toggleFollowsTheCaret reads.
        assertTrue(menu.getItem(0) instanceof javax.swing.JCheckBoxMenuItem);
        assertTrue(bean.getHtml().indexOf("<b>") > 0);
        // The custom item is expected to arrive as command 82 carrying its configured value, and
        // the combo selection as command 75. Command 75 carries the item name Serif, not its
        // display text. The toggle click only has to produce some command 39 event.
        assertEquals("insertButton", last(82).getValue());
        assertEquals(0, last(82).getIntValue());
        assertEquals("Serif", last(75).getValue());
        assertTrue(last(39) != null);
    }

    @Test
    public void toggleFollowsTheCaret() throws Exception
    {
        build("<html><body><p>plain <b>bold</b> plain</p></body></html>");
        // The second toggle button, which is tlbBold given CONFIG's button order.
        final AbstractButton bold = (AbstractButton) tool(JToggleButton.class, 1);
        final JMenuItem menuBold = bean.getMenuBar().getMenu(0).getItem(0);
        // An array lets the Runnable hand results back to the test thread for asserting. An
        // assertion inside the Runnable would instead surface as an InvocationTargetException from
        // invokeAndWait.
        final boolean[] states = new boolean[3];
        edt(new Runnable()
        {
            public void run()
            {
                // The toggle states are read immediately after each caret move within the same
                // event-thread task, so the toggles must update synchronously. The test relies on
                // offset 9 lying in the bold run and offset 3 in the leading plain text.
                bean.getHtmlPane().setCaretPosition(9);
                states[0] = bold.isSelected();
                states[1] = menuBold.isSelected();
                bean.getHtmlPane().setCaretPosition(3);
                states[2] = bold.isSelected();
            }
        });
        assertTrue(states[0]);
        assertTrue(states[1]);
        assertFalse(states[2]);
    }

    @Test
    public void aSubmenusSeparatorGoesIntoTheSubmenu() throws Exception
    {
        // No bean here; the popup builds its entries from Hashtable descriptions keyed by XMLID,
        // using a handler configured from CONFIG.
        EditorCommandHandler handler = new EditorCommandHandler();
        handler.configureFromXml(CONFIG, null);
        ContextPopupMenu popup = new ContextPopupMenu(handler);
        JMenu submenu = new JMenu();
        // The null entry stands for a separator placed between two named items, so it should end
        // up at index 1.
        String[] names = {"shrtCut", null, "shrtCopy"};
        for (int i = 0; i < names.length; i++)
        {
            Hashtable item = new Hashtable();
            item.put("XMLID", names[i] == null ? "shrtMenuSeparator" : "shrtMenuItem");
            if (names[i] != null) item.put("name", names[i]);
            // Every entry is given submenu as its parent. The popup's final count of zero shows
            // that neither the items nor the separator landed on the popup itself.
            popup.addItem(item, submenu);
        }
        assertEquals(3, submenu.getMenuComponentCount());
        assertTrue(submenu.getMenuComponent(1) instanceof JSeparator);
        assertEquals(0, popup.getComponentCount());
    }

    /** The designer's shortcut item, with the value-of tag at the caret. */
    private void openProperties() throws Exception
    {
        edt(new Runnable()
        {
            public void run()
            {
                // In both properties tests, offset 2 is used as the position of the img element
                // between a and b.
                bean.getHtmlPane().setCaretPosition(2);
                // The event goes to the bean through dispatchEvent, so the bean itself acts on it.
                // What follows, either a 193 event to listeners or the plain dialog, comes from
                // this single call.
                bean.dispatchEvent(new CommandEvent(this, 82, "controlProperties:img", 11));
            }
        });
    }

    @Test
    public void propertiesComeBackFromTheHost() throws Exception
    {
        build("<html><body><p>a<img src='x.gif' alt='old'>b</p></body></html>");
        // This second listener answers command 193: it marks the event handled, changes alt in the
        // properties map, and dispatches the same map back as command 82 with int value 10. The
        // new alt value in the HTML comes from this round trip.
        bean.addListener(new ActionTarget()
        {
            public void handleEvent(CommandEvent e)
            {
                if (e.getCommandId() == 193)
                {
                    e.setHandled(true);
                    Map properties = (Map) e.getValue();
                    assertEquals("img", properties.get("tag"));
                    properties.put("alt", "new");
                    bean.dispatchEvent(new CommandEvent(this, 82, properties, 10));
                }
            }
        });
        openProperties();
        // The produced HTML serves as the assertion message, so a failure shows the markup.
        assertTrue(bean.getHtml(), bean.getHtml().indexOf("alt=\"new\"") > 0);
    }

    @Test
    public void plainDialogEditsTheProperties() throws Exception
    {
        build("<html><body><p>a<img src='x.gif' alt='old'>b</p></body></html>");
        // A helper thread answers the dialog, because the test thread is held inside
        // openProperties while the dialog is open. It polls every 100 ms for up to 100 tries,
        // about 10 seconds, for a showing JDialog.
        Thread answer = new Thread()
        {
            public void run()
            {
                try
                {
                    for (int i = 0; i < 100; i++)
                    {
                        Thread.sleep(100);
                        Window[] windows = Window.getWindows();
                        for (int w = 0; w < windows.length; w++)
                        {
                            if (windows[w] instanceof JDialog && windows[w].isShowing())
                            {
                                final JDialog dialog = (JDialog) windows[w];
                                SwingUtilities.invokeAndWait(new Runnable()
                                {
                                    public void run()
                                    {
                                        List all = components(dialog.getContentPane(), new ArrayList());
                                        for (int k = 0; k < all.size(); k++)
                                        {
                                            if (all.get(k) instanceof JTextArea)
                                            {
                                                JTextArea text = (JTextArea) all.get(k);
                                                // The dialog's text area is expected to contain the
                                                // text alt=old, and it is edited textually to
                                                // alt=typed.
                                                text.setText(text.getText().replaceAll("alt=old", "alt=typed"));
                                            }
                                        }
                                        for (int k = 0; k < all.size(); k++)
                                        {
                                            // The OK button is matched by the look and feel's
                                            // OptionPane.okButtonText, so the search works
                                            // whatever language that text is in.
                                            if (all.get(k) instanceof AbstractButton && UIManager.getString("OptionPane.okButtonText").equals(((AbstractButton) all.get(k)).getText()))
                                            {
                                                ((AbstractButton) all.get(k)).doClick();
                                            }
                                        }
                                    }
                                });
                                // Stops after handling the first showing dialog. If no dialog
                                // appears within the tries, the thread ends quietly and the final
                                // assertion fails.
                                return;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // A failure here ends only the helper thread and is not reported to JUnit
                    // directly.
                    throw new RuntimeException(e);
                }
            }
        };
        answer.start();
        openProperties();
        // Waits for the helper, so the HTML is checked only after the dialog has been answered.
        answer.join();
        assertTrue(bean.getHtml(), bean.getHtml().indexOf("alt=\"typed\"") > 0);
    }
}
