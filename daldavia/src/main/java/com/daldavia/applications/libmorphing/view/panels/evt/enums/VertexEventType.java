/*
 * Kinds of vertex action carried in VertexEventData, including control mesh variants.
 */
package com.daldavia.applications.libmorphing.view.panels.evt.enums;

public enum VertexEventType
{
	INSERT,
	DELETE,
	APPROACHING,
	MOVING,
	CONTROL_MESH_VERTEX_APPROACHING,
	CONTROL_MESH_VERTEX_MOVING
}
