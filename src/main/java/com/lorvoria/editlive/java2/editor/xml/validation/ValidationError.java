package com.lorvoria.editlive.java2.editor.xml.validation;

import java.awt.Color;

import org.w3c.dom.DOMError;
import org.w3c.dom.Node;

public class ValidationError
{

    private static final Color errorColor = new Color(0xffdfdf);
    private static final Color warningColor = new Color(0xffdb72);

    private Node relatedNode;
    private String message;
    private ValidationContext owner;
    private short severity;


    public ValidationError(DOMError error, ValidationContext owner)
    {
        // The caller must ensure getLocation() is non-null; XMLErrorHandler2 checks this and the
        // related node before constructing.
        relatedNode = error.getLocation().getRelatedNode();
        message = error.getMessage();
        this.owner = owner;
        severity = error.getSeverity();
    }


    public Node getRelatedNode()
    {
        return relatedNode;
    }

    // Strips everything up to and including the first colon (the message prefix).
    public String getMessageBody()
    {
        String msg = message;
        if (msg.indexOf(":") >= 0) msg = msg.substring(msg.indexOf(":") + 1);
        return msg;
    }

    public String getTruncatedMessage()
    {
        String text = getMessageBody();
        // Bodies over 100 chars become 99 chars plus an ellipsis, so 100 in total; a 150-char body
        // gives 99 + '…'.
        if (text.length() > 100) text = text.substring(0, 99) + '\u2026';
        return text;
    }

    public Color getSeverityColor()
    {
        switch(severity)
        {
            // Only warnings get the warning colour; errors and fatal errors get the error colour.
            case DOMError.SEVERITY_WARNING:
                return warningColor;
            default:
                return errorColor;
        }
    }

    // Compares against the related node so errors can be looked up by node.
    public boolean equals(Object o)
    {
        return o == relatedNode;
    }

    /**
     * Hashes as the related node does, matching equals; a null node hashes to 0.
     */
    public int hashCode()
    {
        if (relatedNode != null) return relatedNode.hashCode();
        else return 0;
    }
}
