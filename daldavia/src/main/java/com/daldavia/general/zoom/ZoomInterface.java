package com.daldavia.general.zoom;

/**
 * Marks the pieces (icons, borders, components) that follow the zoom factor of the application.
 */
public interface ZoomInterface {
}
