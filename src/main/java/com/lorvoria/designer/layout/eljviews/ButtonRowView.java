/*
 * Provides a table-row view that loads its ordinary cells first and then, when the row's parent
 * element carries the contextchange tag, appends one ButtonCellView built on that parent element.
 * The extra cell shares this row's SchemaController and LayoutEditorPanel, which come in as an
 * Object[] pair in the same order ButtonDivView uses.
 */
package com.lorvoria.designer.layout.eljviews;

import com.lorvoria.designer.layout.LayoutEditorPanel;
import com.lorvoria.designer.schema.SchemaController;
import com.lorvoria.editlive.java2.editor.html.EditorFlags;
import com.lorvoria.editlive.java2.editor.views.table.TableRowView;

import java.util.LinkedList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class ButtonRowView extends TableRowView {

    private SchemaController schemas;
    private LayoutEditorPanel eventSink;

    public ButtonRowView(Element e, Object initArgs) {
        super(e, View.X_AXIS);
        Object[] args = (Object[])initArgs;
        this.schemas = (SchemaController)args[0];
        this.eventSink = (LayoutEditorPanel)args[1];
    }

    protected void loadChildren(ViewFactory f) {
        super.loadChildren(f);
        // The row's own element is offered last, for the button cell of an enclosing contextchange.
        List cell = new LinkedList();
        if (loadCell(f, getElement(), cell)) {
            // Inserting at getViewCount() with zero removals appends the button cell after all the
            // existing cells.
            replace(getViewCount(), 0, (View[])cell.toArray(new View[cell.size()]));
        }
    }

    /**
     * Any element other than the row's own is handed to the base class unchanged. The row's own
     * element never reaches super.loadCell, and it adds a cell only in the contextchange case.
     */
    protected boolean loadCell(ViewFactory f, Element elem, List addTo) {
        boolean added = elem != getElement() && super.loadCell(f, elem, addTo);
        if (elem == getElement()) {
            // a "contextchange" parent element gets an extra button cell
            Element parentElement = getElement().getParentElement();
            if (parentElement != null) {
                AttributeSet atts = parentElement.getAttributes();
                // The tag is compared by identity with the object that EditorFlags.getTag returns.
                if (atts.getAttribute(AttributeSet.NameAttribute) == EditorFlags.getTag("contextchange", true)) {
                    added = true;
                    addTo.add(new ButtonCellView(parentElement, schemas, eventSink));
                }
            }
        }
        return added;
    }

}
