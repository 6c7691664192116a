/*
 * A colour chooser UI that records each colour the chooser's selection model reports. It keeps
 * them in a most-recent-first list capped at twelve entries. The change listener is added after
 * the base UI installs and removed before it uninstalls. The list can be read or replaced as
 * copies.
 */
package com.daldavia.general.desktop.view.zoom.colorchooser.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicColorChooserUI;

/**
 * Colour chooser UI that keeps the colours chosen lately, the newest first.
 */
public class ZoomBasicColorChooserUI extends BasicColorChooserUI {

    protected static final int MAX_RECENT_COLORS = 12;

    protected List<Color> _recentColors = new ArrayList<>();
    /**
     * Reads the chooser field set by the base installUI, so it only works while the UI is
     * installed.
     */
    protected ChangeListener _recentListener = e -> addRecentColor(chooser.getColor());

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        // Runs after super.installUI, which is what makes chooser non-null here.
        chooser.getSelectionModel().addChangeListener(_recentListener);
    }

    @Override
    public void uninstallUI(JComponent c) {
        chooser.getSelectionModel().removeChangeListener(_recentListener);
        super.uninstallUI(c);
    }

    protected void addRecentColor(Color color) {
        // Removing first moves a repeated colour to the front instead of listing it twice.
        // Example: with [red, blue], choosing blue gives [blue, red].
        _recentColors.remove(color);
        _recentColors.add(0, color);
        // Trims from the end, dropping the oldest, until at most twelve remain.
        while(_recentColors.size() > MAX_RECENT_COLORS)
            _recentColors.remove(_recentColors.size() - 1);
    }

    public List<Color> getRecentColors() {
        return new ArrayList<>(_recentColors);
    }

    public void setRecentColors(List<Color> colors) {
        // Copies the given list and does not trim it to the cap; the next added colour does.
        _recentColors = new ArrayList<>(colors);
    }
}
