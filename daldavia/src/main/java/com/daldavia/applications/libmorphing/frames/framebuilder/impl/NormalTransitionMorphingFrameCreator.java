/*
 * Builds morph frames over triangles given as Point2d coordinates in the master image, rather than
 * as landmark indices. Each browse asks masterTrianglesGetter for the current list, so a change to
 * the triangle list between frames is picked up on the next frame. A master corner point is
 * resolved through MorphingVerticesMap, keyed by the master image name and that point, and the
 * multi-vertex found there gives the matching point in each image. The corner getters pass a
 * triangle's vertices through in their stored order.
 */
package com.daldavia.applications.libmorphing.frames.framebuilder.impl;

import com.daldavia.applications.libmorphing.frames.framebuilder.MorphingFrameCreatorBase;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.normal.MorphingVerticesMap;
import com.daldavia.delaunay.triangulation.quadedge.DelaunaySubdivision;
import com.daldavia.general.map.multimap.dynamic.DynamicMultiMapElementBase;
import com.daldavia.general.map.multimap.dynamic.deductible.DeductibleDynamicMultiMapElementBase;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.GeometricTriangle;
import com.daldavia.libgeometry.types.Point2d;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NormalTransitionMorphingFrameCreator
        extends MorphingFrameCreatorBase<GeometricTriangle, Point2d> {
    private static final Logger LOGGER = LoggerFactory.getLogger(NormalTransitionMorphingFrameCreator.class);

    /**
     * Called once per browseTriangles call, so its result is not cached across frames.
     */
    protected Supplier<List<GeometricTriangle>> masterTrianglesGetter;
    protected MorphingVerticesMap verticesMap;
    protected MorphingImageModel masterImageModel;
    protected DelaunaySubdivision delaunaySubdivision;

    public NormalTransitionMorphingFrameCreator(Supplier<List<GeometricTriangle>> masterTrianglesGetter,
                                            MorphingImageModel imageModel1, MorphingImageModel imageModel2,
                                            GeometricRectangle masterBounds, MorphingVerticesMap verticesMap,
                                            MorphingImageModel masterImageModel, DelaunaySubdivision delaunaySubdivision) {
        super(imageModel1, imageModel2, masterBounds);
        this.masterTrianglesGetter = masterTrianglesGetter;
        this.verticesMap = verticesMap;
        this.masterImageModel = masterImageModel;
        this.delaunaySubdivision = delaunaySubdivision;
    }

    protected MorphingImageModel getMasterImageModel() {
        return masterImageModel;
    }

    protected MorphingVerticesMap getVerticesMap() {
        return verticesMap;
    }

    protected DelaunaySubdivision getDelaunaySubdivision() {
        return delaunaySubdivision;
    }

    protected String getMasterName() {
        // The master image name is half of every lookup key, so vertices are found by their
        // position in the master image.
        return getMasterImageModel().getName();
    }

    @Override
    protected Point2d mapPoint(Point2d masterPoint, String imageName) {
        // The key is the exact point taken from a master triangle, so the lookup depends on the
        // map holding an entry for that point under the master name.
        DeductibleDynamicMultiMapElementBase<VertexModel> multiVertex = getVerticesMap().get(getMasterName(), masterPoint);
        return multiVertex.get(imageName).getPoint();
    }

    @Override
    public BufferedImage createFrame(double fadingFraction, double gridFraction, AtomicBoolean hasToCancel,
                                     Supplier<GeometricRectangle> frameSizeSupplier, Consumer<Exception> exceptionConsumer,
                                     int transitionFrameIndex) {
        return super.createFrame(fadingFraction, gridFraction, hasToCancel, frameSizeSupplier, exceptionConsumer, transitionFrameIndex);
    }

    @Override
    public BufferedImage createFrame(double fadingFraction, double gridFraction, AtomicBoolean hasToCancel, GeometricRectangle imageSize, GeometricRectangle bounds,
                                     GeometricRectangle clip, Consumer<Exception> exceptionConsumer,
                                     int transitionFrameIndex) {
        return super.createFrame(fadingFraction, gridFraction, hasToCancel, imageSize, bounds, clip, exceptionConsumer, transitionFrameIndex);
    }

    @Override
    protected void browseTriangles(GeometricRectangle bounds, Predicate<GeometricTriangle> trianglePredicate,
                                   int transitionFrameIndex) {
        // Bounds and frame index are ignored, so each frame walks the full list; a false result
        // from the predicate ends the walk early.
        for(GeometricTriangle masterTriangle : masterTrianglesGetter.get()) {
            if (!trianglePredicate.test(masterTriangle))
                break;
        }
    }

    @Override
    protected Point2d getMasterVertex1(GeometricTriangle masterTriangle) {
        // Returns the triangle's own vertex without any mapping; the mapping to each image happens
        // later in mapPoint.
        return masterTriangle.getVertex1();
    }

    @Override
    protected Point2d getMasterVertex2(GeometricTriangle masterTriangle) {
        return masterTriangle.getVertex2();
    }

    @Override
    protected Point2d getMasterVertex3(GeometricTriangle masterTriangle) {
        return masterTriangle.getVertex3();
    }

    @Override
    protected DynamicMultiMapElementBase<VertexModel> getMultiVertex(Point2d masterPoint) {
        // Performs the same key lookup as mapPoint but returns the whole multi-vertex instead of
        // one image's point.
        return getVerticesMap().get(getMasterName(), masterPoint);
    }

}
