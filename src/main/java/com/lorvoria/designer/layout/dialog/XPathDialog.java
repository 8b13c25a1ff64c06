/*
 * A dialog for typing one XPath expression, checked as it is edited. Every change to the text
 * area's document runs validateExpression. That method rejects line breaks and empty text, and
 * otherwise compiles the text with Jaxen, reporting the outcome through the inherited setMessage
 * (null when it compiles). The reference button inserts, at the caret, the XPath of a schema
 * element chosen through the SchemaController. OK and Cancel (or Escape) set accepted and dispose
 * the dialog; afterwards getResult returns the text only when accepted.
 */
package com.lorvoria.designer.layout.dialog;

import com.lorvoria.designer.AbstractPlatform;
import com.lorvoria.designer.schema.SchemaController;
import com.lorvoria.designer.xpath.ErrorMessageDialog;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jaxen.JaxenException;

/**
 * Implement a dialog window which allows a user to define an XPath expression
 */
public class XPathDialog extends ErrorMessageDialog implements DocumentListener
{
    /**
     * Holds the expression; this dialog is the listener on its document.
     */
    private JTextArea textArea;
    /**
     * Set only by the OK and Cancel listeners; it stays false if the window is closed any other
     * way.
     */
    private boolean accepted = false;
    private SchemaController schema;

    /**
     * @param parent the owner of this dialog
     * @param startValue the initial value to display
     */
    public XPathDialog(AbstractPlatform platformSpecifics, Frame parent, SchemaController schema, String startValue)
    {
        super(parent, Languages.getString(1122), true);
        this.schema = schema;
        buildUi(platformSpecifics, startValue);
    }

    /**
     * Create the user interface
     *
     * @param platformSpecifics provide the platform specific arrangement of buttons
     * @param startValue the initial value in the box
     */
    private void buildUi(AbstractPlatform platformSpecifics, String startValue)
    {
        JLabel label = new JLabel(Languages.getString(1124));

        textArea = new JTextArea(15, 60);
        // The start text is set before the listener is added, so it triggers no validation; the
        // explicit validateExpression call at the end of buildUi covers it.
        textArea.setText(startValue);
        textArea.setWrapStyleWord(true);
        // Wrapping keeps a long expression visible without a horizontal scrollbar.
        textArea.setLineWrap(true);
        textArea.getDocument().addDocumentListener(this);
        JScrollPane scroller = new JScrollPane(textArea,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        JButton referenceButton = new JButton(Languages.getString(1125));
        referenceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              insertReference();
            }
        });

        JButton ok = new JButton(Languages.getString(200));
        JButton cancel = new JButton(Languages.getString(29));
        UIUtils.setButtonPrefSize(ok, cancel);

        ActionListener cancelActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent)
            {
                accepted = false;
                dispose();
            }
        };
        cancel.addActionListener(cancelActionListener);
        // Escape runs the same listener as Cancel, so both leave accepted false.
        UIUtils.registerEscape(this, cancelActionListener);
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                accepted = true;
                dispose();
            }
        });

        // The platform object decides how OK and Cancel are arranged in this panel.
        JPanel buttons = platformSpecifics.buttonPanel(ok, cancel);

        getContentComponent().setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        // The label and the scroller each fill a whole row; the reference button and the button
        // panel then share the last row, anchored left and right.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets.left = 20;
        gridBagConstraints.insets.bottom = 4;
        getContentComponent().add(label, gridBagConstraints);

        gridBagConstraints.weightx = 1;
        // Only the text area grows when the dialog is resized.
        gridBagConstraints.weighty = 1;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets.bottom = 12;
        gridBagConstraints.insets.right = 20;
        getContentComponent().add(scroller, gridBagConstraints);

        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.insets.bottom = 20;
        gridBagConstraints.insets.right = 0;
        getContentComponent().add(referenceButton, gridBagConstraints);

        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets.left = 0;
        gridBagConstraints.insets.right = 20;
        getContentComponent().add(buttons, gridBagConstraints);

        ok.setDefaultCapable(true);
        getRootPane().setDefaultButton(ok);

        pack();

        UIUtils.positionDialog(this);

        // Validates the start value, so a message shows before the user types.
        validateExpression();
    }

    /**
     * Insert a schema reference into the text
     */
    protected void insertReference()
    {
        // If selectSimpleElement returns null, nothing is inserted.
        com.lorvoria.designer.schema.model.SchemaNode node = schema.selectSimpleElement(this);
        // Inserting at the caret fires insertUpdate, which revalidates the new text.
        if (node != null) textArea.insert(node.getXPath(), textArea.getCaretPosition());
    }

    /**
     * Use this method to obtain the result, null if no value has been
     * accepted
     *
     * @return the xpath expression
     */
    public String getResult()
    {
        // Null after Cancel, Escape or any close without OK; otherwise the text as shown.
        if(accepted)
            return textArea.getText();
        else
            return null;
    }

    /**
     * Deal with changes to document
     *
     * @param e the document event
     * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
     */
    public void changedUpdate(DocumentEvent e)
    {
        // All three DocumentListener callbacks just revalidate, so any edit updates the message.
        validateExpression();
    }

    public void insertUpdate(DocumentEvent e)
    {
        validateExpression();
    }

    public void removeUpdate(DocumentEvent e)
    {
        validateExpression();
    }

    private void validateExpression()
    {
        String text = textArea.getText();
        // Line breaks are rejected first, even in an otherwise valid expression; empty text is
        // checked next, and only then is the text compiled.
        if(text.indexOf('\n') >= 0)
            setMessage(Languages.getString(1126));
        else if(text.length() == 0)
            setMessage(Languages.getString(1127));
        else
        {
            try{
                // Constructing the DOMXPath compiles the expression; the object is discarded, and
                // only whether the constructor throws matters.
                new org.jaxen.dom.DOMXPath(text);
                setMessage(null);
            } catch(JaxenException ex) {
                // A JaxenException supplies its own message; any other exception gets a generic
                // text.
                setMessage(ex.getMessage());
            } catch (Exception e) {
                setMessage(Languages.getString(1123));
            }
        }
    }
}
