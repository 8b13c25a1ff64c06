/*
 * Runs the designer applet with page parameters held in a map and captures standard output into a
 * buffer for each test. Tests fire custom actions or the submit calls, then match the captured
 * text, where each page call appears as "[window] call name(arguments)".
 */
package com.lorvoria.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvoria.editlive.java2.ContentUtils;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The applet given its parameters by a page, with the browser-window stand-in recording what the
 * page receives.
 */
public class DesignerAppletTest
{
    private DesignerApplet applet;
    private PrintStream stdout;
    private ByteArrayOutputStream page;
    /**
     * The property's value before the test; restore puts it back when there was one.
     */
    private String url = System.getProperty("com.lorvoria.designer.url");
    /**
     * Keys are lowercase, and the stub lowercases every requested name, so parameter lookups
     * ignore case.
     */
    private final Map params = new HashMap();

    @Before
    public void init() throws Exception
    {
        // Parameters carrying markup are given encoded with ContentUtils.encode and UTF-8.
        params.put("setxml", ContentUtils.encode("<config><htmlFilter/><menubar/><toolbars/><shortcutMenu/></config>", null, "UTF-8"));
        params.put("viewnames", "Main");
        // the page may quote the XML declaration with single quotes
        params.put("viewvalues", ContentUtils.encode(DesignerTest.view("Hello").replace('"', '\''), null, "UTF-8"));
        params.put("xsd", ContentUtils.encode(DesignerTest.XSD, null, "UTF-8"));
        params.put("name", "form_elj");
        params.put("pageid", "page1");
        // Output is redirected only after start returns, so anything printed while the applet
        // starts is not captured.
        applet = start();
        stdout = System.out;
        page = new ByteArrayOutputStream();
        System.setOut(new PrintStream(page, true, "UTF-8"));
    }

    /** A new applet given the parameters, once it shows its editor or an error. */
    private DesignerApplet start() throws Exception
    {
        DesignerApplet applet = new DesignerApplet();
        // A stub whose fixed local code base also serves as the document base; it offers no applet
        // context.
        applet.setStub(new AppletStub()
        {
            public boolean isActive()
            {
                return true;
            }

            public URL getDocumentBase()
            {
                return getCodeBase();
            }

            public URL getCodeBase()
            {
                try
                {
                    return new URL("http://localhost/page/");
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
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
        // Polls every 100 ms for at most 200 rounds, about 20 seconds, until either an Editor or a
        // JLabel appears; after that the applet is returned anyway.
        for (int i = 0; i < 200 && DesignerTest.find(applet.getContentPane(), Editor.class) == null
            && DesignerTest.find(applet.getContentPane(), JLabel.class) == null; i++)
        {
            Thread.sleep(100);
        }
        return applet;
    }

    @After
    public void restore()
    {
        System.setOut(stdout);
        if (url != null)
        {
            System.setProperty("com.lorvoria.designer.url", url);
        }
    }

    private String received() throws Exception
    {
        // Decoded with UTF-8 to match the PrintStream set up in init.
        return page.toString("UTF-8");
    }

    @Test
    public void initLoadsViewsAndSchemaAndGetActionsCallTheNamedFunction() throws Exception
    {
        // The part after the last colon names the page function that receives the text.
        applet.performCustomAction("customaction:getXSLT:showXslt");
        applet.performCustomAction("customaction:getXSD:showXsd");
        String calls = received();
        // (?s) lets .* cross lines; the XSLT call must be the very first output, with the view's
        // paragraph inside it.
        assertTrue(calls, calls.matches("(?s)\\[window\\] call showXslt\\(<\\?xml.*<p>Hello</p>.*"));
        assertTrue(calls, calls.matches("(?s).*\\[window\\] call showXsd\\(<\\?xml.*name=\"title\".*"));
    }

    @Test
    public void setxsdReplacesTheSchema() throws Exception
    {
        String xsd = DesignerTest.XSD.replace("title", "heading");
        // The schema text follows the action name, encoded the same way as the parameters.
        applet.performCustomAction("customaction:setxsd:" + ContentUtils.encode(xsd, null, "UTF-8"));
        applet.performCustomAction("customaction:getXSD:showXsd");
        assertTrue(received().contains("name=\"heading\""));
    }

    @Test
    public void storeSourceSendsSchemaThenViewsAndSubmitStartsThePageSubmit() throws Exception
    {
        applet.storeSource();
        applet.callSubmit();
        String calls = received();
        // The order is checked: the schema goes to the form_xsd field first, the views follow
        // after the schema text, and the submit call is the last line of output.
        assertTrue(calls, calls.startsWith("[window] call setFormValue(form_xsd, <?xml"));
        assertTrue(calls, calls.matches("(?s).*name=\"title\".*\\[window\\] call VisualDesigner_storeViews\\(form, Main, <\\?xml.*Hello.*"));
        assertTrue(calls, calls.endsWith("[window] call EditLiveCommonStatic_submitFunction()\n"));
    }

    @Test
    public void viewThatCannotBeLaidOutIsReportedInTheApplet() throws Exception
    {
        // A view that is not well formed makes start end with an error label instead of an editor;
        // a missing label gives null, so the comparison fails instead of throwing.
        params.put("viewvalues", ContentUtils.encode("<bad", null, "UTF-8"));
        JLabel error = DesignerTest.find(start(), JLabel.class);
        assertEquals("Failed to transform XSLT for display.", error == null ? null : error.getText());
    }
}
