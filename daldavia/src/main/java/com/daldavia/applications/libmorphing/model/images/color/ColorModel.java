/*
 * Holds one java.awt.Color under a name kept by NameKeyModelBase; it starts with a null name given
 * to the base class, and a null colour until setColor.
 */
package com.daldavia.applications.libmorphing.model.images.color;

import com.daldavia.general.xml.model.NameKeyModelBase;

import java.awt.Color;

/**
 * A named colour.
 */
public class ColorModel extends NameKeyModelBase
{
    protected Color _color;

    public ColorModel() {
        super(null);
    }

    public Color getColor() {
        return _color;
    }

    public void setColor(Color color) {
        _color = color;
    }
}
