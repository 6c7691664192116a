/*
 * Carries the user's Save and Open requests from the panels to TextCipher and back. Each request
 * is checked on the event thread, where the file name, password, strength and text are read from
 * the panels; the encryption or decryption then runs in a SwingWorker through runInBackground,
 * which feeds progress to the information panel, lets its OperationCancellation stop the key
 * derivation, and shows the result or an error on the event thread. A flag of unsaved changes, set
 * by textCrypt_setTextModified and cleared by a successful Save or Open, decides whether Open and
 * Exit ask first.
 */
package com.daldavia.textcrypt.controller;

import com.daldavia.general.progress.OperationCancellation;
import com.daldavia.textcrypt.crypto.TextCipher;
import com.daldavia.textcrypt.view.TextComponentJPanel;
import com.daldavia.textcrypt.view.TextInfoJPanel;

import java.awt.Component;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Joins the two panels of TextCryptJFrame: choosing the file, and saving (encrypting) or opening
 * (decrypting) the text in the background with progress and cancellation. The panels are only touched on
 * the event thread.
 */
public class TextcryptController {
    protected Component _parent = null;
    protected TextInfoJPanel _textInfoJPanel = null;
    protected TextComponentJPanel _textComponentJPanel = null;
    protected boolean _textModified = false;

    /** The work of an operation, run in the background. */
    protected interface BackgroundWork<T> {
        /**
         * Receives the cancellation to poll and a sink for progress fractions from 0 to 1;
         * whatever it throws reaches done wrapped in an ExecutionException.
         */
        T run(OperationCancellation oc, DoubleConsumer progress) throws Exception;
    }

    public void setView(Component parent, TextInfoJPanel textInfoJPanel, TextComponentJPanel textComponentJPanel) {
        _parent = parent;
        _textInfoJPanel = textInfoJPanel;
        _textComponentJPanel = textComponentJPanel;
    }

    public void textCrypt_setTextModified() {
        _textModified = true;
    }

    public String textCrypt_chooseFile() {
        JFileChooser chooser = new JFileChooser();
        String current = _textInfoJPanel.getFileName();
        // A blank field opens the chooser in its default folder; otherwise the current name is
        // preselected, made absolute against the working directory.
        if( !current.isBlank() )
            chooser.setSelectedFile( new File( current ).getAbsoluteFile() );
        if( chooser.showDialog( _parent, "Choose" ) != JFileChooser.APPROVE_OPTION )
            return( null );
        return( chooser.getSelectedFile().getAbsolutePath() );
    }

    public void textCrypt_saveFile() {
        String fileName = _textInfoJPanel.getFileName().trim();
        char[] password = _textInfoJPanel.getPassword();
        // Checked in this order and only the first failure is shown: a blank name wins over
        // different passwords, which win over an empty password.
        String error = fileName.isEmpty() ? "Write or choose a file name first." :
                        !_textInfoJPanel.M_arePasswordsEqual() ? "The two passwords are different." :
                        password.length == 0 ? "Write a password." : null;
        if( error != null ) {
            // The password array is wiped on every path: here on refusal, otherwise by
            // runInBackground once the work has ended.
            Arrays.fill( password, '\0' );
            showError( error, "Save" );
            return;
        }
        int strength = _textInfoJPanel.getStrength();
        // Strength and text are read now, on the event thread, so the background work never
        // touches the panels.
        String text = _textComponentJPanel.getText();

        runInBackground( "Save", password, (oc, progress) -> {
            // The key derivation inside encrypt polls the cancellation, so a cancelled Save stops
            // before writeWhole and creates no file.
            writeWhole( Path.of( fileName ).toAbsolutePath(), TextCipher.encrypt( text, password, strength, oc, progress ) );
            return( Boolean.TRUE );
        }, result -> _textModified = false );
    }

    public void textCrypt_openFile() {
        String fileName = _textInfoJPanel.getFileName().trim();
        if( _textModified && JOptionPane.showConfirmDialog( _parent, "The text has changes that are not saved. Open the file anyway?",
                                "Open", JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION )
            return;
        char[] password = _textInfoJPanel.getPassword();
        // The unsaved-text question comes before these checks, so a Yes can still be followed by
        // an error.
        String error = !new File( fileName ).isFile() ? "The file does not exist." :
                        password.length == 0 ? "Write the password of the file." : null;
        if( error != null ) {
            Arrays.fill( password, '\0' );
            showError( error, "Open" );
            return;
        }

        runInBackground( "Open", password,
            (oc, progress) -> TextCipher.decrypt( Files.readAllBytes( Path.of( fileName ) ), password, oc, progress ),
            result -> {
                // The strength stored in the file replaces the panel's, and the text changes only
                // after decryption succeeded; a wrong password leaves the current text as it was.
                _textInfoJPanel.setStrength( result.strength() );
                _textComponentJPanel.setText( result.text() );
                _textModified = false;
            } );
    }

    public void textCrypt_print() {
        try {
            _textComponentJPanel.print();
        } catch( PrinterException ex ) {
            showError( "The text could not be printed: " + ex.getMessage(), "Print" );
        }
    }

    /**
     * Asks before unsaved text is dropped; true when the program may close.
     */
    public boolean textCrypt_canClose() {
        return( !_textModified || JOptionPane.showConfirmDialog( _parent, "The text has changes that are not saved. Exit anyway?",
                                "Exit", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION );
    }

    /**
     * Runs the work in the background with progress, elapsed time and Cancel; Open and Save are blocked
     * meanwhile. Called on the event thread; the password is wiped at the end.
     */
    protected <T> void runInBackground(String title, char[] password, BackgroundWork<T> work, Consumer<T> onSuccess) {
        OperationCancellation oc = new OperationCancellation();
        _textInfoJPanel.setOperationCancellation( oc );
        _textInfoJPanel.blockOpenAndSave();
        _textInfoJPanel.up_childStarts();

        new SwingWorker<T, Double>() {
            @Override
            protected T doInBackground() throws Exception {
                return( work.run( oc, this::publish ) );
            }

            @Override
            protected void process(List<Double> fractions) {
                // publish delivers fractions to the event thread in batches; only the latest of a
                // batch is shown.
                _textInfoJPanel.up_updateProgressFromChild( fractions.get( fractions.size() - 1 ) );
            }

            @Override
            protected void done() {
                try {
                    // done runs on the event thread after the work ended, so get does not block
                    // here.
                    T result = get();
                    _textInfoJPanel.up_childEnds();
                    onSuccess.accept( result );
                } catch( ExecutionException ex ) {
                    Throwable cause = ex.getCause();
                    // A cancellation thrown during key derivation arrives as the cause and is
                    // dropped silently; a failed GCM tag gives the password message, a file error
                    // its own, and anything else, such as data that is not a TextCrypt file, its
                    // own message.
                    if( !( cause instanceof CancellationException ) )
                        showError( cause instanceof GeneralSecurityException ? "Wrong password, or the file is damaged." :
                                    cause instanceof IOException ? "The file could not be used: " + cause : cause.getMessage(), title );
                } catch( InterruptedException ex ) {
                    Thread.currentThread().interrupt();
                } finally {
                    // Runs after success, failure and cancellation alike, when the work no longer
                    // uses the password.
                    Arrays.fill( password, '\0' );
                    _textInfoJPanel.setOperationCancellation( null );
                    _textInfoJPanel.unblockOpenAndSave();
                }
            }
        }.execute();
    }

    /**
     * Writes to a temporary file beside the target and then moves it over the target, so the file is
     * written whole or not at all.
     */
    protected void writeWhole(Path target, byte[] data) throws IOException {
        // The temporary file lives in the target's folder, named after the target with a .tmp
        // suffix, so the move stays on one file system and can be atomic.
        Path temp = Files.createTempFile( target.getParent(), target.getFileName().toString(), ".tmp" );
        try {
            Files.write( temp, data );
            try {
                Files.move( temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE );
            } catch( AtomicMoveNotSupportedException ex ) {
                // Falls back to a plain replacing move where the file system cannot move
                // atomically.
                Files.move( temp, target, StandardCopyOption.REPLACE_EXISTING );
            }
        } finally {
            // Removes the temporary file when writing or moving failed; after a successful move it
            // is already gone and this does nothing.
            Files.deleteIfExists( temp );
        }
    }

    protected void showError(String message, String title) {
        JOptionPane.showMessageDialog( _parent, message, title, JOptionPane.ERROR_MESSAGE );
    }
}
