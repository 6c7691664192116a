/*
 * Declares stepping to the previous or next page and applying a new zoom factor held in a
 * DoubleReference.
 */
package com.daldavia.general.desktop.view.pdf;

import com.daldavia.general.number.DoubleReference;

public interface ImageJPanelControllerInterface {
    void previousPage();

    void nextPage();

    void setNewPdfZoomFactor(DoubleReference newPdfZoomFactor);
}
