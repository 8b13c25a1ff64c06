package com.lorvoria.editlive.java2.editor.views.table;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.caret.TableCaret;
import com.lorvoria.editlive.java2.editor.geometry.TableGeometry;
import com.lorvoria.editlive.java2.editor.markup.CellWidth;
import com.lorvoria.editlive.java2.editor.views.BlockViewBase;
import com.lorvoria.editlive.java2.editor.views.SplitTableView;
import com.lorvoria.editlive.java2.editor.views.ViewNavigation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.JTextPane;
import javax.swing.SizeRequirements;
import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * View for a table cell.
 */
public class TableCellView extends BlockViewBase {
    
    private Element element;
    
    private int gridColumn = -1;
    private int colIndex = -1;

    /** The table containing this cell. */
    private TableView table = null;

    /** A pointer to the cell spacing value for the table. */
    int cellSpacing = 0;

    /** A pointer to the cell padding value for the table. */
    int cellPadding = 0;
    
    /** The extra span being added as padding for proper table row layout. */
    private float extraSpan = 0;

    /**
     * The vertical alignment of the cell contents, one of
     * <code>SwingConstants.CENTER</code>, <code>TOP</code> or
     * <code>BOTTOM</code>. Default is <code>CENTER</code>.
     */
    private int verticalAlign = SwingConstants.CENTER;
    
    private Color background = null;
    
    private Rectangle tempRect = new Rectangle();
    
    private CellWidth width;
    
    public TableCellView(EditorCommandHandler commandHandler, Element elem, int axis) {
        super(elem, axis, null);
        element = elem;
        setDelegate(new TableCellDelegate(commandHandler, element, this));
    }
    
    public void setPropertiesFromAttributes() {
        super.setPropertiesFromAttributes();
        
        // Only a grandparent view that is a TableView counts as the containing table. Otherwise
        // table is null and updateInsets treats the cell as lying on the table's edges.
        if (getParent() != null && getParent().getParent() instanceof TableView) {
            table = (TableView)getParent().getParent();
        } else {
            table = null;
        }

        cellSpacing = 0;
        Object size = table != null ? table.getElement().getAttributes().getAttribute(HTML.Attribute.CELLSPACING) : null;
        if(size != null) {
            try {
                // The value is parsed as a float and truncated, so "2.7" gives 2. An unparsable
                // value leaves the spacing at 0.
                cellSpacing = (int)Float.parseFloat(size.toString());
            } catch(NumberFormatException e) {}
        }
        
        size = element.getAttributes().getAttribute(HTML.Attribute.CELLPADDING);
        if(size != null) {
            try {
                cellPadding = (int)Float.parseFloat(size.toString());
            } catch(NumberFormatException e) {}
        }

        // Lookup order is CSS vertical-align, then the cell's valign, then the parent element's
        // valign. Any value other than top or bottom centres the contents.
        Object cssAlign = getElement().getAttributes().getAttribute(CSS.Attribute.VERTICAL_ALIGN);
        String align = cssAlign != null ? cssAlign.toString() : null;
        if(align == null)
            align = (String)getElement().getAttributes().getAttribute(HTML.Attribute.VALIGN);
        if(align == null)
            align = (String)getElement().getParentElement().getAttributes().getAttribute(HTML.Attribute.VALIGN);

        if(align == null || align.equals("middle")) {
            verticalAlign = SwingConstants.CENTER;
        } else if(align.equals("bottom")) {
            verticalAlign = SwingConstants.BOTTOM;
        } else if(align.equals("top")) {
            verticalAlign = SwingConstants.TOP;
        } else 
            verticalAlign = SwingConstants.CENTER;
        
        width = CellWidth.parse(getAttributes().getAttribute(CSS.Attribute.WIDTH));
        
        StyleSheet ss = ((HTMLDocument)getDocument()).getStyleSheet();
        background = ss.getBackground(getAttributes());
        // This runs last because it reads cellSpacing and table, which are set above.
        updateInsets();
    }
    
    public void refreshLayout() {
        // The delegate is refreshed before notifying the parent, so the new requirements see its
        // current insets.
        getDelegate().refresh();
        super.preferenceChanged(null, true, true);
    }

    public void setGridColumn(int index) {
        gridColumn = index;
    }

    public int getGridColumn() {
        return gridColumn;
    }

    public void setColIndex(int index) {
        colIndex = index;
    }


    /*=================
     *  LAYOUT METHODS
     *=================*/

    /**
     * Lays out the children in the allocated span less the extra span, then
     * shifts them to honour the vertical alignment of the cell.
     */
    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        
        // The children share only the span left after the split table extra. For example, a target
        // of 100 with an extraSpan of 20 leaves 80; children totalling 50 are shifted by 15 when
        // centred, 30 when bottom aligned, and 0 when top aligned.
        int adjustedTarget = (int) (targetSpan - extraSpan);
        
        super.layoutMajorAxis(adjustedTarget, axis, offsets, spans);

        int total = 0;
        int n = spans.length;
        for (int i = 0; i < n; i++) {
            total += spans[i];
        }

        int adjust = 0;

        if((total < adjustedTarget)) {
            if (verticalAlign == SwingConstants.CENTER) {
                // Adjust the allocations so that they are centered within
                // the span allocated by the superview.
                adjust = (adjustedTarget - total) / 2;
            } else if (verticalAlign == SwingConstants.BOTTOM) {
                // Adjust the allocations so that they are bottom aligned
                // within the span allocated by the superview.
                adjust = adjustedTarget - total;
            }
        }
        
        if (adjust != 0) {
            for (int i = 0; i < n; i++) {
                offsets[i] += adjust;
            }
        }
    }

    /**
     * Adds the extra top or bottom span needed by split tables among the
     * children to the requirements along the major axis.
     *
     * @param axis the axis we are doing the layout for.
     * @param requirements the SizeRequirements to be updated for this
     *   axis.
     * @return the updated SizeRequirements.
     */
    protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements requirements) {
        updateInsets();
        SizeRequirements updSR = super.calculateMajorAxisRequirements(axis, requirements);

        float topExtra = 0;
        float bottomExtra = 0;
        int topSplit = 0;
        int bottomSplit = 0;
        
        int n = getViewCount();
        // Each child uses up the extra space still owed by earlier split tables. For example, a
        // top extra of 30 followed by a child of preferred span 20 leaves 10; a further child of
        // 15 brings it to 0 and resets the split count.
        for (int i = 0; i < n; i++) {
            View v = getView(i);
            float preferredSpan = v.getPreferredSpan(axis);
            
            topExtra = Math.max(0, topExtra - preferredSpan);
            bottomExtra = Math.max(0, bottomExtra - preferredSpan);

            if (topExtra == 0) {
                topSplit = 0;
            }
            
            if (bottomExtra == 0) {
                bottomSplit = 0;
            }

            
            if (v instanceof SplitTableView) {
                SplitTableView tv = (SplitTableView)v;
                topExtra = Math.max(topExtra, tv.getTopExtra());
                topSplit += tv.getTopSplit();
                bottomExtra = Math.max(bottomExtra, tv.getBottomExtra());
                bottomSplit += tv.getBottomSplit();                
            }
        }

        // The top extra is used only when some top split is still pending and it exceeds the
        // bottom extra. Otherwise the bottom extra applies if a bottom split is pending. The
        // chosen amount, or 0 with no split pending, is stored in extraSpan, which
        // layoutMajorAxis subtracts again.
        extraSpan = 0;
        if ((topSplit > 0) && (topExtra > bottomExtra)) {
            extraSpan = topExtra;
            updSR.minimum += topExtra;
            updSR.preferred += topExtra;
        } else if (bottomSplit > 0) {
            extraSpan = bottomExtra;
            updSR.minimum += bottomExtra;
            updSR.preferred += bottomExtra;
        }
        
        // An unbounded maximum lets the cell stretch to the full height of its row.
        updSR.maximum = Integer.MAX_VALUE;

        return updSR;
    }

    protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements requirements) {
        updateInsets();
        SizeRequirements updSR = super.calculateMinorAxisRequirements(axis, requirements);

        // Leave a little room around the cell contents.
        updSR.preferred += 2;

        if((width != null) && !width.isRelative()) {
            // A fixed width sets the span, but never below the minimum.
            updSR.maximum = (int)Math.max(updSR.minimum, width.getValue());
            updSR.preferred = updSR.maximum;
        } else {
            // The addition is done in long so that a maximum already at Integer.MAX_VALUE is
            // clamped there instead of wrapping to a negative value.
            updSR.maximum = (int) Math.min(Integer.MAX_VALUE, updSR.maximum + 2L);
        }

        return updSR;
    }


    /**
     * Update the insets of the cell from the cell spacing of the table,
     * halving the spacing on sides shared with other cells.
     */
    protected void updateInsets() {
        int cellLeftSpacing = cellSpacing;
        int cellRightSpacing = cellSpacing;
        int cellTopSpacing = cellSpacing;
        int cellBottomSpacing = cellSpacing;
        
        // The index checked here is the one the row uses to look up the table's column spans and
        // offsets. Spacing is halved with integer division, so a spacing of 5 becomes 2 on halved
        // sides.
        if(getGridColumn() != 0) {
            cellLeftSpacing /= 2;
        }
        if(table != null && table.getColumnSpans() != null && getGridColumn() < table.getColumnSpans().length-1) {
            cellRightSpacing /= 2;
        }
        
        if(table != null && table.getRow(0) != this.getParent()) {
            cellTopSpacing /= 2;
        }
        if(table != null && table.getRow(table.getRowCount()-1) != this.getParent()) {
            cellBottomSpacing /= 2;
        }
        
        // The delegate may add its own amounts to the spacing, so the view's insets are read back
        // from it after the refresh.
        Insets insets = new Insets(cellTopSpacing, cellLeftSpacing, cellBottomSpacing, cellRightSpacing);
        getDelegate().setSpacing(insets);
        getDelegate().refresh();
        insets = getDelegate().getInsets();
        setInsets((short)insets.top, (short)insets.left, (short)insets.bottom, (short)insets.right);
    }
    
    public void paint(Graphics g, Shape allocation) {
        Rectangle alloc = allocation instanceof Rectangle ? (Rectangle)allocation : allocation.getBounds();
        final int n = getViewCount();
        int x = alloc.x + getLeftInset();
        int y = alloc.y + getTopInset();
        Rectangle clip = g.getClipBounds();
        
        // The whole allocation, including the insets, is filled before the children so that they
        // paint on top.
        if(background != null) {
            g.setColor(background);
            ((Graphics2D)g).fill(allocation);
        }
        // The CSS border (the table's border attribute, the cell's style, the gridlines rule) is
        // painted by the box painter as BlockView does, inside the cell spacing of the insets.
        StyleSheet.BoxPainter painter = ((HTMLDocument)getDocument()).getStyleSheet().getBoxPainter(getAttributes());
        int left = getLeftInset() - (int)painter.getInset(LEFT, this), top = getTopInset() - (int)painter.getInset(TOP, this);
        painter.paint(g, alloc.x + left, alloc.y + top, alloc.width - left - getRightInset() + (int)painter.getInset(RIGHT, this),
                alloc.height - top - getBottomInset() + (int)painter.getInset(BOTTOM, this), this);
        
        for (int i = 0; i < n; i++) {
            View v = getView(i);
            tempRect.x = x + getOffset(X_AXIS, i);
            tempRect.y = y + getOffset(Y_AXIS, i);
            tempRect.width = getSpan(X_AXIS, i);
            tempRect.height = getSpan(Y_AXIS, i);
            if (tempRect.intersects(clip)) {
                paintChild(g, tempRect, i);
            } else if (v instanceof SplitTableView) {
                // Split tables with extra span are painted even when outside the clip.
                SplitTableView tv = (SplitTableView)v;
                
                if(tv.getTopExtra() > 0 || tv.getBottomExtra() > 0) {
                    // This covers a split table with extra span lying outside the clip: it is
                    // painted only when its bottom edge lies above the bottom of the clip.
                    if(tempRect.y + tempRect.height < clip.y + clip.height) {
                        paintChild(g, tempRect, i);   
                    }
                }
            }
        }
        
        // Paint the selection decoration for this cell.
        getDelegate().paintSelection(g, allocation);
      
        if(((JTextPane)getContainer()).getCaret() instanceof TableCaret && 
                ((TableCaret)((JTextPane)getContainer()).getCaret()).isCellSelected(element)) {
            Graphics2D g2 = (Graphics2D)g;
            Stroke str = g2.getStroke();
            // The selected cell gets a 3 pixel outline in the caret colour. The previous stroke is
            // restored so that later painting is unaffected.
            g2.setStroke(new BasicStroke(3));
            g2.setColor(((JTextPane)this.getContainer()).getCaretColor());
            g2.draw(allocation);
            g2.setStroke(str);
        }
    }


    /**
     * A positive weight makes the cell resizable along both axes.
     */
    public int getResizeWeight(int axis) {
        return 1;
    }

    public int getNextVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet) throws BadLocationException {
        int start = getStartOffset();
        
        int nextPos = ViewNavigation.getNextVisualPosition(this, pos, b, a, direction, biasRet);
        
        // This applies only when moving north leaves the cell start or moving south finds no
        // position. The caret then jumps to the cell directly above or below in the table grid. If
        // no such cell exists, the position found by ViewNavigation is kept.
        if(direction == SwingConstants.NORTH && nextPos < start || 
           direction == SwingConstants.SOUTH && nextPos == -1) {
            Element tableElement = getElement();
            // The comparison is by identity, which holds because HTML.Tag values are shared
            // constants. The walk stops at the nearest enclosing table element.
            while(tableElement != null && tableElement.getAttributes().getAttribute(AttributeSet.NameAttribute) != HTML.Tag.TABLE) {
                tableElement = tableElement.getParentElement();
            }
            
            if(tableElement != null) {
                TableGeometry tg = new TableGeometry(tableElement);
                Rectangle cellLoc = tg.getCellBounds(getElement());
                
                int row = direction == SwingConstants.NORTH ? -1 : 1;
                // In TableGeometry the bounds give the column as x and the row as y.
                Element elm = tg.getCellAt(cellLoc.y+row, cellLoc.x);
                if(elm != null) {
                    nextPos = elm.getStartOffset();
                }
            }
        }
        return nextPos;
    }
}
