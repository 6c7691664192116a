package com.daldavia.applications.libmorphing.mvc;

import com.daldavia.general.view.ViewComponent;

/**
 * The triangulation editor as a window of its own.
 */
public interface DelaunayTriangulatorWindowView extends DelaunayTriangulatorView, ViewComponent
{
    @Override
    void setVisible(boolean visible);

    @Override
    void repaint();
}
