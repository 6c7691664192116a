package com.daldavia.applications.libmorphing.view.painters;

/**
 * The three layers of the triangulation panel. FACE_DETECTION_VERTEX_MODIFICATION is the
 * control-mesh layer.
 */
public enum TriangulationPainterLayerTypeEnum
{
    DELAUNAY_TRIANGULATION,
    FACE_DETECTION_VERTEX_MODIFICATION,
    FACE_DETECTION_SELECTION
}
