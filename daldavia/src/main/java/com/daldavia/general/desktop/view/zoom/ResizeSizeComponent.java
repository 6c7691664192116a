/*
 * Empty marker interface with no methods of its own.
 */
package com.daldavia.general.desktop.view.zoom;

public interface ResizeSizeComponent {
}
