package com.daldavia.applications.libmorphing.api.facedetector.pojo;

import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.util.ArrayList;
import java.util.List;

/**
 * One detected face: its landmarks (68, in image pixels) and its bounding box.
 */
public class FaceDetection
{
    protected List<Point2d> _points = new ArrayList<>();
    protected GeometricRectangle _boundingBox;

    public void addPoint(Point2d pt) {
        _points.add(pt);
    }

    /**
     * The live, mutable list.
     */
    public List<Point2d> getPoints() {
        return _points;
    }

    public GeometricRectangle getBoundingBox() {
        return _boundingBox;
    }

    public void setBoundingBox(GeometricRectangle boundingBox) {
        _boundingBox = boundingBox;
    }

    /**
     * A deep copy: points and box.
     */
    public FaceDetection createCopy() {
        FaceDetection result = new FaceDetection();
        _points.forEach(pt -> result.addPoint((pt == null) ? null : pt.createCopy()));
        result.setBoundingBox((_boundingBox == null) ? null : _boundingBox.createCopy());
        return result;
    }
}
