/*
 * Provides a block view drawn with a dashed gray outline that reserves room for a ButtonUtils
 * strip belonging to the schema node named by its element's match attribute.
 * setPropertiesFromAttributes decides whether the strip exists: the node must be optional or
 * repeating, and the last child view must not be a TableRowView. The size methods then add the
 * strip's height below the content or its width beside it, and the layout methods take that space
 * back out of the children's span. paint draws the children in the reduced area, then the outline
 * around the full box, then the strip at its bottom edge. Tree-model events from SchemaController
 * rewrite and re-read the element's attributes in the same way as ButtonCellView.
 */
package com.lorvoria.designer.layout.eljviews;

import com.lorvoria.designer.layout.LayoutEditorPanel;
import com.lorvoria.designer.schema.SchemaController;
import com.lorvoria.designer.schema.model.SchemaNode;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.java2.editor.EditorDocument;
import com.lorvoria.editlive.java2.editor.views.BlockViewBase;
import com.lorvoria.editlive.java2.editor.views.table.TableRowView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.SizeRequirements;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.View;

public class ButtonDivView extends BlockViewBase implements TreeModelListener {

    private SchemaController schemas;
    private LayoutEditorPanel eventSink;

    private SchemaNode matchNode;

    private ButtonUtils buttons;
    /**
     * When true, the strip gets its own band of height at the bottom of the box and is drawn at
     * the left. When false, it takes extra width and is drawn at the bottom right.
     */
    private boolean buttonsOnTop = true;

    public ButtonDivView(Element e, Object initArgs) {
        super(e, View.Y_AXIS);
        // initArgs must be an Object[] holding the SchemaController at 0 and the
        // LayoutEditorPanel at 1, or the casts throw.
        Object[] args = (Object[])initArgs;
        this.schemas = (SchemaController)args[0];
        this.eventSink = (LayoutEditorPanel)args[1];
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
                if (n.isOptional() || n.isRepeating()) {
                    schemas.addNodeListener(n, this);
                    buttonsOnTop = true;
                    // If the last child is a table row, no strip is built here and destroyButtons
                    // sets its size to zero.
                    boolean containsTable = false;
                    if (getViewCount() > 0) {
                        View last = getView(getViewCount() - 1);
                        if (last instanceof TableRowView) {
                            containsTable = true;
                        }
                    }
                    if (!containsTable) {
                        buttons.createButtons(getContainer(), n);
                        createButtons = true;
                    }
                }
            }
        }
        if (!createButtons) {
            buttons.destroyButtons();
        }
    }

    /**
     * Example with buttonsOnTop on a 98 by 18 strip: a Y_AXIS preferred size of 100 becomes 118,
     * while an X_AXIS preferred size of 50 becomes max(50, 98) = 98. A missing strip adds zero.
     */
    protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
        SizeRequirements superSR = super.calculateMajorAxisRequirements(axis, r);
        if (axis == Y_AXIS) {
            if (buttonsOnTop) {
                superSR.minimum += buttons.getButtonHeight();
                superSR.preferred += buttons.getButtonHeight();
                superSR.maximum += buttons.getButtonHeight();
            } else {
                superSR.minimum = Math.max(superSR.minimum, buttons.getButtonHeight());
                superSR.preferred = Math.max(superSR.preferred, buttons.getButtonHeight());
                superSR.maximum = Math.max(superSR.maximum, buttons.getButtonHeight());
            }
        } else {
            if (buttonsOnTop) {
                superSR.minimum = Math.max(superSR.minimum, buttons.getButtonWidth());
                superSR.preferred = Math.max(superSR.preferred, buttons.getButtonWidth());
                superSR.maximum = Math.max(superSR.maximum, buttons.getButtonWidth());
            } else {
                superSR.minimum += buttons.getButtonWidth();
                superSR.preferred += buttons.getButtonWidth();
                superSR.maximum += buttons.getButtonWidth();
            }
        }
        return superSR;
    }

    /**
     * This uses the same rules as the major-axis method, so the answer does not depend on which
     * axis the base class treats as major.
     */
    protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
        SizeRequirements superSR = super.calculateMinorAxisRequirements(axis, r);
        if (axis == Y_AXIS) {
            if (buttonsOnTop) {
                superSR.minimum += buttons.getButtonHeight();
                superSR.preferred += buttons.getButtonHeight();
                superSR.maximum += buttons.getButtonHeight();
            } else {
                superSR.minimum = Math.max(superSR.minimum, buttons.getButtonHeight());
                superSR.preferred = Math.max(superSR.preferred, buttons.getButtonHeight());
                superSR.maximum = Math.max(superSR.maximum, buttons.getButtonHeight());
            }
        } else {
            if (buttonsOnTop) {
                superSR.minimum = Math.max(superSR.minimum, buttons.getButtonWidth());
                superSR.preferred = Math.max(superSR.preferred, buttons.getButtonWidth());
                superSR.maximum = Math.max(superSR.maximum, buttons.getButtonWidth());
            } else {
                superSR.minimum += buttons.getButtonWidth();
                superSR.preferred += buttons.getButtonWidth();
                superSR.maximum += buttons.getButtonWidth();
            }
        }
        return superSR;
    }

    /**
     * The view is built on Y_AXIS, so this is the vertical span. Children are laid out above the
     * strip band, and a target of 118 with an 18-pixel strip leaves them 100.
     */
    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        int adjustedSpan = targetSpan;
        if (buttonsOnTop) {
            adjustedSpan -= buttons.getButtonHeight();
        }
        super.layoutMajorAxis(adjustedSpan, axis, offsets, spans);
    }

    /**
     * The horizontal span shrinks only when the strip sits beside the content.
     */
    protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        int adjustedSpan = targetSpan;
        if (!buttonsOnTop) {
            adjustedSpan -= buttons.getButtonWidth();
        }
        super.layoutMinorAxis(adjustedSpan, axis, offsets, spans);
    }

    public void paint(Graphics g, Shape s) {
        Rectangle allocation = null;
        // When s is a Rectangle, the shrink below changes s itself, which is the shape super.paint
        // receives. Adding the size back afterwards makes the outline and strip use the full box.
        if (s instanceof Rectangle) {
            allocation = (Rectangle)s;
        } else {
            allocation = s.getBounds();
        }
        if (buttonsOnTop) {
            allocation.height -= buttons.getButtonHeight();
        } else {
            allocation.width -= buttons.getButtonWidth();
        }
        super.paint(g, s);
        if (buttonsOnTop) {
            allocation.height += buttons.getButtonHeight();
        } else {
            allocation.width += buttons.getButtonWidth();
        }
        g.setColor(Color.gray);
        Graphics2D g2d = (Graphics2D)g;
        Stroke currentStroke = g2d.getStroke();
        // Draws a 1-pixel dashed line, 3 pixels on and 3 off. The previous stroke is restored
        // after the outline so later painting is not dashed.
        float[] pieces = new float[] { 3.0f, 3.0f };
        BasicStroke newStroke = new BasicStroke(1.0f,
                BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 0.0f, pieces, 0.0f);
        g2d.setStroke(newStroke);
        g.drawRect(allocation.x, allocation.y, allocation.width, allocation.height);
        g2d.setStroke(currentStroke);
        // The strip is only drawn once it has been built with a positive size. createButtons then
        // rebuilds it only if the node's name or flags have changed. buttons becomes non-null only
        // after matchNode is assigned, so the call always gets a node.
        if (buttons.getButtonWidth() > 0 && buttons.getButtonHeight() > 0 && buttons.getButtons() != null) {
            buttons.createButtons(getContainer(), matchNode);
            if (buttons.getButtons() != null) {
                // Puts the strip flush with the bottom edge. With y=0, height=118 and an 18-pixel
                // strip, it starts at y=100.
                int yOffset = allocation.y + allocation.height - buttons.getButtonHeight();
                if (buttonsOnTop) {
                    g.drawImage(buttons.getButtons(), allocation.x, yOffset, getContainer());
                } else {
                    g.drawImage(buttons.getButtons(), allocation.x + allocation.width - buttons.getButtonWidth(), yOffset, getContainer());
                }

            }
        }
    }

    private void refreshFromModel() {
        // As in ButtonCellView, this rewrites the element and match attributes from the last
        // resolved node, reads them back and asks the parent for a new layout on both axes.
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

            setPropertiesFromAttributes();

            if (getParent() != null) {
                getParent().preferenceChanged(this, true, true);
            }
        }
    }

    public void setParent(View parent) {
        // A view leaving the document stops following the schema.
        if (parent == null) {
            schemas.removeNodeListener(this);
        }
        super.setParent(parent);
    }

    /**
     * Every tree-model event, whatever its type, triggers the same refresh.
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
}
