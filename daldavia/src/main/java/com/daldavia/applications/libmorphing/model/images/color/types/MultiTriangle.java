/*
 * Holds three multi-vertices, each mapping an image name to a vertex, and answers per-image
 * questions about the triangle they form: its corner points and the inner angle bisector at each
 * corner. Each query looks up the image's vertex in each multi-vertex and yields null when a
 * multi-vertex is unset or has no vertex for that image, so callers must handle null for images
 * that are only partly mapped.
 */
package com.daldavia.applications.libmorphing.model.images.color.types;

import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.general.map.multimap.dynamic.deductible.DeductibleDynamicMultiMapElementBase;
import com.daldavia.libgeometry.types.Point2d;

/**
 * One triangle of the triangulation across all images: three multi-vertices (image name to vertex).
 */
public class MultiTriangle
{
    protected DeductibleDynamicMultiMapElementBase<VertexModel> _multiVertex1;
    protected DeductibleDynamicMultiMapElementBase<VertexModel> _multiVertex2;
    protected DeductibleDynamicMultiMapElementBase<VertexModel> _multiVertex3;

    public void setMultiVertex1(DeductibleDynamicMultiMapElementBase<VertexModel> multiVertex) {
        _multiVertex1 = multiVertex;
    }

    public void setMultiVertex2(DeductibleDynamicMultiMapElementBase<VertexModel> multiVertex) {
        _multiVertex2 = multiVertex;
    }

    public void setMultiVertex3(DeductibleDynamicMultiMapElementBase<VertexModel> multiVertex) {
        _multiVertex3 = multiVertex;
    }

    protected Point2d getVertex(DeductibleDynamicMultiMapElementBase<VertexModel> multiVertex, String imageName) {
        VertexModel vm = (multiVertex == null) ? null : multiVertex.get(imageName);
        return (vm == null) ? null : vm.getPoint();
    }

    public Point2d getVertex1(String imageName) {
        return getVertex(_multiVertex1, imageName);
    }

    public Point2d getVertex2(String imageName) {
        return getVertex(_multiVertex2, imageName);
    }

    public Point2d getVertex3(String imageName) {
        return getVertex(_multiVertex3, imageName);
    }

    public Point2d getNormalizedBisector1(String imageName) {
        return bisector(getVertex1(imageName), getVertex2(imageName), getVertex3(imageName));
    }

    public Point2d getNormalizedBisector2(String imageName) {
        return bisector(getVertex2(imageName), getVertex3(imageName), getVertex1(imageName));
    }

    public Point2d getNormalizedBisector3(String imageName) {
        return bisector(getVertex3(imageName), getVertex1(imageName), getVertex2(imageName));
    }

    /**
     * Unit vector of the inner angle bisector at a, pointing into the triangle abc.
     */
    protected Point2d bisector(Point2d a, Point2d b, Point2d c) {
        if (a == null || b == null || c == null)
            return null;
        // u and v are unit vectors from a toward b and from a toward c; their sum points halfway
        // between the two sides. Example: a=(0,0), b=(2,0), c=(0,3) gives u=(1,0) and v=(0,1), a
        // sum of (1,1), and a result of about (0.707, 0.707).
        Point2d u = unit(b.subtract(a));
        Point2d v = unit(c.subtract(a));
        return unit(new Point2d(u.x + v.x, u.y + v.y));
    }

    protected Point2d unit(Point2d p) {
        double norm = p.norm();
        // A zero-length vector yields (0,0) instead of a division by zero. This happens when two
        // corners coincide or when the two sides point in opposite directions, so a bisector can
        // come back as (0,0).
        return (norm == 0) ? new Point2d(0, 0) : new Point2d(p.x / norm, p.y / norm);
    }
}
