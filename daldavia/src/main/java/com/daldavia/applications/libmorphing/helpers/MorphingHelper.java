package com.daldavia.applications.libmorphing.helpers;

import com.daldavia.applications.libmorphing.model.images.color.ColorModel;
import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.general.list.ListWrapper;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Converts points between image coordinates and coordinates normalized to some bounds: the position
 * relative to the rectangle, (pt - origin) / size. Every method gives null for a null point or rect.
 */
public class MorphingHelper
{
    protected static MorphingHelper INSTANCE = new MorphingHelper();

    public static MorphingHelper instance() {
        return INSTANCE;
    }

    public Point2d toNormalized(Point2d pt, GeometricRectangle rect) {
        if (pt == null || rect == null)
            return null;
        return new Point2d((pt.x - rect.x) / rect.width, (pt.y - rect.y) / rect.height);
    }

    public Point2d fromNormalized(Point2d normPt, GeometricRectangle rect) {
        if (normPt == null || rect == null)
            return null;
        return new Point2d(rect.x + normPt.x * rect.width, rect.y + normPt.y * rect.height);
    }

    public Point2d fromNormalizedInt(Point2d normPt, GeometricRectangle rect) {
        return toIntCoordinates(fromNormalized(normPt, rect));
    }

    /**
     * Rounded to whole pixels.
     */
    public Point2d toIntCoordinates(Point2d pt) {
        return (pt == null) ? null : new Point2d(Math.round(pt.x), Math.round(pt.y));
    }

    /**
     * With null colors the vertex gets its own colour list.
     */
    public VertexModel createVertexModel(Point2d pt, GeometricRectangle bounds,
                                         AtomicReference<ListWrapper<ColorModel>> colors) {
        VertexModel result = (colors == null) ? new VertexModel() : new VertexModel(colors);
        result.setPoint(pt);
        result.setNormalizedPoint(toNormalized(pt, bounds));
        return result;
    }
}
