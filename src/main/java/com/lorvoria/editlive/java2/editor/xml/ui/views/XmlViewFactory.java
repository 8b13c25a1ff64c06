package com.lorvoria.editlive.java2.editor.xml.ui.views;

import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.EditorKitBase;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

/**
 * Creates the views of the XML pane's rendering: the editor's views, and the views registered for
 * the pane's own tags (such as "xpath", registered by XmlPane); an eljbutton is a push button and
 * an editable value (a span with contenteditable="true") a text field.
 */
public class XmlViewFactory extends EditorKitBase.EditorViewFactory
{
    private final EditorCommandHandler commandHandler;

    public XmlViewFactory(EditorCommandHandler commandHandler)
    {
        super(commandHandler);
        this.commandHandler = commandHandler;
    }

    public View create(Element elem)
    {
        AttributeSet attrs = elem.getAttributes();
        Object name = attrs.getAttribute(AttributeSet.NameAttribute);
        AttributeSet span = (AttributeSet) attrs.getAttribute(HTML.Tag.SPAN);
        if (name != null && "eljbutton".equals(name.toString()))
        {
            return new ButtonView(elem);
        }
        if (name == HTML.Tag.CONTENT && span != null && "true".equals(span.getAttribute("contenteditable")))
        {
            return new FieldView(elem);
        }
        return super.create(elem);
    }

    /** An attribute the parser may have stored under its HTML.Attribute key. */
    static String getAttribute(AttributeSet attrs, HTML.Attribute key)
    {
        Object value = attrs.getAttribute(key);
        if (value == null) value = attrs.getAttribute(key.toString());
        return value == null ? null : value.toString();
    }

    /**
     * The insert and remove buttons of the view: a click makes the button's node current and sends
     * the command of its action (xmlRemove 202, xmlInsertAfter 201, xmlAddAttribute 225,
     * xmlInsertAtCurrent 203) with the button's value.
     */
    class ButtonView extends ComponentView implements ActionListener
    {
        ButtonView(Element elem)
        {
            super(elem);
        }

        protected Component createComponent()
        {
            AttributeSet attrs = getElement().getAttributes();
            String text = getAttribute(attrs, HTML.Attribute.TEXT);
            JButton button = new JButton(text == null || text.equals("") ? "x" : text);
            button.putClientProperty("ephoxid", attrs.getAttribute("ephoxid"));
            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            button.setMargin(new java.awt.Insets(0, 2, 0, 2));
            button.addActionListener(this);
            return button;
        }

        public void actionPerformed(ActionEvent e)
        {
            AttributeSet attrs = getElement().getAttributes();
            String id = (String) attrs.getAttribute("ephoxid");
            String action = getAttribute(attrs, HTML.Attribute.ACTION);
            String value = getAttribute(attrs, HTML.Attribute.VALUE);
            int command = "xmlRemove".equals(action) ? 202 : "xmlInsertAfter".equals(action) ? 201
                : "xmlAddAttribute".equals(action) ? 225 : "xmlInsertAtCurrent".equals(action) ? 203 : -1;
            if (command < 0) return;
            commandHandler.dispatchCommandEvent(new CommandEvent(this, 207, id, -1));
            commandHandler.dispatchCommandEvent(new CommandEvent(this, 208, id, 0));
            commandHandler.dispatchCommandEvent(new CommandEvent(this, command, command == 202 ? id : value, -1));
        }
    }

    /**
     * A value edited in place: every change is sent as command 85 from the view's element, whose
     * ephoxid names the node; focus makes the node current and the field the target of cut, copy
     * and paste (224).
     */
    class FieldView extends ComponentView implements DocumentListener
    {
        private JTextField field;

        FieldView(Element elem)
        {
            super(elem);
        }

        protected Component createComponent()
        {
            Element elem = getElement();
            String text = "";
            try
            {
                text = elem.getDocument().getText(elem.getStartOffset(), elem.getEndOffset() - elem.getStartOffset());
            }
            catch (Exception e)
            {
            }
            // An empty value is shown by MarkerDisplay as a no-break space.
            if (text.equals("\u00a0")) text = "";
            field = new JTextField(text, Math.max(text.length(), 2));
            field.setBorder(new FieldBorder());
            field.setMaximumSize(field.getPreferredSize());
            // An error highlight painted behind the field shows through it.
            field.setOpaque(false);
            field.putClientProperty("ephoxid", elem.getAttributes().getAttribute("ephoxid"));
            field.getDocument().addDocumentListener(this);
            field.addFocusListener(new FocusAdapter() {
                public void focusGained(FocusEvent e)
                {
                    commandHandler.dispatchCommandEvent(new CommandEvent(field, 224, field, -1));
                    commandHandler.dispatchCommandEvent(new CommandEvent(field, 207, field.getClientProperty("ephoxid"), -1));
                }
            });
            return field;
        }

        public void insertUpdate(DocumentEvent e)
        {
            changedUpdate(e);
        }

        public void removeUpdate(DocumentEvent e)
        {
            changedUpdate(e);
        }

        public void changedUpdate(DocumentEvent e)
        {
            commandHandler.dispatchCommandEvent(new CommandEvent(getElement(), 85, field.getText(), -1));
        }
    }
}
