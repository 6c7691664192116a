/*
 * Metal look and feel whose tooltips get a pale yellow background, black text and a dark grey line
 * border.
 */
package com.daldavia.general.desktop.view;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.UIDefaults;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Metal look and feel with pale yellow, framed tooltips.
 */
public class ToolTipLookAndFeel extends MetalLookAndFeel {

    @Override
    protected void initComponentDefaults(UIDefaults table) {
        // The Metal defaults are filled in first, so these three entries replace theirs.
        super.initComponentDefaults(table);
        // UIResource wrappers mark these as look and feel values, so a colour or border set
        // directly on a tooltip takes precedence.
        table.put("ToolTip.background", new ColorUIResource(255, 255, 225));
        table.put("ToolTip.foreground", new ColorUIResource(Color.BLACK));
        table.put("ToolTip.border", new BorderUIResource(BorderFactory.createLineBorder(Color.DARK_GRAY)));
    }
}
