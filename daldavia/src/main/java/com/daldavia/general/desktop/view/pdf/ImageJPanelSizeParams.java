/*
 * A plain mutable holder for a Dimension and an integer zoomed width. The getter returns the
 * stored Dimension object itself, so callers share it with this holder.
 */
package com.daldavia.general.desktop.view.pdf;

import java.awt.Dimension;

public class ImageJPanelSizeParams {
    protected Dimension _size;
    protected int _zoomedWidth;

    public Dimension getSize() {
        return _size;
    }

    public void setSize(Dimension _size) {
        this._size = _size;
    }

    public int getZoomedWidth() {
        return _zoomedWidth;
    }

    public void setZoomedWidth(int _zoomedWidth) {
        this._zoomedWidth = _zoomedWidth;
    }
}
