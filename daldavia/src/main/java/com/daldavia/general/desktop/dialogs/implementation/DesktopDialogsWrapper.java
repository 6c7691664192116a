/*
 * Shows Swing message, confirmation, option and file chooser dialogs behind DialogsWrapper through
 * one shared instance. Every call turns the parent ViewComponent into an AWT parent, or null when
 * it is not a Component, so the dialog then has no owner window. Both file chooser variants build
 * a JFileChooser, turn each GenericFileFilter into an extension filter and hand the chooser to
 * show, which returns the absolute path of the chosen file or null when the user does not approve.
 */
package com.daldavia.general.desktop.dialogs.implementation;

import com.daldavia.general.dialogs.DialogsWrapper;
import com.daldavia.general.dialogs.FileChooserParameters;
import com.daldavia.general.dialogs.filefilter.GenericFileFilter;
import com.daldavia.general.view.ViewComponent;

import java.awt.Component;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The Swing implementation of DialogsWrapper (JOptionPane and JFileChooser).
 */
public class DesktopDialogsWrapper implements DialogsWrapper {
    protected static final DesktopDialogsWrapper _instance = new DesktopDialogsWrapper();

    public static DesktopDialogsWrapper instance() {
        return( _instance );
    }

    protected Component toComponent(ViewComponent parent) {
        return( parent instanceof Component ? (Component) parent : null );
    }

    @Override
    public int showYesNoDialog(ViewComponent parent, String message, String title, int messageType) {
        // Returns the JOptionPane result, such as YES_OPTION, NO_OPTION or CLOSED_OPTION when the
        // window is closed.
        return( JOptionPane.showConfirmDialog(toComponent(parent), message, title, JOptionPane.YES_NO_OPTION, messageType) );
    }

    @Override
    public String showFileChooserDialog(ViewComponent parent, FileChooserParameters parameters) {
        JFileChooser chooser = new JFileChooser();
        int mode = parameters.getMode();
        // MODE_DIRECTORIES alone gives directories only, any other mode that includes its bit
        // gives files and directories, and a mode without that bit gives files only.
        chooser.setFileSelectionMode( mode == FileChooserParameters.MODE_DIRECTORIES ? JFileChooser.DIRECTORIES_ONLY :
                (mode & FileChooserParameters.MODE_DIRECTORIES) != 0 ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.FILES_ONLY );
        if( parameters.getGenericFileFilterList() != null ) {
            for( GenericFileFilter filter: parameters.getGenericFileFilterList() ) {
                FileFilter swingFilter = toSwingFilter(filter);
                chooser.addChoosableFileFilter(swingFilter);
                // An identity comparison: only the very filter object given as chosen is
                // preselected.
                if( filter == parameters.getChosenGenericFileFilter() )
                    chooser.setFileFilter(swingFilter);
            }
        }
        return( show(parent, chooser, parameters.getOpenOrSaveDialog()) );
    }

    @Override
    public String showFileChooserDialog(ViewComponent parent, int openOrSave, List<GenericFileFilter> fileFilters,
                                        String defaultFileName) {
        JFileChooser chooser = new JFileChooser();
        FileFilter first = null;
        // A null filter list is treated as empty.
        for( GenericFileFilter filter: fileFilters == null ? List.<GenericFileFilter>of() : fileFilters ) {
            FileFilter swingFilter = toSwingFilter(filter);
            chooser.addChoosableFileFilter(swingFilter);
            // Keeps the first filter so that it, rather than one added after it, is the one
            // selected below.
            first = first == null ? swingFilter : first;
        }
        if( first != null )
            chooser.setFileFilter(first);
        if( defaultFileName != null )
            chooser.setSelectedFile(new File(defaultFileName).getAbsoluteFile());
        return( show(parent, chooser, openOrSave) );
    }

    protected FileFilter toSwingFilter(GenericFileFilter filter) {
        // FileNameExtensionFilter matches extensions without regard to case and throws when the
        // extension array is null or empty.
        return( new FileNameExtensionFilter(filter.getDescription(), filter.getExtensions()) );
    }

    protected String show(ViewComponent parent, JFileChooser chooser, int openOrSave) {
        // Any value other than SAVE_DIALOG shows an open dialog.
        int result = openOrSave == JFileChooser.SAVE_DIALOG ? chooser.showSaveDialog(toComponent(parent)) :
                                                                chooser.showOpenDialog(toComponent(parent));
        // Cancel, closing the window or an error all give null instead of a path.
        return( result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().getAbsolutePath() : null );
    }

    @Override
    public void showInformation(ViewComponent parent, String message) {
        // The title is a fixed English string, as is the one for errors.
        showMessageDialog(parent, message, "Information", JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    public void showError(ViewComponent parent, String message) {
        showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void showMessageDialog(ViewComponent parent, String message, String title, int messageType) {
        JOptionPane.showMessageDialog(toComponent(parent), message, title, messageType);
    }

    @Override
    public int showOptionDialog(ViewComponent parent, String message, String title, int optionType, int messageType,
                                int initialOption, String... options) {
        // An initialOption outside the options array leaves no button preselected; the result is
        // the index of the pressed option, or CLOSED_OPTION (-1) when the window is closed.
        Object initialValue = initialOption >= 0 && initialOption < options.length ? options[initialOption] : null;
        // The options are the buttons, so JOptionPane takes no option type of its own for them.
        return( JOptionPane.showOptionDialog(toComponent(parent), message, title, JOptionPane.DEFAULT_OPTION, messageType,
                                             null, options, initialValue) );
    }
}
