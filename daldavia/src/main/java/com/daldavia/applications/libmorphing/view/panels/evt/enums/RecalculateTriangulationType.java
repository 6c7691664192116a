/*
 * Scope of a triangulation recalculation: the current one or all.
 */
package com.daldavia.applications.libmorphing.view.panels.evt.enums;

public enum RecalculateTriangulationType
{
	CURRENT,
	ALL
}
