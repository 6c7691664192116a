/*
 * Draws one frame of a morph between two images by walking a master triangulation that subclasses
 * supply. The createFrame overload that takes a size supplier reads the frame size, fits the
 * master bounds into it and calls the overload that draws. That overload makes a blank canvas and
 * one TriangleMapperContext, then has browseTriangles feed every master triangle to
 * processTriangle. For each triangle, processTriangle sets the matching triangle in each source
 * image and an interpolated result triangle on the shared context. It then rasterizes the result
 * triangle, mapping every pixel back into both source triangles and blending the two colours. The
 * cancellation flag is checked before each triangle and once more at the end.
 */
package com.daldavia.applications.libmorphing.frames.framebuilder;

import com.daldavia.applications.libmorphing.api.facedetector.helpers.Control88meshCreator;
import com.daldavia.applications.libmorphing.helpers.MorphingHelper;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.delaunay.triangulation.quadedge.DelaunayQuadEdgeHelpers;
import com.daldavia.general.desktop.image.ImageFunctions;
import com.daldavia.general.desktop.view.ViewFunctions;
import com.daldavia.general.map.multimap.dynamic.DynamicMultiMapElementBase;
import com.daldavia.general.number.DoubleFunctions;
import com.daldavia.libgeometry.algebra.helpers.GeometryHelper;
import com.daldavia.libgeometry.algebra.helpers.Point2dDiscarder;
import com.daldavia.libgeometry.algebra.helpers.VectorFunctions;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.GeometricTriangle;
import com.daldavia.libgeometry.types.Point2d;
import com.daldavia.libgeometry.types.factory.GeometryCommonFactory;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * @param <MT> master triangle type
 * @param <MP> master point type
 */
public abstract class MorphingFrameCreatorBase<MT, MP> {
    private static final Logger LOGGER = LoggerFactory.getLogger(MorphingFrameCreatorBase.class);

    protected MorphingImageModel imageModel1;
    protected MorphingImageModel imageModel2;
    /**
     * Size of the master coordinate space; calculateBounds fits this rectangle into a requested
     * frame size.
     */
    protected GeometricRectangle masterBounds;

    public MorphingFrameCreatorBase(MorphingImageModel imageModel1, MorphingImageModel imageModel2,
                                    GeometricRectangle masterBounds) {
        this.imageModel1 = imageModel1;
        this.imageModel2 = imageModel2;
        this.masterBounds = masterBounds;
    }

    protected MorphingImageModel getImageModel1() {
        return imageModel1;
    }

    protected MorphingImageModel getImageModel2() {
        return imageModel2;
    }

    protected GeometricRectangle getMasterBounds() {
        return masterBounds;
    }

    /**
     * The casts truncate, so a width of 640.7 becomes a 640-pixel canvas.
     */
    protected BufferedImage createEmptyImage(GeometricRectangle imageSize) {
        return createEmptyImage((int) imageSize.width, (int) imageSize.height);
    }

    protected BufferedImage createEmptyImage(int width, int height) {
        return( ImageFunctions.instance().createImage(width, height) );
    }

    protected MorphingHelper getMorphingHelper() {
        return MorphingHelper.instance();
    }

    protected GeometryHelper getGeometryHelper() {
        return(GeometryHelper.instance());
    }

    protected DoubleFunctions getDoubleFunctions() {
        return(DoubleFunctions.instance());
    }

    protected VectorFunctions getVectorFunctions() {
        return(VectorFunctions.instance());
    }

    protected Control88meshCreator getControl88meshCreator() {
        return(Control88meshCreator.instance());
    }

    protected DelaunayQuadEdgeHelpers getDelaunayQuadEdgeHelpers() {
        return(DelaunayQuadEdgeHelpers.instance());
    }

    public double getDistanceBetweenSegmentAndPoint(Point2d pt1, Point2d pt2, Point2d pt) {
        return getDelaunayQuadEdgeHelpers().getDistanceBetweenSegmentAndPoint(pt1, pt2, pt);
    }

    protected GeometricRectangle calculateBounds(GeometricRectangle rectangle) {
        return calculateBounds(rectangle.width, rectangle.height);
    }

    protected GeometricRectangle calculateBounds(BufferedImage image) {
        return calculateBounds(image.getWidth(), image.getHeight());
    }

    public GeometricRectangle createDelaunayRectangle(java.awt.Rectangle rectangle) {
        return GeometryCommonFactory.instance().createDelaunayRectangle(rectangle);
    }

    /**
     * The local masterBounds shadows the field with the same value. ViewFunctions fits the master
     * width and height into the given area, and the AWT result is converted back to a
     * GeometricRectangle.
     */
    protected GeometricRectangle calculateBounds(double width, double height) {
        GeometricRectangle masterBounds = getMasterBounds();
        Rectangle rect = ViewFunctions.instance().calculateFittingBounds(
                masterBounds.width, masterBounds.height, width, height);

        return( createDelaunayRectangle(rect) );
    }

    /**
     * Returns null if the flag is already set before any work starts. An exception is logged,
     * passed to exceptionConsumer when that is non-null, and also gives null. The clip passed on
     * is null, so the whole frame is drawn.
     */
    public BufferedImage createFrame(double fadingFraction, double triangulationFraction, AtomicBoolean hasToCancel,
           Supplier<GeometricRectangle> frameSizeSupplier,
                        Consumer<Exception> exceptionConsumer, int index)
    {
        BufferedImage result = null;

        try {
            if ( hasToCancel.get() )
                return( null );

            GeometricRectangle imageSize = frameSizeSupplier.get();

            // imageSize fixes the pixel canvas, while imageBounds is the part of it where the
            // fitted master space lies and where result triangles are placed.
            GeometricRectangle imageBounds = calculateBounds(imageSize);

            result = createFrame(fadingFraction, triangulationFraction, hasToCancel, imageSize, imageBounds, null, exceptionConsumer, index);
        }
        catch( Exception ex ) {
            LOGGER.error("Exception when creating frame", ex);
            if ( exceptionConsumer != null )
                exceptionConsumer.accept(ex);
        }

        return(result);
    }

    /**
     * clip shall be in image coordinates, not delaunay coordinates
     */
    public BufferedImage createFrame(double fadingFraction, double triangulationFraction, AtomicBoolean hasToCancel, GeometricRectangle imageSize, GeometricRectangle bounds, GeometricRectangle clip,
                        Consumer<Exception> exceptionConsumer, int index)
    {
        BufferedImage result = null;

        try {
            // Held in its own effectively final local so the lambda below can capture it.
            BufferedImage tmpResult = createEmptyImage(imageSize);
            TriangleMapperContext ctx = createCtx();

            // Each callback returns processTriangle's continue flag; whether a false value
            // actually stops the walk depends on the subclass's browseTriangles.
            browseTriangles(getMasterBounds(),
                    (triangle) -> processTriangle(triangle, tmpResult, bounds, ctx, fadingFraction, triangulationFraction, hasToCancel, clip),
                    index);
            result = tmpResult;

            // A cancellation during the walk discards the partly drawn canvas instead of returning
            // it.
            if ( hasToCancel.get() )
                result = null;
        }
        catch( Exception ex ) {
            LOGGER.error("Exception when creating frame:", ex);
            if ( exceptionConsumer != null )
                exceptionConsumer.accept(ex);
        }

        return(result);
    }

    /**
     * Only the two source images are set here; the per-triangle fields are filled by
     * processTriangle before each rasterization.
     */
    protected TriangleMapperContext createCtx() {
        TriangleMapperContext result
                = new TriangleMapperContext();

        result.setImage1(getImageModel1().getImage());
        result.setImage2(getImageModel2().getImage());

        return(result);
    }

    /**
     * Implementations are expected to call triangleProcessor for each master triangle to draw.
     * index arrives unchanged from createFrame.
     */
    protected abstract void browseTriangles(GeometricRectangle bounds,
                                            Predicate<MT> triangleProcessor, int index);

    protected GeometricTriangle createTriangle(Point2d v1, Point2d v2, Point2d v3) {
        return GeometryCommonFactory.instance().createDelaunayTriangle(v1, v2, v3, false);
    }

    /**
     * Gives the position of a master vertex in the named image, used to build that image's source
     * triangle.
     */
    protected abstract Point2d mapPoint(MP masterPoint, String imageName);

    protected abstract MP getMasterVertex1(MT masterTriangle);

    protected abstract MP getMasterVertex2(MT masterTriangle);

    protected abstract MP getMasterVertex3(MT masterTriangle);

    protected GeometricTriangle createImageModelTriangle(String imageName, MT masterTriangle) {
        return createTriangle(
                mapPoint(getMasterVertex1(masterTriangle), imageName),
                mapPoint(getMasterVertex2(masterTriangle), imageName),
                mapPoint(getMasterVertex3(masterTriangle), imageName)
        );
    }

    /**
     * Linear interpolation: fraction 0 gives value1 and 1 gives value2, e.g. weight(10, 30, 0.25)
     * = 10*0.75 + 30*0.25 = 15.
     */
    protected double weight(double value1, double value2, double fraction) {
        return(value1 * (1.0d-fraction) + value2 * fraction);
    }

    protected abstract DynamicMultiMapElementBase<VertexModel> getMultiVertex(MP masterPoint);

    /**
     * Looks up the vertex's entry in both images by name, interpolates their normalized
     * coordinates, scales the result into imageBounds and rounds it to whole pixels. For example,
     * normalized x 0.2 and 0.6 at fraction 0.5 give 0.4, which is then scaled into imageBounds.
     * Both names must be present in the multi-vertex or get(...) yields nothing to read from.
     */
    protected Point2d weightPoint(MP masterPoint, String imageName1, String imageName2, GeometricRectangle imageBounds,
                                  double fraction) {
        DynamicMultiMapElementBase<VertexModel> multiVertex = getMultiVertex(masterPoint);

        Point2d normalizedPoint1 = multiVertex.get(imageName1).getNormalizedPoint();
        Point2d normalizedPoint2 = multiVertex.get(imageName2).getNormalizedPoint();

        Point2d normalizedResultPoint = normalizedPoint1.createCopy();
        normalizedResultPoint.x = weight(normalizedPoint1.x, normalizedPoint2.x, fraction);
        normalizedResultPoint.y = weight(normalizedPoint1.y, normalizedPoint2.y, fraction);

        return round( fromNormalizedPt(normalizedResultPoint, imageBounds) );
    }

    protected Point2d round(Point2d pt) {
        return getMorphingHelper().toIntCoordinates(pt);
    }

    protected Point2d fromNormalizedPt(Point2d pt, GeometricRectangle bounds) {
        return getMorphingHelper().fromNormalized(pt, bounds);
    }

    /**
     * Shape uses triangulationFraction while colour uses the fading fraction, so geometry and
     * blending can advance at different rates within one frame.
     */
    protected GeometricTriangle createResultImageTriangle(MT masterTriangle, String imageName1, String imageName2, GeometricRectangle imageBounds,
                                                          double fraction) {
        return createTriangle(
            weightPoint(getMasterVertex1(masterTriangle), imageName1, imageName2, imageBounds, fraction),
            weightPoint(getMasterVertex2(masterTriangle), imageName1, imageName2, imageBounds, fraction),
            weightPoint(getMasterVertex3(masterTriangle), imageName1, imageName2, imageBounds, fraction)
        );
    }

    protected boolean processTriangle(MT masterTriangle, BufferedImage result, GeometricRectangle resultImageBounds,
                                   TriangleMapperContext context, double fadingFraction,
                                   double triangulationFraction,
                                   AtomicBoolean hasToCancel, GeometricRectangle clip)
    {
        // Returning false reports to browseTriangles that cancellation was requested.
        boolean hasToContinue = ! hasToCancel.get();

        if ( hasToContinue ) {
            // The context is shared across triangles, so every field read by processPoint is reset
            // here before rasterizing this triangle.
            context.setFraction( fadingFraction );

            GeometricTriangle triangle1 = createImageModelTriangle(getImageModel1().getName(), masterTriangle);
            context.setTriangle1( triangle1 );

            GeometricTriangle triangle2 = createImageModelTriangle(getImageModel2().getName(), masterTriangle);
            context.setTriangle2( triangle2 );

            context.setResultImage( result );

            GeometricTriangle resultTriangle = createResultImageTriangle(
                    masterTriangle, getImageModel1().getName(),
                    getImageModel2().getName(),
                    resultImageBounds, triangulationFraction);

            context.setResultTriangle( resultTriangle );

            context.setMasterTriangle( masterTriangle );

            int protectionIncrement = 0;
            // With a clip, triangles that Point2dDiscarder rules out are skipped entirely;
            // otherwise GeometryHelper walks the result triangle's points, bounded by the clip
            // when one is given, and hands each to processPoint.
            if ( !  ( canDiscard(resultTriangle, clip) ) )
                GeometryHelper.instance().browseTriangle(
                        resultTriangle.getVertex1(),
                        resultTriangle.getVertex2(),
                        resultTriangle.getVertex3(), protectionIncrement, clip,
                        context::processPoint);
        }

        return(hasToContinue);
    }

    /**
     * Passes the three result-triangle vertices to Point2dDiscarder against the clip.
     */
    protected boolean canDiscard(GeometricTriangle triangle, GeometricRectangle clip) {
        // without a clip nothing is discarded
        return( ( clip != null ) && Point2dDiscarder.instance().canDiscard(clip, new Point2d[] {
                triangle.getVertex1(),
                triangle.getVertex2(),
                triangle.getVertex3() }) );
    }

    /**
     * Inner class so it can hold an MT and reach the outer helpers. It keeps the two source images
     * for the whole frame and the current triangles for one triangle at a time. Its ARGB array is
     * reused for every pixel, so one instance must not serve several threads at once.
     */
    protected class TriangleMapperContext {
        /**
         * Four-channel accumulator shared by all pixels; it is cleared at the start of each colour
         * calculation.
         */
        protected double[] _resultArgbArray = new double[4];
        protected double _fraction;

        protected BufferedImage _image1;
        protected GeometricTriangle _triangle1;

        protected BufferedImage _image2;
        protected GeometricTriangle _triangle2;

        protected BufferedImage _resultImage;
        protected GeometricRectangle _resultImageBounds;
        protected GeometricTriangle _resultTriangle;
        protected MT masterTriangle;

        /**
         * Maps one result pixel back into both source triangles and writes the blended colour.
         * Pixels falling outside the canvas are skipped, since a rasterized triangle can extend
         * past the image edge.
         */
        public void processPoint(Point2d resultImagePoint) {
            Point2d pt1 = mapTrianglePt( resultImagePoint, _resultTriangle, _triangle1 );
            Point2d pt2 = mapTrianglePt( resultImagePoint, _resultTriangle, _triangle2 );

            int xx = resultImagePoint.getIntX();
            int yy = resultImagePoint.getIntY();
            if ( (xx >= 0) && (xx < _resultImage.getWidth() )
                    && (yy >= 0) && (yy < _resultImage.getHeight() ) )
                _resultImage.setRGB(xx, yy, calculateColor(pt1, pt2));
        }

        public MT getMasterTriangle() {
            return masterTriangle;
        }

        public void setMasterTriangle(MT masterTriangle) {
            this.masterTriangle = masterTriangle;
        }

        protected Point2d mapTrianglePt(Point2d pt, GeometricTriangle originTriangle, GeometricTriangle destinationTriangle) {
            return mapTrianglePt( pt,
                    originTriangle.getVertex1(), originTriangle.getVertex2(), originTriangle.getVertex3(),
                    destinationTriangle.getVertex1(), destinationTriangle.getVertex2(), destinationTriangle.getVertex3() );
        }

        protected void resetArgbArray() {
            _resultArgbArray[0] = 0.0d;
            _resultArgbArray[1] = 0.0d;
            _resultArgbArray[2] = 0.0d;
            _resultArgbArray[3] = 0.0d;
        }

        protected double limit(double value, double lower, double upper) {
            return( DoubleFunctions.instance().limit(value, lower, upper) );
        }

        protected int getRgb(BufferedImage image, Point2d pt) {
            // Clamps the sample position into the image, so x = -3 reads column 0 and x = width +
            // 2 reads column width - 1; mapped points slightly outside a source image still get an
            // edge colour.
            int xx = (int) limit(pt.x, 0, image.getWidth() - 1);
            int yy = (int) limit(pt.y, 0, image.getHeight() - 1);

            return(image.getRGB(xx, yy));
        }

        /**
         * Image 1 is weighted by 1 - fraction and image 2 by fraction; at fraction 0.3 the pixel
         * is 70% image 1 and 30% image 2. resetArgbArray clears the field array, so the sum starts
         * from zero only when resultArgbArray is that same array, as when calculateColor calls it.
         */
        protected void calculateFadedComponents(Point2d pt1, Point2d pt2, double[] resultArgbArray) {
            resetArgbArray();

            ImageFunctions.instance().addARGB(resultArgbArray, getRgb(_image1, pt1), 1.0d - _fraction);
            ImageFunctions.instance().addARGB(resultArgbArray, getRgb(_image2, pt2), _fraction);
        }

        /**
         * Overridable step for the colour of one pixel; by default it is the plain cross-fade.
         */
        protected void calculateColorComponents(Point2d pt1, Point2d pt2, double[] resultArgbArray) {
            calculateFadedComponents(pt1, pt2, resultArgbArray);
        }

        /**
         * Fills the shared accumulator and packs it into a single ARGB int via ImageFunctions.
         */
        protected int calculateColor(Point2d pt1, Point2d pt2) {
            calculateColorComponents(pt1, pt2, _resultArgbArray);
            return(ImageFunctions.instance().getARGB(_resultArgbArray));
        }

        /**
         * Delegates to GeometryHelper, which places pt in the destination triangle at the position
         * matching its place in the origin triangle.
         */
        public Point2d mapTrianglePt(Point2d pt,
                Point2d originVertex1, Point2d originVertex2, Point2d originVertex3,
                Point2d destinationVertex1, Point2d destinationVertex2, Point2d destinationVertex3) {
            return GeometryHelper.instance().mapTrianglePt(pt,
                    originVertex1, originVertex2, originVertex3,
                    destinationVertex1, destinationVertex2, destinationVertex3);
        }

        public double[] getResultArgbArray() {
            return _resultArgbArray;
        }

        public void setResultArgbArray(double[] _resultArgbArray) {
            this._resultArgbArray = _resultArgbArray;
        }

        public GeometricRectangle getResultImageBounds() {
            return _resultImageBounds;
        }

        public void setResultImageBounds(GeometricRectangle _resultImageBounds) {
            this._resultImageBounds = _resultImageBounds;
        }

        public double getFraction() {
            return _fraction;
        }

        public void setFraction(double _fraction) {
            this._fraction = _fraction;
        }

        public BufferedImage getImage1() {
            return _image1;
        }

        public void setImage1(BufferedImage _image1) {
            this._image1 = _image1;
        }

        public BufferedImage getImage2() {
            return _image2;
        }

        public void setImage2(BufferedImage _image2) {
            this._image2 = _image2;
        }

        public BufferedImage getResultImage() {
            return _resultImage;
        }

        public void setResultImage(BufferedImage _resultImage) {
            this._resultImage = _resultImage;
        }

        public GeometricTriangle getTriangle1() {
            return _triangle1;
        }

        public void setTriangle1(GeometricTriangle _triangle1) {
            this._triangle1 = _triangle1;
        }

        public GeometricTriangle getTriangle2() {
            return _triangle2;
        }

        public void setTriangle2(GeometricTriangle _triangle2) {
            this._triangle2 = _triangle2;
        }

        public GeometricTriangle getResultTriangle() {
            return _resultTriangle;
        }

        public void setResultTriangle(GeometricTriangle _resultTriangle) {
            this._resultTriangle = _resultTriangle;
        }

        /**
         * Scales the accumulated components in place through ImageFunctions, for use by overrides
         * of the colour steps.
         */
        public void multiplyColorComponentsByScalar(double[] resultArgbArray, double factor) {
            ImageFunctions.instance().multiplyByScalar(resultArgbArray, factor);
        }
    }
}
