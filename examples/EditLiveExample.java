import com.lorvoria.editlive.EditLiveBean;
import com.lorvoria.editlive.common.CommandEvent;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Shows the EditLive bean in a frame, editing the HTML of the file given as argument (an empty
 * document without one), with the bundled configuration. When the frame closes, the edited HTML
 * is printed to standard output.
 *
 * With a configuration file as second argument, the first is an XML file, edited through the
 * schema and views that the configuration names (examples/xmleditor).
 *
 * Usage: EditLiveExample [file.html] | EditLiveExample file.xml config.xml
 */
public class EditLiveExample
{
    public static void main(final String[] args) throws Exception
    {
        final String html = args.length > 0 ? new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8) : "";
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                final EditLiveBean bean = args.length > 1 ? xmlEditor(args[1], html) : new EditLiveBean(false);
                bean.rebuild();
                if (args.length < 2 && !html.equals("") && !bean.isExpired())
                {
                    bean.setHtml(html);
                }

                JFrame frame = new JFrame(args.length > 0 ? args[0] : "EditLive");
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.getContentPane().add(bean);
                if (args.length > 1)
                {
                    // The host's preview (227): the document through its view, in the browser.
                    JButton preview = new JButton("Preview");
                    preview.addActionListener(e -> bean.dispatchEvent(new CommandEvent(bean, 227, null, -1)));
                    frame.getContentPane().add(preview, BorderLayout.SOUTH);
                }
                frame.addWindowListener(new WindowAdapter()
                {
                    public void windowClosed(WindowEvent e)
                    {
                        System.out.println(bean.getHtml());
                        System.exit(0);
                    }
                });
                frame.pack();
                frame.setVisible(true);
            }
        });
    }

    /**
     * The bean as an XML editor: the configuration names a schema and its views
     * (xmlEditor/view), read relative to the configuration file; the content is the XML.
     */
    static EditLiveBean xmlEditor(String configFile, String xml)
    {
        try
        {
            File config = new File(configFile).getAbsoluteFile();
            System.setProperty("com.lorvoria.designer.url", config.getParentFile().toURI().toString());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return new EditLiveBean(xml, "", 800, 600, factory.newDocumentBuilder().parse(config), false);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
