/*
 * Enumerates the triangles of a DelaunaySubdivision, and the vertices drawn from them, by walking
 * edges breadth-first from the starting edge. For each new edge origin it asks the subdivision for
 * the surrounding points and forms triangles from the first point and each consecutive pair. It
 * keeps a triangle only if its signed area is not negative, every vertex is inside the bounds and
 * it was not seen before. Kept triangles go to a predicate that stops the walk by returning false,
 * and an optional supplier can cancel it.
 */
package com.daldavia.delaunay.triangulation.quadedge.helpers;

import com.daldavia.delaunay.triangulation.quadedge.DelaunayQuadEdgeHelpers;
import com.daldavia.delaunay.triangulation.quadedge.DelaunaySubdivision;
import com.daldavia.delaunay.triangulation.quadedge.Edge;
import com.daldavia.general.CollectionFunctions;
import com.daldavia.general.ExecutionFunctions;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.GeometricTriangle;
import com.daldavia.libgeometry.types.Point2d;
import com.daldavia.libgeometry.types.factory.GeometryCommonFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelaunayTriangleBrowser {

    private static final Logger LOGGER = LoggerFactory.getLogger( DelaunayTriangleBrowser.class );

    protected static final DelaunayTriangleBrowser INSTANCE = new DelaunayTriangleBrowser();

    public static DelaunayTriangleBrowser instance() {  return INSTANCE; }

    public List<Point2d> getVertices( DelaunaySubdivision delaunaySubdivision, GeometricRectangle bounds ) {
        Set<Point2d> set = browseVertices( delaunaySubdivision, bounds, null );
        List<Point2d> result = new ArrayList<>( set );
        Collections.sort( result );
        return result;
    }

    public Set<Point2d> browseVertices( DelaunaySubdivision delaunaySubdivision, GeometricRectangle bounds, Consumer<Point2d> vertexConsumer ) {
        Set<Point2d> set = new HashSet<>();
        // Always returns true, so the walk never stops early; the set drops vertices that
        // triangles share.
        browseTriangles( delaunaySubdivision, bounds, trian -> {
            browseVertex( trian.getVertex1(), bounds, set, vertexConsumer );
            browseVertex( trian.getVertex2(), bounds, set, vertexConsumer );
            browseVertex( trian.getVertex3(), bounds, set, vertexConsumer );
            return true;
        } );
        return set;
    }

    protected void browseVertex( Point2d vertex, GeometricRectangle bounds, Set<Point2d> set, Consumer<Point2d> vertexConsumer ) {
        // Null bounds accept every vertex, and the consumer sees each distinct vertex once, when
        // it first appears.
        if ( ( ! set.contains( vertex ) ) &&
             ( ( bounds == null ) || bounds.isInside( vertex ) ) ) {
            set.add( vertex );
            if ( vertexConsumer != null )
                vertexConsumer.accept( vertex );
        }
    }

    public List<GeometricTriangle> getTriangles( DelaunaySubdivision delaunaySubdivision, GeometricRectangle bounds ) {
        List<GeometricTriangle> result = new ArrayList<>();
        // must return true, otherwise this is wrong
        browseTriangles( delaunaySubdivision, bounds, trian -> {
            result.add( trian );
            return true; } );
        // Sorted by GeometricTriangle's natural ordering instead of being left in walk order.
        Collections.sort( result );
        return result;
    }

    public void browseTriangles( DelaunaySubdivision delaunaySubdivision, GeometricRectangle bounds,
                                 Predicate<GeometricTriangle> trianglePredicate ) {
        browseTriangles( delaunaySubdivision, bounds, trianglePredicate, null );
    }

    public void browseTriangles( DelaunaySubdivision delaunaySubdivision, GeometricRectangle bounds,
                                 Predicate<GeometricTriangle> trianglePredicate, Supplier<Boolean> hasToCancelFunction ) {
        // A fresh Context for each call keeps the seen-sets of separate walks apart, and a null
        // hasToCancelFunction means the walk is never cancelled.
        Context context = new Context();
        context.setDelaunaySubdivision( delaunaySubdivision );
        context.setBounds( bounds );
        context.setTriangleConsumer( trianglePredicate );
        context.setHasToCancelFunction( hasToCancelFunction );

        Edge edge = delaunaySubdivision.getStartingEdge();
        ExecutionFunctions.instance().runtimeExceptionMethodExecution( () -> browseTrianglesInternal( context, edge ) );
    }

    protected GeometricTriangle createTriangle( Context context, Point2d v1, Point2d v2, Point2d v3 ) {
        UnaryOperator<Point2d> preprocess = context.getDelaunaySubdivision()::removeBoundaryDelta;
        // Vertices pass through removeBoundaryDelta before the triangle is built, so the bounds
        // test and the predicate see adjusted points, while the area test in processTriangle ran
        // on the raw ones.
        return createTriangle( preprocess.apply( v1 ), preprocess.apply( v2 ), preprocess.apply( v3 ) );
    }

    protected GeometricTriangle createTriangle( Point2d v1, Point2d v2, Point2d v3 ) {
        return GeometryCommonFactory.instance().createDelaunayTriangle( v1, v2, v3, true );
    }

    protected DelaunayQuadEdgeHelpers getDelaunayQuadEdgeHelpers() {
        return DelaunayQuadEdgeHelpers.instance();
    }

    protected boolean isConvexOrLine( Point2d v1, Point2d v2, Point2d v3 ) {
        // Keeps triples whose signed area is zero or positive, so collinear triples pass and only
        // the reversed orientation is rejected.
        return getDelaunayQuadEdgeHelpers().TriArea( v1, v2, v3 ) >= 0.0D;
    }

    protected boolean processTriangle( Context context, Point2d v1, Point2d v2, Point2d v3 ) {
        // return true if the processing has to continue. False otherwise

        boolean result = true;

        // False comes only from the predicate; a negative area, a vertex outside the bounds or a
        // repeat all leave the result true.
        if ( isConvexOrLine( v1, v2, v3 ) ) {
            // Create simplex and apply it
            GeometricTriangle triangle = createTriangle( context, v1, v2, v3 );
            if ( context.isInside( triangle ) ) {
                if ( ! context.hasBeenProcessed( triangle ) ) {
                    context.addProcessed( triangle );
                    result = context.process( triangle );
                }
            }
        }

        return result;
    }

    protected void processPointTriangles( Context context, Point2d pt ) {
        if ( ! context.hasToCancel() ) {
            if ( ! context.hasBeenProcessed( pt ) ) {
                context.addProcessed( pt );
                // The first point stays fixed as a shared vertex. The first triangle pairs it with
                // the last and second points, and the pair then slides along, so [a, b, c, d]
                // gives (a, d, b), (a, b, c), (a, c, d). A list with fewer than two points makes
                // it.next() throw NoSuchElementException.
                List<Point2d> list = context.getDelaunaySubdivision().getPossibleTriangles( pt );

                Iterator<Point2d> it = list.iterator();
                Point2d v1 = it.next();
                Point2d v2 = CollectionFunctions.instance().getLastOf( list );
                Point2d v3 = it.next();

                // Stops at the first false from processTriangle and leaves the rest of this fan
                // unvisited.
                while ( processTriangle( context, v1, v2, v3 ) && it.hasNext() ) {
                    v2 = v3;
                    v3 = it.next();
                }
            }
        }
    }


    protected void browseTrianglesInternal( Context context, Edge edge ) {
        // The queue is first-in first-out, so edges are visited breadth-first, and
        // addEdgeToPending enqueues each edge at most once.
        context.addEdgeToPending( edge );
        Edge currentEdge = context.popPending();
        // Cancellation is checked before each edge and again in processPointTriangles; a null from
        // popPending means the queue is empty.
        while ( ( ! context.hasToCancel() ) &&
                ( currentEdge != null ) ) {
            if ( ! context.hasBeenProcessed( currentEdge ) ) {
                context.addProcessed( currentEdge );
                // Only the origin is expanded here; the destination is covered when Sym is
                // dequeued, since its origin is this edge's destination.
                processPointTriangles( context, currentEdge.Org() );
                context.addEdgeToPending( currentEdge.Onext() );
                context.addEdgeToPending( currentEdge.Sym() );
            }

            currentEdge = context.popPending();
        }
    }

    /**
     * Builds the same fan as processPointTriangles for one vertex, but without
     * removeBoundaryDelta, without de-duplication and without an early stop. The bounds test uses
     * the raw points, null imageBounds accept everything, and the list needs at least two points
     * because get(1) is read.
     */
    public void browseTrianglesOfVertex( DelaunaySubdivision triangulation,  Point2d vertex, GeometricRectangle imageBounds, Consumer<GeometricTriangle> visitor ) {
        List<Point2d> masterTrianglesUmbrella = triangulation.getPossibleTriangles( vertex );
        Point2d ma = masterTrianglesUmbrella.get( 0 );
        Point2d mb = masterTrianglesUmbrella.get( masterTrianglesUmbrella.size() - 1 );
        Point2d mc = masterTrianglesUmbrella.get( 1 );

        Iterator<Point2d> it = masterTrianglesUmbrella.iterator();
        // skip the first two points, already taken as ma and mc
        it.next();
        it.next();
        // The current triangle is tested before advancing, so the first triangle is handled before
        // the iterator reaches the third point.
        while ( true ) {
            if ( isConvexOrLine( ma, mb, mc ) ) {
                if ( ( imageBounds == null ) ||
                        ( imageBounds.isInside( ma ) && imageBounds.isInside( mb ) && imageBounds.isInside( mc ) ) ) {
                    // Create simplex and apply it
                    visitor.accept( createTriangle( ma, mb, mc ) );
                }
            }
            if ( !it.hasNext() )
                break;
            mb = mc;
            mc = it.next();
        }
    }

    /**
     * Holds the state of one walk: the subdivision and bounds, the predicate and cancel supplier,
     * and a FIFO of pending edges guarded by a set against re-queueing. It also keeps a single raw
     * set of processed edges, points and triangles, which depends on their equals and hashCode.
     */
    protected static class Context {
        protected Supplier<Boolean> _hasToCancelFunction;

        protected DelaunaySubdivision _delaunaySubdivision;
        protected GeometricRectangle _bounds;

        protected Set _processed = new HashSet<>();
        protected Predicate<GeometricTriangle> trianglePredicate;

        public DelaunaySubdivision getDelaunaySubdivision() { return _delaunaySubdivision; }

        LinkedList<Edge> pending = new LinkedList<>();
        Set<Edge> addedToPending = new HashSet<>();

        public void setDelaunaySubdivision( DelaunaySubdivision _triangulationGraph ) {
            this._delaunaySubdivision = _triangulationGraph;
        }

        public GeometricRectangle getBounds() { return _bounds; }

        public void setBounds( GeometricRectangle _bounds ) { this._bounds = _bounds; }

        public boolean hasBeenProcessed( Object obj ) { return _processed.contains( obj ); }

        public void addProcessed( Object obj ) { _processed.add( obj ); }

        public Predicate<GeometricTriangle> getTriangleConsumer() { return trianglePredicate; }

        public void setTriangleConsumer( Predicate<GeometricTriangle> _triangleConsumer ) {
            this.trianglePredicate = _triangleConsumer;
        }

        /**
         * Null bounds accept any triangle; otherwise all three vertices must pass isInside.
         */
        public boolean isInside( GeometricTriangle triangle ) {
            return ( ( _bounds == null ) || ( _bounds.isInside( triangle.getVertex1() ) &&
                                              _bounds.isInside( triangle.getVertex2() ) &&
                                              _bounds.isInside( triangle.getVertex3() ) ) );
        }

        public boolean process( GeometricTriangle triangle ) { return getTriangleConsumer().test( triangle ); }

        public Supplier<Boolean> getHasToCancelFunction() {
            return _hasToCancelFunction;
        }

        public void setHasToCancelFunction( Supplier<Boolean> _hasToCancelRef ) {
            this._hasToCancelFunction = _hasToCancelRef;
        }

        public boolean hasToCancel() {
            Supplier<Boolean> hasToCancelFunction = getHasToCancelFunction();

            boolean result = false;

            if ( hasToCancelFunction != null ) {
                // The supplier is asked again on every check, so it can turn true in the middle of
                // a walk.
                result = hasToCancelFunction.get().booleanValue();
            }

            return result;
        }

        public void addEdgeToPending( Edge edge ) {
            if ( ! addedToPending.contains( edge ) ) {
                pending.addLast( edge );
                addedToPending.add( edge );
            }
        }

        /**
         * Returns null instead of throwing on an empty queue, which is how browseTrianglesInternal
         * detects the end.
         */
        public Edge popPending() {
            Edge result = null;
            if ( ! pending.isEmpty() )
                result = pending.removeFirst();
            return result;
        }
    }
}
