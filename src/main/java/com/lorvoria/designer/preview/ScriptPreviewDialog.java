/*
 * Runs a modal three-page wizard that gathers editor settings and turns them into a JavaScript
 * snippet. The pages are name and size, download directory and XML file, and the generated output.
 * Next, Back and the side navigator all move between pages through the shared currentPage index
 * and cardLayout. Each time the output page becomes visible, buildScript regenerates the script
 * from the form fields, the chosen XML file and the stylesheets and schema passed to the
 * constructor. Export writes the text area, including any hand edits, to a file.
 */
package com.lorvoria.designer.preview;

import com.lorvoria.designer.Editor;
import com.lorvoria.designer.layout.view.Stylesheet;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.java2.ContentUtils;
import com.lorvoria.editlive.java2.editor.buttonpanel.ButtonPanel;
import com.lorvoria.editlive.languages.Languages;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ScriptPreviewDialog extends JDialog {

  private JPanel sizePanel;
  /**
   * Document name, written inside double quotes as the first constructor argument of the generated
   * script; buildSizePanel sets its default.
   */
  private JTextField docNameField = new JTextField();

  /**
   * Width and height text is copied into the script as typed, without quotes, so it lands as bare
   * arguments.
   */
  private JTextField widthField = new JTextField( 5 );
  private JTextField heightField = new JTextField( 5 );

  private JPanel filePanel;
  private JTextField downloadDirField = new JTextField();
  /**
   * Shows the absolute path picked with Browse; buildScript opens this text as the XML file to
   * read.
   */
  private JLabel xmlFileLabel = new JLabel();

  private JPanel outputPanel;
  private JTextArea scriptArea;

  private CardLayout cardLayout = new CardLayout();
  private JPanel cardPanel = new JPanel( cardLayout );

  /**
   * Each title is both the card name in cardPanel and the navigator button key and action command,
   * so a page's index in this array is its page number and the array order is the wizard order.
   */
  private static final String[] pageTitles = new String[]{ Languages.getString(1044),
                                                           Languages.getString(1045),
                                                           Languages.getString(1046)
  };
  /**
   * Index into pageTitles, kept between 0 and pageTitles.length - 1 by the Next, Back and
   * navigator handlers.
   */
  private int currentPage = 0;

  /**
   * Kept from the constructor and read only by buildScript.
   */
  private Stylesheet[] views;
  private String schema;

  private JButton backButton;
  private JButton nextButton;

  private ButtonPanel navigator;

  /**
   * The panels and navigator must be built before they are added to the content pane. Because
   * closeListener is a field initializer, it already exists when the Close button and the Escape
   * key register it.
   */
  public ScriptPreviewDialog( Frame owner, Stylesheet[] views, String schema ) {
    super( owner, Languages.getString(1034), true );

    this.views = views;
    this.schema = schema;

    buildSizePanel();
    buildFilePanel();
    buildOutputPanel();
    buildNavigator();

    getContentPane().add( cardPanel, BorderLayout.CENTER );
    // CardLayout first shows the first card added, so the size page starts visible, matching
    // currentPage 0.
    cardPanel.add( sizePanel, pageTitles[0] );
    cardPanel.add( filePanel, pageTitles[1] );
    cardPanel.add( outputPanel, pageTitles[2] );

    JButton closeButton = new JButton( Languages.getString( 29 ) );
    closeButton.addActionListener( closeListener );

    backButton = new JButton( Languages.getString( 1041 ) );
    // Starts disabled because the wizard opens on the first page.
    backButton.setEnabled( false );

    nextButton = new JButton( Languages.getString( 1042 ) );
    nextButton.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent ae ) {
        // Advances, then clamps at the last page. With three pages, going from page 1 gives 2,
        // which is length - 1, so Next is disabled. Back is always re-enabled, since any forward
        // step leaves page 0.
        currentPage++;
        if( currentPage >= pageTitles.length - 1 ) {
          currentPage = pageTitles.length - 1;
          nextButton.setEnabled( false );
        }
        navigator.selectButton( pageTitles[currentPage] );
        backButton.setEnabled( true );
        cardLayout.show( cardPanel, pageTitles[currentPage] );
      }
    } );

    backButton.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent ae ) {
        // Mirrors Next: clamps at 0 and disables Back there, and always re-enables Next.
        currentPage--;
        if( currentPage <= 0 ) {
          currentPage = 0;
          backButton.setEnabled( false );
        }
        navigator.selectButton( pageTitles[currentPage] );
        nextButton.setEnabled( true );
        cardLayout.show( cardPanel, pageTitles[currentPage] );
      }
    } );

    JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
    buttonPanel.add( closeButton );
    buttonPanel.add( Box.createHorizontalStrut( 12 ) ); // A little space
    buttonPanel.add( backButton );
    buttonPanel.add( Box.createHorizontalStrut( 6 ) ); // A little space
    buttonPanel.add( nextButton );
    buttonPanel.setBorder( BorderFactory.createEmptyBorder( 0, 20, 20, 20 ) );

    getContentPane().add( buttonPanel, BorderLayout.SOUTH );

    getContentPane().add( navigator, BorderLayout.WEST );

    // pack sets the size from preferred sizes so getSize below has a real value to centre on.
    pack();

    UIUtils.registerEscape( this, closeListener );

    // The size is capped to the screen only for the position arithmetic; the dialog is not
    // resized. A 600x400 dialog on a 1280x1024 screen lands at (340, 312).
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dialogSize = getSize();
    if( dialogSize.height > screenSize.height ) {
      dialogSize.height = screenSize.height;
    }
    if( dialogSize.width > screenSize.width ) {
      dialogSize.width = screenSize.width;
    }
    this.setLocation( ( screenSize.width - dialogSize.width ) / 2, ( screenSize.height - dialogSize.height ) / 2 );

  }

  /**
   * Shared by the Close button and the Escape key; disposing ends the modal dialog.
   */
  private ActionListener closeListener = new ActionListener() {
    public void actionPerformed( ActionEvent ae ) {
      dispose();
    }
  };

  // Builds the JavaScript that creates and shows the editor with the chosen settings
  final void buildScript() {
    // Name and directory go inside double quotes as typed, while width and height stay unquoted.
    // With the defaults, the second line reads new EditLiveXML("designer",800, 600).
    StringBuffer script = new StringBuffer( "var editlivexml;\n" );
    script.append( "editlivexml = new EditLiveXML(\"" );
    script.append( docNameField.getText() );
    script.append( "\"," );
    script.append( widthField.getText() );
    script.append( ", " );
    script.append( heightField.getText() );
    script.append( ");\n" );
    script.append( "editlivexml.setDownloadDirectory(\"" );
    script.append( downloadDirField.getText() );
    script.append( "\");\n" );
    StringBuffer xmlText = new StringBuffer();
    // Each line read gets a "\n" appended, so the XML text always ends in a newline before
    // ContentUtils.escape. If opening or reading fails, the setXML line is left out and an error
    // is shown, but the views, schema and show() lines are still added.
    try( BufferedReader br = new BufferedReader( new FileReader( xmlFileLabel.getText() ) ) ) {
      String line = br.readLine();
      while( line != null ) {
        xmlText.append( line );
        xmlText.append( "\n" );
        line = br.readLine();
      }
      script.append( "editlivexml.setXML(\"" );
      script.append( ContentUtils.escape( xmlText.toString() ) );
      script.append( "\");\n" );
    } catch( Exception e ) {
      JOptionPane.showMessageDialog( this, Languages.getString(1043),
                                     Languages.getString(68),
                                     JOptionPane.ERROR_MESSAGE );
    }

    // One addViewAsText line per stylesheet, in array order. Each content is encoded with the
    // charset Editor.getCharset reports for that same content.
    for( int i = 0; i < views.length; i++ ) {
      script.append( "editlivexml.addViewAsText(\"" );
      script.append( views[i].getName() );
      script.append( "\", \"" );
      script.append( ContentUtils.encode( views[i].getContent(), null, Editor.getCharset( views[i].getContent() ) ) );
      script.append( "\");\n" );
    }

    script.append( "editlivexml.addXSDAsText(\"" );
    // The schema is encoded the same way as each view, using its own detected charset.
    script.append( ContentUtils.encode( schema, null, Editor.getCharset( schema ) ) );
    script.append( "\");\n" );

    script.append( "editlivexml.show();\n" );

    // This replaces the whole text area, so hand edits are lost the next time the output page is
    // shown.
    scriptArea.setText( script.toString() );
  }

  /**
   * Each navigator button uses its page title as key, label suffix and action command. The label
   * is numbered from 1, for example "2. " followed by the second title.
   */
  private void buildNavigator() {
    navigator = new ButtonPanel();
    for( int i = 0; i < pageTitles.length; i++ ) {
      AbstractButton button = navigator.addButton( pageTitles[i], ( i + 1 ) + ". " + pageTitles[i], null );
      button.addActionListener( new ActionListener() {
        public void actionPerformed( ActionEvent ae ) {
          // Maps the clicked title back to its index. If nothing matches, currentPage keeps its
          // old value while the card named by the command is still shown.
          for( int i = 0; i < pageTitles.length; i++ ) {
            if( ae.getActionCommand().equals( pageTitles[i] ) ) {
              currentPage = i;
              break;
            }
          }
          cardLayout.show( cardPanel, ae.getActionCommand() );
          // Back and Next are enabled from the new position, so jumping straight to the last page
          // disables Next and enables Back.
          if( currentPage > 0 )
            backButton.setEnabled( true );
          else
            backButton.setEnabled( false );
          if( currentPage < pageTitles.length - 1 )
            nextButton.setEnabled( true );
          else
            nextButton.setEnabled( false );
        }
      } );
      // The command is read at click time, so setting it after adding the listener still works.
      button.setActionCommand( pageTitles[i] );
    }
  }

  private void buildOutputPanel() {
    outputPanel = new JPanel( new BorderLayout() );
    // Fires whenever CardLayout makes the output card visible, whether through Next or the
    // navigator, so the script reflects the current field values.
    outputPanel.addComponentListener( new ComponentAdapter() {
      public void componentShown( ComponentEvent ae ) {
        buildScript();
      }
    } );
    outputPanel.setBorder( BorderFactory.createEmptyBorder( 20, 20, 20, 20 ) );
    JLabel descriptionLabel = new JLabel( Languages.getString(1049) );
    outputPanel.add( descriptionLabel, BorderLayout.NORTH );
    scriptArea = new JTextArea();
    JScrollPane scrollPane = new JScrollPane( scriptArea );
    outputPanel.add( scrollPane, BorderLayout.CENTER );

    JPanel southPanel = new JPanel( new FlowLayout( FlowLayout.CENTER ) );
    JButton exportButton = new JButton( Languages.getString(218) );
    exportButton.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent ae ) {
        // The cast holds because the constructor only accepts a Frame owner. The dialog blocks
        // until closed, and a null directory or file means the user cancelled, so nothing is
        // written.
        FileDialog fd = new FileDialog( (Frame)getOwner(), Languages.getString(219), FileDialog.SAVE );
        fd.show();
        String dir = fd.getDirectory();
        String file = fd.getFile();
        if( dir != null && file != null ) {
          // Writes the text area exactly as it stands, using FileWriter's default charset. Any
          // failure prints the stack trace and shows an error message.
          try( BufferedWriter bw = new BufferedWriter( new FileWriter( new File( dir, file ) ) ) ) {
            bw.write( scriptArea.getText() );
            bw.flush();
            bw.close();
          } catch( Exception ex ) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog( ScriptPreviewDialog.this,
                                           Languages.getString(20),
                                           Languages.getString(68),
                                           JOptionPane.ERROR_MESSAGE );
          }
        }
      }
    } );
    southPanel.add( exportButton );
    outputPanel.add( southPanel, BorderLayout.SOUTH );
  }

  private void buildFilePanel() {
    filePanel = new JPanel();
    JLabel infoLabel = new JLabel( Languages.getString(1037) );
    JLabel xmlLabel = new JLabel( Languages.getString(1038) );
    JLabel downLabel = new JLabel( Languages.getString(1039) );

    JButton browseButton = new JButton( Languages.getString(28) );
    browseButton.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent ae ) {
        // A load dialog; cancelling leaves the previously chosen path unchanged.
        FileDialog fd = new FileDialog( (Frame)getOwner(), Languages.getString(1038), FileDialog.LOAD );
        fd.show();
        String dir = fd.getDirectory();
        String file = fd.getFile();
        if( dir != null && file != null ) {
          File f = new File( dir, file );
          xmlFileLabel.setText( f.getAbsolutePath() );
        }
      }
    } );

    // Default download directory, used as typed in setDownloadDirectory.
    downloadDirField.setText( "/editlivexml/" );

    // Rows: the info text across the full width, then the download label and field, then the XML
    // label. The path label spans two columns and takes the extra width, with Browse at the end of
    // the row.
    filePanel.setLayout( new GridBagLayout() );
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets.top = 20;
    gbc.insets.left = 20;
    gbc.insets.right = 20;
    filePanel.add( infoLabel, gbc );
    gbc.gridwidth = 1;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.top = 6;
    gbc.insets.right = 4;
    filePanel.add( downLabel, gbc );
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets.left = 0;
    gbc.insets.right = 20;
    filePanel.add( downloadDirField, gbc );
    gbc.insets.top = 20;
    gbc.insets.left = 20;
    filePanel.add( xmlLabel, gbc );
    // weightx 1 on the path label makes it absorb horizontal resizing, so Browse keeps its natural
    // size.
    gbc.gridwidth = 2;
    gbc.weightx = 1;
    gbc.insets.top = 6;
    gbc.insets.right = 2;
    filePanel.add( xmlFileLabel, gbc );
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.left = 0;
    gbc.insets.right = 20;
    filePanel.add( browseButton, gbc );
  }

  private void buildSizePanel() {
    sizePanel = new JPanel();
    JLabel infoLabel = new JLabel( Languages.getString(1035) );
    JLabel sizeLabel = new JLabel( Languages.getString(1036) );
    JLabel nameLabel = new JLabel( Languages.getString(114) + ":" );
    JLabel widthLabel = new JLabel( Languages.getString(260) );
    JLabel heightLabel = new JLabel( Languages.getString(72) );

    // Defaults give a script for an 800 by 600 editor named "designer" if the user changes
    // nothing.
    docNameField.setText( "designer" );
    widthField.setText( "800" );
    heightField.setText( "600" );

    // Rows: the info text, then the name label and field, then the size heading. Width and height
    // labels and fields share the last row, ending with REMAINDER.
    sizePanel.setLayout( new GridBagLayout() );
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets.top = 20;
    gbc.insets.left = 20;
    gbc.insets.right = 20;
    sizePanel.add( infoLabel, gbc );
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.top = 8;
    gbc.insets.right = 4;
    sizePanel.add( nameLabel, gbc );
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets.left = 0;
    gbc.insets.right = 20;
    sizePanel.add( docNameField, gbc );
    // Each insets value stays in gbc until it is reassigned, so the bottom inset of 8 set here and
    // the later 20 carry over to every component added after it.
    gbc.weightx = 1;
    gbc.insets.top = 20;
    gbc.insets.left = 20;
    gbc.insets.bottom = 8;
    sizePanel.add( sizeLabel, gbc );
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.top = 0;
    gbc.insets.bottom = 20;
    gbc.insets.right = 4;
    sizePanel.add( widthLabel, gbc );
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets.left = 0;
    gbc.insets.right = 20;
    sizePanel.add( widthField, gbc );
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets.left = 20;
    gbc.insets.right = 4;
    sizePanel.add( heightLabel, gbc );
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets.left = 0;
    gbc.insets.right = 20;
    sizePanel.add( heightField, gbc );
  }

}
