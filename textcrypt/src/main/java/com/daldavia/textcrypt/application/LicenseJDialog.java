/*
 * Shows the licence text in a read-only, word-wrapped area with Accept and Decline buttons, as a
 * modal dialog over the given parent. Both buttons and the window's close button end in answer,
 * which records the choice, sets the configuration's flag only on acceptance, and hides the
 * dialog. A caller that showed it returns from setVisible(true) at that point, reads the choice
 * through getLicensesHaveBeenAcceptedAndWeHaveToStart and can then release the window with
 * closeAndReleaseWindow.
 */
package com.daldavia.textcrypt.application;

import com.daldavia.textcrypt.application.configuration.ApplicationConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Modal dialog with the licence text (the resource License.txt beside this class) and Accept / Decline.
 * Accepting sets the licence flag of the configuration; closing the window declines.
 */
public class LicenseJDialog extends JDialog {
    /**
     * getResourceAsStream resolves this name relative to the class's package, so the file must sit
     * in the same package folder of the resources.
     */
    protected static final String LICENSE_RESOURCE = "License.txt";

    protected ApplicationConfiguration _appliConf = null;
    /**
     * Stays false unless Accept is pressed, so a dialog closed any other way reads as declined.
     */
    protected boolean _accepted = false;

    public LicenseJDialog(JDialog parent, ApplicationConfiguration appliConf) {
        super( parent, Main.getApplicationName() + " - Licence", true );
        _appliConf = appliConf;

        // readLicense throws IllegalStateException when the text is missing or unreadable, so the
        // dialog is never built without it.
        JTextArea text = new JTextArea( readLicense() );
        text.setEditable( false );
        text.setLineWrap( true );
        text.setWrapStyleWord( true );
        text.setCaretPosition( 0 );
        JScrollPane scrollPane = new JScrollPane( text );
        scrollPane.setPreferredSize( new Dimension( 560, 360 ) );

        JButton accept = new JButton( "Accept" );
        accept.addActionListener( evt -> answer( true ) );
        JButton decline = new JButton( "Decline" );
        decline.addActionListener( evt -> answer( false ) );
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttons.add( accept );
        buttons.add( decline );

        getContentPane().add( scrollPane, BorderLayout.CENTER );
        getContentPane().add( buttons, BorderLayout.SOUTH );
        // The close button does nothing by itself; the listener below turns it into a decline, so
        // every way of closing goes through answer.
        setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
        addWindowListener( new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                answer( false );
            }
        } );
        pack();
        setLocationRelativeTo( null );
    }

    protected String readLicense() {
        InputStream stream = LicenseJDialog.class.getResourceAsStream( LICENSE_RESOURCE );
        if( stream == null )
            throw( new IllegalStateException( "The licence text " + LICENSE_RESOURCE + " is missing" ) );
        try( InputStream is = stream ) {
            return( new String( is.readAllBytes(), StandardCharsets.UTF_8 ) );
        } catch( IOException ex ) {
            throw( new IllegalStateException( "The licence text " + LICENSE_RESOURCE + " is missing", ex ) );
        }
    }

    protected void answer(boolean accepted) {
        _accepted = accepted;
        // Only the in-memory properties change here; nothing reaches the file until
        // M_saveConfiguration runs. Declining leaves the flag as it was.
        if( accepted )
            _appliConf.setLicensesHaveBeenAccepted( true );
        setVisible( false );
    }

    public boolean getLicensesHaveBeenAcceptedAndWeHaveToStart() {
        return( _accepted );
    }

    public void closeAndReleaseWindow() {
        setVisible( false );
        // Hiding and then disposing releases the window's native resources once the caller no
        // longer needs the answer.
        dispose();
    }
}
