import com.lorvoria.editlive.EditLiveBean;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Shows the EditLive bean in a frame, editing the HTML of the file given as argument (an empty
 * document without one), with the bundled configuration. When the frame closes, the edited HTML
 * is printed to standard output.
 *
 * Usage: EditLiveExample [file.html]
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
                final EditLiveBean bean = new EditLiveBean(false);
                bean.rebuild();
                if (!html.equals("") && !bean.isExpired())
                {
                    bean.setHtml(html);
                }

                JFrame frame = new JFrame(args.length > 0 ? args[0] : "EditLive");
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.getContentPane().add(bean);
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
}
