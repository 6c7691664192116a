package com.daldavia.applications.libmorphing.mvc;

import com.daldavia.general.view.ViewComponent;

/**
 * The triangulation editor as a window of its own (shown, repainted and used as a dialog parent
 * through ViewComponent).
 */
public interface DelaunayTriangulatorWindowView extends DelaunayTriangulatorView, ViewComponent
{
}
