import com.lorvoria.designer.DesignerApplet;
import com.lorvoria.designer.io.JarFormatReader;
import com.lorvoria.designer.layout.view.Stylesheet;
import com.lorvoria.editlive.java2.ContentUtils;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Plays the web page that hosts the designer applet: gives the applet its parameters through an
 * AppletStub, calls init(), shows it in a frame, and offers the page's calls as buttons. What the
 * applet sends to the page is printed by the browser-window stand-in (stubs/netscape).
 *
 * Usage: DesignerAppletPage [layout.els]. The configuration is read through setXMLURL from
 * designer-page.xml beside this file (the page's document base is the examples directory); the
 * views and schema come from the .els file, or are one blank view and no schema.
 */
public class DesignerAppletPage
{
    public static void main(String[] args) throws Exception
    {
        Map params = new HashMap();
        String views = ContentUtils.encode("Main", null, "UTF-8");
        String values = ContentUtils.encode(
            "<xs:stylesheet version=\"1.0\" xmlns:xs=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xs:template match=\"/\"><html><head></head><body><p>Hello</p></body></html>"
            + "</xs:template></xs:stylesheet>", null, "UTF-8");
        if (args.length > 0)
        {
            JarFormatReader reader = new JarFormatReader(new FileInputStream(args[0]));
            Stylesheet[] sheets = reader.readEntries();
            views = "";
            values = "";
            for (int i = 0; i < sheets.length; i++)
            {
                String cs = com.lorvoria.designer.Editor.getCharset(sheets[i].getContent());
                views += (i > 0 ? ":" : "") + ContentUtils.encode(sheets[i].getName(), null, cs);
                values += (i > 0 ? ":" : "") + ContentUtils.encode(sheets[i].getContent(), null, cs);
            }
            params.put("xsd", ContentUtils.encode(reader.readSchema(), null, "UTF-8"));
        }
        params.put("setxmlurl", "designer-page.xml");
        params.put("viewnames", views);
        params.put("viewvalues", values);
        params.put("pageid", "page1");
        params.put("name", "designer_elj");
        params.put("useragent", "Mozilla/5.0");
        params.put("outputcharset", "UTF-8");

        final DesignerApplet applet = new DesignerApplet();
        final URL base = new File("examples").getAbsoluteFile().toURI().toURL();
        applet.setStub(new AppletStub()
        {
            public boolean isActive()
            {
                return true;
            }

            public URL getDocumentBase()
            {
                return base;
            }

            public URL getCodeBase()
            {
                return base;
            }

            public String getParameter(String name)
            {
                return (String) params.get(name.toLowerCase());
            }

            public AppletContext getAppletContext()
            {
                return null;
            }

            public void appletResize(int width, int height)
            {
            }
        });
        applet.init();

        // The page's calls into the applet.
        final JTextField action = new JTextField("customaction:getXSLT:showXslt", 30);
        JButton perform = new JButton("performCustomAction");
        perform.addActionListener(e -> applet.performCustomAction(action.getText()));
        JButton store = new JButton("storeSource");
        store.addActionListener(e -> applet.storeSource());
        JButton submit = new JButton("callSubmit");
        submit.addActionListener(e -> applet.callSubmit());
        JPanel page = new JPanel();
        page.add(action);
        page.add(perform);
        page.add(store);
        page.add(submit);

        JFrame frame = new JFrame("DesignerApplet");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(applet, BorderLayout.CENTER);
        frame.getContentPane().add(page, BorderLayout.SOUTH);
        frame.setSize(900, 650);
        frame.setVisible(true);
    }
}
