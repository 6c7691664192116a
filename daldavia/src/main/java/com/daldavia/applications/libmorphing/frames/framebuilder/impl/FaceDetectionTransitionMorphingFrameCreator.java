/*
 * Builds morph frames over a fixed table of triangles whose corners are landmark indices rather
 * than coordinates. Each index is resolved through the IndexedVerticesMap to the vertex each image
 * holds for that landmark. These overrides give the base class the triangle walk, the three
 * corners of a triangle, and the point lookup. The inner context multiplies the blended colors of
 * external triangles by a factor from the configured FadingToBlack, while the other triangles keep
 * a factor of 1.0 and morph unchanged.
 */
package com.daldavia.applications.libmorphing.frames.framebuilder.impl;

import com.daldavia.applications.libmorphing.api.facedetector.constants.Landmark68constants;
import com.daldavia.applications.libmorphing.frames.framebuilder.MorphingFrameCreatorBase;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control.IndexedVerticesMap;
import com.daldavia.general.map.multimap.dynamic.DynamicMultiMapElementBase;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.GeometricTriangle;
import com.daldavia.libgeometry.types.Point2d;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaceDetectionTransitionMorphingFrameCreator
        extends MorphingFrameCreatorBase<int[], Integer> {
    private static final Logger LOGGER = LoggerFactory.getLogger(FaceDetectionTransitionMorphingFrameCreator.class);

    /**
     * Index set used by isExternalTriangle: a triangle whose three indices all fall in this set
     * counts as external even when no index reaches the landmark limit.
     */
    protected static final int[] boundaryVertices = new int[] {20, 21, 22, 23};

    protected FadingToBlack fadingToBlack;

    protected IndexedVerticesMap verticesMap;
    /**
     * Each row holds three vertex indices, read by getMasterVertex1..3; the row order is the order
     * browseTriangles visits them.
     */
    protected int[][] masterTriangles;

    public FaceDetectionTransitionMorphingFrameCreator(MorphingImageModel imageModel1, MorphingImageModel imageModel2,
                                                          GeometricRectangle masterBounds, IndexedVerticesMap verticesMap,
                                                          int[][] masterTriangles, FadingToBlack fadingToBlack) {
        super(imageModel1, imageModel2, masterBounds);
        this.verticesMap = verticesMap;
        this.masterTriangles = masterTriangles;
        this.fadingToBlack = fadingToBlack;
    }

    protected FadingToBlack getFadingToBlack() {
        return fadingToBlack;
    }

    protected IndexedVerticesMap getVerticesMap() {
        return verticesMap;
    }

    protected int[][] getMasterTriangles() {
        return masterTriangles;
    }

    @Override
    protected Point2d mapPoint(Integer masterPoint, String imageName) {
        // Resolves a landmark index to the point that the named image stores for it, going through
        // the same multi-vertex that getMultiVertex returns.
        return getMultiVertex(masterPoint).get(imageName).getPoint();
    }

    @Override
    public BufferedImage createFrame(double fadingFraction, double gridFraction,
                                     AtomicBoolean hasToCancel, Supplier<GeometricRectangle> frameSizeSupplier, Consumer<Exception> exceptionConsumer,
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
    protected void browseTriangles(GeometricRectangle bounds, Predicate<int[]> trianglePredicate,
                                   int transitionFrameIndex) {
        // Both bounds and transitionFrameIndex are ignored, so every frame walks the whole table;
        // a false result from the predicate stops the walk, and later rows are never visited.
        for(int[] masterTriangle : getMasterTriangles()) {
            if (!trianglePredicate.test(masterTriangle))
                break;
        }
    }

    @Override
    protected GeometricTriangle createResultImageTriangle(int[] masterTriangle, String imageName1, String imageName2,
                                                          GeometricRectangle imageBounds, double gridFraction) {
        GeometricTriangle triangle = super.createResultImageTriangle(masterTriangle, imageName1, imageName2,
                imageBounds, gridFraction);

        return triangle;
    }

    protected boolean isNotMatchedTriangle(int[] triangle) {
        // True only when exactly two of the three indices are bounds vertices for
        // getControl88meshCreator: with two matching corners the count is 2 and the result is
        // true, with all three it is 3 and the result is false.
        return Arrays.stream(triangle)
                .filter(getControl88meshCreator()::isBoundsVertex)
                .count() == 2L;
    }

    @Override
    protected FaceDetectionTriangleMapperContext createCtx() {
        // The context gets both source images, so color sampling can read from each of them.
        FaceDetectionTriangleMapperContext result = new FaceDetectionTriangleMapperContext();
        result.setImage1(getImageModel1().getImage());
        result.setImage2(getImageModel2().getImage());
        return result;
    }

    @Override
    protected Integer getMasterVertex1(int[] masterTriangle) {
        // The row must have at least three entries, otherwise indexing throws
        // ArrayIndexOutOfBoundsException; the same holds for the next two getters.
        return masterTriangle[0];
    }

    @Override
    protected Integer getMasterVertex2(int[] masterTriangle) {
        return masterTriangle[1];
    }

    @Override
    protected Integer getMasterVertex3(int[] masterTriangle) {
        return masterTriangle[2];
    }

    @Override
    protected DynamicMultiMapElementBase<VertexModel> getMultiVertex(Integer masterPoint) {
        // Unboxing with intValue throws NullPointerException if masterPoint is null.
        return getVerticesMap().get(masterPoint.intValue());
    }

    protected class FaceDetectionTriangleMapperContext extends TriangleMapperContext {

        protected FaceDetectionTriangleMapperContext() {
        }

        @Override
        public void processPoint(Point2d resultImagePoint) {
            super.processPoint(resultImagePoint);
        }

        // external: touches a vertex with index 68 or above, or is made only of boundary vertices
        protected boolean isExternalTriangle() {
            int[] masterTriangle = getMasterTriangle();
            // Either test makes the triangle external. An index at or beyond NB_POINTS_LANDMARK_68
            // is enough on its own; otherwise {20, 22, 23} is external because every index is in
            // boundaryVertices, while {20, 21, x} is not when x is a non-boundary index below the
            // limit.
            return Arrays.stream(masterTriangle).anyMatch((ind) -> ind >= Landmark68constants.NB_POINTS_LANDMARK_68)
                || Arrays.stream(masterTriangle).allMatch((ind) ->
                        Arrays.stream(boundaryVertices).anyMatch((ind2) -> Objects.equals(ind2, ind)));
        }

        protected boolean hasToFadeFromOrToBlack() {
            return isExternalTriangle();
        }

        protected double getFadeToOrFromBlackFactor() {
            // Inner triangles keep 1.0, so the multiplication below leaves their colors as
            // blended.
            double result = 1.0;

            if(hasToFadeFromOrToBlack())
                result = getFadingToBlack().getFactor(getFraction());

            return result;
        }

        @Override
        protected void calculateColorComponents(Point2d pt1, Point2d pt2, double[] resultArgbArray) {
            double factor = getFadeToOrFromBlackFactor();
            // An exact zero comes from ONLY_BLACK, from FADE_TO_BLACK at fraction 1.0 or from
            // FADE_FROM_BLACK at 0.0; in that case sampling is skipped entirely and resetArgbArray
            // is called instead.
            if(factor == 0.0) {
                resetArgbArray();
            } else {
                calculateFadedComponents(pt1, pt2, resultArgbArray);
                // Scaling comes after blending, so a factor of 0.5 halves every component that
                // calculateFadedComponents wrote into the array.
                multiplyColorComponentsByScalar(resultArgbArray, factor);
            }
        }
    }

}
