/*
 * Asks the user for an XPath through XPathDialog. insertValueOf turns the chosen expression into a
 * self-closing XSL value-of element and makes it the editor bean's whole content, while
 * selectXPath only shows the dialog and returns its result. The earlier expression is passed in as
 * a parameter.
 */
package com.lorvoria.designer.layout.dialogs;

import com.lorvoria.designer.AbstractPlatform;
import com.lorvoria.designer.layout.dialog.XPathDialog;
import com.lorvoria.designer.schema.SchemaController;
import com.lorvoria.editlive.EditLiveBean;
import com.lorvoria.editlive.common.EditorCommandHandler;

import java.awt.Frame;

public class ValueOfSelector {

    /**
     * Both methods are static, so the private constructor keeps the class from being instantiated.
     */
    private ValueOfSelector() {}

    /**
     * Selects a value-of command from an XPath, and installs this into editLiveBean.
     * @return false if no XPath was chosen.
     */
    public static boolean insertValueOf(AbstractPlatform platform, Frame owner, EditLiveBean editLiveBean,
                                        SchemaController schemaController) {
        // The dialog is opened with an empty earlier expression here.
        String selectedXPath = selectXPath(platform, owner, schemaController, "");
        if (selectedXPath != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("<value-of xmlns=\"");
            sb.append("http://www.w3.org/1999/XSL/Transform");
            sb.append("\" select=\"");
            // The expression ends up inside a double-quoted select attribute, so it goes through
            // EditorCommandHandler.appendEscaped rather than a plain append.
            EditorCommandHandler.appendEscaped(selectedXPath, sb);
            sb.append("\" xmlns:lorvoria=\"");
            sb.append("http://www.vendor.example/product/editliveforxml/1.0");
            sb.append("\" />");
            editLiveBean.setContent(sb.toString());
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return null if no XPath was chosen, otherwise the chosen XPath expression.
     */
    public static String selectXPath(AbstractPlatform platform, Frame owner, SchemaController schemaController,
                               String previousResult) {
        XPathDialog xpathDialog = new XPathDialog(platform, owner, schemaController, previousResult);
        xpathDialog.show();
        // The result is read only after show() has returned.
        return xpathDialog.getResult();
    }
}
