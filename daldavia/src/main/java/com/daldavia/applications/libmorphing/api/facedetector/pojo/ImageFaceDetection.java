package com.daldavia.applications.libmorphing.api.facedetector.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * The faces found in one image, in a stable order.
 */
public class ImageFaceDetection
{
    protected List<FaceDetection> _faceDetections = new ArrayList<>();

    public List<FaceDetection> getFaceDetections() {
        return _faceDetections;
    }
}
