/*
 * Drives SchemaController end to end on one fixed order schema, which setUp loads fresh for each
 * test. Tests run actions through performAction, getActionFlags and the select methods, then check
 * both the node tree and the written XSD. Trees are compared as text: dump writes one line per
 * node, and reloaded parses the written schema into a second controller, so a round trip must give
 * the same lines. Actions that open a modal dialog block the caller, so answer must be started
 * before them; its helper thread finds the dialog and runs scripted steps on the event thread,
 * using find and first to reach fields and buttons.
 */
package com.lorvoria.designer.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorvoria.designer.AbstractPlatform;
import com.lorvoria.designer.listener.SchemaListener;
import com.lorvoria.designer.schema.model.ComplexElement;
import com.lorvoria.designer.schema.model.CopyNode;
import com.lorvoria.designer.schema.model.ElementBase;
import com.lorvoria.designer.schema.model.SchemaAttribute;
import com.lorvoria.designer.schema.model.SchemaDataType;
import com.lorvoria.designer.schema.model.SchemaNode;
import com.lorvoria.designer.schema.model.SchemaTreeModel;
import com.lorvoria.designer.schema.model.SimpleElement;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.Test;

/**
 * The schema editor's jobs, run through SchemaController with its real dialogs, which the tests
 * answer from a helper thread (needs a display, e.g. xvfb).
 */
public class SchemaControllerTest
{
    /**
     * Order schema covering each shape the tests need: a repeating element item with attribute
     * sku, a simple type with enumeration values S and L, a default of 1 on qty, two xsd:any
     * elements (one of them mixed), simple content with an attribute on price, and an empty
     * sequence that has only an attribute.
     */
    private static final String XSD = "<?xml version=\"1.0\"?>"
        + "<xsd:schema targetNamespace=\"http://www.example.com/test\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
        + " xmlns:my=\"http://www.example.com/test\" elementFormDefault=\"qualified\">"
        + "<xsd:element name=\"order\"><xsd:complexType><xsd:sequence>"
        + "<xsd:element name=\"customer\" type=\"xsd:string\"/>"
        + "<xsd:element name=\"date\" type=\"xsd:date\" minOccurs=\"0\"/>"
        + "<xsd:element name=\"item\" maxOccurs=\"unbounded\"><xsd:complexType><xsd:sequence>"
        + "<xsd:element name=\"qty\" type=\"xsd:int\" default=\"1\"/>"
        + "<xsd:element name=\"size\"><xsd:simpleType><xsd:restriction base=\"xsd:string\">"
        + "<xsd:enumeration value=\"S\"/><xsd:enumeration value=\"L\"/></xsd:restriction></xsd:simpleType></xsd:element>"
        + "</xsd:sequence><xsd:attribute name=\"sku\" type=\"xsd:string\" use=\"required\"/></xsd:complexType></xsd:element>"
        + "<xsd:element name=\"notes\"><xsd:complexType><xsd:sequence>"
        + "<xsd:any namespace=\"http://www.w3.org/1999/xhtml\" processContents=\"lax\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>"
        + "</xsd:sequence></xsd:complexType></xsd:element>"
        + "<xsd:element name=\"memo\"><xsd:complexType mixed=\"true\"><xsd:sequence>"
        + "<xsd:any namespace=\"http://www.w3.org/1999/xhtml\" processContents=\"lax\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>"
        + "</xsd:sequence><xsd:attribute name=\"lang\" type=\"xsd:language\"/></xsd:complexType></xsd:element>"
        + "<xsd:element name=\"price\"><xsd:complexType><xsd:simpleContent><xsd:extension base=\"xsd:decimal\">"
        + "<xsd:attribute name=\"currency\" type=\"xsd:string\" default=\"USD\"/></xsd:extension></xsd:simpleContent></xsd:complexType></xsd:element>"
        + "<xsd:element name=\"empty\"><xsd:complexType><xsd:sequence/><xsd:attribute name=\"ref\" type=\"xsd:string\"/></xsd:complexType></xsd:element>"
        + "</xsd:sequence><xsd:attribute name=\"id\" type=\"xsd:string\"/></xsd:complexType></xsd:element>"
        + "</xsd:schema>";

    /**
     * Rebuilt by setUp before each test, so actions in one test never affect another.
     */
    private SchemaController ctrl;

    /** The old schema texts passed to onSchemaChanged, and the nodes passed to onNodeChanged. */
    private List<String> changes = new ArrayList<String>();
    private List<SchemaNode> inserted = new ArrayList<SchemaNode>();

    /**
     * The listener is installed before any test code runs, so the counts in changes and inserted
     * start at zero in every test.
     */
    @Before
    public void setUp() throws Exception
    {
        // Uses a real platform here, while reloaded passes null because it only parses and dumps.
        ctrl = new SchemaController(new StringReader(XSD), AbstractPlatform.create(null));
        ctrl.setChangeListener(new SchemaListener()
        {
            public void onSchemaChanged(String oldText)
            {
                changes.add(oldText);
            }

            public void onNodeChanged(SchemaNode n)
            {
                inserted.add(n);
            }
        });
    }

    /**
     * Wraps selectByXPath so that a missing node fails the test at once, instead of surfacing
     * later as a NullPointerException.
     */
    private SchemaNode node(String xpath)
    {
        SchemaNode n = ctrl.selectByXPath(xpath);
        if (n == null)
            fail("no node at " + xpath);
        return n;
    }

    /** One line per node: type, name, occurrence, data type, default, facets, attached. */
    private static void dump(SchemaTreeModel m, Object o, String indent, StringBuilder sb)
    {
        // The numbers that getType returns show up in the expected text of the first test: 1 for
        // order, item and empty, 2 for the simple elements and for notes, memo and price, and 3
        // for attributes.
        SchemaNode n = (SchemaNode)o;
        sb.append(indent).append(n.getType()).append(' ').append(n.getName());
        if (n instanceof ElementBase)
        {
            ElementBase e = (ElementBase)n;
            // Prints "*" as the upper bound when isNillable() is true, otherwise the number; in
            // the first test, item, which is declared unbounded, prints as 1..*.
            sb.append(' ').append(e.getMinOccurs()).append("..").append(e.isNillable() ? "*" : "" + e.getMaxOccurs());
        }
        else
            sb.append(n.isOptional() ? " optional" : " required");
        if (n instanceof CopyNode)
        {
            SchemaDataType t = ((CopyNode)n).getDataType();
            String value = ((CopyNode)n).getDefaultValue();
            // Enumeration values print as the list's text, such as [S, L], or [] when there are
            // none. A null or empty default adds nothing.
            sb.append(' ').append(t.getName()).append(t.getEnumerationValues()).append(value == null || value.equals("") ? "" : " default=" + value);
        }
        // Marks a node whose own model is not the tree being dumped, so a node that hangs in the
        // tree without being attached shows up in the comparison.
        sb.append(n.getModel() == m ? "" : " DETACHED").append('\n');
        // Children are taken from the model, not from the node, and each level adds one space of
        // indent. This indent is what makes the nesting part of the expected strings.
        for (int i = 0; i < m.getChildCount(n); i++)
            dump(m, m.getChild(n, i), indent + " ", sb);
    }

    private static String tree(SchemaController c)
    {
        StringBuilder sb = new StringBuilder();
        dump(c.getSchema(), c.getSchema().getRoot(), "", sb);
        return sb.toString();
    }

    /**
     * Parses schema text into a fresh controller. Equal dumps then mean the written XSD carries
     * everything the tree holds.
     */
    private static String reloaded(String text) throws Exception
    {
        return tree(new SchemaController(new StringReader(text), null));
    }

    /** Runs the steps on the event thread once the next modal dialog is showing. */
    private static void answer(final Consumer<JDialog> steps)
    {
        // The thread polls every open window up to 400 times at 25 ms, so it gives up after about
        // ten seconds if no dialog appears.
        Thread t = new Thread()
        {
            public void run()
            {
                for (int i = 0; i < 400; i++)
                {
                    for (final Window w : Window.getWindows())
                    {
                        if (w instanceof JDialog && w.isShowing())
                        {
                            // The first showing JDialog wins. The steps go through invokeLater
                            // because Swing components may only be touched on the event thread,
                            // which is running the modal loop at this point.
                            SwingUtilities.invokeLater(() -> steps.accept((JDialog)w));
                            // Returns after a single dialog, so each dialog needs its own answer
                            // call.
                            return;
                        }
                    }
                    try
                    {
                        Thread.sleep(25);
                    } catch (InterruptedException e)
                    {
                        return;
                    }
                }
            }
        };
        // As a daemon, a poller whose dialog never opens cannot keep the JVM alive after the tests
        // finish.
        t.setDaemon(true);
        t.start();
    }

    /** Finds a component by name, or a button by its text. */
    private static Component find(Container c, String key)
    {
        // Depth first in component order. It returns the first match, which may be a component
        // whose name equals the key or a button whose text equals it.
        for (Component k : c.getComponents())
        {
            if (key.equals(k.getName()) || (k instanceof AbstractButton && key.equals(((AbstractButton)k).getText())))
                return k;
            if (k instanceof Container)
            {
                Component found = find((Container)k, key);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Returns the first component of the given class in the same depth-first order as find. Tests
     * use it for the one combo box, text field or tree a dialog holds.
     */
    private static Component first(Container c, Class type)
    {
        for (Component k : c.getComponents())
        {
            if (type.isInstance(k))
                return k;
            if (k instanceof Container && first((Container)k, type) != null)
                return first((Container)k, type);
        }
        return null;
    }

    /**
     * Fills only the name field and presses OK, leaving every other property at the value the
     * dialog proposes.
     */
    private static Consumer<JDialog> props(final String name)
    {
        return d -> {
            ((JTextComponent)find(d, "name")).setText(name);
            ((JButton)find(d, "ok")).doClick();
        };
    }

    @Test
    public void loadsTreeAndWritesSchemaThatLoadsBack() throws Exception
    {
        // Shows how the loader maps the XSD: xsd:language reads as token, elements holding xsd:any
        // read as type xhtml, and price's simple content reads as a simple element of type
        // decimal. Each element's attributes are listed before its child elements.
        String expected = "1 order 1..1\n"
            + " 3 id optional string[]\n"
            + " 2 customer 1..1 string[]\n"
            + " 2 date 0..1 date[]\n"
            + " 1 item 1..*\n"
            + "  3 sku required string[]\n"
            + "  2 qty 1..1 int[] default=1\n"
            + "  2 size 1..1 string[S, L]\n"
            + " 2 notes 1..1 xhtml[]\n"
            + " 2 memo 1..1 xhtml[]\n"
            + "  3 lang optional token[]\n"
            + " 2 price 1..1 decimal[]\n"
            + "  3 currency optional string[] default=USD\n"
            + " 1 empty 1..1\n"
            + "  3 ref optional string[]\n";
        assertEquals(expected, tree(ctrl));
        // The round trip: the text the controller writes must load back into the same tree.
        assertEquals(expected, reloaded(ctrl.getSchemaText()));
        assertEquals("http://www.example.com/test", ctrl.getSchemaNamespace());

        // a schema with no data: one empty root, in a namespace dated yyyyMMdd...
        SchemaController empty = new SchemaController(AbstractPlatform.create(null));
        assertEquals(0, empty.getSchema().getChildCount(empty.getSchema().getRoot()));
        // The constructor without a reader builds an empty root. Its namespace holds the current
        // date and hour in yyyyMMddHH form, for example 2024053114 for 14:00 on that day.
        assertTrue(empty.getSchemaNamespace(), empty.getSchemaNamespace().contains(new SimpleDateFormat("yyyyMMddHH").format(new Date())));
    }

    @Test
    public void addsNodesThroughThePropertiesDialog() throws Exception
    {
        ComplexElement item = (ComplexElement)node("/my:order/my:item");
        // For item, the flags include neither 16, which getActionFlags gives only with a drag
        // context, nor 64 or 128.
        assertEquals(1 | 2 | 4 | 8 | 32 | 256 | 512, ctrl.getActionFlags(item));

        // Each answer is started before the action that opens its dialog. Otherwise performAction
        // would block on the modal dialog with nothing to close it.
        answer(props("box"));
        assertTrue(ctrl.performAction(1, item));
        answer(props("colour"));
        // The node added by action 1 can already be found by XPath, so this adds colour below box,
        // and action 2 then adds lang to colour.
        assertTrue(ctrl.performAction(4, node("/my:order/my:item/my:box")));
        answer(props("lang"));
        assertTrue(ctrl.performAction(2, node("/my:order/my:item/my:box/my:colour")));
        // a cancelled dialog adds nothing and is not reported
        answer(d -> ((JButton)find(d, "cancel")).doClick());
        // Cancel makes performAction return false, and nothing is added to changes.
        assertFalse(ctrl.performAction(4, item));

        assertEquals("/my:order/my:item/my:box/my:colour/@lang", node("/my:order/my:item/my:box/my:colour/@lang").getXPath());
        // Three successful actions give three entries. Each entry is the text from before its
        // change, so entry 1 predates colour and entry 2 already holds it.
        assertEquals(3, changes.size());
        assertFalse(changes.get(1).contains("colour"));
        assertTrue(changes.get(2).contains("name=\"colour\""));
        String text = ctrl.getSchemaText();
        // Adding an attribute to the simple element colour has turned it into a complex type with
        // simple content, extending its string type.
        assertTrue(text, text.contains("<xsd:element name=\"box\"><xsd:complexType><xsd:sequence><xsd:element name=\"colour\"><xsd:complexType>"
            + "<xsd:simpleContent><xsd:extension base=\"xsd:string\"><xsd:attribute name=\"lang\" use=\"optional\" type=\"xsd:string\"/>"));
        assertEquals(tree(ctrl), reloaded(text));
    }

    @Test
    public void editsPropertiesAndDataType() throws Exception
    {
        SimpleElement qty = (SimpleElement)node("/my:order/my:item/my:qty");
        final boolean[] digits = {true};
        // The dialog steps change name, minOccurs, default and maximum together, then switch the
        // data type, so a single action edits several properties at once.
        answer(d -> {
            ((JTextComponent)find(d, "name")).setText("amount");
            ((JTextComponent)find(d, "minOccurs")).setText("0");
            ((JTextComponent)find(d, "defaultValue")).setText("<2&3>");
            ((AbstractButton)find(d, "unbounded")).doClick();
            // total digits, ticked for the int, is no facet of a token
            ((AbstractButton)find(d, Languages.getString(1088))).doClick();
            JComboBox combo = (JComboBox)first(d, JComboBox.class);
            combo.setSelectedItem("token");
            // Recorded after the type switch, to show the dialog cleared a facet the new type does
            // not allow.
            digits[0] = ((AbstractButton)find(d, Languages.getString(1088))).isSelected();
            ((JButton)find(d, "ok")).doClick();
        });
        assertTrue(ctrl.performAction(32, qty));
        assertFalse(digits[0]);
        assertEquals("amount", qty.getName());
        assertEquals("token", qty.getDataType().getName());
        String text = ctrl.getSchemaText();
        // Characters in the default are escaped as entities in the written text: <2&3> becomes
        // &lt;2&amp;3&gt;.
        assertTrue(text, text.contains("<xsd:element name=\"amount\" minOccurs=\"0\" maxOccurs=\"unbounded\" default=\"&lt;2&amp;3&gt;\" type=\"xsd:token\"/>"));
        assertEquals(tree(ctrl), reloaded(text));

        // a name the schema cannot hold leaves OK disabled
        final boolean[] enabled = {true};
        // A prefixed name such as my:amount is rejected while it is typed: OK is disabled, and the
        // dialog can only be cancelled.
        answer(d -> {
            ((JTextComponent)find(d, "name")).setText("my:amount");
            enabled[0] = find(d, "ok").isEnabled();
            ((JButton)find(d, "cancel")).doClick();
        });
        assertFalse(ctrl.performAction(32, qty));
        assertFalse(enabled[0]);
        assertEquals("amount", qty.getName());
    }

    @Test
    public void deletesAndMovesNodes() throws Exception
    {
        SchemaNode root = node("/my:order");
        // The root cannot be deleted, and asking for it returns false without reporting a change.
        assertFalse(ctrl.performAction(8, root));
        assertTrue(ctrl.performAction(8, node("/my:order/my:item/@sku")));
        assertTrue(ctrl.performAction(8, node("/my:order/my:customer")));
        // After action 8, neither path resolves any more, which shows the customer element and the
        // sku attribute were removed.
        assertNull(ctrl.selectByXPath("/my:order/my:customer"));
        assertNull(ctrl.selectByXPath("/my:order/my:item/@sku"));

        ComplexElement item = (ComplexElement)node("/my:order/my:item");
        ComplexElement empty = (ComplexElement)node("/my:order/my:empty");
        // Action 16 with a node as third argument moves the first node below that destination.
        assertTrue(ctrl.performAction(16, node("/my:order/my:date"), item));
        assertTrue(ctrl.performAction(16, node("/my:order/@id"), item));
        // a group moves only outside its own subtree, and only by dragging (with a context)
        assertEquals(0, ctrl.getActionFlags(item) & 16);
        // computeActionFlags takes the drop target as context. Item may move into empty, but root
        // may not move into item, which lies inside root's own subtree.
        assertEquals(16, ctrl.computeActionFlags(item, empty) & 16);
        assertEquals(0, ctrl.computeActionFlags(root, item) & 16);
        assertTrue(ctrl.performAction(16, item, empty));

        assertEquals("/my:order/my:empty/my:item/my:date", node("/my:order/my:empty/my:item/my:date").getXPath());
        node("/my:order/my:empty/my:item/@id");
        // Two deletions and three moves give five reported changes.
        assertEquals(5, changes.size());
        assertEquals(tree(ctrl), reloaded(ctrl.getSchemaText()));
    }

    @Test
    public void convertsKeepingAttributesAndOccurrence() throws Exception
    {
        ComplexElement empty = (ComplexElement)node("/my:order/my:empty");
        // Set directly on the node, which is not reported, so changes counts only the two
        // conversions below.
        empty.setMinOccurs(0);
        // Offered for empty, whose only child is the attribute ref. Not offered for item, which
        // holds child elements.
        assertEquals(64, ctrl.getActionFlags(empty) & 64);
        assertEquals(0, ctrl.getActionFlags(node("/my:order/my:item")) & 64);

        assertTrue(ctrl.performAction(64, empty));
        SimpleElement simple = (SimpleElement)node("/my:order/my:empty");
        assertEquals(0, simple.getMinOccurs());
        assertSame(ctrl.getSchema(), node("/my:order/my:empty/@ref").getModel());
        // the new node takes the old one's place
        assertSame(simple, ctrl.getSchema().getChild(node("/my:order"), 7));

        // Converts back. The new complex element keeps minOccurs 0 and becomes the parent of ref.
        assertTrue(ctrl.performAction(128, simple));
        ComplexElement back = (ComplexElement)node("/my:order/my:empty");
        assertEquals(0, back.getMinOccurs());
        assertSame(back, node("/my:order/my:empty/@ref").getParent());
        assertEquals(2, changes.size());
        assertEquals(tree(ctrl), reloaded(ctrl.getSchemaText()));
    }

    @Test
    public void insertsIntoLayoutAndSetsNamespace() throws Exception
    {
        SchemaNode qty = node("/my:order/my:item/my:qty");
        // Action 256 passes the node to onNodeChanged and counts as a schema change too, since
        // changes ends at three after three actions.
        assertTrue(ctrl.performAction(256, qty));
        assertEquals(1, inserted.size());
        assertSame(qty, inserted.get(0));

        // With a namespace given, no dialog opens. Passing null below asks for the namespace in a
        // dialog instead.
        assertTrue(ctrl.performAction(512, "http://example.org/a"));
        answer(d -> {
            ((JTextComponent)first(d, JTextComponent.class)).setText("http://example.org/b");
            ((JButton)find(d, Languages.getString(200))).doClick();
        });
        assertTrue(ctrl.performAction(512, null));
        // The new namespace is written both as targetNamespace and as the my prefix binding.
        assertTrue(ctrl.getSchemaText().contains("targetNamespace=\"http://example.org/b\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:my=\"http://example.org/b\""));
        assertEquals(3, changes.size());
        // The third entry is the text from before the last change, so it still holds the namespace
        // set by the first call.
        assertTrue(changes.get(2).contains("http://example.org/a"));

        ctrl.setChangeListener(null);
        // Without a listener, action 256 has nowhere to report the node and returns false.
        assertFalse(ctrl.performAction(256, qty));
        try
        {
            // A code of 3, which combines flags 1 and 2, is refused with an
            // IllegalArgumentException instead of running either action.
            ctrl.performAction(3, qty);
            fail();
        } catch (IllegalArgumentException e)
        {
        }
    }

    @Test
    public void selectsByXPath() throws Exception
    {
        assertTrue(node("/my:order/my:item/@sku") instanceof SchemaAttribute);
        assertEquals("size", node("/my:order/my:item/my:size").getName());
        // The path is evaluated as XPath, so a predicate on the child qty still resolves item.
        assertEquals("item", node("/my:order/my:item[my:qty='1']").getName());
        assertNull(ctrl.selectByXPath("/my:order/my:missing"));
        assertNull(ctrl.selectByXPath("/my:order/my:customer/my:below"));
        // An expression that gives no node, and one that cannot be parsed, both come back as null
        // rather than an exception.
        assertNull(ctrl.selectByXPath("count(/my:order)"));
        assertNull(ctrl.selectByXPath("/my:order/["));
        assertEquals("/my:order/my:item/my:qty", SchemaController.joinPath("/my:order/my:item", "my:qty/*"));

        // a repeating node is the context of what lies below it
        SchemaNode qty = node("/my:order/my:item/my:qty");
        assertEquals("item", qty.getContext(true).getName());
        assertEquals("my:qty", qty.getElementName());
        // getXPath and selectByXPath are inverses: the path a node writes selects that same node.
        assertSame(node("/my:order/my:item"), ctrl.selectByXPath(node("/my:order/my:item").getXPath()));
    }

    @Test
    public void dragsNodeOut() throws Exception
    {
        SchemaNode size = node("/my:order/my:item/my:size");
        // The transferable carries both the node itself and its XSD fragment as a string.
        Transferable t = ctrl.createTransferable(size);
        assertTrue(t.isDataFlavorSupported(SchemaNode.SCHEMA_NODE_FLAVOR));
        assertSame(size, t.getTransferData(SchemaNode.SCHEMA_NODE_FLAVOR));
        assertEquals(SchemaTransferable.SIMPLE_ELEMENT_FLAVOR, ctrl.findSupportedFlavor(t.getTransferDataFlavors()));
        assertTrue(((String)t.getTransferData(DataFlavor.stringFlavor)).startsWith("<xsd:element name=\"size\">"));
        // Neither of these two flavors is one that findSupportedFlavor accepts, so it returns
        // null.
        assertNull(ctrl.findSupportedFlavor(new DataFlavor[] {DataFlavor.stringFlavor, SchemaNode.SCHEMA_NODE_FLAVOR}));
    }

    /** Selects the node in the dialog's tree; answers whether OK was enabled, then presses it or Cancel. */
    private static Consumer<JDialog> pick(final Object[] path, final boolean[] okEnabled)
    {
        // okEnabled[0] records the OK state before anything is selected, and okEnabled[1] the
        // state after the pick. The second one decides which of the two buttons is pressed.
        return d -> {
            JTree tree = (JTree)first(d, JTree.class);
            okEnabled[0] = find(d, Languages.getString(200)).isEnabled();
            tree.setSelectionPath(new TreePath(path));
            okEnabled[1] = find(d, Languages.getString(200)).isEnabled();
            ((JButton)find(d, okEnabled[1] ? Languages.getString(200) : Languages.getString(29))).doClick();
        };
    }

    @Test
    public void treeDialogPicksOnlyAcceptedNodes() throws Exception
    {
        SchemaNode order = node("/my:order");
        SchemaNode item = node("/my:order/my:item");
        SchemaNode qty = node("/my:order/my:item/my:qty");
        boolean[] ok = new boolean[2];

        answer(pick(new Object[] {order, item, qty}, ok));
        // The dialog starts with OK disabled, and selectNode accepts the simple element qty.
        assertSame(qty, ctrl.selectNode(null));
        assertFalse(ok[0]);
        assertTrue(ok[1]);

        answer(pick(new Object[] {order, item, qty}, ok));
        // selectGroup refuses qty. OK stays disabled, Cancel is pressed, and the result is null.
        assertNull(ctrl.selectGroup(null));
        assertFalse(ok[1]);

        answer(pick(new Object[] {order, item, node("/my:order/my:item/@sku")}, ok));
        // selectSimpleElement also accepts an attribute.
        assertSame(node("/my:order/my:item/@sku"), ctrl.selectSimpleElement(null));

        // moving an attribute with a window as destination asks for the element
        answer(pick(new Object[] {order, item}, ok));
        // The destination is a plain panel, not a node, so the move opens a tree dialog. Picking
        // item there places id under it.
        assertTrue(ctrl.performAction(16, node("/my:order/@id"), new javax.swing.JPanel()));
        node("/my:order/my:item/@id");
    }

    @Test
    public void badSchemaKeepsTreeAndEvents() throws Exception
    {
        final List<TreeModelEvent> events = new ArrayList<TreeModelEvent>();
        TreeModelListener l = new TreeModelListener()
        {
            public void treeNodesChanged(TreeModelEvent e)
            {
                events.add(e);
            }

            public void treeNodesInserted(TreeModelEvent e)
            {
                events.add(e);
            }

            public void treeNodesRemoved(TreeModelEvent e)
            {
                events.add(e);
            }

            public void treeStructureChanged(TreeModelEvent e)
            {
                events.add(e);
            }
        };
        // The listener is attached to the root node's model and counts every kind of tree event.
        ctrl.addNodeListener(node("/my:order"), l);
        String before = tree(ctrl);
        ctrl.setSchemaText("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><xsd:element name=\"a\" type=\"nothing\"/></xsd:schema>");
        // Schema text that fails to load, here with an undefined type, leaves the old tree in
        // place. It fires no event and reports no change, as the counts below show.
        assertEquals(before, tree(ctrl));

        ctrl.performAction(8, node("/my:order/my:date"));
        assertEquals(1, events.size());
        assertEquals(1, changes.size());

        // an action that throws still ends, so the next one is reported
        try
        {
            // Action 1 on the simple element customer throws a ClassCastException out of
            // performAction.
            ctrl.performAction(1, node("/my:order/my:customer"));
            fail();
        } catch (ClassCastException e)
        {
        }
        ctrl.performAction(8, node("/my:order/my:customer"));
        // The failed action reported nothing, and the following delete is reported as usual.
        assertEquals(2, changes.size());

        ctrl.setSchemaText(null);
        // Null text resets the schema to a root with the default name. That reset adds the third
        // event, after one each from the two deletes.
        assertEquals(Languages.getString(1000), ctrl.getSchema().getRootElement().getName());
        assertEquals(3, events.size());
    }
}
