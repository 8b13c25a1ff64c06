package com.lorvoria.editlive.java2.editor.buttonpanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The panel that houses the buttons of the Java 2 editor.
 */
public class ButtonPanel extends JPanel
                         implements MouseListener {

    /**
     * Logger to log errors, warnings, etc, to.
     */
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.buttonpanel.ButtonPanel");

    //Button style constants
    private static final Color backgroundColor 		= new Color( 219, 216, 209 );
    /**
     * Hover and selection colours are applied per button by the mouse handlers and selectButton.
     */
    private static final Color hoverColor 			= new Color( 182, 189, 210 );
    private static final Color selectedColor 		= new Color( 212, 213, 216 );
    private static final Color selectedBorderColor 	= new Color( 10, 36, 106 );
    private static final Color highlightColor 		= Color.white;
    private static final Color shadowColor 			= new Color( 128, 128, 128 );
    private static final Dimension buttonSize       = new Dimension(85, 75);

    private Map buttons = new HashMap();

    /**
     * Initialize the button panel so that buttons may be added to it.
     */
    public ButtonPanel() {
        super();

        super.setBackground( backgroundColor );
        // The inner highlight and shadow use the panel background, so only the outer bevel edges
        // are visible.
        setBorder( new BevelBorder( BevelBorder.LOWERED, highlightColor, backgroundColor, shadowColor, backgroundColor ) );
        setLayout( new GridBagLayout() );
    }

    /**
     * Add a button to the panel.  The first button added is automatically
     * selected.
     * 
     * @param buttonId The identifier to assocaite to this button.  This can be
     * used to select the button programatically.
     * @param text The text to use as the label of the button.
     * @param icon The icon to contain the button.
     */
    public AbstractButton addButton( String buttonId, String text, Icon icon ) {
        AbstractButton buttonComponent = new JButton();

        // A "<html>" prefix makes Swing render the label as HTML, so markup in text is interpreted
        // rather than shown literally.
        text = "<html><p align=center><font color=black size=2 face=\"Control\">" + text;

        buttonComponent.setText( text );
        // The idle border is a 1-pixel line in the background colour, the same width as the
        // selected border, so selecting a button never shifts the layout.
        buttonComponent.setBorder( BorderFactory.createLineBorder( backgroundColor ) );
        buttonComponent.setVerticalTextPosition( SwingConstants.BOTTOM );
        buttonComponent.setHorizontalTextPosition( SwingConstants.CENTER );
        buttonComponent.setIcon( icon );
        buttonComponent.setBackground( backgroundColor );
        buttonComponent.addMouseListener( this );
        buttonComponent.setPreferredSize( buttonSize );
        buttonComponent.setMaximumSize( buttonSize );

        GridBagConstraints constraints = new GridBagConstraints();
        // REMAINDER puts each button on its own row, stacking them vertically across the panel's
        // full width.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.BOTH;

        // Reusing an identifier replaces the map entry. The earlier button stays on the panel but
        // is no longer reset by selectButton.
        buttons.put( buttonId, buttonComponent );
        super.add( buttonComponent, constraints );
        
        // A size of 1 means this is the first distinct identifier, so exactly one button starts
        // selected.
        if (buttons.size() == 1) {
            selectButton(buttonComponent);
        }
        
        return buttonComponent;
    }

    /**
     * Select the given button.
     * 
     * @param buttonId The identifier of the button to select;
     */
    public void selectButton( String buttonId ) {
        // An unknown identifier yields null, which clears every selection and logs a warning.
        selectButton( (AbstractButton) buttons.get( buttonId ) );
    }

    /**
     * Select the given button.
     * 
     * @param buttonComponent The button to select;
     */
    public void selectButton( AbstractButton buttonComponent ) {

        // Every button is reset before the new one is styled, so at most one shows as selected.
        for( Iterator buttonIterator = buttons.values().iterator(); buttonIterator.hasNext(); ) {
            AbstractButton button = (AbstractButton) buttonIterator.next();

            button.setBorder( BorderFactory.createLineBorder( backgroundColor ) );
            button.setBackground( backgroundColor );
            button.setSelected( false );
        }

        if( buttonComponent != null ) {
            buttonComponent.setOpaque( true );
            buttonComponent.setContentAreaFilled( true );
            buttonComponent.setBackground( selectedColor );
            buttonComponent.setBorder( BorderFactory.createLineBorder( selectedBorderColor ) );
            buttonComponent.setBorderPainted( true );
            buttonComponent.setSelected( true );
        }
        else {
            log.warn("Could not find button to select.");
        }
    }

    /**
     * MouseListener implementation method.
     */
    public void mouseEntered( MouseEvent event ) {
        // The cast holds because this listener is only attached to buttons in addButton.
        AbstractButton button = (AbstractButton) event.getComponent();

        // Hover styling is skipped for the selected button so its selected look is kept.
        if( ! button.isSelected() ) {
            button.setBorder( BorderFactory.createLineBorder( selectedBorderColor ) );
            button.setBackground( hoverColor );
            button.setBorderPainted( true );
        }
    }

    /**
     * MouseListener implementation method.
     */
    public void mouseExited( MouseEvent event ) {
        AbstractButton button = (AbstractButton) event.getComponent();

        if( ! button.isSelected() ) {
            button.setBackground( backgroundColor );
            button.setBorderPainted( false );
        }
    }

    /**
     * MouseListener implementation method.
     */
    public void mousePressed( MouseEvent event ) {
        // Selection happens on press rather than click, so it appears before the button's action
        // fires.
        this.selectButton( (AbstractButton) event.getSource() );
    }

    public void mouseReleased( MouseEvent event ) {}
    public void mouseClicked( MouseEvent event ) {}
}
