/*
 * A fixed set of named, fully opaque colours shared as constants, each channel given in
 * hexadecimal.
 */
package com.daldavia.general.desktop.view.colors;

import java.awt.Color;

/**
 * Named colours of the painters.
 */
public class Colors {

    /**
     * Color instances cannot be changed, so one shared constant serves every painter.
     */
    public static final Color COOL_BLUE = new Color(0x3B, 0x8E, 0xEA);
    public static final Color BUTAN = new Color(0xFF, 0x8C, 0x00);
    public static final Color BROWN_ROSY_BROWN = new Color(0xBC, 0x8F, 0x8F);
    public static final Color BRIGHT_GREEN = new Color(0x66, 0xFF, 0x00);
    public static final Color PURPLE = new Color(0x80, 0x00, 0x80);
    public static final Color OLIVE_DRAB = new Color(0x6B, 0x8E, 0x23);
    public static final Color LILAC = new Color(0xC8, 0xA2, 0xC8);
}
