/*
 * Builds and refreshes FaceDetectionMeshData from face detections. It uses the inherited
 * control-mesh creation to get a vertex map with an "ideal" and a "normalized" layer, and it
 * records the detection frame. The mesh triangles come from the normalized layer, while the mesh
 * data itself is named after the ideal layer. The update path recomputes these derived fields from
 * the stored original detection. The create path also stores the detection and resets the modified
 * detection, and the list variants apply either path to every element.
 */
package com.daldavia.applications.libmorphing.api.facedetector.helpers;

import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetection;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.ImageFaceDetection;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control.IndexedVerticesMap;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class FaceDetectionMeshDataBuilderAndUpdater extends Control88meshCreator {

    protected static FaceDetectionMeshDataBuilderAndUpdater INSTANCE = new FaceDetectionMeshDataBuilderAndUpdater();

    public static FaceDetectionMeshDataBuilderAndUpdater instance() {
        return INSTANCE;
    }

    protected FaceDetectionMeshData createFaceDetectionMeshData() {
        return new FaceDetectionMeshData();
    }

    /**
     * Recomputes vertices, frame and triangles from the already stored original detection; a null
     * argument is ignored, and the modified detection is left as it is.
     */
    public void updateFaceDetectionMeshData(FaceDetectionMeshData result) {
        if (result != null) {
            String normalizedName = "normalized";
            String idealName = "ideal";

            IndexedVerticesMap vertices = createIdealAndNormalizedControlMeshVerticesMap(
                    result.getOriginalFaceDetection(), idealName, normalizedName
            );

            result.setName(idealName);
            result.setLandmark80points(vertices);
            result.setFaceDetectionFrame(getFaceDetectionFrame(result.getOriginalFaceDetection()));

            // The triangles are built on the normalized layer even though the mesh is named
            // "ideal".
            int[][] triangles = createMeshTriangles(vertices, normalizedName);

            result.setTriangles(triangles);
        }
    }

    /**
     * Returns null for a null detection; otherwise a new mesh whose original detection is the
     * given one and whose modified detection has been reset.
     */
    public FaceDetectionMeshData createFaceDetectionMeshData(FaceDetection faceDetection) {
        FaceDetectionMeshData result = null;

        if (faceDetection != null) {
            result = createFaceDetectionMeshData();

            String normalizedName = "normalized";
            String idealName = "ideal";

            IndexedVerticesMap vertices = createIdealAndNormalizedControlMeshVerticesMap(
                                                    faceDetection, idealName, normalizedName
            );

            result.setName(idealName);
            result.setOriginalFaceDetection(faceDetection);
            result.resetModifiedFaceDetection();
            result.setLandmark80points(vertices);
            result.setFaceDetectionFrame(getFaceDetectionFrame(faceDetection));

            int[][] triangles = createMeshTriangles(vertices, normalizedName);

            result.setTriangles(triangles);
        }

        return result;
    }

    public void updateFaceDetectionMeshDataList(List<FaceDetectionMeshData> detectedFaceMeshes) {
        if (detectedFaceMeshes != null)
            for(FaceDetectionMeshData faceDetectionMeshData: detectedFaceMeshes)
                updateFaceDetectionMeshData(faceDetectionMeshData);
    }

    /**
     * A null input yields Collections.emptyList(), which cannot be modified; otherwise the list
     * has one mesh per detection, in order.
     */
    public List<FaceDetectionMeshData> createFaceDetectionMeshDataList(ImageFaceDetection imageFaceDetection) {
        List<FaceDetectionMeshData> result = null;

        if (imageFaceDetection != null)
            result = imageFaceDetection.getFaceDetections().stream().map(this::createFaceDetectionMeshData).collect(Collectors.toList());

        if (result == null)
            result = Collections.emptyList();

        return result;
    }

}
