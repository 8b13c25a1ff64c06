package com.lorvoria.editlive.java2.editor.xml.ui.views;

import java.awt.Component;
import java.awt.Shape;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;

/**
 * Shows the value of a live XPath field (an xpath element of the view). XPathManager writes the
 * result of the field's expression into the element's value attribute.
 */
public class XPathView extends ComponentView
{
    private JLabel label;

    public XPathView(Element elem, Object initArg)
    {
        super(elem);
    }

    protected Component createComponent()
    {
        label = new JLabel(getValue());
        label.putClientProperty("ephoxid", getElement().getAttributes().getAttribute("ephoxid"));
        return label;
    }

    public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f)
    {
        if (label != null) label.setText(getValue());
        super.changedUpdate(e, a, f);
    }

    private String getValue()
    {
        Object value = getElement().getAttributes().getAttribute(HTML.Attribute.VALUE);
        return (value == null ? "" : value.toString());
    }
}
