/*
 * Stores the mesh data of each face found in one image, under a key fixed at construction.
 * FaceDetectionQueryExecution looks models up by that key and rebuilds detections from each
 * entry's original detection.
 */
package com.daldavia.applications.libmorphing.model.facedetector;

import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.general.xml.model.KeyModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The detected faces of one image file; the list index is the face index.
 */
public class ImageFaceDetectionPersistenceModel implements KeyModel<ImageFaceDetectionPersistenceModelKey>
{
    protected ImageFaceDetectionPersistenceModelKey _key;
    protected List<FaceDetectionMeshData> _detectedFaceMeshes = new ArrayList<>();

    public ImageFaceDetectionPersistenceModel(ImageFaceDetectionPersistenceModelKey key) {
        _key = key;
    }

    @Override
    public ImageFaceDetectionPersistenceModelKey getKey() {
        return _key;
    }

    public List<FaceDetectionMeshData> getDetectedFaceMeshes() {
        return _detectedFaceMeshes;
    }

    /**
     * Replaces the list reference itself; the list given is kept, not copied, so later changes to
     * it show here.
     */
    public void setDetectedFaceMeshes(List<FaceDetectionMeshData> detectedFaceMeshes) {
        _detectedFaceMeshes = detectedFaceMeshes;
    }
}
