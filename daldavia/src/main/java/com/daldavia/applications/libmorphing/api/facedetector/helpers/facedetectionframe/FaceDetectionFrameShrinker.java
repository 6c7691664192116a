/*
 * Rescales a face detection frame about its centre to a factor that keeps it valid for the face
 * detection and, where possible, inside given bounds. shrink first bisects from minFactor toward
 * maxFactor for the smallest valid factor. It then bisects from maxFactor back toward that factor
 * for the largest one fitting the bounds reduced to 95%, and picks either one or their mean
 * according to target. The zoomed frame becomes the context's result, and its factor is multiplied
 * into the context's total.
 */
package com.daldavia.applications.libmorphing.api.facedetector.helpers.facedetectionframe;

import com.daldavia.applications.libmorphing.api.facedetector.helpers.FaceDetectionBasicHelper;
import com.daldavia.applications.libmorphing.api.facedetector.helpers.ShrinkerTarget;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetection;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionFrame;
import com.daldavia.delaunay.triangulation.quadedge.builder.impl.QuadEdgeDelaunayBuilderImpl;
import com.daldavia.general.number.DoubleFunctions;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaceDetectionFrameShrinker {

    private static final Logger LOGGER = LoggerFactory.getLogger(FaceDetectionFrameShrinker.class);

    protected static FaceDetectionFrameShrinker INSTANCE = new FaceDetectionFrameShrinker();

    public static FaceDetectionFrameShrinker instance() {
        return( INSTANCE );
    }

    /**
     * It shrinks (or magnifies) the size of the face detection frame (applying a concentric zoom) while keeping all the vertices inside the given bounds,
     * and besides keeping all the points from the face configuration inside the frame.
     */
    public FaceDetectionFrameCalculatorContext shrink( FaceDetectionFrameCalculatorContext context, GeometricRectangle bounds,
                double minFactor, double maxFactor, double tolerance, ShrinkerTarget target ) {
        FaceDetection faceDetection = context.getFaceDetection();
        FaceDetectionFrame faceDetectionFrame = context.getResult();

        Double restrictive = minFactor;
        double relaxed = maxFactor;

        // Expects frames to fail validity at small factors and pass at large ones; if even
        // maxFactor fails, the search returns null and this throws.
        restrictive = getMostRestrictiveAcceptableFactor( faceDetectionFrame, restrictive, relaxed, tolerance, frame -> isValid( faceDetection, frame ) );
        if( restrictive == null ) {
            throw( new IllegalArgumentException( "This should not happen if maxFactor is at least slightly greater than 1.0d" ) );
        }

        // The bounds are cut to 95% of their width and height about their centre, leaving a
        // margin.
        GeometricRectangle boundsWithMargin = zoom( bounds, 0.95 );

        Double boundsResult;
        double restrictiveFactor = restrictive;
        // The ends are swapped for this search, because large factors are the ones that may not
        // fit. maxFactor is the restrictive end, and the smallest valid factor is the relaxed end
        // that has to fit.
        Double boundsRestrictive = relaxed;
        double boundsRelaxed = restrictiveFactor;
        boundsResult = getMostRestrictiveAcceptableFactor( faceDetectionFrame, boundsRestrictive, boundsRelaxed, tolerance, frame -> isInside( frame, boundsWithMargin ) );

        double factorResult;
        // null means even the smallest valid factor does not fit; validity then wins over the
        // bounds.
        if( boundsResult == null ) {
            factorResult = restrictiveFactor;
        }
        else {
            if( target == ShrinkerTarget.SMALLEST ) {
                factorResult = restrictiveFactor;
            }
            else if( target == ShrinkerTarget.GREATEST ) {
                factorResult = boundsResult;
            }
            else if( target == ShrinkerTarget.AVERAGE ) {
                // For example, a smallest valid factor of 1.1 and a largest fitting factor of 1.5
                // give 1.3.
                factorResult = (boundsResult + restrictiveFactor) / 2;
            }
            else {
                throw( new IllegalArgumentException( "target not recognized" ) );
            }
        }

        FaceDetectionFrame result = faceDetectionFrame.zoom( factorResult );

        LOGGER.info( "Applied factor to the face detection frame: {}, with coordinates: {}", factorResult, result );

        context.setResult( result );
        context.applyFactor( factorResult );

        return( context );
    }

    /**
     * Returns restrictiveFactor at once if it passes the test, and null if neither end passes.
     * Otherwise it bisects, keeping relaxedResult passing and restrictiveResult failing until they
     * differ by at most tolerance, and returns the passing end. It works in either direction,
     * since restrictiveFactor may lie above or below relaxedFactor. Example: with ends 0.5 and 2
     * and tolerance 0.1, four halvings bring the gap down to 1.5/16, about 0.094.
     */
    protected Double getMostRestrictiveAcceptableFactor( FaceDetectionFrame faceDetectionFrame, double restrictiveFactor, double relaxedFactor, double tolerance, Predicate<FaceDetectionFrame> isSuitableFunction )
    {
        Double result = restrictiveFactor;



        Double restrictiveResult = restrictiveFactor;
        Double relaxedResult = relaxedFactor;

        FaceDetectionFrame frameResult = faceDetectionFrame.zoom( restrictiveResult );
        if( !isSuitableFunction.test( frameResult ) ) {
            frameResult = faceDetectionFrame.zoom( relaxedResult );
            if( isSuitableFunction.test( frameResult ) ) {
                while( Math.abs( restrictiveResult - relaxedResult ) > tolerance ) {
                    double midFactor = (restrictiveResult + relaxedResult) / 2;
                    FaceDetectionFrame tmpFrame = faceDetectionFrame.zoom( midFactor );
                    if( isSuitableFunction.test( tmpFrame ) ) {
                        relaxedResult = midFactor;
                    }
                    else {
                        restrictiveResult = midFactor;
                    }
                }
                result = relaxedResult;
            }
            else {
                // it shouldn't get here under these circumstances
                result = null;
            }
        }

        LOGGER.info( "Most restrictive suitable factor to the face detection frame: {}, starting with: [{}, {}]", result, restrictiveFactor, relaxedFactor );

        return( result );
    }

    protected <C> C[] toArray( C... elems ) {
        return( elems );
    }

    protected FaceDetectionBasicHelper getFaceDetectionBasicHelper() {
        return( FaceDetectionBasicHelper.instance() );
    }

    public boolean isValid( FaceDetection faceDetection, FaceDetectionFrame frame ) {
        return( getFaceDetectionBasicHelper().isValid( faceDetection, frame ) );
    }

    public boolean isInside( FaceDetectionFrame faceDetectionFrame, GeometricRectangle bounds ) {
        return( getFaceDetectionBasicHelper().isInside( faceDetectionFrame, bounds ) );
    }

    protected QuadEdgeDelaunayBuilderImpl getQuadEdgeDelaunayBuilder() {
        return( QuadEdgeDelaunayBuilderImpl.instance() );
    }

    public Point2d createPoint( double xx, double yy ) {
        return( getQuadEdgeDelaunayBuilder().createPoint( xx, yy ) );
    }

    /**
     * Width and height are rounded, and the origin is truncated by the int cast, so the result can
     * be off by a pixel; a null rectangle gives null. Example: width 100 with centre x 50 at
     * factor 0.95 gives width 95 and x = (int)(50 - 47.5) = 2.
     */
    protected GeometricRectangle zoom( GeometricRectangle rectangle, double factor ) {
        GeometricRectangle result = null;
        if( rectangle != null ) {
            Point2d center = rectangle.center();

            result = rectangle.createCopy();
            result.width = round( rectangle.width * factor );
            result.height = round( rectangle.height * factor );

            result.x = (int) (center.x - (result.width / 2.0));
            result.y = (int) (center.y - (result.height / 2.0));
        }
        return( result );
    }

    protected DoubleFunctions getDoubleFunctions() {
        return( DoubleFunctions.instance() );
    }

    public int round(double value) {
        return( getDoubleFunctions().round( value ) );
    }
}
