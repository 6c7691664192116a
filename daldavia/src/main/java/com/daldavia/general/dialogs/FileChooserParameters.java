/*
 * A mutable bag of settings for one file chooser dialog: its filters, whether files or folders are
 * chosen, open or save mode, and the filter in effect. Callers fill it with setters before the
 * dialog and read it back afterwards.
 */
package com.daldavia.general.dialogs;

import com.daldavia.general.dialogs.filefilter.GenericFileFilter;

import java.util.List;

/**
 * What a file chooser dialog shows and returns.
 */
public class FileChooserParameters {

    /**
     * Modes: bit 1 chooses files, bit 2 chooses folders.
     */
    public static final int MODE_FILES = 1;
    public static final int MODE_DIRECTORIES = 2;

    protected List<GenericFileFilter> _genericFileFilterList;
    /**
     * Defaults to choosing files.
     */
    protected int _mode = MODE_FILES;
    /**
     * Defaults to 0, which is JFileChooser.OPEN_DIALOG.
     */
    protected int _openOrSaveDialog;
    /**
     * Null until someone sets it; this holds the filter in effect for the dialog.
     */
    protected GenericFileFilter _chosenGenericFileFilter;

    public List<GenericFileFilter> getGenericFileFilterList() {
        return _genericFileFilterList;
    }

    public void setGenericFileFilterList(List<GenericFileFilter> genericFileFilterList) {
        _genericFileFilterList = genericFileFilterList;
    }

    public int getMode() {
        return _mode;
    }

    public void setMode(int mode) {
        _mode = mode;
    }

    /**
     * JFileChooser.OPEN_DIALOG or JFileChooser.SAVE_DIALOG.
     */
    public int getOpenOrSaveDialog() {
        return _openOrSaveDialog;
    }

    public void setOpenOrSaveDialog(int openOrSaveDialog) {
        _openOrSaveDialog = openOrSaveDialog;
    }

    public GenericFileFilter getChosenGenericFileFilter() {
        return _chosenGenericFileFilter;
    }

    public void setChosenGenericFileFilter(GenericFileFilter chosenGenericFileFilter) {
        _chosenGenericFileFilter = chosenGenericFileFilter;
    }
}
