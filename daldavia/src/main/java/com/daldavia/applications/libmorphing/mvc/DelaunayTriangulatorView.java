/*
 * Lists what the controller may ask of the triangulation editor view. This covers per-image
 * drawing state (point in progress, closest points, bounds, faces, layer), triangle selection,
 * zoom and centre, fading toward the master image, and listener registration. In the shown window,
 * every method forwards to its content panel except three: getFadingFraction reads the window's
 * own slider, and updateTriangulation and setLayerType also refresh the window's controls.
 */
package com.daldavia.applications.libmorphing.mvc;

import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.model.images.color.types.MultiTriangle;
import com.daldavia.applications.libmorphing.view.painters.TriangulationPainterLayerTypeEnum;
import com.daldavia.general.view.evt.wrapper.GenericWrapperEvent;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.util.List;
import java.util.function.Consumer;

/**
 * The view of the triangulation editor, as the controller and the vertices manager see it.
 */
public interface DelaunayTriangulatorView
{
    void setPointInProgress(String imageName, Point2d pt);

    void setClosestPoint(String imageName, Point2d pt);

    void setControlMeshClosestPoint(String imageName, Point2d pt);

    void updateTriangulation(String imageName, Point2d normalizedCenterPoint,
                             boolean mandatoryUpdate, Double newImageZoomFactor);

    double getImageZoomFactor();

    Point2d getNormalizedPointImageCenterShown();

    void setSelectedMultiTriangle(MultiTriangle multiTriangle);

    MultiTriangle getSelectedMultiTriangle();

    void resetSelectedMultiTriangle();

    void setNewOnTheFlyBounds(String imageName, GeometricRectangle bounds);

    void addDelaunayTriangulatorViewListener(Consumer<? super GenericWrapperEvent> listener, Long... eventTypes);

    void removeDelaunayTriangulatorViewListener(Consumer<? super GenericWrapperEvent> listener);

    void fadeToMaster(double fadingFraction);

    void resetFadedToMasterImage();

    /**
     * The window returns the fade slider's position divided by 100, a value from 0.0 to 1.0.
     */
    double getFadingFraction();

    void setAllFaces(String imageName, List<FaceDetectionMeshData> allFaces);

    void setLayerType(String imageName, TriangulationPainterLayerTypeEnum layerType);

    void setFaceDetectionMeshData(String imageName, FaceDetectionMeshData faceDetectionMeshData);

    void repaint();
}
