/*
 * Builds the main window around one TextcryptController and its two panels: the controller is
 * created first, each panel receives it in its constructor, and setView then gives the controller
 * this frame and both panels. The panels sit at fixed bounds in a null-layout content pane whose
 * original size is 685 by 345, and a resize listener hands each growth of the content beyond that
 * size to one resize map. Print, Exit and the window's close button all go through the controller,
 * and the program ends only after the controller agrees and the configuration has been saved.
 */
package com.daldavia.textcrypt.application;

import com.daldavia.applications.common.components.resizecomp.MapResizeRelocateComponentItem;
import com.daldavia.general.exceptions.ConfigurationException;
import com.daldavia.textcrypt.application.configuration.ApplicationConfiguration;
import com.daldavia.textcrypt.controller.TextcryptController;
import com.daldavia.textcrypt.view.TextComponentJPanel;
import com.daldavia.textcrypt.view.TextInfoJPanel;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Main window: TextInfoJPanel above TextComponentJPanel, both following the window's size through their
 * resize maps, and a File menu with Print and Exit.
 */
public class TextCryptJFrame extends JFrame {
    /**
     * Sum of the two panels' starting bounds: 165 pixels of text information above 180 of text,
     * both 685 wide.
     */
    protected static final Dimension ORIGINAL_SIZE = new Dimension(685, 345);

    protected TextcryptController _controller = null;
    protected TextInfoJPanel _textInfoJPanel = null;
    protected TextComponentJPanel _textComponentJPanel = null;
    protected MapResizeRelocateComponentItem _mapRRCI = new MapResizeRelocateComponentItem();

    public TextCryptJFrame() {
        super( Main.getApplicationName() );
        _controller = new TextcryptController();
        _textInfoJPanel = new TextInfoJPanel( ApplicationConfiguration.instance(), _controller );
        _textComponentJPanel = new TextComponentJPanel( _controller );
        _controller.setView( this, _textInfoJPanel, _textComponentJPanel );
        // Comes after setView, so the controller already holds both panels by the time Open or
        // Save can be used.
        _textInfoJPanel.unblockOpenAndSave();

        JPanel content = new JPanel( null );
        content.setPreferredSize( ORIGINAL_SIZE );
        content.add( _textInfoJPanel );
        _textInfoJPanel.setBounds( 0, 0, 685, 165 );
        content.add( _textComponentJPanel );
        _textComponentJPanel.setBounds( 0, 165, 685, 180 );
        setContentPane( content );

        _mapRRCI.putResizeRelocateComponentItem( _textInfoJPanel, MapResizeRelocateComponentItem.RESIZE_X );
        _mapRRCI.putResizeRelocateComponentItem( _textComponentJPanel,
                MapResizeRelocateComponentItem.RESIZE_X | MapResizeRelocateComponentItem.RESIZE_Y );
        // Adds the panels' own inner entries to the same map, so one resizeRelocate call moves and
        // resizes everything.
        _mapRRCI.putAll( _textInfoJPanel.getResizeRelocateInfo() );
        _mapRRCI.putAll( _textComponentJPanel.getResizeRelocateInfo() );
        content.addComponentListener( new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent evt) {
                // Passes the growth, not the size: a content pane of 785 by 395 gives
                // resizeRelocate(100, 50), and the original size gives (0, 0).
                _mapRRCI.resizeRelocate( content.getWidth() - ORIGINAL_SIZE.width, content.getHeight() - ORIGINAL_SIZE.height );
            }
        } );

        setJMenuBar( createMenuBar() );
        setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
        addWindowListener( new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing();
            }
        } );
        pack();
        // The window cannot be made smaller than its packed size, at which the content pane has
        // ORIGINAL_SIZE.
        setMinimumSize( getSize() );
        setLocationRelativeTo( null );
    }

    protected JMenuBar createMenuBar() {
        JMenuItem print = new JMenuItem( "Print" );
        print.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_P, KeyEvent.CTRL_DOWN_MASK ) );
        print.addActionListener( evt -> _controller.textCrypt_print() );
        JMenuItem exit = new JMenuItem( "Exit" );
        exit.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_Q, KeyEvent.CTRL_DOWN_MASK ) );
        // Exit takes the same path as the close button, so unsaved text is asked about either way.
        exit.addActionListener( evt -> formWindowClosing() );

        JMenu file = new JMenu( "File" );
        file.add( print );
        file.addSeparator();
        file.add( exit );
        JMenuBar menuBar = new JMenuBar();
        menuBar.add( file );
        return( menuBar );
    }

    /**
     * Asks before unsaved text is dropped, saves the configuration and ends the program.
     */
    protected void formWindowClosing() {
        // Answering No to the unsaved-text question keeps the window open and the program running.
        if( !_controller.textCrypt_canClose() )
            return;
        try {
            ApplicationConfiguration.instance().M_saveConfiguration();
        } catch( ConfigurationException ce ) {
            // A failed save is only printed; the program still exits.
            ce.printStackTrace();
        }
        dispose();
        System.exit( 0 );
    }
}
