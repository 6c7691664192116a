/*
 * Enumerates four image display modes: NORMAL, FIT, CENTER and PREZOOM.
 */
package com.daldavia.general.desktop.view.pdf;

public enum ImageShowMode {
    NORMAL,
    FIT,
    CENTER,
    PREZOOM;
}
