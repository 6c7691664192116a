/*
 * Groups the data for one detected face: the detection as received, the copy the user edits, the
 * 80-point vertex map, the frame and the triangles. Apart from resetModifiedFaceDetection it only
 * stores references, and nothing is copied on get or set.
 */
package com.daldavia.applications.libmorphing.api.facedetector.pojo;

import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control.IndexedVerticesMap;

/**
 * One face with the meshes built from it. The modified detection is the copy the user edits.
 */
public class FaceDetectionMeshData
{
    protected String _name;
    protected FaceDetection _originalFaceDetection;
    protected FaceDetection _modifiedFaceDetection;
    protected IndexedVerticesMap _landmark80points;
    protected FaceDetectionFrame _faceDetectionFrame;
    protected int[][] _triangles;

    /**
     * Replaces the edited copy with a fresh deep copy of the original, so later edits cannot reach
     * the original; when there is no original, the edited copy becomes null.
     */
    public void resetModifiedFaceDetection() {
        _modifiedFaceDetection = (_originalFaceDetection == null) ? null : _originalFaceDetection.createCopy();
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public FaceDetection getOriginalFaceDetection() {
        return _originalFaceDetection;
    }

    public void setOriginalFaceDetection(FaceDetection originalFaceDetection) {
        _originalFaceDetection = originalFaceDetection;
    }

    public FaceDetection getModifiedFaceDetection() {
        return _modifiedFaceDetection;
    }

    public void setModifiedFaceDetection(FaceDetection modifiedFaceDetection) {
        _modifiedFaceDetection = modifiedFaceDetection;
    }

    public IndexedVerticesMap getLandmark80points() {
        return _landmark80points;
    }

    public void setLandmark80points(IndexedVerticesMap landmark80points) {
        _landmark80points = landmark80points;
    }

    public FaceDetectionFrame getFaceDetectionFrame() {
        return _faceDetectionFrame;
    }

    public void setFaceDetectionFrame(FaceDetectionFrame faceDetectionFrame) {
        _faceDetectionFrame = faceDetectionFrame;
    }

    /**
     * The live array is returned, so changing its rows changes the stored triangles.
     */
    public int[][] getTriangles() {
        return _triangles;
    }

    public void setTriangles(int[][] triangles) {
        _triangles = triangles;
    }
}
