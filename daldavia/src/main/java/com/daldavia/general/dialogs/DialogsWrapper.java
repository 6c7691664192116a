package com.daldavia.general.dialogs;

import com.daldavia.general.dialogs.filefilter.GenericFileFilter;
import com.daldavia.general.view.ViewComponent;

import java.util.List;

/**
 * Toolkit-independent dialogs. A null parent is allowed everywhere.
 */
public interface DialogsWrapper {

    /** Returns JOptionPane.YES_OPTION, NO_OPTION or CLOSED_OPTION. */
    int showYesNoDialog(ViewComponent parent, String message, String title, int messageType);

    /** Returns the chosen file name, or null on cancel. */
    String showFileChooserDialog(ViewComponent parent, FileChooserParameters parameters);

    /** openOrSave is JFileChooser.OPEN_DIALOG or SAVE_DIALOG. Returns the chosen file name, or null on cancel. */
    String showFileChooserDialog(ViewComponent parent, int openOrSave, List<GenericFileFilter> fileFilters,
                                 String defaultFileName);

    void showInformation(ViewComponent parent, String message);

    void showError(ViewComponent parent, String message);

    void showMessageDialog(ViewComponent parent, String message, String title, int messageType);

    /** Returns the index of the chosen option, or -1 when the dialog is closed. */
    int showOptionDialog(ViewComponent parent, String message, String title, int optionType, int messageType,
                         int initialOption, String... options);
}
