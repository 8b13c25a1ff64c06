/*
 * Shows an XmlActionDialog over the frame that holds the editor bean. When the dialog returns a
 * map, it replaces the bean's content with an opening button tag built from that map's key and
 * value pairs.
 */
package com.lorvoria.designer.layout.dialogs;

import com.lorvoria.designer.AbstractPlatform;
import com.lorvoria.designer.layout.dialog.XmlActionDialog;
import com.lorvoria.designer.schema.SchemaController;
import com.lorvoria.editlive.EditLiveBean;
import com.lorvoria.editlive.java2.editor.HtmlWriter;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

public class ButtonInserter {

    public void insertButton(AbstractPlatform platform, EditLiveBean eljBean, SchemaController schemaController) {
        XmlActionDialog dialog = new XmlActionDialog(
                JOptionPane.getFrameForComponent(eljBean),
                platform, schemaController, new HashMap());
        dialog.show();
        Map res = dialog.getResult();
        // A null result leaves the bean's content untouched.
        if (res != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("<button ");
            // Attributes come out in the map's key order, and every key and value must be a String
            // or the casts throw ClassCastException. For example, a map {name=go} makes the
            // content <button name="go" >, because each pair is followed by a space.
            for (Object o : res.keySet()) {
                String key = (String)o;
                String val = (String)res.get(key);
                sb.append(key);
                sb.append("=\"");
                sb.append(HtmlWriter.escape(val, true, false));
                sb.append("\" ");
            }
            sb.append(">");
            eljBean.setContent(sb.toString());
        }
    }

}
