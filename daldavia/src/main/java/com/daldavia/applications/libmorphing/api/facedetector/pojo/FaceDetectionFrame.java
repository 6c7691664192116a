/*
 * Holds a face frame as five points and derives moved copies from it. applyTransformation maps
 * every non-null point through one function into a new frame, and zoom and rotate build that
 * function around the current centre, so the source frame is never changed. isStrictlyInside tests
 * a point against the four corners taken in the order upper-left, lower-left, lower-right,
 * upper-right.
 */
package com.daldavia.applications.libmorphing.api.facedetector.pojo;

import com.daldavia.libgeometry.types.Point2d;

import java.util.function.UnaryOperator;

/**
 * A quadrilateral around a face (four corners) and its centre. zoom, rotate and
 * applyTransformation return new frames.
 */
public class FaceDetectionFrame
{
    protected Point2d _leftUpperCorner;
    protected Point2d _leftLowerCorner;
    protected Point2d _rightLowerCorner;
    protected Point2d _rightUpperCorner;
    protected Point2d _center;

    /**
     * Corners and centre go through the same function, so the centre moves with the frame; a null
     * point stays null and is never passed to the function.
     */
    public FaceDetectionFrame applyTransformation(UnaryOperator<Point2d> function) {
        FaceDetectionFrame result = new FaceDetectionFrame();
        result.setLeftUpperCorner(apply(function, _leftUpperCorner));
        result.setLeftLowerCorner(apply(function, _leftLowerCorner));
        result.setRightLowerCorner(apply(function, _rightLowerCorner));
        result.setRightUpperCorner(apply(function, _rightUpperCorner));
        result.setCenter(apply(function, _center));
        return result;
    }

    protected Point2d apply(UnaryOperator<Point2d> function, Point2d pt) {
        return (pt == null) ? null : function.apply(pt);
    }

    /**
     * Concentric zoom about the centre.
     */
    public FaceDetectionFrame zoom(double factor) {
        Point2d c = _center;
        // The centre is read once into c, so every point scales about the same origin: for centre
        // (10,10) and factor 2, the point (12,10) becomes (14,10) and the centre itself stays
        // where it is.
        return applyTransformation(pt -> new Point2d(c.x + (pt.x - c.x) * factor, c.y + (pt.y - c.y) * factor));
    }

    /**
     * Rotation about the centre.
     */
    public FaceDetectionFrame rotate(double angleRad) {
        Point2d c = _center;
        double cos = Math.cos(angleRad);
        double sin = Math.sin(angleRad);
        // Standard rotation matrix about c: with c at (0,0) and an angle of pi/2, the point (1,0)
        // goes to (0,1).
        return applyTransformation(pt -> new Point2d(c.x + (pt.x - c.x) * cos - (pt.y - c.y) * sin,
                                                     c.y + (pt.x - c.x) * sin + (pt.y - c.y) * cos));
    }

    /**
     * True when pt lies inside the (convex) quadrilateral; points on its border are outside.
     */
    public boolean isStrictlyInside(Point2d pt) {
        Point2d[] corners = { _leftUpperCorner, _leftLowerCorner, _rightLowerCorner, _rightUpperCorner };
        int sign = 0;
        for (int i = 0; i < corners.length; i++) {
            Point2d a = corners[i];
            Point2d b = corners[(i + 1) % corners.length];
            // Cross product of edge a-to-b with a-to-pt; its sign tells which side of the edge pt
            // lies on. Every edge must give the same non-zero sign, which accepts either winding,
            // and an exact zero returns false. For corners (0,0),(0,1),(1,1),(1,0), the point
            // (0.5,0.5) gives -0.5 on all four edges, while (0,0.5) gives 0 on the first edge.
            double cross = (b.x - a.x) * (pt.y - a.y) - (b.y - a.y) * (pt.x - a.x);
            int s = (cross > 0) ? 1 : (cross < 0) ? -1 : 0;
            if (s == 0 || (sign != 0 && s != sign))
                return false;
            sign = s;
        }
        return true;
    }

    public Point2d getLeftUpperCorner() {
        return _leftUpperCorner;
    }

    public void setLeftUpperCorner(Point2d leftUpperCorner) {
        _leftUpperCorner = leftUpperCorner;
    }

    public Point2d getLeftLowerCorner() {
        return _leftLowerCorner;
    }

    public void setLeftLowerCorner(Point2d leftLowerCorner) {
        _leftLowerCorner = leftLowerCorner;
    }

    public Point2d getRightLowerCorner() {
        return _rightLowerCorner;
    }

    public void setRightLowerCorner(Point2d rightLowerCorner) {
        _rightLowerCorner = rightLowerCorner;
    }

    public Point2d getRightUpperCorner() {
        return _rightUpperCorner;
    }

    public void setRightUpperCorner(Point2d rightUpperCorner) {
        _rightUpperCorner = rightUpperCorner;
    }

    public Point2d getCenter() {
        return _center;
    }

    public void setCenter(Point2d center) {
        _center = center;
    }

    @Override
    public String toString() {
        return "FaceDetectionFrame{" + "LU=" + _leftUpperCorner + ", LL=" + _leftLowerCorner + ", RL=" + _rightLowerCorner
                + ", RU=" + _rightUpperCorner + ", center=" + _center + '}';
    }
}
