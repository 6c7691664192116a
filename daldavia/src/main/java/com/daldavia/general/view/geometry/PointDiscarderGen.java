/*
 * Quick rejection test for a polygon against a rectangle, reading coordinates through accessor
 * functions so any point and rectangle types can be used.
 */
package com.daldavia.general.view.geometry;

import java.util.function.ToDoubleFunction;

/**
 * Tells when a polygon cannot touch a rectangle: all its points lie beyond the same side.
 */
public class PointDiscarderGen<P, R> {
    protected ToDoubleFunction<P> _x;
    protected ToDoubleFunction<P> _y;
    protected ToDoubleFunction<R> _rectX;
    protected ToDoubleFunction<R> _rectY;
    protected ToDoubleFunction<R> _rectWidth;
    protected ToDoubleFunction<R> _rectHeight;

    /**
     * Protected: a subclass supplies the six accessors for its concrete point and rectangle types.
     */
    protected PointDiscarderGen(ToDoubleFunction<P> x, ToDoubleFunction<P> y, ToDoubleFunction<R> rectX,
                                ToDoubleFunction<R> rectY, ToDoubleFunction<R> rectWidth, ToDoubleFunction<R> rectHeight) {
        _x = x;
        _y = y;
        _rectX = rectX;
        _rectY = rectY;
        _rectWidth = rectWidth;
        _rectHeight = rectHeight;
    }

    @SafeVarargs
    public final boolean canDiscard(R bounds, P... points) {
        double minX = _rectX.applyAsDouble(bounds);
        double minY = _rectY.applyAsDouble(bounds);
        double maxX = minX + _rectWidth.applyAsDouble(bounds);
        double maxY = minY + _rectHeight.applyAsDouble(bounds);
        // Each flag stays true only while every point seen lies strictly beyond that side; a point
        // on an edge clears it.
        boolean left = true, right = true, above = true, below = true;
        for (P pt : points) {
            double x = _x.applyAsDouble(pt);
            double y = _y.applyAsDouble(pt);
            left &= x < minX;
            right &= x > maxX;
            above &= y < minY;
            below &= y > maxY;
        }
        // With bounds (0, 0, 10, 10), points (-1, 5) and (-3, 20) keep left true, so the shape is
        // discarded; (-1, 5) and (11, 5) clear all four flags. False only means no single side
        // separates them. With no points every flag stays true.
        return left || right || above || below;
    }
}
