/*
 * Hosts the designer inside a web page as an applet, reading its configuration, stylesheet views
 * and schema from applet parameters. init reads the parameters, registers with PageSession and
 * shows a progress bar. It then starts a thread that builds the Editor and swaps it in for the
 * progress box on the event dispatch thread. The inner LoadingView is the Editor's callback: it
 * advances the progress bar during loading and moves the editor between the page and a separate
 * frame. Page script drives the finished editor through performCustomAction, storeSource and
 * callSubmit, which dereference the editor field.
 */
package com.lorvoria.designer;

import com.lorvoria.designer.layout.view.Stylesheet;
import com.lorvoria.editlive.applet.AppletHost;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.ContentUtils;
import com.lorvoria.editlive.java2.DetachedFrame;
import com.lorvoria.editlive.java2.PageSession;
import com.lorvoria.editlive.java2.editor.content.ActionFactory;
import com.lorvoria.editlive.java2.net.RemoteConfigLoader;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DesignerApplet extends JApplet implements ComponentListener, AppletHost {

    /**
     * Maximum of the progress bar; LoadingView shows progress as a percentage of it, so 10 units
     * reads as 8%.
     */
    private final static int PROGRESS_TOTAL = 121;

    /**
     * Stays null unless the DebugLevel parameter is given, so every use checks it first.
     */
    private Log log = null;

    private String pageId;
    private AbstractPlatform platform;

    private Editor editor;
    private DesignerCallback callback;
    private Box loadingBox;

    /**
     * Default output charset, replaced by the outputCharset parameter and passed both to the
     * Editor and to storeViews.
     */
    private String outputCharset = "UTF-8";

    /**
     * Non-null while the editor is undocked into its own frame; set by onWindowView and cleared by
     * onBrowserView.
     */
    private JFrame detachedFrame;
    private JProgressBar progressBar;

    private static void setSystemLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DesignerApplet() {
        // Runs in the constructor so the look and feel is in place before init builds any
        // component.
        setSystemLookAndFeel();
    }

    public void init() {
        // Runs before readParameters so the log field already exists when readParameters reports
        // the output charset.
        initDebugLogging();
        URL url = getDocumentBase();
        if (url != null) {
            // Replaces the default URL property with this page's address.
            System.setProperty("com.lorvoria.designer.url", url.toString());
        }
        // The callback must exist before the platform is created with it and before the builder
        // thread passes it to the Editor.
        callback = new LoadingView();
        readParameters();


        // Registers under the page ID read just above; if PageID is missing this registers with a
        // null ID.
        PageSession.register(this, pageId);
        addComponentListener(this);

        progressBar = new JProgressBar(SwingConstants.HORIZONTAL, 0, PROGRESS_TOTAL);
        platform = AbstractPlatform.create(callback, ContentUtils.decode(getParameter("UserAgent")));
        // The Editor is built on a separate thread so init can return and the progress box can be
        // shown. The finished editor is attached on the event dispatch thread through invokeLater.
        // The thread starts once the progress box is in place, so the editor can replace it.
        Thread builder = new Thread(new Runnable() {
            public void run() {
                // loadConfiguration, loadViews and loadXsd run here in argument order, off the
                // event thread; any exception they throw, such as the missing-configuration error,
                // is shown in place of the applet content.
                try {
                    // The last argument is HTML inserted into the layout, which the cookie is not.
                    editor = new Editor(callback, loadConfiguration(), platform, loadViews(), loadXsd(), outputCharset, null);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            setJMenuBar(editor.getMenuBar());
                            // The progress box is removed before the editor is added, so only the
                            // editor fills the content pane.
                            if (loadingBox != null) {
                                getContentPane().remove(loadingBox);
                            }
                            getContentPane().add(editor);
                            // Invalidating and validating after the swap lays out the new
                            // component tree; repaint then draws it.
                            invalidate();
                            validate();
                            repaint();
                        }
                    });
                } catch (Exception e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            showError(e);
                        }
                    });
                }
            }
        });
        // The same static flag is checked again in incrementProgress, so when it is set the bar
        // never shows percentage text.
        if (!EditorCommandHandler.disableProgressText) {
            progressBar.setStringPainted(true);
        }
        // Vertical glue above and below centres the bar vertically; the 20-pixel struts keep it
        // off the side edges.
        Box box = Box.createVerticalBox();
        box.add(Box.createVerticalGlue());
        Box box2 = Box.createHorizontalBox();
        box2.add(Box.createHorizontalStrut(20));
        box2.add(progressBar);
        box2.add(Box.createHorizontalStrut(20));
        box.add(box2);
        box.add(Box.createVerticalGlue());
        getContentPane().add(box);
        loadingBox = box;
        // Started only after loadingBox is assigned, so the swap on the event thread finds the box
        // to remove.
        builder.start();
    }

    private void initDebugLogging() {
        // Prints the parameter even when it is absent, in which case it shows null.
        System.err.println("Debug level: " + getParameter("DebugLevel"));
        if (getParameter("DebugLevel") != null) {
            String debugLevel = getParameter("DebugLevel");
            // A value already present means an earlier applet in the same JVM set the level, so
            // the message tells the user to restart instead.
            if (System.getProperty("org.apache.commons.logging.simplelog.log.com.lorvoria.editlive") == null)
                System.err.println("Setting debug level to " + debugLevel);
            else
                System.err.println("Debug level has already been set.  Please restart the browser to change the debug level to " + debugLevel);
            // "http" or "true" turns on wire logging at debug level and "httptrace" turns it on at
            // trace; any other value is used as the level unchanged.
            if (debugLevel.equalsIgnoreCase("http") || debugLevel.equalsIgnoreCase("true")) {
                System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "debug");
                debugLevel = "debug";
            } else if (debugLevel.equalsIgnoreCase("httptrace")) {
                System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "debug");
                debugLevel = "trace";
            }
            System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
            System.setProperty("org.apache.commons.logging.simplelog.log.com.lorvoria.editlive", debugLevel);
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", debugLevel);
            System.setProperty("org.apache.commons.logging.simplelog.log.com.lorvoria", debugLevel);
            // The logger is obtained only after all logging properties are set.
            log = LogFactory.getLog(getClass());
        }
    }

    protected Document loadConfiguration() throws IOException {
        callback.incrementProgress(5);
        String config;
        // setXMLURL takes precedence over setXML when both are given.
        if (getParameter("setXMLURL") != null) {
            String url = ContentUtils.decode(getParameter("setXMLURL"));

            // if not full URL, append URL to documentBase
            if (url.indexOf(":") < 0) {
                url = ContentUtils.resolveUrl(getDocumentBase().toExternalForm(), url);
            }

            // read config from given URL
            RemoteConfigLoader rcl = new RemoteConfigLoader();
            config = rcl.fetch(url);
        } else if (getParameter("setXML") != null) {
            config = ContentUtils.decode(getParameter("setXML"));
        } else {
            // Thrown inside the builder thread, where it becomes the message shown by showError.
            throw new IllegalStateException("No configuration provided.");
        }
        // Progress advances by 5 before fetching and by 5 after, 10 of the 121 units in all.
        callback.incrementProgress(5);
        DOMParser parser = new DOMParser(new SymbolTable());
        try {
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // A feature the parser rejects is reported as an IOException, matching this method's
            // declared exception.
            throw new IOException(e.getMessage());
        }
        parser.parse(new XMLInputSource(null, null, null, new StringReader(config), null));
        return parser.getDocument();
    }

    protected Stylesheet[] loadViews() {
        String viewNamesParam = getParameter("viewNames");
        String viewValuesParam = getParameter("viewValues");
        List list = new ArrayList();
        // Names and values are colon-separated lists paired by position; both parameters must be
        // present, a name with no matching value ends loading with an exception, and extra values
        // are ignored.
        StringTokenizer names = new StringTokenizer(viewNamesParam, ":");
        StringTokenizer values = new StringTokenizer(viewValuesParam, ":");
        while (names.hasMoreTokens()) {
            String name = names.nextToken();
            String value = values.nextToken();
            // The value is decoded once just to find its charset, then decoded again with that
            // charset; the name is decoded with the same charset.
            String charset = Editor.getCharset(ContentUtils.decode(value));
            try {
                String text = ContentUtils.decode(value, charset);
                list.add(new Stylesheet(ContentUtils.decode(name, charset), text));
            } catch (UnsupportedEncodingException e) {
                if (log != null) {
                    log.fatal("Unsupported encoding: " + charset);
                }
                // An unknown charset stops loading; the message is logged only when debug logging
                // created a logger.
                throw new IllegalArgumentException("Unsupported encoding.");
            }

        }
        return (Stylesheet[]) list.toArray(new Stylesheet[list.size()]);
    }

    protected String loadXsd() {
        if (getParameter("xsd") != null) {
            String xsd = getParameter("xsd");
            String charset = Editor.getCharset(ContentUtils.decode(xsd));
            try {
                return ContentUtils.decode(xsd, charset);
            } catch (UnsupportedEncodingException e) {
                System.err.println("[FATAL] Unsupported encoding: " + charset);
                e.printStackTrace();
                throw new IllegalArgumentException("Unsupported encoding.");
            }
        } else {
            // An absent xsd parameter gives an empty schema rather than null.
            return "";
        }
    }

    protected String loadCookie() {
        // decode the cookie value
        String cookie;
        // Returns null when the Cookie parameter is absent, otherwise its decoded value.
        if (getParameter("Cookie") != null)
            cookie = ContentUtils.decode(getParameter("Cookie"));
        else
            cookie = null;
        return cookie;
    }

    private void readParameters() {
        // The locale is applied first so later Languages lookups use it.
        if (getParameter("setLocale") != null)
            Languages.setLocale(ContentUtils.decode(getParameter("setLocale")));

        // Get page ID
        if (getParameter("PageID") != null) {
            pageId = ContentUtils.decode(getParameter("PageID"));
        } else {
            // A missing page ID is only reported; pageId stays null and init continues.
            System.err.println("[FATAL] No page ID supplied.");
        }

        if (getParameter("outputCharset") != null) {
            // Unlike the other parameters, the charset name is used without decoding.
            outputCharset = getParameter("outputCharset");
            if (log != null && log.isDebugEnabled()) {
                log.debug("Output charset set to: " + outputCharset);
            }
        }
    }

    private void showError(Exception e) {
        // Removes everything, including the progress box, so the error message becomes the only
        // content.
        getContentPane().removeAll();
        getContentPane().add(new JLabel(e.getMessage(), JLabel.CENTER));
        validate();
        e.printStackTrace();
    }

    public void componentHidden(ComponentEvent e) {
        // Hiding and showing the applet unregister and re-register it with PageSession under the
        // same page ID.
        PageSession.unregister(this, pageId);
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentResized(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
        PageSession.register(this, pageId);
    }

    public void performCustomAction(String actionName) {
        String result = null;
        // The get prefixes match case-sensitively and the set prefixes in any case; for example,
        // customaction:setXSD:abc stores the decoded text abc as the schema.
        if (actionName.startsWith("customaction:getXSLT")) {
            result = editor.getXslt();
        } else if (actionName.startsWith("customaction:getXSD")) {
            result = editor.getSchemaText();
        } else if (actionName.toLowerCase().startsWith("customaction:setxsd")) {
            // Cuts by the prefix's length, so the prefix is removed whatever its capitalisation.
            String param = actionName.substring("customaction:setxsd:".length());
            param = ContentUtils.decode(param);
            editor.setSchemaText(param);
        } else if (actionName.toLowerCase().startsWith("customaction:setcurrentxslt")) {
            String param = actionName.substring("customaction:setcurrentxslt:".length());
            param = ContentUtils.decode(param);
            editor.setXslt(param);
        } else {
            // Any name matching none of the prefixes is taken as a namespace.
            editor.setNamespace(actionName);
        }
        // Only the two get actions produce a result, which is passed to the script function named
        // by the event built from the action name.
        if (result != null) {
            CommandEvent event = ActionFactory.createEvent(this, actionName);
            platform.callJs(this, event.getFunctionName(), new String[]{result});
        }
    }

    public void storeSource() {
        // Hands the current views, output charset and schema text to the platform.
        platform.storeViews(this, editor.getViews(), outputCharset, editor.getSchemaText());
    }

    public void callSubmit() {
        platform.initWindow(this);
    }

    public String getAppletName() {
        return ContentUtils.decode(getParameter("NAME"));
    }

    /**
     * Callback given to the Editor; it also listens to the detached frame and to the restore
     * button.
     */
    private class LoadingView extends DesignerCallback implements WindowListener, ActionListener {

        /**
         * Running total of every increment; nothing caps it at PROGRESS_TOTAL.
         */
        private int progress = 0;

        public void incrementProgress(int amt) {
            progress = progress + amt;
            progressBar.setValue(progress);
            // Truncated integer percentage: progress 60 gives 60/121×100 = 49.6, shown as 49%.
            int percent = (int) (((double) progress / PROGRESS_TOTAL) * 100);
            if (!EditorCommandHandler.disableProgressText) {
                progressBar.setString(percent + "%");
            }
            // Paints the bar at once instead of waiting for a queued repaint.
            progressBar.paintImmediately(progressBar.getBounds());
        }

        public boolean openDocument(String path) {
            // The applet cannot open files, so opening a path always fails.
            return false;
        }

        public void newDocument() {
            // A new document clears the schema and refreshes the existing editor instead of
            // creating another one.
            editor.setSchemaText(null);
            editor.refresh();
        }

        public Object getJSObject() {
            // Returns the page's script window, looked up through the platform.
            return platform.getWindow(DesignerApplet.this);
        }

        public void onWindowView() {
            // If the editor is not already undocked
            if (detachedFrame == null) {
                // The detachedFrame guard makes a second undock request do nothing; the applet
                // keeps an empty menu bar while the editor's own bar moves to the frame.
                setJMenuBar(new JMenuBar());
                // Create the button
                JButton btn = new JButton(Languages.getString(212));
                btn.setActionCommand("restoreAction");
                btn.addActionListener(this);
                // Remove the editor panel
                getContentPane().remove(editor);
                repaint();
                validate();
                getContentPane().repaint();
                // Add the button to panel
                getContentPane().add(btn, java.awt.BorderLayout.CENTER);
                repaint();
                validate();
                // Set the size of button
                btn.setSize(new Dimension(250, 30));
                // Sets both preferred and maximum size so the restore button stays 250×30 instead
                // of filling the centre.
                btn.setPreferredSize(new Dimension(250, 30));
                btn.setMaximumSize(new Dimension(250, 30));
                getContentPane().repaint();

                // The detached frame takes the editor and its menu bar and opens at the applet's
                // current size.
                detachedFrame = new DetachedFrame(editor, Languages.getString(212));
                detachedFrame.setJMenuBar(editor.getMenuBar());
                detachedFrame.addWindowListener(this);
                detachedFrame.setSize(getSize());
                detachedFrame.setVisible(true);
            }
        }

        public void onBrowserView() {
            // when editor frame is undocked
            if (detachedFrame != null) {
                // Clearing the whole pane removes the restore button before the editor goes back
                // in.
                detachedFrame.dispose();
                getContentPane().removeAll();
                setJMenuBar(editor.getMenuBar());
                repaint();
                validate();
                getContentPane().repaint();
                getContentPane().add(editor, java.awt.BorderLayout.CENTER);
                repaint();
                validate();
                getContentPane().repaint();
                // Cleared last so a later onWindowView can undock again.
                detachedFrame = null;
            }
        }

        public void windowActivated(WindowEvent e) { }

        public void windowClosed(WindowEvent e) { }

        public void windowClosing(WindowEvent e) {
            // Closing the detached window puts the editor back in the page.
            editor.setWindowView(false);
        }

        public void windowDeactivated(WindowEvent e) { }

        public void windowDeiconified(WindowEvent e) { }

        public void windowIconified(WindowEvent e) { }

        public void windowOpened(WindowEvent e) { }

        public void actionPerformed(ActionEvent e) {
            // The restore button and closing the frame both go through editor.setWindowView(false)
            // rather than calling onBrowserView directly.
            editor.setWindowView(false);
        }
    }
}
