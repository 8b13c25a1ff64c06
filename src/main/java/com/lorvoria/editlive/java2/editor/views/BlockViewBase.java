package com.lorvoria.editlive.java2.editor.views;

import com.lorvoria.editlive.java2.editor.views.table.TableCellDelegate;

import javax.swing.text.Element;
import javax.swing.text.html.BlockView;

/**
 * The editor's block box: an HTML block view that can hand its spacing and its block selection
 * to a delegate. The delegate may be null and may be set after construction, since subclasses
 * create it once their own fields are set.
 */
public class BlockViewBase extends BlockView {
    private TableCellDelegate delegate;

    public BlockViewBase(Element elem, int axis) {
        this(elem, axis, null);
    }

    public BlockViewBase(Element elem, int axis, TableCellDelegate delegate) {
        super(elem, axis);
        this.delegate = delegate;
    }

    public void setDelegate(TableCellDelegate delegate) {
        this.delegate = delegate;
    }

    public TableCellDelegate getDelegate() {
        return delegate;
    }

    public void setPropertiesFromAttributes() {
        super.setPropertiesFromAttributes();
    }
}
