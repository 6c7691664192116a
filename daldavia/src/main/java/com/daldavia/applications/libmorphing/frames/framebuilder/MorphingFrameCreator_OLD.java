package com.daldavia.applications.libmorphing.frames.framebuilder;

import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.contexts.holder.ApplicationCtxHolder;
import com.daldavia.applications.libmorphing.controller.MorphingVerticesMapManager;
import com.daldavia.applications.libmorphing.helpers.MorphingHelper;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.delaunay.triangulation.quadedge.DelaunaySubdivision;
import com.daldavia.delaunay.triangulation.quadedge.helpers.DelaunayTriangleBrowser;
import com.daldavia.general.desktop.image.ImageFunctions;
import com.daldavia.general.desktop.view.ViewFunctions;
import com.daldavia.general.map.multimap.dynamic.deductible.DeductibleDynamicMultiMapElementBase;
import com.daldavia.general.number.DoubleFunctions;
import com.daldavia.libgeometry.algebra.helpers.GeometryHelper;
import com.daldavia.libgeometry.algebra.helpers.Point2dDiscarder;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.GeometricTriangle;
import com.daldavia.libgeometry.types.Point2d;
import com.daldavia.libgeometry.types.factory.GeometryCommonFactory;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one morph frame by walking the master triangulation. Each master triangle is mapped to
 * its matching triangle in both image models and to an interpolated triangle in the result, and
 * every result pixel in it is coloured from the two images.
 */
public class MorphingFrameCreator_OLD extends ApplicationCtxHolder {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(MorphingFrameCreator_OLD.class);
    
    /**
     * A new instance of MorphingFrameCreator_OLD
     * 
     * @param appliCtx The application context
     */
    public MorphingFrameCreator_OLD(MorphingEditorApplicationContext appliCtx) {
        super(appliCtx);
    }
    
    /**
     * Create a new empty BufferedImage of a given size
     * 
     * @param imageSize The size of the image to be built
     * @return The empty BufferedImage
     */
    protected BufferedImage createEmptyImage(GeometricRectangle imageSize) {
        // The casts truncate, so a width of 640.9 gives a 640-pixel image.
        return createEmptyImage((int) imageSize.width, (int) imageSize.height);
    }
    
    /**
     * Create a new empty BufferedImage of a given width and height
     * 
     * @param width The image width
     * @param height The image height
     * @return The empty BufferedImage
     */
    protected BufferedImage createEmptyImage(int width, int height) {
        return ImageFunctions.instance().createImage(width, height);
    }
    
    /**
     * Get an instance of MorphingHelper
     * 
     * @return The MorphingHelper instance
     */
    protected MorphingHelper getMorphingHelper() {
        return MorphingHelper.instance();
    }
    
    /**
     * Calculate the image bounds given its size
     * 
     * @param rectangle The image size
     * @return The bounds
     */
    protected GeometricRectangle calculateBounds(GeometricRectangle rectangle) {
        return calculateBounds(rectangle.width, rectangle.height);
    }
    
    /**
     * Calculate the image bounds given an image.
     * 
     * @param image The image
     * @return The image bounds
     */
    protected GeometricRectangle calculateBounds(BufferedImage image) {
        return calculateBounds(image.getWidth(), image.getHeight());
    }
    
    /**
     * Create a new Delaunay rectangle
     * 
     * @param rectangle The rectangle
     * @return The Delaunay rectangle
     */
    public GeometricRectangle createDelaunayRectangle(Rectangle rectangle) {
        return GeometryCommonFactory.instance().createDelaunayRectangle(rectangle);
    }
    
    /**
     * Calculate the image bounds given an image size.
     * 
     * @param width The image width
     * @param height The image height
     * @return The image bounds
     */
    protected GeometricRectangle calculateBounds(double width, double height) {
        GeometricRectangle masterBounds = getMasterBounds();
        // The result rectangle depends on both the master image size and the requested size, not
        // on the requested size alone.
        Rectangle rect = ViewFunctions.instance().calculateFittingBounds(masterBounds.width,
                masterBounds.height, width, height);

        return createDelaunayRectangle(rect);
    }
    
    /**
     * Create a new frame. The size is the one provided by the supplier.
     * 
     * @param imageName1 The reference name (start) for the morphing process
     * @param imageName2 The reference name (end) for the morphing process
     * @param fadingFraction The fraction of the colour fading (0-1). The
     * colorization is made between the start image and end image at this fraction
     * @param triangulationFraction The fraction of the triangle position
     * @param hasToCancel Boolean to trigger the cancelling of the process
     * @param frameSizeSupplier A supplier to calculate the frame size
     * @return The frame as a BufferedImage
     */
    public BufferedImage createFrame(String imageName1, String imageName2,
            double fadingFraction, double triangulationFraction,
            AtomicBoolean hasToCancel, Supplier<GeometricRectangle> frameSizeSupplier) {
        // Checked before the supplier runs, so a cancelled request never computes a frame size and
        // returns null straight away.
        if( hasToCancel.get() )
            return null;
        
        GeometricRectangle imageSize = frameSizeSupplier.get();
        GeometricRectangle imageBounds = calculateBounds(imageSize);
        
        return createFrame(imageName1, imageName2, fadingFraction, triangulationFraction,
                hasToCancel, imageSize, imageBounds, null);
    }
    
    /**
     * Create a new frame
     * 
     * @param imageName1 The reference name (start) for the morphing process
     * @param imageName2 The reference name (end) for the morphing process
     * @param fadingFraction The fraction of the colour fading (0-1). The
     * colorization is made between the start image and end image at this fraction
     * @param triangulationFraction The fraction of the triangle position
     * @param hasToCancel Boolean to trigger the cancelling of the process
     * @param imageSize The image size of the frame to be created
     * @param bounds The bounds to calculate the frame image
     * @param clip Optional clipping rectangle to calculate the point colour of
     * the frame image
     * @return The resulting frame (image)
     */
    public BufferedImage createFrame(String imageName1, String imageName2,
            double fadingFraction, double triangulationFraction,
            AtomicBoolean hasToCancel, GeometricRectangle imageSize,
            GeometricRectangle bounds, GeometricRectangle clip) {
        
        // One buffer serves every triangle and pixel of this frame. calculateColor resets it
        // before each pixel, so it carries nothing between points, but pixels must be coloured one
        // at a time.
        double[] resultArgbArray = new double[4];
        
        // Result pixels that no result triangle covers keep whatever createEmptyImage gave them.
        BufferedImage tmpResult = createEmptyImage(imageSize);
        
        MorphingImageModel mim1 = getImageModel(imageName1);
        MorphingImageModel mim2 = getImageModel(imageName2);
        
        // Triangles come from the master triangulation, so their vertices are master-image
        // vertices. mapPoint and weightPoint rely on this to look them up in the vertices map.
        DelaunayTriangleBrowser.instance().browseTriangles(getDelaunaySubdivision(),
                getMasterBounds(),
                (t) -> processTriangle(t,
                        tmpResult, bounds, resultArgbArray, mim1, mim2,
                        fadingFraction, triangulationFraction, hasToCancel, clip));
        
        BufferedImage result = tmpResult;
        // Cancellation can happen part way through the browse. A partially painted image is then
        // dropped and null is returned instead.
        if( hasToCancel.get() )
            result = null;
        
        return result;
    }
    
    /**
     * Get the image model corresponding to the name provided
     * 
     * @param imageName The image model name
     * @return The image model
     */
    protected MorphingImageModel getImageModel(String imageName) {
        return getVerticesManager().getImageModel(imageName);
    }
    
    /**
     * Get the Master image model
     * 
     * @return The master image model
     */
    protected MorphingImageModel getMasterImageModel() {
        return getVerticesManager().getMasterImageModel();
    }
    
    /**
     * Get the Morphing Vertices Manager
     * 
     * @return The Morphing Vertices Manager
     */
    protected MorphingVerticesMapManager getVerticesManager() {
        return getAppliCtx().getVerticesManager();
    }
    
    /**
     * Get the bounds of the master image model
     * 
     * @return The bounds of the master image model
     */
    protected GeometricRectangle getMasterBounds() {
        return getVerticesManager().getMasterImageModel().getBounds();
    }
    
    /**
     * Get the Delaunay triangulation
     * 
     * @return The triangulation object
     */
    protected DelaunaySubdivision getDelaunaySubdivision() {
        return getVerticesManager().getDelaunayController().getTriangulation();
    }
    
    /**
     * Create a triangle from three vertices
     * 
     * @param v1 The first vertex
     * @param v2 The second vertex
     * @param v3 The third vertex
     * @return The triangle
     */
    protected GeometricTriangle createTriangle(Point2d v1, Point2d v2, Point2d v3) {
        return GeometryCommonFactory.instance().createDelaunayTriangle(v1, v2, v3, false);
    }
    
    /**
     * Get the master image name
     * 
     * @return The master image name
     */
    protected String getMasterName() {
        return getVerticesManager().getMasterImageName();
    }
    
    /**
     * Map the point in the master image to a point in other image model
     * 
     * @param masterPoint The point in the master image
     * @param imageName The other image name (model)
     * @return The equivalent point in the other image model
     */
    protected Point2d mapPoint(Point2d masterPoint, String imageName) {
        // The key is the master image name plus the master point, so masterPoint must be a vertex
        // registered for the master image.
        DeductibleDynamicMultiMapElementBase<VertexModel> multiVertex = getVerticesManager().getVerticesMap().get(getMasterName(), masterPoint);
        // Uses pixel coordinates of the named image, because the colours are later sampled from
        // that image's own pixels.
        return multiVertex.get(imageName).getPoint();
    }
    
    /**
     * Create an image model triangle based on the master triangle. It will be
     * the corresponding triangle in the image model chosen
     * 
     * @param imageName The image model name
     * @param masterTriangle The master image model triangle
     * @return The corresponding triangle in the image model
     */
    protected GeometricTriangle createImageModelTriangle(String imageName, GeometricTriangle masterTriangle) {
        // The vertex order is kept (1 to 1, 2 to 2, 3 to 3). mapTrianglePt pairs vertices by
        // position, so reordering here would distort the mapping.
        return createTriangle(mapPoint(masterTriangle.getVertex1(), imageName),
                mapPoint(masterTriangle.getVertex2(), imageName),
                mapPoint(masterTriangle.getVertex3(), imageName));
    }
    
    /**
     * Calculate the partial value of two coordinates giving a fraction. Ideally
     * fraction will be in the interval 0-1, but the result is correct in any
     * real number case.
     * 
     * @param value1 The first coordinate value
     * @param value2 The second coordinate value
     * @param fraction The fraction of the triangulation process
     * @return The calculated coordinate value
     */
    protected double weight(double value1, double value2, double fraction) {
        // Linear interpolation. For value1 = 10, value2 = 30 and fraction 0.25 this gives 15. A
        // fraction of 1.5 extrapolates to 40.
        return value1 * (1.0d - fraction) + value2 *  fraction;
    }
    
    /**
     * Calculate the position in the result image for a point in the master image
     * and given a fraction
     * 
     * @param masterPoint The point in the master image
     * @param imageName1 The image model name 1 (fraction=0)
     * @param imageName2 The image model name 2 (fraction=1)
     * @param imageBounds The result image bounds
     * @param fraction The fraction for the calculation
     * @return The resulting point in the result image
     */
    protected Point2d weightPoint(Point2d masterPoint,
            String imageName1, String imageName2, GeometricRectangle imageBounds,
            double fraction) {
        // Interpolation works on normalized points, so both images' vertices are compared in the
        // same space whatever their pixel sizes. Only the mixed point is scaled to the result
        // bounds.
        DeductibleDynamicMultiMapElementBase<VertexModel> multiVertex = getVerticesManager().getVerticesMap().get(getMasterName(), masterPoint);
        Point2d normalizedPoint1 = multiVertex.get(imageName1).getNormalizedPoint();
        Point2d normalizedPoint2 = multiVertex.get(imageName2).getNormalizedPoint();
        
        Point2d normalizedResultPoint = normalizedPoint1.createCopy();
        
        normalizedResultPoint.x = weight(normalizedPoint1.x, normalizedPoint2.x, fraction);
        normalizedResultPoint.y = weight(normalizedPoint1.y, normalizedPoint2.y, fraction);
        
        // Result vertices are rounded to integer coordinates, so the result triangle that is
        // browsed has its corners on whole pixel coordinates.
        return round(fromNormalizedPt(normalizedResultPoint, imageBounds));
    }
    
    /**
     * Round the coordinates to Integer points
     * 
     * @param pt The real coordinates
     * @return The integer coordinates
     */
    protected Point2d round(Point2d pt) {
        return getMorphingHelper().toIntCoordinates(pt);
    }
    
    /**
     * Transform a point in normalized coordinates (normalized to the bounds
     * provided).
     * 
     * @param pt The point in normalized coordinates
     * @param bounds The image bounds in which the point is normalized
     * @return The point transformed
     */
    protected Point2d fromNormalizedPt(Point2d pt, GeometricRectangle bounds) {
        return getMorphingHelper().fromNormalized(pt, bounds);
    }
    
    /**
     * Calculate a triangle in the result image corresponding to the master triangle
     * provided, wrt a given fraction between the triangles of the two image models
     * 
     * @param masterTriangle The master triangle
     * @param imageName1 The image model name (start)
     * @param imageName2 The image model name (end)
     * @param imageBounds The result image bounds
     * @param fraction The fraction
     * @return The resulting triangle in the result image
     */
    protected GeometricTriangle createResultImageTriangle(GeometricTriangle masterTriangle,
            String imageName1, String imageName2, GeometricRectangle imageBounds,
            double fraction) {
        // All three vertices use the same master vertex order as triangle1 and triangle2, so
        // result vertex N corresponds to vertex N in both source triangles.
        return createTriangle(weightPoint(masterTriangle.getVertex1(), imageName1, imageName2, imageBounds, fraction),
                weightPoint(masterTriangle.getVertex2(), imageName1, imageName2, imageBounds, fraction),
                weightPoint(masterTriangle.getVertex3(), imageName1, imageName2, imageBounds, fraction));
    }
    
    /**
     * Process the coordinates of a triangle to calculate the pixel colors of the
     * image which make reference to it
     * 
     * @param masterTriangle The triangle in the master image model
     * @param result The result image (RGB pixels will be set in this image)
     * @param resultImageBounds The bounds of the image inside the result image
     * @param resultArgbArray A temporary buffer to be used in the calculation
     * @param mim1 The first image model for the morphing process
     * @param mim2 The second image model for the morphing process
     * @param fadingFraction The fraction for the fading effect
     * @param triangulationFraction The fraction for the triangulation
     * @param hasToCancel Boolean value to allow stopping the process
     * @param clip A discarding rectangle: triangles out of this rectangle will
     * not be colourized
     * @return FALSE if the process has been cancelled, TRUE otherwise
     */
    protected boolean processTriangle(GeometricTriangle masterTriangle, BufferedImage result,
            GeometricRectangle resultImageBounds, double[] resultArgbArray,
            MorphingImageModel mim1, MorphingImageModel mim2,
            double fadingFraction, double triangulationFraction, AtomicBoolean hasToCancel, 
            GeometricRectangle clip) {
        // Returns false only when cancelled on entry. A triangle skipped by the clip still returns
        // true.
        if( hasToCancel.get() )
            return false;
        
        TriangleMapperContext context = new TriangleMapperContext();
        
        // The fading fraction drives only the colour mix, while triangulationFraction drives only
        // the geometry. With fading 0.5 and triangulation 0, for example, the frame has image 1's
        // shapes with colours mixed half and half.
        context.setFraction(fadingFraction);
        context.setImage1(mim1.getImage());
        GeometricTriangle triangle1 = createImageModelTriangle(mim1.getName(), masterTriangle);
        context.setTriangle1(triangle1);
        context.setImage2(mim2.getImage());
        GeometricTriangle triangle2 = createImageModelTriangle(mim2.getName(), masterTriangle);
        context.setTriangle2(triangle2);
        
        context.setResultImage(result);
        GeometricTriangle resultTriangle =
                createResultImageTriangle(masterTriangle, mim1.getName(), mim2.getName(),
                        resultImageBounds, triangulationFraction);
        context.setResultTriangle(resultTriangle);
        
        context.setResultArgbArray(resultArgbArray);

        
        // A triangle wholly outside the clip skips the per-pixel walk. The clip is also passed to
        // browseTriangle so that it can limit which points are visited.
        if( ! canDiscard(resultTriangle, clip) ) {
            GeometryHelper.instance().browseTriangle(resultTriangle.getVertex1(),
                    resultTriangle.getVertex2(), resultTriangle.getVertex3(),
                    clip, context::processPoint);
        }
        
        return true;
    }
    
    /**
     * Check if a triangle is completely outside certain rectangle
     * 
     * @param triangle The triangle to be checked
     * @param clip The rectangle clip
     * @return TRUE if the triangle can be discarded for the clip, FALSE otherwise
     */
    protected boolean canDiscard(GeometricTriangle triangle, GeometricRectangle clip) {
        return Point2dDiscarder.instance().canDiscard(clip, new Point2d[] {triangle.getVertex1(),
            triangle.getVertex2(), triangle.getVertex3()});
    }
    
    /**
     * An inner class to store the information corresponding to the process of
     * mapping the triangles coordinates
     */
    protected static class TriangleMapperContext {
        
        /**
         * Supplied by the caller and shared by all contexts of one frame. This context only writes
         * to it.
         */
        protected double[] _resultArgbArray;
        protected double _fraction;
        
        protected BufferedImage _image1;
        protected GeometricTriangle _triangle1;
        
        protected BufferedImage _image2;
        protected GeometricTriangle _triangle2;
        
        protected BufferedImage _resultImage;
        protected GeometricRectangle _resultImageBounds;
        protected GeometricTriangle _resultTriangle;
        
        /**
        * Processes a point in the result image. It will set the RGB colour
        *
        * @param resultImagePoint The coordinates of the processed point in the
        * result image.
        */
        public void processPoint(Point2d resultImagePoint) {
            // Each visited result point is mapped back into both source triangles, so a result
            // pixel is coloured from wherever it lands in each source image.
            Point2d pt1 = mapTrianglePt(resultImagePoint, _resultTriangle, _triangle1);
            Point2d pt2 = mapTrianglePt(resultImagePoint, _resultTriangle, _triangle2);

            // only points inside the result image are painted
            int xx = resultImagePoint.getIntX();
            int yy = resultImagePoint.getIntY();
            // The result triangle can reach past the image edges. setRGB throws for coordinates
            // outside the raster, so such points are skipped after mapping.
            if ((xx >= 0) && (xx < _resultImage.getWidth())
                    && (yy >= 0) && (yy < _resultImage.getHeight())) {
                _resultImage.setRGB(xx, yy, calculateColor(pt1, pt2));
            }
        }

        /**
        * Calculate the coordinates of a point in triangle t1 provided that it is
        * in triangle t0, where both triangles correspond to each other
        *
        * @param pt The point in triangle t0
        * @param originTriangle The t0 triangle
        * @param destinationTriangle The t1 triangle
        * @return The point in triangle t1
        */
        protected Point2d mapTrianglePt(Point2d pt, GeometricTriangle originTriangle,
                GeometricTriangle destinationTriangle) {
            // Vertices are passed in matching positions, and the correspondence between the two
            // triangles rests entirely on this order.
            return mapTrianglePt(pt, originTriangle.getVertex1(), originTriangle.getVertex2(),
                    originTriangle.getVertex3(),
                    destinationTriangle.getVertex1(), destinationTriangle.getVertex2(),
                    destinationTriangle.getVertex3());
        }
        
        /**
        * Reset ARGB array: set 0 to all the values
        */
        protected void resetArgbArray() {
            _resultArgbArray[0] = 0d;
            _resultArgbArray[1] = 0d;
            _resultArgbArray[2] = 0d;
            _resultArgbArray[3] = 0d;
        }
        
        protected double limit(double value, double lower, double upper) {
            return DoubleFunctions.instance().limit(value, lower, upper);
        }
        
        protected int getRgb(BufferedImage image, Point2d pt) {
            // mapped coordinates may fall out of the image, so they are limited to its bounds
            
            int xx = (int)limit(pt.x, 0d, image.getWidth() - 1);
            // Clamping happens before truncation. In an 800-pixel-wide image, x = -3.2 gives 0, x
            // = 800.7 gives 799 and x = 12.9 gives 12.
            int yy = (int)limit(pt.y, 0d, image.getHeight() - 1);
            
            return image.getRGB(xx, yy);
        }
        
        /**
        * Calculate the color of a point in the result triangle (resultImage image)
        * by mixing the same points in the two image triangles.
        *
        * @param pt1 The point in the first image triangle.
        * @param pt2 The point in the second image triangle.
        * @return The color in ARGB format
        */
        protected int calculateColor(Point2d pt1, Point2d pt2) {
            // The buffer is shared and addARGB adds into it, so without this reset the previous
            // pixel's sums would leak into this colour.
            resetArgbArray();

            // The weights 1 - fraction and fraction always add up to 1. With fraction 0.25, image
            // 1 contributes 75% and image 2 contributes 25%.
            ImageFunctions.instance().addARGB(_resultArgbArray, 
                    getRgb(_image1, pt1),
                    1d - _fraction);
            ImageFunctions.instance().addARGB(_resultArgbArray,
                    getRgb(_image2, pt2),
                    _fraction);

            // Converts the accumulated channel sums back into one packed ARGB int for setRGB.
            return ImageFunctions.instance().getARGB(_resultArgbArray);
        }
        
        /**
        * Calculate the coordinates of a point in the second triangle, so that
        * the point is in a proportional position respecting the mapping of the
        * vertices of the triangles.
        *
        * @param pt The point in the triangle defined by (originVertex1, originVertex2, originVertex3)
        * @param originVertex1 First vertex of the triangle 1
        * @param originVertex2 Second vertex of the triangle 1
        * @param originVertex3 Third vertex of the triangle 1
        * @param destinationVertex1 First vertex of the triangle 2
        * @param destinationVertex2 Second vertex of the triangle 2
        * @param destinationVertex3 Third vertex of the triangle 2
        * @return The point in the second triangle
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
    }
}
