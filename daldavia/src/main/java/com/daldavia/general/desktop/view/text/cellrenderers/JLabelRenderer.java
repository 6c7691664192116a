/*
 * Renders every JTable cell with this one reused JLabel. Colors come from the table's selection or
 * normal colors, and the cell value is cast to String and shown. Text that
 * IntegerFunctions.parseInt turns into a non-null Integer is right aligned, and anything else is
 * left aligned. Subclasses can override the two color hooks, which also receive the row and
 * column.
 */
package com.daldavia.general.desktop.view.text.cellrenderers;

import com.daldavia.general.number.IntegerFunctions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class JLabelRenderer extends JLabel
        implements TableCellRenderer {

    protected Dimension _preferredSize;

    public JLabelRenderer(Font font) {
        _preferredSize = null;

        setOpaque(true); //MUST do this for background to show up.
        setFont(font);

        // Keeps the look-and-feel border on the outside and adds 3 pixels of padding on every side
        // inside it.
        Border border = getBorder();
        Border margin = new EmptyBorder(3,3,3,3);
        setBorder(new CompoundBorder(border, margin));
    }

    /**
     * Subclass hook; this version ignores row and column and picks the table's selection
     * background when selected, else its plain background.
     */
    protected Color getBackgroundColor(JTable table , boolean isSelected, int row, int column) {
        Color result = null;
        
        if (isSelected) {
            result = table.getSelectionBackground();
        } else {
            result = table.getBackground();
        }

        return result;
    }

    protected Color getForegroundColor(JTable table , boolean isSelected, int row, int column) {
        Color result = null;

        if (isSelected) {
            result = table.getSelectionForeground();
        } else {
            result = table.getForeground();
        }

        return result;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table , Object string,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column) {
        // The same label is returned for every cell, so each call must reset colors, text and
        // alignment, or values from the previously rendered cell would remain.
        setBackground(getBackgroundColor(table, isSelected, row, column));
        setForeground(getForegroundColor(table, isSelected, row, column));

        // Cell values must be Strings; any other type fails this cast with a ClassCastException.
        String str = (String) string;
        setText(str);
        Integer value = IntegerFunctions.parseInt(str);
        if (value != null) {
            // Right justify numbers
            setHorizontalAlignment(JLabel.RIGHT);
        } else {
            setHorizontalAlignment(JLabel.LEFT);
        }

        return this;
    }

    @Override
    public void setPreferredSize(Dimension preferredSize) {
        super.setPreferredSize(preferredSize);
    }
}
