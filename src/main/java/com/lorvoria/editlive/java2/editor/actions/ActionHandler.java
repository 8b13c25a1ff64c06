/*
 * Keeps the editor's catalogue of UI actions and translates in both directions between Swing
 * events and editor command events. At construction, default action definitions are built and
 * indexed by lowercase name and by group. Tables that UI components register later get generated
 * keys and are indexed by the signal numbers that should update them. actionPerformed maps a Swing
 * event's action command back to its registered table, merges that table with the default of the
 * same name through resolveAction, and dispatches a CommandEvent. handleEvent runs the reverse
 * path, calling the toggle, list or enable callback of each affected table. Per-key values,
 * per-group value lists and the style items parsed from command 8 are state shared by these paths
 * and by the combo and toolbar item builders.
 */
package com.lorvoria.editlive.java2.editor.actions;

import com.lorvoria.editlive.common.ActionTarget;
import com.lorvoria.editlive.common.CollectionMaps;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.OrderedHashtable;
import com.lorvoria.editlive.languages.Languages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.KeyStroke;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as the ActionListener for the components it drives and, through addActionTarget in the
 * constructor, as a receiver of the command handler's events. Every action is a Hashtable of
 * string keys such as name, eventCommand, onSignal or callback, and most keys are read by both
 * actionPerformed and handleEvent.
 */
public class ActionHandler implements ActionListener, ActionTarget {
    private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.actionhandler.ActionHandler");
    
    /**
     * Registered tables keyed by the string returned from registerAction. actionPerformed expects
     * a Swing event's action command to be one of these keys.
     */
    private Map actionsByKey = new HashMap();
    /**
     * Default definitions keyed by lowercase name. Only createAction fills this map, and
     * resolveAction reads it to supply missing entries.
     */
    private Map actionsByName = new HashMap();
    /**
     * Lists of default definitions keyed by lowercase group name, kept in the order
     * addGroupedAction was called. getGroupIterator reads these lists.
     */
    private Map actionsByGroup = new HashMap();
    /**
     * Collections of registered tables keyed by a signal number written as a String, for example
     * "28". handleEvent looks events up here by String.valueOf of the command id, so the keys must
     * stay strings.
     */
    private Map actionsBySignal = new HashMap();

    
    private Map actionValues = new HashMap(); // Values registered per action key (key:object)
    private Map groupValues = new HashMap(); // Contains the list of values by group (key:list of values)
    
    /**
     * Receives dispatched commands when no fallback handler is set. It must be non-null before
     * registerDefaultActions runs, because the about action's text calls getProductName on it.
     */
    private EditorCommandHandler commandHandler;
    /**
     * When non-null, dispatchCommand sends every command here instead of to commandHandler.
     */
    private EditorCommandHandler fallbackCommandHandler;
    
    /**
     * Incremented before each key is built, so the first key is "actionHandlerKey1". Keys are
     * never reused while this instance lives.
     */
    private int keyCounter = 0;
    /**
     * Holds at most one entry, under "style": the Vector of style items that handleEvent rebuilds
     * on command 8 and getToolbarItems appends.
     */
    private OrderedHashtable styleItems = new OrderedHashtable();

    /**
     * The order matters. The handler is stored first because registerDefaultActions uses it, and
     * addActionTarget comes last so that no event can arrive before the defaults exist.
     */
    public ActionHandler(EditorCommandHandler handler) {
        commandHandler = handler;
        registerDefaultActions();
        commandHandler.addActionTarget(this);
    }
    
    /**
     * Stores the caller's own table under a fresh key and writes that key into it as "actionkey";
     * handleEvent later uses "actionkey" to fetch per-action values. Signal indexing reads only
     * the keys of this table, not the defaults found by name, so a table that relies on a
     * default's onSignal is never reached through actionsBySignal. Synchronized together with
     * getActionByKey so that key generation and insertion happen as one step.
     */
    public synchronized String registerAction(Hashtable table) {
        String key = nextActionKey();
        actionsByKey.put(key, table);
        table.put("actionkey", key);
        // An "enableintag" entry turns the table into a tag-sensitive action. The tag is trimmed
        // and padded with spaces into "enablesubstring", and both signals are set to 194. For a
        // tag " td ", handleEvent enables the action when the value of event 194 contains " td "
        // and disables it otherwise. The disable side has no value or substring, so matchesSignal
        // always accepts it.
        if (table.get("enableintag") != null) {
            String tag = (String)table.get("enableintag");
            table.put("enablesubstring", " " + tag.trim() + " ");
            table.put("enablesignal", new Integer(194));
            table.put("disablesignal", new Integer(194));
            table.put("enabled", "false");
            // Appends ":" and the tag to whatever "value" held, so value "x" with tag "td" becomes
            // "x:td".
            table.put("value", table.get("value") + ":" + tag);
        }
        // Only one branch runs. A toggle is indexed by onSignal and offSignal only; a list or
        // submenu by updatesignal only; any other table by its enable and disable signals. A
        // toggle's enablesignal therefore never places it in the signal index.
        if ("true".equalsIgnoreCase((String)table.get("isToggle"))) {
            if (table.get("onSignal") != null) {
                // String.valueOf makes Integer and String signal values produce the same key,
                // which is the form handleEvent looks up.
                CollectionMaps.addToCollection(String.valueOf(table.get("onSignal")), table, actionsBySignal);
            }
            if (table.get("offSignal") != null) {
                CollectionMaps.addToCollection(String.valueOf(table.get("offSignal")), table, actionsBySignal);
            }
        } else if ("true".equalsIgnoreCase((String)table.get("islist")) || "true".equalsIgnoreCase((String)table.get("isSubMenu"))) {
            if (table.get("updatesignal") != null) {
                CollectionMaps.addToCollection(String.valueOf(table.get("updatesignal")), table, actionsBySignal);
            }
        } else if (table.get("enablesignal") != null || table.get("disablesignal") != null) {
            if (table.get("enablesignal") != null) {
                CollectionMaps.addToCollection(String.valueOf(table.get("enablesignal")), table, actionsBySignal);
            }
            if (table.get("disablesignal") != null) {
                CollectionMaps.addToCollection(String.valueOf(table.get("disablesignal")), table, actionsBySignal);
            }
        }
        return key;
    }
    
    /**
     * Not synchronized itself; the only shown caller is the synchronized registerAction, which
     * keeps keyCounter consistent.
     */
    protected String nextActionKey() {
        keyCounter++;
        return "actionHandlerKey" + keyCounter;
    }

    /**
     * Only the key index is updated, so after this call actionPerformed no longer finds the table.
     */
    public void unregisterAction(String key) {
        actionsByKey.remove(key);
    }
    
    /**
     * Lowercases the name and strips one UI prefix before the lookup. "shrt" is four characters
     * and "mnu" or "tlb" are three, so "tlbBold" becomes "bold" and "SHRTItalic" becomes "italic".
     * Returns null for a null name or for a name with no default.
     */
    public Hashtable findActionByName(String actionName) {
        if (actionName == null) {
            return null;
        }
        String name = actionName.toLowerCase();
        if (name.startsWith("shrt")) {
            name = name.substring("shrt".length());
        } else if (name.startsWith("mnu") || name.startsWith("tlb")) {
            name = name.substring(3);
        }
        return (Hashtable)actionsByName.get(name.toLowerCase());
    }
    
    /**
     * Returns the caller's registered table itself without merging defaults; resolveActionByKey
     * returns the merged form.
     */
    public synchronized Hashtable getActionByKey(String key) {
        if (key == null) {
            return null;
        } 
        return (Hashtable)actionsByKey.get(key);
    }
    
    /**
     * Builds the built-in definitions with createAction or addGroupedAction. Each definition
     * enters actionsByName, and grouped definitions also enter actionsByGroup. None of them are
     * registered, so none get a key or enter the signal index. Their entries act only as defaults
     * that resolveAction copies into registered tables with the same name.
     */
    protected void registerDefaultActions() {
        createAction(new Object[][]{
            {"name", "bold"},
            {"isToggle", "true"},
            {"eventCommand", new Integer(40)},
            {"onSignal", new Integer(28)},
            {"offSignal", new Integer(27)},
            {"imageURL", getImageUrl("Bold16.gif")},
            {"text", Languages.getString(282)},
            {"mnemonic", "b"},
            {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_B, 0)}
        });
        createAction(new Object[][]{
            {"name", "italic"},
            {"isToggle", "true"},
            {"text", Languages.getString(283)},
            {"imageURL", getImageUrl("Italic16.gif")},
            {"onSignal", new Integer(26)},
            {"offSignal", new Integer(25)},
            {"eventCommand", new Integer(39)},
            {"mnemonic", "i"},
            {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_I, 0)}
        });
        createAction(new Object[][]{
            {"name", "underline"},
            {"isToggle", "true"},
            {"text", Languages.getString(284)},
            {"imageURL", getImageUrl("Underline16.gif")},
            {"onSignal", new Integer(24)},
            {"offSignal", new Integer(23)},
            {"eventCommand", new Integer(38)},
            {"mnemonic", "u"},
            {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_U, 0)}
        });
        // Uses the same signal, 98, for on and off. handleEvent tells the two apart through
        // onValue and offValue: an event value or int value of "true" calls toggleOn, and "false"
        // calls toggleOff.
        createAction(new Object[][]{
            {"name", "gridlines"},
            {"isToggle", "true"},
            {"text", Languages.getString(73)},
            {"offText", Languages.getString(226)},
            {"eventCommand", new Integer(98)},
            {"value", "eljSelected"},
            {"onSignal", new Integer(98)},
            {"onValue", "true"},
            {"offSignal", new Integer(98)},
            {"offValue", "false"},
            {"imageURL", getImageUrl("Gridlines16.gif")},
            {"mnemonic", "G"},
            {"selected", "true"}
        });
        // The three align actions share offSignal 16, which is also the onSignal of the alignnone
        // member of the group.
        addGroupedAction(new Object[][]{
            {"name", "alignleft"},
            {"isToggle", "true"},
            {"text", Languages.getString(285)},
            {"imageURL", getImageUrl("AlignLeft16.gif")},
            {"eventCommand", new Integer(36)},
            {"onSignal", new Integer(17)},
            {"offSignal", new Integer(16)},
            {"mnemonic", "l"},
            {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_L, 0)}
        }, "align");
        addGroupedAction(new Object[][]{
            {"name", "aligncenter"},
            {"isToggle", "true"},
            {"text", Languages.getString(286)},
            {"imageURL", getImageUrl("AlignCenter16.gif")},
            {"eventCommand", new Integer(37)},
            {"onSignal", new Integer(18)},
            {"offSignal", new Integer(16)},
            {"mnemonic", "c"},
            {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_E, 0)}
        }, "align");
        addGroupedAction(new Object[][]{
            {"name", "alignright"},
            {"isToggle", "true"},
            {"text", Languages.getString(287)},
            {"imageURL", getImageUrl("AlignRight16.gif")},
            {"eventCommand", new Integer(35)},
            {"onSignal", new Integer(19)},
            {"offSignal", new Integer(16)},
            {"mnemonic", "r"},
            {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_R, 0)}
        }, "align");
        // Carries only a name, a toggle flag and onSignal 16, with no text, image or eventCommand.
        addGroupedAction(new Object[][]{
            {"name", "alignnone"},
            {"isToggle", "true"},
            {"onSignal", new Integer(16)},
        }, "align");
        addGroupedAction(new Object[][]{
            {"name", "unorderedlist"},
            {"isToggle", "true"},
            {"text", Languages.getString(289)},
            {"imageURL", getImageUrl("UnorderedList16.gif")},
            {"eventCommand", new Integer(65)},
            {"onSignal", new Integer(15)},
            {"offSignal", new Integer(13)},
            {"mnemonic", "t"}
        }, "list");
        addGroupedAction(new Object[][]{
            {"name", "orderedlist"},
            {"isToggle", "true"},
            {"text", Languages.getString(288)},
            {"imageURL", getImageUrl("OrderedList16.gif")},
            {"eventCommand", new Integer(64)},
            {"onSignal", new Integer(14)},
            {"offSignal", new Integer(13)},
            {"mnemonic", "o"}
        }, "list");
        // Mirrors alignnone for the list group; its onSignal 13 is the offSignal of both list
        // actions.
        addGroupedAction(new Object[][]{
            {"name", "nonelist"},
            {"isToggle", "true"},
            {"onSignal", new Integer(13)},
        }, "list");
        
        // Table-editing actions share enablesignal 12 and disablesignal 11 and start disabled; the
        // signals take effect only once a registered table carrying them is indexed.
        createAction(new Object[][]{
            {"name", "delcol"},
            {"text", Languages.getString(54)},
            {"imageURL", getImageUrl("DelCol16.gif")},
            {"enablesignal", new Integer(12)},
            {"disablesignal", new Integer(11)},
            {"enabled", "false"},
            {"eventCommand", new Integer(56)},
            {"mnemonic", "c"}
        });
        createAction(new Object[][]{
            {"name", "delrow"},
            {"text", Languages.getString(55)},
            {"imageURL", getImageUrl("DelRow16.gif")},
            {"enablesignal", new Integer(12)},
            {"disablesignal", new Integer(11)},
            {"enabled", "false"},
            {"eventCommand", new Integer(55)},
            {"mnemonic", "d"}
        });
        createAction(new Object[][]{
            {"name", "delcell"},
            {"text", Languages.getString(53)},
            {"enablesignal", new Integer(12)},
            {"disablesignal", new Integer(11)},
            {"enabled", "false"},
            {"eventCommand", new Integer(54)},
            {"mnemonic", "l"}
        });
        createAction(new Object[][]{
            {"name", "inscell"},
            {"text", Languages.getString(89)},
            {"enablesignal", new Integer(12)},
            {"disablesignal", new Integer(11)},
            {"enabled", "false"},
            {"eventCommand", new Integer(52)},
            {"mnemonic", "c"}
        });
        createAction(new Object[][]{
            {"name", "insrowcol"},
            {"text", Languages.getString(92)},
            {"enablesignal", new Integer(12)},
            {"disablesignal", new Integer(11)},
            {"enabled", "false"},
            {"eventCommand", new Integer(53)},
            {"mnemonic", "r"}
        });
        // This name is defined again below. createAction's index put overwrites, so lookups for
        // "inscol" get the later definition with text 292 and eventCommand 50.
        createAction(new Object[][]{
            {"name", "inscol"},
            {"text", Languages.getString(89)},
            {"enablesignal", new Integer(12)},
            {"disablesignal", new Integer(11)},
            {"enabled", "false"},
            {"eventCommand", new Integer(52)}
        });
        createAction(new Object[][]{
            {"name", "insrow"},
            {"text", Languages.getString(291)},
            {"imageURL", getImageUrl("InsRow16.gif")},
            {"enablesignal", new Integer(12)},
            {"disablesignal", new Integer(11)},
            {"enabled", "false"},
            {"eventCommand", new Integer(51)}
        });
        createAction(new Object[][]{
            {"name", "inscol"},
            {"text", Languages.getString(292)},
            {"imageURL", getImageUrl("InsCol16.gif")},
            {"enablesignal", new Integer(12)},
            {"disablesignal", new Integer(11)},
            {"enabled", "false"},
            {"eventCommand", new Integer(50)}
        });
        
        createAction(new Object[][]{
            {"name", "color"},
            {"islist", "true"},
            {"text", Languages.getString(290)},
            {"imageURL", getImageUrl("JColorChooserColor16.gif")},
            {"iscolor", "true"},
            {"eventCommand", new Integer(70)},
            {"mnemonic", "c"}
        });
       createAction(new Object[][]{
            {"name", "highlightcolor"},
            {"islist", "true"},
            {"text", Languages.getString(345)},
            {"imageURL", getImageUrl("Hightlighter16.gif")},
            {"iscolor", "true"},
            {"eventCommand", new Integer(110)},
            {"mnemonic", "c"}
        });
        // The text is formatted with the product name that the command handler returns, which is
        // why the handler must already be assigned.
        createAction(new Object[][]{
            {"name", "eljAboutELJ"},
            {"text", Languages.getString(274, commandHandler.getProductName())},
            {"imageURL", getImageUrl("small_logo.gif")},
            {"eventCommand", new Integer(84)},
            {"enableinsourceview", "true"}
        });
        createAction(new Object[][]{
            {"name", "New"},
            {"text", Languages.getString(115)},
            {"imageURL", getImageUrl("NewDocument16.gif")},
            {"eventCommand", new Integer(79)},
            {"enableinsourceview", "true"},
            {"mnemonic", "n"},
            {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_N, 0)}
        });
        createAction(new Object[][]{
            {"name", "Open"},
            {"text", Languages.getString(201)},
            {"imageURL", getImageUrl("OpenDocument16.gif")},
            {"eventCommand", new Integer(78)},
            {"enableinsourceview", "true"},
            {"mnemonic", "o"},
            {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_O, 0)}
        });
        createAction(new Object[][]{
            {"name", "davOpen"},
            {"text", Languages.getString(1098)},
            {"imageURL", getImageUrl("OpenDocument16.gif")},
            {"eventCommand", new Integer(192)},
            {"enableinsourceview", "true"},
            {"mnemonic", "p"}
        });
        createAction(new Object[][]{
            {"name", "davSave"},
            {"text", Languages.getString(1113)},
            {"imageURL", getImageUrl("SaveDocument16.gif")},
            {"eventCommand", new Integer(190)},
            {"enableinsourceview", "true"},
            {"mnemonic", "v"}
        });
        // Any exception raised while building this definition is logged at debug level, and the
        // action is left undefined; the remaining definitions are still built.
        try {
            createAction(new Object[][]{
                {"name", "davSaveAs"},
                {"text", Languages.getString(1128)},
                {"imageURL", getImageUrl("SaveDocument16.gif")},
                {"eventCommand", new Integer(191)},
                {"enableinsourceview", "true"}
            });
        } catch (Exception ex) {
            LOG.debug("Failed to add davSaveAs action.", ex);
        }
        createAction(new Object[][]{
            {"name", "Save"},
            {"text", Languages.getString(218)},
            {"imageURL", getImageUrl("SaveDocument16.gif")},
            {"eventCommand", new Integer(80)},
            {"enableinsourceview", "true"},
            {"mnemonic", "s"},
            {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_S, 0)}
        });
        createAction(new Object[][]{
            {"name", "SaveAs"},
            {"text", Languages.getString(219)},
            {"eventCommand", new Integer(81)},
            {"enableinsourceview", "true"},
            {"mnemonic", "a"},
            {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.SHIFT_MASK)}
        });
        // Uses signal 1 for both enabling and disabling. matchesSignal picks the branch from
        // enablevalue "true" or disablevalue "false", compared with the event's value or with its
        // int value as a string.
        createAction(new Object[][]{
            {"name", "Undo"},
            {"text", Languages.getString(250)},
            {"imageURL", getImageUrl("Undo16.gif")},
            {"enablesignal", new Integer(1)},
            {"enablevalue", "true"},
            {"disablesignal", new Integer(1)},
            {"disablevalue", "false"},
            {"enabled", "false"},
            {"eventCommand", new Integer(3)},
            {"enableinsourceview", "true"},
            {"mnemonic", "u"},
            {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_Z, 0)}
        });
        createAction(new Object[][]{
            {"name", "Redo"},
            {"text", Languages.getString(211)},
            {"imageURL", getImageUrl("Redo16.gif")},
            {"enabled", "false"},
            {"enablesignal", new Integer(0)},
            {"enablevalue", "true"},
            {"disablesignal", new Integer(0)},
            {"disablevalue", "false"},
            {"eventCommand", new Integer(2)},
            {"enableinsourceview", "true"},
            {"mnemonic", "r"},
            {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_Y, 0)}
        });
        createAction(new Object[][]{
            {"name", "Cut"},
            {"text", Languages.getString(50)},
            {"imageURL", getImageUrl("Cut16.gif")},
            {"eventCommand", new Integer(31)},
            {"enableinsourceview", "true"},
            {"mnemonic", "t"},
            {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_X, 0)}
        });
        createAction(new Object[][]{
            {"name", "copy"},
            {"text", Languages.getString(48)},
            {"imageURL", getImageUrl("Copy16.gif")},
            {"eventCommand", new Integer(32)},
            {"enableinsourceview", "true"},
            {"mnemonic", "c"},
            {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_C, 0)}
        });
        createAction(new Object[][]{
            {"name", "Paste"},
            {"text", Languages.getString(206)},
            {"imageURL", getImageUrl("Paste16.gif")},
            {"eventCommand", new Integer(33)},
            {"enableinsourceview", "true"},
            {"mnemonic", "p"},
            {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_V, 0)}
        });
        createAction(new Object[][]{
            {"name", "SelectAll"},
            {"text", Languages.getString(223)},
            {"eventCommand", new Integer(34)},
            {"enableinsourceview", "true"},
            {"mnemonic", "l"},
            {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_A, 0)}
        });
        createAction(new Object[][]{
            {"name", "Find"},
            {"text", Languages.getString(70)},
            {"imageURL", getImageUrl("Find16.gif")},
            {"eventCommand", new Integer(77)},
            {"enableinsourceview", "true"},
            {"mnemonic", "f"},
            {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_F, 0)}
        });
        createAction(new Object[][]{
            {"name", "wordCount"},
            {"imageURL", getImageUrl("WordCount16.gif")},
            {"text", Languages.getString(261)},
            {"eventCommand", new Integer(45)},
            {"mnemonic", "w"}
        });
        // The shortcut here is the String "F7", while the other definitions hold KeyStroke
        // objects, so readers of "shortcut" have to accept both types.
        createAction(new Object[][]{
            {"name", "spelling"},
            {"text", Languages.getString(231)},
            {"imageURL", getImageUrl("Spell16.gif")},
            {"eventCommand", new Integer(46)},
            {"mnemonic", "s"},
            {"shortcut", "F7"}
        });
        // designView and htmlView have swapped signals and values, so one event selects one view
        // and deselects the other.
        addGroupedAction(new Object[][]{
            {"name", "designView"},
            {"isToggle", "true"},
            {"text", Languages.getString(276)},
            {"eventCommand", new Integer(29)},
            {"value", "true"},
            {"onSignal", new Integer(29)},
            {"offSignal", new Integer(30)},
            {"onValue", "true"},
            {"offValue", "false"},
            {"selected", "true"},
            {"enableinsourceview", "true"},
            {"mnemonic", "d"}
        }, "sourceView");
        addGroupedAction(new Object[][]{
            {"name", "htmlView"},
            {"isToggle", "true"},
            {"text", Languages.getString(275)},
            {"eventCommand", new Integer(30)},
            {"value", "false"},
            {"onSignal", new Integer(30)},
            {"offSignal", new Integer(29)},
            {"onValue", "false"},
            {"offValue", "true"},
            {"enableinsourceview", "true"},
            {"mnemonic", "h"}
        }, "sourceView");
        addGroupedAction(new Object[][]{
            {"name", "browserView"},
            {"isToggle", "true"},
            {"text", Languages.getString(277)},
            {"eventCommand", new Integer(5)},
            {"onSignal", new Integer(5)},
            {"offSignal", new Integer(4)},
            {"selected", "true"},
            {"enableinsourceview", "true"},
            {"mnemonic", "b"}
        }, "frameView");
        addGroupedAction(new Object[][]{
            {"name", "windowView"},
            {"isToggle", "true"},
            {"text", Languages.getString(278)},
            {"eventCommand", new Integer(4)},
            {"onSignal", new Integer(4)},
            {"offSignal", new Integer(5)},
            {"enableinsourceview", "true"},
            {"mnemonic", "w"}
        }, "frameView");

        // "size" and "fontsize" share every setting, so both names resolve to equal defaults;
        // "face" and "fontface" below do the same.
        createAction(new Object[][]{
            {"name", "size"},
            {"text", Languages.getString(227)},
            {"islist", "true"},
            {"eventCommand", new Integer(74)},
            {"updatesignal", new Integer(20)},
            {"mnemonic", "s"}
        });
        createAction(new Object[][]{
            {"name", "fontsize"},
            {"text", Languages.getString(227)},
            {"islist", "true"},
            {"eventCommand", new Integer(74)},
            {"updatesignal", new Integer(20)},
            {"mnemonic", "s"}
        });
        // A submenu rather than a list. registerAction still indexes it by updatesignal 21, and
        // handleEvent copies this definition into every style item that contains a dot.
        createAction(new Object[][]{
            {"name", "style"},
            {"text", Languages.getString(305)},
            {"isSubMenu", "true"},
            {"eventCommand", new Integer(76)},
            {"updatesignal", new Integer(21)},
            {"isMenuStyle", "true"},
            {"mnemonic", "t"}
        });
        createAction(new Object[][]{
            {"name", "face"},
            {"text", Languages.getString(306)},
            {"islist", "true"},
            {"eventCommand", new Integer(75)},
            {"updatesignal", new Integer(22)},
            {"mnemonic", "f"}
        });
        createAction(new Object[][]{
            {"name", "fontface"},
            {"text", Languages.getString(306)},
            {"islist", "true"},
            {"eventCommand", new Integer(75)},
            {"updatesignal", new Integer(22)},
            {"mnemonic", "f"}
        });
        
        createAction(new Object[][]{
            {"name", "bookmark"},
            {"text", Languages.getString(88)},
            {"imageURL", getImageUrl("InsBookmark16.gif")},
            {"eventCommand", new Integer(69)},
            {"mnemonic", "k"}
        });
        createAction(new Object[][]{
            {"name", "hrule"},
            {"text", Languages.getString(281)},
            {"imageURL", getImageUrl("InsertHR16.gif")},
            {"eventCommand", new Integer(67)},
            {"mnemonic", "l"}
        });
        createAction(new Object[][]{
            {"name", "hlink"},
            {"text", Languages.getString(271)},
            {"imageURL", getImageUrl("HyperLink16.gif")},
            {"eventCommand", new Integer(68)},
            {"mnemonic", "h"}
        });
        createAction(new Object[][]{
            {"name", "hyperlink"},
            {"text", Languages.getString(76)},
            {"imageURL", getImageUrl("HyperLink16.gif")},
            {"eventCommand", new Integer(68)},
            {"enablesignal", new Integer(87)}, 
            {"disablesignal", new Integer(88)},
            {"enabled", "false"},
            {"mnemonic", "h"}
        });
        createAction(new Object[][]{
            {"name", "propimage"},
            {"text", Languages.getString(83) + "..."},
            {"eventCommand", new Integer(63)},
            {"enablesignal", new Integer(89)}, 
            {"disablesignal", new Integer(90)},
            {"enabled", "false"}
        });
        createAction(new Object[][]{
            {"name", "proptable"},
            {"text", Languages.getString(240) + "..."},
            {"eventCommand", new Integer(58)},
            {"enablesignal", new Integer(12)}, 
            {"disablesignal", new Integer(11)},
            {"enabled", "false"}
        });
        createAction(new Object[][]{
            {"name", "propcell"},
            {"text", Languages.getString(32) + "..."},
            {"eventCommand", new Integer(57)},
            {"enablesignal", new Integer(12)}, 
            {"disablesignal", new Integer(11)},
            {"enabled", "false"}
        });
        createAction(new Object[][]{
            {"name", "proprow"},
            {"text", Languages.getString(871) + "..."},
            {"eventCommand", new Integer(198)},
            {"enablesignal", new Integer(12)}, 
            {"disablesignal", new Integer(11)},
            {"enabled", "false"}
        });
        createAction(new Object[][]{
            {"name", "propcol"},
            {"text", Languages.getString(872) + "..."},
            {"eventCommand", new Integer(197)},
            {"enablesignal", new Integer(12)}, 
            {"disablesignal", new Integer(11)},
            {"enabled", "false"}
        });
        createAction(new Object[][]{
            {"name", "editbookmark"},
            {"text", Languages.getString(329)},
            {"imageURL", getImageUrl("InsBookmark16.gif")},
            {"eventCommand", new Integer(69)},
            {"enablesignal", new Integer(93)}, 
            {"disablesignal", new Integer(94)},
            {"enabled", "false"}
        });
        createAction(new Object[][]{
            {"name", "edittag"},
            {"text", Languages.getString(60)},
            {"eventCommand", new Integer(62)},
            {"enablesignal", new Integer(91)}, 
            {"disablesignal", new Integer(92)},
            {"enabled", "false"}
        });
        createAction(new Object[][]{
            {"name", "insertcomment"},
            {"text", Languages.getString(1116)},
            {"eventCommand", new Integer(235)}
        });
        createAction(new Object[][]{
                {"name", "editequation"},
                {"text", Languages.getString(316) + "..."},
                {"eventCommand", new Integer(44)}
        });
        createAction(new Object[][]{
            {"name", "instable"},
            {"text", Languages.getString(94)},
            {"imageURL", getImageUrl("InsTable16.gif")},
            {"eventCommand", new Integer(59)},
            {"mnemonic", "i"}
        });
        createAction(new Object[][]{
            {"name", "imagelocal"},
            {"text", Languages.getString(105)},
            {"eventCommand", new Integer(61)},
            {"mnemonic", "m"}
        });
        createAction(new Object[][]{
            {"name", "imageserver"},
            {"text", Languages.getString(90)},
            {"imageURL", getImageUrl("InsertImage16.gif")},
            {"eventCommand", new Integer(60)},
            {"mnemonic", "i"}
        });
        createAction(new Object[][]{
            {"name", "symbol"},
            {"text", Languages.getString(93)},
            {"imageURL", getImageUrl("InsSymbol16.gif")},
            {"eventCommand", new Integer(47)},
            {"mnemonic", "s"}
        });
        createAction(new Object[][]{
            {"name", "increaseindent"},
            {"text", Languages.getString(294)},
            {"imageURL", getImageUrl("Indent16.gif")},
            {"eventCommand", new Integer(72)},
            {"mnemonic", "n"}
        });
        createAction(new Object[][]{
            {"name", "decreaseindent"},
            {"text", Languages.getString(295)},
            {"imageURL", getImageUrl("Outdent16.gif")},
            {"eventCommand", new Integer(73)},
            {"mnemonic", "d"}
        });
        // Also has disableintableselection, so besides signals 12 and 11, handleEvent disables it
        // on command 196 and enables it on 195.
        createAction(new Object[][]{
            {"name", "split"},
            {"text", Languages.getString(297)},
            {"imageURL", getImageUrl("Split16.gif")},
            {"eventCommand", new Integer(48)},
            {"enabled", "false"}, 
            {"enablesignal", new Integer(12)},
            {"enablevalue", "false"},
            {"disablesignal", new Integer(11)},
            {"disableintableselection", "true"},
            {"mnemonic", "s"}
        });
        createAction(new Object[][]{
            {"name", "merge"},
            {"text", Languages.getString(298)},
            {"imageURL", getImageUrl("Merge16.gif")},
            {"eventCommand", new Integer(49)},
            {"enabled", "false"}, 
            {"enablesignal", new Integer(196)},
            {"disablesignal", new Integer(195)},
            {"mnemonic", "m"}
        });
        createAction(new Object[][]{
            {"name", "insertequation"},
            {"text", Languages.getString(317)},
            {"imageURL", getImageUrl("Equation16.gif")},
            {"eventCommand", new Integer(43)},
            {"mnemonic", "e"}
        });
        
        // These entries all send command 82 and differ only in intvalue, which actionPerformed
        // puts in the event's int field. For example, getdocument dispatches CommandEvent(this,
        // 82, value, 3).
        createAction(new Object[][]{
            {"name", "inserthtmlatcursor"},
            {"eventCommand", new Integer(82)},
            {"intvalue", new Integer(2)}
        });
        createAction(new Object[][]{
            {"name", "inserthyperlinkatcursor"},
            {"eventCommand", new Integer(82)},
            {"intvalue", new Integer(1)}
        });
        createAction(new Object[][]{
            {"name", "raiseevent"},
            {"eventCommand", new Integer(82)},
            {"intvalue", new Integer(0)}
        });
        createAction(new Object[][]{
            {"name", "getdocument"},
            {"eventCommand", new Integer(82)},
            {"intvalue", new Integer(3)}
        });
        createAction(new Object[][]{
            {"name", "getstyles"},
            {"eventCommand", new Integer(82)},
            {"intvalue", new Integer(5)}
        });
        createAction(new Object[][]{
            {"name", "getbody"},
            {"eventCommand", new Integer(82)},
            {"intvalue", new Integer(4)}
        });
        createAction(new Object[][]{
            {"name", "setbody"},
            {"eventCommand", new Integer(82)},
            {"intvalue", new Integer(7)}
        });
        createAction(new Object[][]{
            {"name", "setdocument"},
            {"eventCommand", new Integer(82)},
            {"intvalue", new Integer(6)}
        });
        createAction(new Object[][]{
            {"name", "custompropertiesdialog"},
            {"eventCommand", new Integer(82)},
            {"intvalue", new Integer(11)}
        });
        createAction(new Object[][]{
            {"name", "getwordcount"},
            {"eventCommand", new Integer(82)},
            {"intvalue", new Integer(8)}
        });
        createAction(new Object[][]{
            {"name", "getcharactercount"},
            {"eventCommand", new Integer(82)},
            {"intvalue", new Integer(9)}
        });
        createAction(new Object[][]{
            {"name", "postdocument"},
            {"eventCommand", new Integer(82)},
            {"intvalue", new Integer(16)}
        });
        addGroupedAction(new Object[][]{
            {"name", "superScript"},
            {"isToggle", "true"},
            {"text", Languages.getString(330)},
            {"imageURL", getImageUrl("Sup16.gif")},
            {"eventCommand", new Integer(99)},
            {"onSignal", new Integer(102)},
            {"offSignal", new Integer(101)},
            {"enableinsourceview", "false"},
            {"mnemonic", "s"}
        }, "script");
        addGroupedAction(new Object[][]{
            {"name", "subScript"},
            {"isToggle", "true"},
            {"text", Languages.getString(331)},
            {"imageURL", getImageUrl("Sub16.gif")},
            {"eventCommand", new Integer(100)},
            {"onSignal", new Integer(103)},
            {"offSignal", new Integer(101)},
            {"enableinsourceview", "false"},
            {"mnemonic", "s"}
        }, "script");
        addGroupedAction(new Object[][]{
            {"name", "scriptNone"},
            {"isToggle", "true"},
            {"onSignal", new Integer(101)},
        }, "script");
        createAction(new Object[][]{
            {"name", "RemoveFormatting"},
            {"text", Languages.getString(333)},
            {"imageURL", getImageUrl("RemoveFormatting16.gif")},
            {"eventCommand", new Integer(104)},
            {"enableinsourceview", "false"},
            {"mnemonic", "r"}
        });
        // Starts disabled. It carries both enableinsourceview and disableinhtmlview, so on
        // commands 29 and 30 it ends up enabled only on 30.
        createAction(new Object[][]{
            {"name", "reformat"},
            {"text", Languages.getString(1058)},
            {"eventCommand", new Integer(229)},
            {"enableinsourceview", "true"},
            {"disableinhtmlview", "true"},
            {"enabled", "false"}
        });
        
        createAction(new Object[][]{
            {"name", "proplist"},
            {"text", Languages.getString(338) + "..."},
            {"eventCommand", new Integer(105)},
            {"enablesignal", new Integer(106)}, 
            {"disablesignal", new Integer(13)},
            {"enabled", "false"}
        });
        createAction(new Object[][]{
            {"name", "strike"},
            {"isToggle", "true"},
            {"eventCommand", new Integer(109)},
            {"onSignal", new Integer(107)},
            {"offSignal", new Integer(108)},
            {"imageURL", getImageUrl("Strike16.gif")},
            {"text", Languages.getString(344)},
            {"mnemonic", "s"}
        });
    }

    /**
     * Copies each name/value pair into an OrderedHashtable, so iterating the definition keeps the
     * written order, and then indexes it by name. A later definition with the same lowercase name
     * replaces the earlier one in actionsByName.
     */
    protected Hashtable createAction(Object[][] definition) {
        Hashtable action = new OrderedHashtable();
        for (int cnt = 0; cnt < definition.length; cnt++) {
            action.put(definition[cnt][0], definition[cnt][1]);
        }
        indexActionByName(action);
        return action;
    }
    
    protected void indexActionByName(Hashtable action) {
        // Every definition must have a String "name"; a missing one fails here on the
        // cast-and-call.
        actionsByName.put(((String)action.get("name")).toLowerCase(), action);
    }

    /**
     * Stores the lowercase group in the action and appends the action to that group's list. The
     * action is indexed by name first, through createAction.
     */
    protected void addGroupedAction(Object[][] definition, String group) {
        Hashtable action = createAction(definition);
        action.put("group", group.toLowerCase());
        CollectionMaps.addToList(group.toLowerCase(), action, actionsByGroup);
    }
    
    /**
     * Strips the same prefixes as findActionByName, but the prefix test runs before lowercasing,
     * so only lowercase prefixes are removed: "tlbalign" yields "align", while "TLBalign" looks up
     * "tlbalign". An unknown group yields an empty iterator rather than null.
     */
    public Iterator getGroupIterator(String group) {
        if (group.startsWith("shrt")) {
            group = group.substring("shrt".length());
        } else if (group.startsWith("mnu") || group.startsWith("tlb")) {
            group = group.substring(3);
        }
        List list = (List)actionsByGroup.get(group.toLowerCase());
        if (list == null) {
            return (new LinkedList()).iterator();
        }
        return list.iterator();
    }
    
    /**
     * The event's action command must be a key returned by registerAction. For a list action, the
     * list callback first picks the concrete item table that the rest of the method uses.
     */
    public void actionPerformed(ActionEvent event) {
        Hashtable action = (Hashtable)actionsByKey.get(event.getActionCommand());
        if (action != null && "true".equalsIgnoreCase((String)action.get("islist"))) {
            action = ((ListCallback)action.get("callback")).getSelectedAction(event, this);
        }
        // A missing action becomes an empty table. It resolves to itself, has no eventCommand, and
        // ends in the error log as "Invalid command: null".
        if (action == null) {
            action = new Hashtable();
        }
        Object value = action.get("value");
        // A one-element array lets the list or toggle callback hand back an int alongside the
        // returned value; it stays 0 if no callback sets it.
        int[] intValue = new int[1];
        // The value defaults to the table's "value" entry. A list or submenu callback replaces it
        // only when it is a ListCallback, and a toggle callback only when it is a ToggleCallback.
        if ("true".equalsIgnoreCase((String)action.get("islist")) || "true".equalsIgnoreCase((String)action.get("isSubMenu"))) {
            Object callback = action.get("callback");
            if (callback != null) {
                if (callback instanceof ListCallback) {
                    value = ((ListCallback)callback).getSelectedValue(event, this, intValue);
                }
            }
        }
        else if ("true".equalsIgnoreCase((String)action.get("isToggle"))) {
            Object callback = action.get("callback");
            if (callback != null) {
                if (callback instanceof ToggleCallback) {
                    value = ((ToggleCallback)callback).getToggleValue(event, this, intValue);
                }
            }
        }
        // The command number comes from the resolved table, so a registered table that only names
        // a default still dispatches the default's eventCommand.
        Hashtable actionToUse = resolveAction(action);
        if (actionToUse != null && actionToUse.get("eventCommand") != null) { 
            int eventCommand = ((Integer)actionToUse.get("eventCommand")).intValue();
            // An "intvalue" entry overrides whatever the callback put in intValue[0].
            if (actionToUse.get("intvalue") != null) {
                intValue[0] = Integer.parseInt(actionToUse.get("intvalue").toString());
            }
            dispatchCommand(new CommandEvent(this, eventCommand, value, intValue[0]));
        } else {
            LOG.error("Invalid command: " + action.get("name"));
        }
    }

    /**
     * Sends the command to exactly one handler: the fallback one when it is set, otherwise the
     * main one.
     */
    protected void dispatchCommand(CommandEvent event) {
        if (fallbackCommandHandler != null) {
            fallbackCommandHandler.dispatchCommandEvent(event);
        } else {
            commandHandler.dispatchCommandEvent(event);
        }
    }
    
    /**
     * Merges a table with the default whose name is taken from its "action" entry, or failing that
     * from its "name" entry. With no such default, the same table is returned unchanged. Otherwise
     * only the default's keys are visited: a key that is missing in the result is taken from the
     * default, and a key that holds "" in the result is removed. Overrides {name:"Bold",
     * imageURL:""} therefore gain eventCommand 40 and onSignal 28 and lose imageURL. An empty
     * string on a key the default lacks stays as it is.
     */
    public Hashtable resolveAction(Hashtable overrides) {
        if (overrides == null) {
            return null;
        }
        String name = (String)overrides.get("action");
        if (name == null) {
            name = (String)overrides.get("name");
        }
        Hashtable defaults = findActionByName(name);
        if (defaults == null) {
            return overrides;
        }
        
        Hashtable result = new OrderedHashtable(overrides);
        Enumeration keys = defaults.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (result.get(key) == null && defaults.get(key) != null) {
                result.put(key, defaults.get(key));
            } else if (result.get(key) != null && result.get(key).equals("")) {
                result.remove(key);
            }
        }
        return result;
    }
    
    /**
     * Returns null for a null or unknown key, since resolveAction returns null for a null table.
     */
    public Hashtable resolveActionByKey(String key) {
        if (key == null) {
            return null;
        } 
        return resolveAction((Hashtable)actionsByKey.get(key));
    }
    
    /**
     * The key must belong to a registered table, because the group lookup dereferences
     * getActionByKey's result. The per-key value is overwritten on each call. For grouped actions,
     * each call also appends to the group's list, so calling twice with one key leaves two entries
     * there.
     */
    public void putActionValue(String key, Object value) {
        Object group = getActionByKey(key).get("group");
        if (group != null) {
            List values = (List)groupValues.get(group);
            if (values == null) {
                values = new ArrayList();
                groupValues.put(group, values);
            }
            values.add(value);
        }
        actionValues.put(key, value);
    }
    
    /**
     * For an unknown group this returns a new list that is not stored, so adding to it registers
     * nothing.
     */
    public List getGroupValues(Object group) {
        List result = (List)groupValues.get(group);
        if (result == null) {
            result = new ArrayList();
        }
        return result;
    }
    
    public Object getActionValue(String key) {
        return actionValues.get(key);
    }
    
    /**
     * Runs in three stages for each event. First, commands 29/30 and 196/195 re-enable registered
     * actions in bulk. Next, command 8 rebuilds the style items. Last, the tables indexed under
     * the event's id get their toggle, list or enable callbacks.
     */
    public void handleEvent(CommandEvent evt) {
        // Command 29 enables every registered action that has a callback, and 30 disables it. Here
        // the callback is cast to EnableCallback, so any registered callback must implement it
        // when these commands arrive. The flags are read from the registered table itself, not
        // from the resolved one, so flags that exist only in defaults have no effect here.
        if (evt.getCommandId() == 29 || evt.getCommandId() == 30) {
            boolean enable = (evt.getCommandId() == 29);
            for (Iterator i = actionsByKey.values().iterator(); i.hasNext();) {
                Hashtable thisAction = (Hashtable)i.next();
                EnableCallback callback = (EnableCallback)thisAction.get("callback");
                if (callback == null) {
                    continue;
                }
                if ("true".equalsIgnoreCase((String)thisAction.get("keepdisabled"))) {
                    continue;
                }
                Object actionValue = getActionValue((String)thisAction.get("actionkey"));
                boolean actionEnable = enable;
                // disableinhtmlview keeps the action off on 29, and enableinsourceview keeps it on
                // on 30. With both flags set, the action is enabled only on 30.
                if (enable) {
                    if ("true".equalsIgnoreCase((String)thisAction.get("disableinhtmlview"))) {
                        actionEnable = false;
                    }
                } else if (!enable) {
                    if ("true".equalsIgnoreCase((String)thisAction.get("enableinsourceview"))) {
                        actionEnable = true;
                    }
                }
                callback.setEnabled(actionEnable, actionValue, thisAction, this);
            }
        } else if (evt.getCommandId() == 196 || evt.getCommandId() == 195) {
            boolean enable = (evt.getCommandId() == 196);
            for (Iterator i = actionsByKey.values().iterator(); i.hasNext();) {
                Hashtable thisAction = (Hashtable)i.next();
                EnableCallback callback = (EnableCallback)thisAction.get("callback");
                if (callback == null) {
                    continue;
                }
                if ("true".equalsIgnoreCase((String)thisAction.get("keepdisabled"))) {
                    continue;
                }
                Object actionValue = getActionValue((String)thisAction.get("actionkey"));
                boolean actionEnable = enable;
                if ("true".equalsIgnoreCase((String)thisAction.get("disableintableselection"))) {
                    if (enable) {
                        actionEnable = false;
                    } else if (!enable) {
                        actionEnable = true;
                    }
                    callback.setEnabled(actionEnable, actionValue, thisAction, this);
                }
            }
        }
        if (evt.getCommandId() == 8) {
            // Rebuild the style items from the "##"-separated style names
            styleItems.remove("style");
            // Each style name must end with "##"; text after the last separator is dropped, and
            // the event's string value must be non-null. For "p.intro##.note##h1", "p.intro" gives
            // one item copied from the style default; ".note" gives that kind of item and also a
            // plain "span.note" item; "h1" is ignored.
            Vector vectorOfStyles = new Vector();
            String styleNames = evt.getStringValue();
            int index = styleNames.indexOf("##");
            while (index != -1) {
                String styleName = styleNames.substring(0, index);
                if (styleName.indexOf('.') != -1) {
                    // Copying the style default gives each item the default's eventCommand 76 and
                    // its other entries; name, value and text are then replaced with the style
                    // name.
                    Hashtable item = new Hashtable(findActionByName("style"));
                    item.put("name", styleName);
                    item.put("value", styleName);
                    item.put("text", styleName);
                    vectorOfStyles.add(item);
                }
                if (styleName.startsWith(".")) {
                    Hashtable item = new Hashtable();
                    item.put("name", "span" + styleName);
                    item.put("value", "span" + styleName);
                    item.put("text", "span" + styleName);
                    vectorOfStyles.add(item);
                }
                styleNames = styleNames.substring(index + 2);
                index = styleNames.indexOf("##");
            }
            styleItems.put("style", vectorOfStyles);
        }
        // Looks up the tables registered under this id as a string, matching how registerAction
        // built the keys.
        Collection col = (Collection)actionsBySignal.get(String.valueOf(evt.getCommandId()));
        if (col != null) {
            for (Iterator i = col.iterator(); i.hasNext();) {
                Hashtable thisAction = (Hashtable)i.next();
                Hashtable actionToUse = resolveAction(thisAction);
                if (actionToUse == null) {
                    continue;
                }
                // toInt turns a missing signal into -1, so an absent entry only matches an event
                // whose id is -1.
                int updatesignal = toInt(actionToUse.get("updatesignal"));
                int onSignal = toInt(actionToUse.get("onSignal"));
                int offSignal = toInt(actionToUse.get("offSignal"));
                int enablesignal = toInt(actionToUse.get("enablesignal"));
                int disablesignal = toInt(actionToUse.get("disablesignal"));
                String enableValue = (String)actionToUse.get("enablevalue");
                String disableValue = (String)actionToUse.get("disablevalue");
                String enableSubstring = (String)actionToUse.get("enablesubstring");
                String disableSubstring = (String)actionToUse.get("disablesubstring");
                Object toggleOnValue = actionToUse.get("onValue");
                Object toggleOffValue = actionToUse.get("offValue");
                Object callback = actionToUse.get("callback");

                if (callback == null) {
                    continue;
                }
                
                // The on branch is tried before the off branch, so when onSignal and offSignal are
                // equal and both values match, only toggleOn runs. With no onValue or offValue,
                // matchesSignal accepts any event with that id.
                if (callback instanceof ToggleCallback) {
                	ToggleCallback toggleCallback = (ToggleCallback)callback;
                    
                    if (onSignal == evt.getCommandId() && matchesSignal(evt, toggleOnValue, null)) {
                        toggleCallback.toggleOn(evt, actionToUse, getActionValue((String)actionToUse.get("actionkey")), this);
                    } else if (offSignal == evt.getCommandId() && matchesSignal(evt, toggleOffValue, null)) {
                        toggleCallback.toggleOff(evt, actionToUse, getActionValue((String)actionToUse.get("actionkey")), this);
                    }
                } else if (callback instanceof ListCallback) {
                    ListCallback listCallback = (ListCallback)callback;
                    
                    if (updatesignal == evt.getCommandId()) {
                        listCallback.update(evt.getValue(), evt.getIntValue(), this, getActionValue((String)actionToUse.get("actionkey")), actionToUse);
                    }
                }
                // Tested separately from the toggle and list checks, so a callback that implements
                // both interfaces gets both kinds of update. keepdisabled skips only this enable
                // step, since the toggle or list update above has already run.
                if (callback instanceof EnableCallback) {
                    if ("true".equalsIgnoreCase((String)actionToUse.get("keepdisabled"))) {
                        continue;
                    }
                    if (enablesignal == evt.getCommandId() && matchesSignal(evt, enableValue, enableSubstring)) {
                        ((EnableCallback)callback).setEnabled(true, getActionValue((String)actionToUse.get("actionkey")), actionToUse, this);
                    } else if (disablesignal == evt.getCommandId() && matchesSignal(evt, disableValue, disableSubstring)) {
                        ((EnableCallback)callback).setEnabled(false, getActionValue((String)actionToUse.get("actionkey")), actionToUse, this);
                    }
                }
            }
        }
    }
    
    /**
     * Accepts Integer objects directly and parses anything else from its string form, so a signal
     * given as "28" equals one given as Integer 28. A non-numeric string throws
     * NumberFormatException.
     */
    private int toInt(Object object) {
        if (object == null) {
            return -1;
        }
        if (object instanceof Integer) {
            return ((Integer)object).intValue();
        }
        return Integer.parseInt(object.toString());
    }
    
    /**
     * Decides whether an event carries the expected data. With neither value nor substring set,
     * any event matches. A value takes priority and matches the event's object value or its int
     * value in decimal, so "1" matches an int value of 1. A substring is tested only when value is
     * null, and it fails when the event has no value.
     */
    private boolean matchesSignal(CommandEvent evt, Object value, Object substring) {
        if (value == null && substring == null) {
            return true;
        }
        if (value != null) {
            return (value.equals(evt.getValue()) || value.equals(String.valueOf(evt.getIntValue())));
        } else if (substring != null) {
            Object signalData = evt.getValue();
            if (signalData != null) {
                return (signalData.toString().indexOf(substring.toString()) >= 0);
            }
        }
        return false;
    }
    
    /**
     * Returns the resource's URL as a string, or null when the file name is null or no resource is
     * found at the computed path.
     */
    public String getImageUrl(String fileName) {
        if (fileName == null) {
            return null;
        }
        
        String dir = null;
        
        String thisClass = getClass().getName();
        
        // Drops the last two segments of the class name. For
        // com.lorvoria.editlive.java2.editor.actions.ActionHandler, "Bold16.gif" resolves to
        // /com/lorvoria/editlive/java2/editor/images/Bold16.gif. Because getClass() is used, a
        // subclass resolves against its own package and class loader.
        int index = thisClass.lastIndexOf('.', thisClass.lastIndexOf('.')-1);
        if (index != -1) {
            String packageName = thisClass.substring(0, index).replace('.', '/');
            
            dir = packageName + "/images/" + fileName;
        }
        
        String resourceName = "/" + dir;
        URL result = getClass().getResource(resourceName);
        if (result != null) {
            // External form is used so the URL can be stored as a plain String under "imageURL".
            return result.toExternalForm();
        }
        return null;
    }  
    
    /**
     * Get the combo items for the action registered under the given key.
     * Each item is a Hashtable holding value, text and eventCommand entries.
     * @param key key of the registered action
     * @return a list of Hashtables, one per combo item
     */
    public List getToolbarItems(String key) {
        // Items come first from the element children
        // of the action's "node", with name and value taken from the "name" attribute.
        List combo = new LinkedList();
        // The key must belong to a registered action, because the resolved table is dereferenced
        // right away.
        String actionName = null;
        Hashtable table = resolveActionByKey(key);
        Node node = (Node) table.get("node");
        if (node != null) {
            NodeList list = node.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node child = list.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    Element e = (Element) child;
                    Hashtable item = new Hashtable();

                    item.put("name", e.getAttribute("name"));
                    item.put("value", e.getAttribute("name"));
                    item.put("text", e.getAttribute("text"));
                    item.put("eventCommand", table.get("eventCommand"));
                    // Items from the action's own node keep both "name" and "value"; the
                    // configured-toolbar items below set only "value".
                    item.put("xhtmlonly", "true");
                    
                    combo.add(item);
                }
            }
        }
        // Only when the node supplied no element children, and only for names containing "style",
        // are items gathered from every toolbar in the configuration that has a tlbStyle combo
        // box, in toolbar order.
        if (combo.size() == 0) {
            actionName = (String) table.get("name");
            String toolbarName = null;
            // style actions take their items from the tlbStyle combo box of the toolbars
            if (actionName.toLowerCase().indexOf("style") >= 0) {
                toolbarName = "tlbStyle";
            }
            if (toolbarName != null) {
                Vector vec = getCommandHandler().getConfiguration().getList("toolbars");
                for (int i = 0; i < vec.size(); i++) {
                    Hashtable toolbar = (Hashtable)vec.get(i);
                    Node comboNode = getCommandHandler().getConfiguration().getNode("toolbars." + toolbar.get("name") + ".toolbarComboBox", toolbarName);
                    if (comboNode != null) {
                        NodeList list = comboNode.getChildNodes();
                        for (int j = 0; j < list.getLength(); j++) {
                            Node child = list.item(j);
                            if (child.getNodeType() == Node.ELEMENT_NODE) {
                                Element e = (Element) child;
                                Hashtable item = new Hashtable();
                                
                                item.put("value", e.getAttribute("name"));
                                item.put("text", e.getAttribute("text"));
                                item.put("eventCommand", table.get("eventCommand"));
                                item.put("xhtmlonly", "true");
                                
                                combo.add(item);
                            }
                        }
                    }
                }
            }
        }
        // Style items parsed from command 8 (stored under "style") are appended after the
        // configured ones of a style action.
        if (((String) table.get("name")).toLowerCase().indexOf("style") >= 0 && styleItems.get("style") != null) {
            List values = (List) styleItems.get("style");
            for (Iterator i = values.iterator(); i.hasNext(); ) {
                Hashtable item = (Hashtable) i.next();
                combo.add(item);
            }
        }
        return combo;
    }    

    /**
     * Returns String pairs of {value, text}. Items come from the table's node, or from the first
     * toolbar with a matching combo box, or, for names containing "color", from sixteen fixed
     * colours whose value and text are the same hex string.
     */
    public List getComboItems(Hashtable table) {
        List combo = new LinkedList();
        
        Node node = (Node)table.get("node");
        if (node != null) {
            NodeList list = node.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node child = list.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    Element e = (Element)child;
                    
                    combo.add(new String[] {e.getAttribute("name"), e.getAttribute("text")});
                }
            }
        }
        
        if (combo.size() == 0) {
            String name = (String)table.get("name");
            
            String toolbarName = null;
            // pick the toolbar combo box to take the items from
            if (name.toLowerCase().indexOf("style") >= 0) {
                toolbarName = "tlbStyle";
            } else if (name.toLowerCase().indexOf("size") >= 0) {
                toolbarName = "tlbSize";
            } else if (name.toLowerCase().indexOf("face") >= 0) {
                toolbarName = "tlbFace";
            }
            if (toolbarName != null) {
                Vector vec = getCommandHandler().getConfiguration().getList("toolbars");
                for (int i = 0; i < vec.size(); i++) {
                    Hashtable toolbar = (Hashtable)vec.get(i);
                    Node comboNode = getCommandHandler().getConfiguration().getNode("toolbars." + toolbar.get("name") + ".toolbarComboBox", toolbarName);
                    if (comboNode != null) {
                        // Stores the found node in the caller's table and recurses, so this and
                        // later calls read the node's children directly instead of searching the
                        // configuration again.
                        table.put("node", comboNode);
                        return getComboItems(table);
                    }
                }
            }
            // Reached only when no configured combo box was found. For "color" or "highlightcolor"
            // the result is 16 pairs such as {"#000000", "#000000"}.
            if (name.toLowerCase().indexOf("color") >= 0) {
                String[] default_colors = new String[] { "#000000", "#ffffff", "#008000", "#800000", "#808000", "#000080", "#800080", "#808080", "#ffff00", "#00ffff", "#ff00ff", "#c0c0c0", "#ff0000", "#0000ff", "#00ff00", "#008080" };
                for (int counter = 0; counter < default_colors.length; counter++) {
                    combo.add(new String[] { default_colors[counter], default_colors[counter] });
                }
            }
        }
        return combo;
    }
    
    /**
     * Subclasses reach the main handler through this method; getToolbarItems and getComboItems use
     * it to read the toolbar configuration.
     */
    protected EditorCommandHandler getCommandHandler() {
        return commandHandler;
    }
}
