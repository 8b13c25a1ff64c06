/*
 * Builds a Swing popup menu from the configuration list named by getMenuName, where each entry is
 * a Hashtable of settings. buildMenu walks that list, attaches any matching submenu definition to
 * the entry, and passes it to addItem. addItem has the ActionHandler resolve and register the
 * entry, picks one of several item kinds, sets its text, mnemonic and icon, and records the
 * finished item under its action command. addItem takes the target component as a parameter, so it
 * can fill menus other than this popup.
 */
package com.lorvoria.editlive.java2.editor.context;

import com.lorvoria.editlive.common.ColorMenuItem;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.ContentUtils;
import com.lorvoria.editlive.java2.editor.SubMenuItem;
import com.lorvoria.editlive.java2.editor.actions.ActionHandler;
import com.lorvoria.editlive.java2.editor.actions.DefaultCallbacks;
import com.lorvoria.editlive.java2.editor.actions.ListCallbacks;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

public class ContextPopupMenu
        extends JPopupMenu
        implements SubMenuItem.MenuItemBuilder {
    /**
     * Logger to log errors, warnings, etc, to.
     */
    private static final Log log = LogFactory.getLog( "com.lorvoria.editlive.java2.editor.context.ContextPopupMenu" );

    private EditorCommandHandler editor;
    private ActionHandler actionHandler;

    /**
     * Both fields must be set before buildMenu, because addItem reads them. Since buildMenu runs
     * inside this constructor, a subclass override of it runs before the subclass's own fields are
     * initialised.
     */
    public ContextPopupMenu(EditorCommandHandler editor) {
        this.editor = editor;
        this.actionHandler = editor.getActionHandler();
        buildMenu();
    }

    protected void buildMenu() {
        Vector itemList = editor.getConfiguration().getList( getMenuName() );
        Enumeration items = itemList.elements();

        while( items.hasMoreElements() ) {
            Hashtable item = (Hashtable) items.nextElement();

            String name = (String) item.get( "name" );

            if( name != null ) {
                // Submenu definitions live under the menu name plus ".submenu" and are keyed by
                // the entry's name. When one is found, it is stored under "node" so that later
                // steps can read it from the entry.
                Node subMenuNode = editor.getConfiguration().getNode( getMenuName() + ".submenu", name );

                if( subMenuNode != null ) {
                    item.put( "node", subMenuNode );
                }
            }

            addItem( item, this );
        }
    }

    protected String getMenuName() {
        return "shortcutMenu.shrtMenu";
    }

    public boolean addItem(Hashtable item, JComponent menu) {
        // The check on "XMLID" ignores case, so a separator entry needs no action and is never
        // resolved or registered.
        if( "shrtMenuSeparator".equalsIgnoreCase( (String) item.get( "XMLID" ) ) ) {
            // Separators are never added at the top of the target menu or straight after another
            // separator, so config runs of separators collapse to one. A submenu keeps its entries
            // in its popup menu.
            JComponent target = menu instanceof JMenu ? ( (JMenu) menu ).getPopupMenu() : menu;
            if( target.getComponentCount() > 0 && ! ( target.getComponent( target.getComponentCount() - 1 ) instanceof JSeparator ) ) {
                target.add( new JPopupMenu.Separator() );
            }

            return true;
        }

        // resolveAction may reject the item. A null result means nothing is added and false is
        // returned.
        item = actionHandler.resolveAction( item );

        if( item == null ) {
            return false;
        }

        // The returned action command is shared by this item and, for list items, by every choice
        // inside it, so the handler sees one command for the whole list.
        String actionCommand = actionHandler.registerAction( item );

        JMenuItem menuItem;

        // Unlike the other flags, "isSubMenu" is matched case-sensitively, so only the exact value
        // "true" makes a submenu.
        if( "true".equals( item.get( "isSubMenu" ) ) ) {
            menuItem = new SubMenuItem( actionHandler, this );
        }
        else if( "true".equalsIgnoreCase( (String) item.get( "isToggle" ) ) ) {
            menuItem = new JCheckBoxMenuItem();

            if( "true".equalsIgnoreCase( (String) item.get( "selected" ) ) ) {
                ( (JCheckBoxMenuItem) menuItem ).setSelected( true );
            }
        }
        else if( "true".equalsIgnoreCase( (String) item.get( "islist" ) ) ) {
            boolean isColor = false;

            if( "true".equalsIgnoreCase( (String) item.get( "iscolor" ) ) ) {
                isColor = true;
            }

            menuItem = new JMenu();

            // Setting the list callback here keeps the default callback below from replacing it.
            item.put( "callback", ListCallbacks.getCallback() );

            List listItems = actionHandler.getComboItems( item );

            ButtonGroup bg = new ButtonGroup();

            for( Iterator li = listItems.iterator(); li.hasNext(); ) {
                // Each list entry is a String array whose element 1 is the label. The ButtonGroup
                // makes the choices mutually exclusive.
                String listItem[] = (String[]) li.next();

                JMenuItem jmi;

                if( isColor ) {
                    jmi = new ColorMenuItem( listItem[ 1 ] );
                }
                else {
                    jmi = new JCheckBoxMenuItem( listItem[ 1 ] );
                }

                bg.add( jmi );

                jmi.setActionCommand( actionCommand );
                jmi.addActionListener( actionHandler );

                ( (JMenu) menuItem ).add( jmi );
            }
        }
        else {
            menuItem = new JMenuItem();
        }

        if( item.get( "callback" ) == null ) {
            item.put( "callback", DefaultCallbacks.getCallback() );
        }

        if( "false".equalsIgnoreCase( (String) item.get( "enabled" ) ) ) {
            menuItem.setEnabled( false );
        }

        String text = (String) item.get( "text" );

        // A newly made JMenuItem or JMenu reports not selected, so for those kinds "offText"
        // replaces "text" whenever it is present. Only a toggle marked "selected" keeps its
        // "text".
        if( menuItem.isSelected() == false && item.get( "offText" ) != null ) {
            text = (String) item.get( "offText" );
        }

        if( text != null ) {
            char mnemonic = 0;

            // Only the first ampersand counts. For example, "&Bold" gives mnemonic 'B' and text
            // "Bold". With no ampersand, the mnemonic stays 0.
            if( text.indexOf( "&" ) > -1 ) {
                mnemonic = text.charAt( text.indexOf( "&" ) + 1 );
                text = text.substring( 0, text.indexOf( "&" ) ) + text.substring( text.indexOf( "&" ) + 1, text.length() );
            }

            menuItem.setText( text );

            if( Character.isWhitespace( mnemonic ) == false ) {
                menuItem.setMnemonic( mnemonic );
            }
        }

        String imageURL = (String) item.get( "imageURL" );

        // A value with no colon is treated as relative and resolved against the editor's base URL,
        // while a value such as "http:..." is used as given.
        if( imageURL != null && ! imageURL.equals( "" ) && imageURL.toLowerCase().indexOf( ":" ) < 0 ) {
            imageURL = ContentUtils.resolveUrl( ( editor.getBaseURL().toExternalForm() ), imageURL );
        }

        if( imageURL != null && ! imageURL.equals( "" ) ) {
            // If the image cannot be loaded, the error is logged and the item carries on without
            // an icon.
            try {
                URL url = new URL( imageURL );
                menuItem.setIcon( new ImageIcon( url ) );
            }
            catch (Exception e) {
                log.error( "Failed to retrieve toolbar button image: " + imageURL, e );
            }
        }

        menuItem.setActionCommand( actionCommand );
        menuItem.addActionListener( actionHandler );

        // An item with neither text nor icon is dropped and the method returns false, even though
        // the listener was already attached.
        if( ( menuItem.getText() == null || menuItem.getText().equals( "" ) ) && menuItem.getIcon() == null ) {
            return false;
        }

        menu.add( menuItem );
        // Only items that were actually added are recorded under their action command in the
        // handler.
        actionHandler.putActionValue( actionCommand, menuItem );
        return true;
    }
}
