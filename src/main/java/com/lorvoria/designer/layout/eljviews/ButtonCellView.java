/*
 * Provides a table-cell view with no child views that paints only the ButtonUtils image strip for
 * the schema node named by its element's match attribute. setPropertiesFromAttributes resolves
 * that node through SchemaController, and it builds a strip and registers the view as a node
 * listener only for optional or repeating nodes. For any other node it destroys the strip, so both
 * sizes become zero. Every tree-model event rewrites the element's element and match attributes
 * from the node, reads them back and asks the parent for a new layout. The cell's size is fixed to
 * the strip's size, and caret mapping treats the whole cell as a single gap between its start and
 * end offsets.
 */
package com.lorvoria.designer.layout.eljviews;

import com.lorvoria.designer.layout.LayoutEditorPanel;
import com.lorvoria.designer.schema.SchemaController;
import com.lorvoria.designer.schema.model.SchemaNode;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.java2.editor.EditorDocument;
import com.lorvoria.editlive.java2.editor.views.table.TableCellView;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.SizeRequirements;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class ButtonCellView extends TableCellView implements TreeModelListener {

    /**
     * Owns the strip image and its width and height, which the size methods report directly.
     */
    private ButtonUtils buttons;

    private SchemaController schemas;
    private LayoutEditorPanel eventSink;

    /**
     * Set only when a lookup succeeds and never cleared, so refreshFromModel keeps using the last
     * resolved node.
     */
    private SchemaNode matchNode;

    public ButtonCellView(Element e, SchemaController schemas, LayoutEditorPanel eventSink) {
        super(null, e, View.Y_AXIS);
        this.schemas = schemas;
        this.eventSink = eventSink;
        buttons = new ButtonUtils();
    }

    public void setPropertiesFromAttributes() {
        super.setPropertiesFromAttributes();
        AttributeSet atts = getElement().getAttributes();
        String match = (String)atts.getAttribute("match");
        boolean createButtons = false;
        if (match != null) {
            SchemaNode n = schemas.selectByXPath(match);
            if (n != null) {
                matchNode = n;
                // A required, non-repeating node falls through to destroyButtons, which leaves the
                // cell zero by zero.
                if (n.isOptional() || n.isRepeating()) {
                    schemas.addNodeListener(n, this);
                    buttons.createButtons(getContainer(), n);
                    createButtons = true;
                }
            }
        }
        if (!createButtons) {
            buttons.destroyButtons();
        }
    }

    /**
     * Nothing is loaded for the element's content, so the cell consists only of the painted strip.
     */
    protected void loadChildren(ViewFactory f) {

    }

    /**
     * Children are ignored, and minimum, preferred and maximum all equal the strip size, so the
     * cell cannot stretch. With a 98 by 18 strip, X_AXIS reports 98 and Y_AXIS reports 18.
     */
    protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
        if (r == null) {
            r = new SizeRequirements();
        }
        int dim = (axis == X_AXIS) ? buttons.getButtonWidth() : buttons.getButtonHeight();
        r.minimum = dim;
        r.preferred = dim;
        r.maximum = dim;
        r.alignment = 0.5f;
        return r;
    }

    /**
     * This mirrors the major-axis method, so either axis gets the strip size whichever axis is
     * major.
     */
    protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
        if (r == null) {
            r = new SizeRequirements();
        }
        int dim = (axis == X_AXIS) ? buttons.getButtonWidth() : buttons.getButtonHeight();
        r.minimum = dim;
        r.preferred = dim;
        r.maximum = dim;
        r.alignment = 0.5f;
        return r;
    }

    /**
     * Rewrites the element's attributes from matchNode, which is useful after the node has changed
     * in the schema. It does nothing until a node has been resolved.
     */
    private void refreshFromModel() {
        if (matchNode != null) {
            EditorDocument doc = (EditorDocument)getDocument();
            SimpleAttributeSet attrs = new SimpleAttributeSet();
            attrs.addAttribute("element", matchNode.getElementName());
            attrs.addAttribute("match", matchNode.getXPath());
            Collection sigAtts = new LinkedList();
            sigAtts.add("select");
            sigAtts.add("match");

            // events 232 and 233 surround the attribute update
            eventSink.forwardEditEvent(new CommandEvent(this, 232, null, -1));
            doc.setElementAttributes(getElement(), attrs, sigAtts);
            eventSink.forwardEditEvent(new CommandEvent(this, 233, null, -1));

            // The view reads the new attributes back here. Each listener method then calls
            // setPropertiesFromAttributes a second time.
            setPropertiesFromAttributes();

            // A detached view has no parent to notify. Otherwise both axes are flagged, because
            // the strip's width and height may both have changed.
            if (getParent() != null) {
                getParent().preferenceChanged(this, true, true);
            }
        }
    }

    public void paint(Graphics g, Shape shape) {
        Rectangle allocation = getInsideAllocation(shape);
        // The strip is drawn 2 pixels in from the inside allocation's top-left corner.
        g.drawImage(buttons.getButtons(), allocation.x + 2, allocation.y + 2, getContainer());
    }

    public void setParent(View parent) {
        // A view leaving the document stops following the schema.
        if (parent == null) {
            schemas.removeNodeListener(this);
        }
        super.setParent(parent);
    }

    /**
     * All four listener methods do the same refresh, whatever the event type.
     */
    public void treeNodesChanged(TreeModelEvent e) {
        refreshFromModel();
        setPropertiesFromAttributes();
    }

    public void treeNodesInserted(TreeModelEvent e) {
        refreshFromModel();
        setPropertiesFromAttributes();
    }

    public void treeNodesRemoved(TreeModelEvent e) {
        refreshFromModel();
        setPropertiesFromAttributes();
    }

    public void treeStructureChanged(TreeModelEvent e) {
        refreshFromModel();
        setPropertiesFromAttributes();
    }

    /**
     * Any offset from start to end maps to a zero-width rectangle. The end offset sits on the
     * right edge and every other offset sits on the left edge. With bounds x=10 and width=30, the
     * end offset gives x=40 and the start offset gives x=10.
     */
    public Shape modelToView(int pos, Shape a, Position.Bias b) {
        int p0 = getStartOffset();
        int p1 = getEndOffset();
        if (pos >= p0 && pos <= p1) {
            Rectangle r = a.getBounds();
            if (pos == p1) {
                r.x += r.width;
            }
            r.width = 0;
            return r;
        }
        return null;
    }

    public int viewToModel(float x, float y, Shape a, Position.Bias[] b) {
        // a must be a Rectangle, and b must have at least one slot.
        Rectangle alloc = (Rectangle)a;
        // Any x left of the middle maps to the start offset with forward bias.
        if (x < alloc.x + (alloc.width / 2)) {
            b[0] = Position.Bias.Forward;
            return getStartOffset();
        }
        // From the midpoint rightward the result is the end offset with backward bias. With x=10
        // and width=30 the midpoint is 25, so x=24 gives the start offset and x=25 gives the end
        // offset.
        b[0] = Position.Bias.Backward;
        return getEndOffset();
    }

}
