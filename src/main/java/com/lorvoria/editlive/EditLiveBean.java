package com.lorvoria.editlive;

import com.lorvoria.editlive.common.ActionTarget;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.EditorMenuBar;
import com.lorvoria.editlive.java2.editor.EditorView;
import com.lorvoria.editlive.java2.ContentUtils;
import com.lorvoria.editlive.languages.Languages;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Main EditLive! bean defintion class.
 */
public class EditLiveBean extends JPanel implements ActionTarget
{
    private static final Log log;
    /**
     * Unset text values are empty strings, not null, because buildEditor and the getters test them
     * with equals("").
     */
    String bodyFragment = "";
    String baseUri = "";
    String sourceUrl = "";
    String pendingHtml = "";
    File sourceFile = null;
    int height = 600;
    int width = 800;
    String xmlText = "";
    Document document = null;
    EditorCommandHandler commandHandler;
    EditorMenuBar menuBar;
    EditorView editorView;
    boolean initialized = false;
    boolean usingDefaultXml = false;
    boolean menuBarVisible = true;
    boolean toolBarVisible = true;
    FocusForwarder focusForwarder;
    boolean autoBuild = true;

	static
	{
		// System properties are global to the JVM, so these logging defaults are set only when the
		// host has not already chosen a Log implementation.
		if (System.getProperty("org.apache.commons.logging.Log") == null)
		{
		    System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
		}
		// The quiet default levels apply only when no level is configured for com.lorvoria. Any level
		// the host sets there leaves all three unchanged.
		if (System.getProperty("org.apache.commons.logging.simplelog.log.com.lorvoria") == null)
		{
			System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "fatal");
            System.setProperty("org.apache.commons.logging.simplelog.log.org", "error");
            System.setProperty("org.apache.commons.logging.simplelog.log.com.lorvoria", "error");
		}

		log = LogFactory.getLog("com.lorvoria.editlive.ELJBean");
		log.debug("ELJ Bean Version: " + getVersion());
		log.debug("Java VM Details: Vendor=" + System.getProperty("java.vm.vendor") + "  Vendor version=" + System.getProperty("java.vm.version") + "  Java Version=" + System.getProperty("java.version"));
		log.debug("Default charset: " + System.getProperty("file.encoding"));
		log.debug("Locale: " + Locale.getDefault());
	}

    /**
     * Gets the actual version number
     * 
     * @return A String representing the version
     */
    public static String getVersion()
    {
        return "2.0.0.10";
    }

    public void setMenuBarVisible(boolean visible)
    {
        // Nothing happens if the state is unchanged, so the menu bar is never added twice or
        // removed when absent.
        if (this.menuBarVisible != visible)
        {
            this.menuBarVisible = visible;
            if (menuBarVisible)
            {
                // This uses the same rule as buildEditor: an empty menu bar is never shown.
                if (menuBar != null && menuBar.getMenuCount() > 0)
                {
                    add(menuBar, BorderLayout.NORTH);
                }
            }
            else
            {
                if (menuBar != null)
                {
                    remove(menuBar);
                }
            }
        }
    }

    public JMenuBar getMenuBar()
    {
        return menuBar;
    }

    public void setToolBarVisible(boolean visible)
    {
        if (this.toolBarVisible != visible)
        {
            this.toolBarVisible = visible;
            // Before the editor is built, or when a build showed only a label, only the flag is
            // stored.
            if (editorView != null)
            {
                editorView.setToolBarVisible(toolBarVisible);
            }
        }
    }

    public JComponent getEditorComponent()
    {
        return editorView.getEditorComponent();
    }

    /**
     * Before initialization this returns the fragment given to the constructor. After it, the body
     * is cut out of the live document.
     */
    public String getBodyHtml()
    {
        String body = "";
        if (initialized)
        {
            String html = commandHandler.getDocumentHtml();

            // The lowercased copy is used only to find offsets, and the slices come from the
            // original text. For "<html><BODY class=a><p>x</p></BODY></html>" the result is
            // "<p>x</p>". If the document lacks "<body", a following ">" or "</body>", indexOf
            // returns -1 and substring throws.
            body = html.substring(html.toLowerCase().indexOf("<body"));
            body = body.substring(body.toLowerCase().indexOf(">") + 1);
            body = body.substring(0, body.toLowerCase().indexOf("</body>"));
        }
        else
        {
            body = bodyFragment;
        }

        return body;
    }

    public String getSourceUrl()
    {
        return sourceUrl;
    }

    public File getSourceFile()
    {
        return sourceFile;
    }

    public String getXmlText()
    {
        return xmlText;
    }

    public String getHtml()
    {
        if (initialized)
        {
            return commandHandler.getDocumentHtml();
        }
        else
        {
            return pendingHtml;
        }
    }

    public void setHtml(String html)
    {
        if (initialized)
        {
            commandHandler.getEditorPane().setDocumentHtml(html, getBaseUri());
        }
        else
        {
            // Pending HTML is trimmed, so whitespace-only input counts as empty when buildEditor
            // picks its content. Before initialization a null html throws here.
            pendingHtml = html.trim();
        }
    }


    /**
     * Constructs and initializes the editor
     */
    public EditLiveBean()
    {
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        buildEditor();
    }

    /**
     * Constructor for the editor bean 
     * @param autoBuild Whether the editor should build immediately
     */
    public EditLiveBean(boolean autoBuild)
    {
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        this.autoBuild = autoBuild;
        if (autoBuild)
        {
            buildEditor();
        }
        else
        {
            // Without a build, a command handler still exists so that registerObject, addListener
            // and similar calls work before rebuild(). buildEditor later reuses it.
            this.commandHandler = new EditorCommandHandler();
        }
    }

    /**
     * Entry point to bean.
     * 
     * @param html
     *            HTML to edit
     * @param baseUri
     *            base of the various URI's found in the html
     * @param width
     *            width of the editor
     * @param height
     *            height of the editor
     * @param document
     *            DOM to load
     * @param autoBuild
     *            Build immediately or wait for a rebuild() call
     */
    public EditLiveBean(String html, String baseUri, int width, int height, Document document, boolean autoBuild)
    {
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        // The test is case-insensitive. Text without "<body" is kept as a body fragment, and
        // anything else as a full document. html must not be null.
        if (html.toLowerCase().indexOf("<body") == -1)
		{
		    this.bodyFragment = html;
		}
		else
		{ // a full document is kept as pending HTML
			pendingHtml = html;
		}
		this.baseUri = baseUri;
		this.width = width;
		this.height = height;
		this.document = document;
		this.autoBuild = autoBuild;
		if (autoBuild)
		{
		    buildEditor();
		}
		else
		{
		    this.commandHandler = new EditorCommandHandler();
		}
    }

    /**
     * Calling rebuild will cause the editor to rebuild. This method is useful only if the auto build parameter was not set and all parameters are set successfully.
     */
    public void rebuild()
    {
        // rebuild forces autoBuild on, since buildEditor returns at once while it is false.
        this.autoBuild = true;
        buildEditor();

    }

    /**
     * Actually builds the editor
     */
    private void buildEditor()
    {
        // Immediately return to the caller if must not build.
		if (!autoBuild)
		    return;

		// Components from an earlier build are removed so that a rebuild does not stack a second
		// menu bar or view.
		while (getComponentCount() > 0)
		{
		    this.remove(getComponent(0));
		}

		// Make the command handler
		if (commandHandler == null)
		{
		    commandHandler = new EditorCommandHandler();
		}

		// Setup focus forwarding. The pane outlives a rebuild, so the old forwarder leaves it.
		if (editorView != null)
		{
		    commandHandler.getEditorPane().getHTMLPane().removeFocusListener(focusForwarder);
		    commandHandler.getEditorPane().getSourcePane().removeFocusListener(focusForwarder);
		}
		focusForwarder = new FocusForwarder(this);

		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(width, height));

		// Determine the base URL
		URL documentBase = null;

		try
		{
			documentBase = lookupCodeBase(documentBase);
		}
		catch (NoClassDefFoundError e)
		{
			// JNLP is not available
		}
		catch (Throwable e)
		{
			log.error("Failed to determine base URL.", e);
		}

		if (documentBase == null && System.getProperty("com.lorvoria.designer.url") != null)
		{
			try
			{
				documentBase = new URL(System.getProperty("com.lorvoria.designer.url"));
			}
			catch (Exception e)
			{
				log.error("Failed to parse designer URL.", e);
			}
		}
	
		try
		{
			// Configure the Editor
		    if (documentBase == null)
		    {
		        documentBase = new URL("http://");		    
		    }
			    
			log.debug("Configuring with base URL: " + documentBase);

			// The bundled configuration is loaded on every build when no document, file, XML
			// text or URL was supplied.
			if (document == null && sourceFile == null && xmlText.equals("") && sourceUrl.equals(""))
			{
			    loadDefaultXml();
			}

			// When several configuration sources are set, the first one wins in this order: DOM
			// document, XML text, file, URL.
			if (getDocument() != null)
			    commandHandler.configure(getDocument(), documentBase);
			else if (!getXmlText().equals(""))
			{
			    commandHandler.configureFromXml(getXmlText(), documentBase);
				if (usingDefaultXml)
				{
				    // The bundled XML is cleared after use so getXmlText reports only XML that a
				    // caller supplied.
				    xmlText = "";
				}
			}
	        else if (getSourceFile() != null)
	        {
				String xml = readFile(sourceFile);

				commandHandler.configureFromXml(xml, documentBase);
	        }
	        else if (!getSourceUrl().equals(""))
	            commandHandler.configureFromUrl(getSourceUrl(), documentBase);
			else
			{
			    JOptionPane.showMessageDialog(null, Languages.getString(310, "1"), Languages.getString(68), JOptionPane.ERROR_MESSAGE);
			}
	        
		}
		catch (Exception ex)
		{
		    ex.printStackTrace();
		}

		// Create the WYSIWYG
		if (!commandHandler.isExpired())
		{
		    if (commandHandler.isAvailable())
			{
				// initialized is still false on the first build, so these return the constructor's
				// pending HTML or fragment. On a rebuild they return the current document, so
				// edits carry over.
				if (!getHtml().equals(""))
				{
					editorView = new EditorView(getHtml(), baseUri, commandHandler, false);
				}
				else if (!getBodyHtml().equals(""))
				{
					editorView = new EditorView(getBodyHtml(), baseUri, commandHandler, false);
				}
				else
				{
					editorView = new EditorView("<html><body><p>&nbsp;</p></body></html>", baseUri, commandHandler, false);
				}

				editorView.setToolBarVisible(toolBarVisible);
				menuBar = editorView.getMenuBar();
				if (menuBarVisible && menuBar.getMenuCount() > 0)
				{
				    add(menuBar, BorderLayout.NORTH);
				}

				repaint();
				add(editorView, BorderLayout.CENTER);

				// Both panes forward focus, so the bean reports focus changes whether the WYSIWYG
				// or the source view has focus.
				commandHandler.getEditorPane().getHTMLPane().addFocusListener(focusForwarder);
				commandHandler.getEditorPane().getSourcePane().addFocusListener(focusForwarder);
			}
			else
			{
				add(new JLabel(Languages.getString(19)));
			}
		}
		else
		{
		    // Expired error message goes here
		    java.io.PrintStream exp = System.err;
		    exp.println("Your 30 day trial period has expired.  To purchase your license go to: http://www.editor-vendor.example");
			add(new JLabel(Languages.getString(265)));
		}
    
		// Components were swapped, so the layout is recomputed before the panel repaints.
		invalidate();
		validate();
		repaint();

		// This is set even when the handler was expired or unavailable and only a label was added.
		initialized = true;
    }


    /**
     * Loads the bundled default XML configuration.
     */
    private void loadDefaultXml()
    {
        try
        {
            // The resource is resolved relative to this class's package. If it is missing, the
            // null stream fails in the reader, the dialog is shown, and xmlText and
            // usingDefaultXml stay unchanged.
            InputStream stream = this.getClass().getResourceAsStream("standard.xml");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            String line = reader.readLine();
            String xml = "";

            while (line != null)
            {
                // Each line gets "\n", so CRLF input comes out with LF endings and a trailing
                // newline.
                xml = xml + line + "\n";
                line = reader.readLine();
            }

            reader.close();

            xmlText = xml;
            usingDefaultXml = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, Languages.getString(311, "2"));
        }
    }

    /**
     * Used to read a file into a String.
     * 
     * @param f
     *            The file from which to read the String.
     * @return A string that contains the text of the file, or an empty string if it could not be read.
     */
    private String readFile(File f)
    {
        try
        {
            // The platform default charset is used. Line endings become "\n" as in loadDefaultXml.
            BufferedReader reader = new BufferedReader(new FileReader(f));
            String line = reader.readLine();
            StringBuffer sb = new StringBuffer();
            while (line != null)
            {
                sb.append(line);
                sb.append("\n");
                line = reader.readLine();
            }
            reader.close();
            return sb.toString();
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(null, Languages.getString(312, new String[]
            { "3", f.getName() }));
            return "";
        }
    }

    /**
     * Insert a fragment of HTML into the editor.
     * 
     * @param htmlFragment
     *            The HTML fragment to insert
     */
    public void insertHtml(String htmlFragment)
    {
        // The fragment goes in at the current caret position.
        this.commandHandler.insertHtml(htmlFragment, this.commandHandler.getCaretPosition());
    }

    public String getBaseUri()
    {
        // After initialization the handler's base URI is authoritative, and setHtml relies on it.
        if (initialized)
        {
            return commandHandler.getBaseUri();
        }
        else
        {
            return baseUri;
        }
    }

    /**
     * This returns whether the contents of the editor have been modified. It is useful in saving work as it hints when a save should occur.
     * 
     * @return boolean: True if the contents have been modified, false otherwise.
     */
    public boolean isDirty()
    {
		return commandHandler.isDirty();
    }


    public void addListener(ActionTarget target)
    {
        commandHandler.addActionTarget(target);
    }

    /**
     * Passes the given event to the command handler.
     * 
     * @param event
     */
    public void dispatchEvent(CommandEvent event)
    {
        commandHandler.dispatchCommandEvent(event);
    }

    /**
     * Passes the given event into the editor, as dispatchEvent does.
     */
    public void handleEvent(CommandEvent event)
    {
        commandHandler.dispatchCommandEvent(event);
    }

    public synchronized JTextPane getHtmlPane()
    {
        return commandHandler.getEditorPane().getHTMLPane();
    }

    /**
     * Run a command with the given parameters. Parameters can be null if not required by the command.
     * 
     * @param commandName
     *            The name of the command to run
     * @param dataPacket
     *            A String parameter to be passed to the command
     * @param objectPacket
     *            An Object parameter to be passed to the command
     */
    public void runCommand(String commandName, String dataPacket, Object objectPacket)
    {
		commandHandler.runCommand(commandName, 1,
				dataPacket, objectPacket);
    }


    /**
     * Runs a command with the given parameters, using the second event type.
     * 
     * @param commandName
     *            The name of the command to run
     * @param dataPacket
     *            A String parameter to be passed to the command
     * @param objectPacket
     *            An Object parameter to be passed to the command
     */
    public void runCommandWithFlag(String commandName, String dataPacket, Object objectPacket)
    {
        commandHandler.runCommand(commandName, 2, dataPacket, objectPacket);
    }


    private URL lookupCodeBase(URL documentBase) throws Throwable
    {
        BasicService bs = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
        return bs.getCodeBase();
    }

    public Document getDocument()
    {
        return document;
    }

    public void setContent(String content)
    {
        // A configured content filter replaces the default cleaning, and the two never both run.
        if (commandHandler.getContentFilter() != null)
        {
			content = ContentUtils.filterContent(content, null,
					commandHandler.getContentFilter());
        }
        else
        {
            content = ContentUtils.cleanContent(content);
        }

        dispatchEvent(new CommandEvent(this, 82, content, 2));
    }

    public boolean isExpired()
    {
        return commandHandler.isExpired();
    }

    /**
     * Registers an Object with the command handler.
     * 
     * @param object
     *            An Object
     */
    public void registerObject(Object object)
    {
        commandHandler.registerObject(object);
    }

    /**
     * This inner class used to forward on focus events.
     */
    private static class FocusForwarder implements FocusListener
    {
        private EditLiveBean owner;

        public FocusForwarder(EditLiveBean owner)
        {
            this.owner = owner;
        }

        public void focusGained(FocusEvent e)
        {
            owner.processFocusEvent(retarget(e));
        }

        public void focusLost(FocusEvent e)
        {
            owner.processFocusEvent(retarget(e));
        }

        private FocusEvent retarget(FocusEvent e)
        {
            // A copy is made with the bean as source. The event id, temporary flag and opposite
            // component are kept, so listeners on the bean see a consistent event.
            return new FocusEvent(owner, e.getID(), e.isTemporary(), e.getOppositeComponent());
        }
    }
}
