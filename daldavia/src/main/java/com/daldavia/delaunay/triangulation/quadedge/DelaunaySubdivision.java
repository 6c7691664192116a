/*
 * Maintains a Delaunay triangulation inside a rectangle as a quad-edge structure. One constructor
 * seeds the rectangle split by a diagonal and another seeds a single triangle; InsertSite then
 * locates the face holding a new point, joins the point to that face's vertices, and swaps edges
 * that fail the in-circle test. Splice, Swap and DeleteEdge record the edges they touch in an
 * AtomicReversionList so that the last insertion can be undone. InsertSite clears that list first,
 * while InsertSiteNotClearingReversion lets several insertions share one undo step. Points lying
 * exactly on the rectangle's border are nudged inward before side tests, and removeBoundaryDelta
 * takes the nudge off points handed back to callers.
 */
package com.daldavia.delaunay.triangulation.quadedge;

import com.daldavia.delaunay.triangulation.quadedge.builder.QuadEdgeDelaunayBuilder;
import com.daldavia.general.changestate.ChangeableState;
import com.daldavia.general.changestate.staterevertible.AtomicReversionList;
import com.daldavia.libgeometry.algebra.helpers.GeometryHelper;
import com.daldavia.libgeometry.algebra.helpers.VectorFunctions;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelaunaySubdivision implements ChangeableState<DelaunaySubdivision> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DelaunaySubdivision.class);

    /**
     * Offset added to a coordinate lying exactly on the lower border and subtracted from one on
     * the inclusive upper border (origin + length - 1).
     */
    protected static final double BOUNDARY_DELTA = 0.05;

    protected Edge _startingEdge;
    protected QuadEdgeDelaunayBuilder _builder;

    protected AtomicReversionList _lastInsertionReversionList;
    protected GeometricRectangle bounds;
    /**
     * One scratch point that every addBoundaryDelta call overwrites; any caller that keeps the
     * result must copy it.
     */
    protected Point2d deltaForBoundary;

    public DelaunaySubdivision() {
    }

    /**
     * Seeds four border edges and the diagonal from da to dc, then wires every Onext ring directly
     * with setNext instead of Splice, so nothing is recorded for reversion.
     */
    public DelaunaySubdivision(GeometricRectangle bounds, QuadEdgeDelaunayBuilder builder)
    {
        this.bounds = bounds;

        _lastInsertionReversionList = new AtomicReversionList();

        Point2d da, db, dc, dd;
        Edge ea, eb, ec, ed, ee;

        _builder = builder;

        deltaForBoundary = _builder.createPoint(0.0, 0.0);

        double xx = bounds.x;
        // The upper corners are inclusive: x=0 with width=10 puts the corners at x=0 and x=9.
        double maxX = xx + bounds.width - 1.0;
        double yy = bounds.y;
        double maxY = yy + bounds.height - 1.0;

        da = builder.createPoint(xx, yy);
        db = builder.createPoint(maxX, yy);
        dc = builder.createPoint(maxX, maxY);
        dd = builder.createPoint(xx, maxY);
        ea = MakeEdge(); ea.EndPoints(da, db);
        eb = MakeEdge(); eb.EndPoints(db, dc);
        ec = MakeEdge(); ec.EndPoints(dc, dd);
        ed = MakeEdge(); ed.EndPoints(dd, da);
        ee = MakeEdge(); ee.EndPoints(da, dc);

        // Closes each vertex's ring of outgoing edges; at da, for example, the ring runs ea, ee,
        // ed.Sym() and back to ea.
        ea.setNext( ee );
        ea.Sym().setNext( eb );
        eb.setNext( ea.Sym() );
        eb.Sym().setNext( ec );
        ec.setNext( ee.Sym() );
        ec.Sym().setNext( ed );
        ed.setNext( ec.Sym() );
        ed.Sym().setNext( ea );
        ee.setNext( ed.Sym() );
        
        ee.Sym().setNext( eb.Sym() );
        // Links the dual edges so that each face's ring closes; ea.Rot(), ed.Rot(), ec.Rot() and
        // eb.Rot() form one ring of four border duals.
        ea.Rot().setNext( ed.Rot() );
        ea.invRot().setNext( eb.invRot() );
        eb.Rot().setNext( ea.Rot() );
        eb.invRot().setNext( ee.Rot() );
        ec.Rot().setNext( eb.Rot() );

        ec.invRot().setNext( ed.invRot() );
        ed.Rot().setNext( ec.Rot() );
        ed.invRot().setNext( ee.invRot() );
        ee.Rot().setNext( ea.invRot() );
        ee.invRot().setNext( ec.invRot() );

        this._startingEdge = ea;
    }
    
    /**
     * Builds a single triangle from builder copies of a, b, c; unlike the rectangle constructor,
     * it links the edges through Splice, so the links are recorded in the fresh reversion list.
     */
    public DelaunaySubdivision(GeometricRectangle bounds,
            QuadEdgeDelaunayBuilder builder, Point2d a, Point2d b, Point2d c)
    {
        this.bounds = bounds;

        _lastInsertionReversionList = new AtomicReversionList();

        Point2d da, db, dc;
        Edge ea, eb, ec;

        _builder = builder;

        deltaForBoundary = _builder.createPoint(0.0, 0.0);

        da = builder.createPoint(a);
        db = builder.createPoint(b);
        dc = builder.createPoint(c);

        ea = MakeEdge(); ea.EndPoints(da, db);
        eb = MakeEdge();
        Splice(ea.Sym(), eb); eb.EndPoints(db,dc);
        ec = MakeEdge();
        Splice(eb.Sym(), ec); ec.EndPoints(dc,da);
        Splice(ec.Sym(), ea);

        this._startingEdge = ea;
    }

    public GeometricRectangle getBounds() {
        return bounds;
    }

    protected AtomicReversionList getLastInsertionReversionList() {
        return _lastInsertionReversionList;
    }

    public void clearReversion() {
        getLastInsertionReversionList().clear();
    }

    protected <C extends ChangeableState<C>> void addElemToRevert(C elem) {
        getLastInsertionReversionList().add(elem);
    }

    public boolean canRevert() {
        return ! getLastInsertionReversionList().isEmpty();
    }

    /**
     * Clears after reverting, so canRevert returns false until another change is recorded.
     */
    public void revertLastInsertion() {
        getLastInsertionReversionList().revert();
        clearReversion();
    }

    public Edge getStartingEdge() {
        return _startingEdge;
    }

    /**
     * Adds an edge from a.Dest() to b.Org(), inserting it into the ring after a.Lnext() at one end
     * and into b's ring at the other, so that a, the new edge and b border a common left face.
     */
    protected Edge Connect(Edge a, Edge b)
    {
        Edge e = MakeEdge();
        Splice(e, a.Lnext());
        Splice(e.Sym(), b);
        e.EndPoints(a.Dest(), b.Org());

        return e;
    }

    /**
     * Creates the edge from b.Dest() to a.Org() with its endpoints set first, then splices each of
     * its ends into the rings of two neighbouring edges.
     */
    protected Edge InsertRectangleDiagonal(Edge a, Edge b, Edge c, Edge d)
    {
        Edge e = MakeEdge();
        e.EndPoints(b.Dest(), a.Org());
        Splice(e, b.Lnext());
        Splice(e.Sym(), a);
        Splice(e.Sym(), d.Lnext());
        Splice(e, c);

        return e;
    }

    /**
     * Rotates e inside the quadrilateral formed by its two triangles: both ends are detached by
     * splicing with their Oprev edges, then reattached after the neighbours' Lnext, and the
     * endpoints are moved to a.Dest() and b.Dest().
     */
    protected void Swap(Edge e)
    {
        Edge a = e.Oprev();
        Edge b = e.Sym().Oprev();
        Splice(e,a);
        Splice(e.Sym(), b);
        Splice(e, a.Lnext());
        Splice(e.Sym(), b.Lnext());

        getLastInsertionReversionList().add(e);
        getLastInsertionReversionList().add(e.Sym());

        e.EndPoints(a.Dest(), b.Dest());
    }

    public boolean RightOf(Point2d x, Edge e)
    {
        return DelaunayQuadEdgeHelpers.instance().RightOf(x, e);
    }

    protected Point2d addBoundaryDelta(Point2d x) {
        double deltax = boundaryDelta(x.x, bounds.x, bounds.width);
        double deltay = boundaryDelta(x.y, bounds.y, bounds.height);

        // A point on both an x and a y border is a corner; corners are left unshifted. With bounds
        // (0,0,10,10), (0,5) becomes (0.05,5) while (9,9) stays (9,9).
        if ((deltax != 0.0) && (deltay != 0.0))
        {
            deltax = 0.0;
            deltay = 0.0;
        }

        deltaForBoundary.x = x.x + deltax;
        deltaForBoundary.y = x.y + deltay;

        return deltaForBoundary;
    }

    /**
     * Matches by exact equality, so only coordinates lying exactly on a border get a nonzero
     * offset.
     */
    protected double boundaryDelta(double value, double lowerBound, double length) {
        double result = 0.0;

        if (value == lowerBound)
            result = BOUNDARY_DELTA;
        else if (value == (lowerBound + length - 1.0))
            result = -BOUNDARY_DELTA;

        return result;
    }

    protected VectorFunctions getVectorFunctions() {
        return VectorFunctions.instance();
    }

    protected GeometryHelper getGeometryHelper() {
        return GeometryHelper.instance();
    }

    protected Point2d limit(Point2d pt, GeometricRectangle rectangle) {
        return getGeometryHelper().limit(pt, rectangle);
    }

    protected boolean anyVertexMatch(Point2d x, Edge e) {
        return x.equals(e.Org2d()) || x.equals(e.Dest2d());
    }

    /**
     * Inverse of boundaryDelta for an already shifted value: start 0 and length 10 map 0.05 to
     * 0.05 and 8.95 to -0.05, and any other value to 0.
     */
    protected double getAppliedDelta(double value, double start, double length) {
        double result = 0.0;

        if (value == (start + BOUNDARY_DELTA))
            result = BOUNDARY_DELTA;
        else if ( value == start + length - 1.0 - BOUNDARY_DELTA)
            result = -BOUNDARY_DELTA;

        return result;
    }
    

    /**
     * Points with isInt() true come back as the same object; any other point is copied and has
     * each axis shift subtracted, so (0.05,5) becomes (0,5).
     */
    public Point2d removeBoundaryDelta(Point2d x) {
        
        Point2d result = x;
        
        if ((x != null) && !x.isInt()) {
            GeometricRectangle bounds = getBounds();
            
            result = x.createCopy();
            result.x -= getAppliedDelta(x.x, bounds.x, bounds.width);
            result.y -= getAppliedDelta(x.y, bounds.y, bounds.height);
        }
        
        return result;
    }

    /**
     * Walks from _startingEdge toward x. It returns an edge having x as an endpoint, or one where
     * x lies to the left of e while Onext and Dprev both have it on their right. The loop has no
     * step limit and ends only when one of these cases is met.
     */
    protected Edge Locate(Point2d rawX)
    {
        // Raw x, clamped to the bounds, is used for exact vertex matches, while the nudged copy xx
        // decides sides, so a point on the border still falls strictly inside a face.
        Point2d x = limit(rawX, getBounds());

        Edge e = this._startingEdge;
        Point2d xx = addBoundaryDelta(x);

        Edge oNextEdge;
        Edge dPrevEdge;

        while (true)
        {
                oNextEdge = e.Onext();
                dPrevEdge = e.Dprev();

                if ( anyVertexMatch(x, e) )
                        return e;
                else if ( anyVertexMatch( x, oNextEdge ) )
                        return oNextEdge;
                else if ( anyVertexMatch( x, dPrevEdge ) )
                        return dPrevEdge;
                else if ( RightOf(xx, e) )
                        e = e.Sym();
                else if ( !RightOf(xx, oNextEdge) )
                        e = oNextEdge;
                else if ( !RightOf(xx, dPrevEdge) )
                        e = dPrevEdge;
                else
                        break;
        }

        // A point lying on one of the face's other two edges gets that edge, turned by
        // whichSymsInside toward the side whose face holds the point.
        if ( OnEdge(x, oNextEdge) )
            return whichSymsInside(x, oNextEdge);
        else if ( OnEdge(x, dPrevEdge) )
            return whichSymsInside(x, dPrevEdge);

        return e;
    }

    /**
     * Keeps e unless only its Sym passes the containment test.
     */
    protected Edge whichSymsInside(Point2d x, Edge e) {
        Edge result = null;

        if (!vertexCanBeInside(x, e) && vertexCanBeInside(x, e.Sym()))
            result = e.Sym();
        else
            result = e;

        return result;
    }

    /**
     * Same stop condition as the walk in Locate, checked for a single edge.
     */
    protected boolean vertexCanBeInside(Point2d x, Edge e)
    {
        Point2d xx = addBoundaryDelta(x);

        Edge oNextEdge = e.Onext();
        Edge dPrevEdge = e.Dprev();

        return (anyVertexMatch(x, e) || anyVertexMatch(x, oNextEdge) ||
                anyVertexMatch(x, dPrevEdge) ||
                            (!RightOf(xx, e) && RightOf(xx, oNextEdge) &&
                                RightOf(xx, dPrevEdge)));
    }

    protected Point2d addRawX(List<Point2d> list, Point2d x) {
        Point2d rawX = removeBoundaryDelta(x);
        list.add(rawX);

        return rawX;
    }

    /**
     * Lists the vertex nearest to rawX first, then each neighbour met while circling its Onext
     * ring, all with the boundary nudge removed; a vertex with five neighbours yields six points.
     */
    public List<Point2d> getPossibleTriangles(Point2d rawX) {
        List<Point2d> result = new ArrayList<>();

        Point2d x = createPointWithBoundaryDelta(rawX);

        Edge center = LocateOrigin(x);

        addRawX(result, center.Org2d());
        
        addRawX(result, center.Dest2d());

        Edge e = center.Onext();
        while (e != center) {
            addRawX(result, e.Dest2d());
            e = e.Onext();
        }

        return result;
    }
    
    /**
     * Orients the located edge so that its origin is the nearer endpoint by squared distance; on a
     * tie the edge is kept as located.
     */
    protected Edge LocateOrigin(Point2d x) {
        Edge e = Locate(x);
        Edge center;

        double t1 = x.squaredDistance(e.Org2d());
        double t2 = x.squaredDistance(e.Dest2d());

        if ( t1 > t2 )
            center = e.Sym();
        else
            center = e;

        return center;        
    }
    
    /**
     * Takes the nearest vertex and tests the sector between its edge to center.Dest() and the next
     * edge along Onext, then the sector between the previous edge along Oprev and center.Dest();
     * the first sector that holds x supplies the triangle's other two corners.
     */
    protected List<Point2d> LocateTriangle(Point2d rawX) {
        List<Point2d> result = new ArrayList<>();

        Point2d x = createPointWithBoundaryDelta(rawX);

        Edge center = LocateOrigin(x);

        addRawX(result, center.Org2d());

        Point2d firstClockWise = center.Dest();
        Point2d secondClockWise = center.Onext().Dest();
        Point2d firstCounterClockWise = center.Oprev().Dest();

        // result.get(0) has had the nudge removed, while x keeps it.
        if ( isInsideSector(result.get(0), firstClockWise, secondClockWise, x) ) {
            addRawX(result, firstClockWise);
            addRawX(result, secondClockWise);
        }
        else if ( isInsideSector(result.get(0), firstCounterClockWise, firstClockWise, x) ) {
            addRawX(result, firstCounterClockWise);
            addRawX(result, firstClockWise);
        }
        else {
            throw new RuntimeException("Triangle not found for point: " + x);            
        }
      
        return result;
    }
    
    public boolean isInsideSector(Point2d vertex, Point2d firstClockWise, Point2d secondClockWise, Point2d pt) {
        return DelaunayQuadEdgeHelpers.instance().isInsideSector(vertex, firstClockWise, secondClockWise, pt);
    }    
    
    protected boolean equals(Point2d pt1, Point2d pt2) {
        return Objects.equals(pt1, pt2);
    }
    
    public boolean OnEdge(Point2d x, Edge e)
    {
        return DelaunayQuadEdgeHelpers.instance().OnEdge(x, e);
    }
    
    public boolean InCircle(Point2d a, Point2d b, Point2d c, Point2d d)
    {
        return DelaunayQuadEdgeHelpers.instance().InCircle(a, b, c, d);
    }
    
    public QuadEdgeDelaunayBuilder getBuilder() {
        return _builder;
    }
    
    protected Point2d createPoint2d(Point2d that) {
        return getBuilder().createPoint(that);
    }

    public boolean InsertSite(Point2d x) {
        clearReversion();

        return InsertSiteNotClearingReversion(x);
    }

    /**
     * addBoundaryDelta returns the shared scratch point, so the result is copied unless it equals
     * rawX, in which case rawX itself is returned.
     */
    protected Point2d createPointWithBoundaryDelta(Point2d rawX) {
        Point2d result = addBoundaryDelta(limit(rawX, getBounds()));

        if (result.equals(rawX))
            result = rawX;
        else
            result = result.createCopy();

        return result;
    }

    /**
     * Returns false without change when x matches an existing vertex; otherwise it always goes on
     * to InsertSiteKnowingEdge.
     */
    public boolean InsertSiteNotClearingReversion(Point2d rawX)
    {
        // Records the subdivision itself, so that a revert also restores _startingEdge.
        getLastInsertionReversionList().add(this);

        Point2d x = createPointWithBoundaryDelta(rawX);

        Edge e = Locate(x);

        if ( ( equals(x, e.Org2d()) ) || ( equals(x, e.Dest2d()) ) )
            return false;
        else if (OnEdge(x, e)) {
            // x lies on edge e: stepping to Oprev and deleting the old edge leaves a quadrilateral
            // around x, which is then connected in the same way as a triangle.
            e = e.Oprev();
            DeleteEdge(e.Onext());
        }

        // Connect the new point to the vertices of the containing
        // triangle (or quadrilateral, if the new point fell on an
        // existing edge.)

        Edge base = MakeEdge();
        // Stores a builder copy of x, so the caller's point is not shared with the mesh.
        base.EndPoints(e.Org(), createPoint2d(x));

        return InsertSiteKnowingEdge(x, base, e);
    }

    /**
     * Its only return statement returns true.
     */
    protected boolean InsertSiteKnowingEdge(Point2d x, Edge newEdge, Edge existingEdge) {
        Edge e = existingEdge;

        Edge base = newEdge;
        
        // The new spoke becomes _startingEdge, which marks where both loops below stop.
        Splice(base, e);
        this._startingEdge = base;
        // Adds one spoke per vertex of the face, moving e to the next boundary edge, until e's
        // Lnext is back at the first spoke.
        do
        {
            base = Connect(e, base.Sym());
            e = base.Oprev();
        }
        while ( e.Lnext() != this._startingEdge );

        // Examine suspect edges to ensure that the Delaunay condition
        // is satisfied.

        do
        {
            // t.Dest() is the vertex facing x across e; when it lies inside the circle through e's
            // ends and x, e is swapped and the step back re-examines the two edges uncovered by
            // the swap.
            Edge t = e.Oprev();
            if ( RightOf(t.Dest2d(), e) &&
                    InCircle(e.Org2d(), t.Dest2d(), e.Dest2d(), x) )
            {
                Swap(e);
                e = e.Oprev();
            }
            else if ( e.Onext() == this._startingEdge )
                return true; // no more suspect edges
            else
                e = e.Onext().Lprev();
        }
        while (true);
    }

    /**
     * Circles the edges around the origin of _startingEdge.Sym(). It inserts the first crossing
     * with bounds that does not lie at either endpoint, restores _startingEdge and repeats from
     * the start, so the recursion goes as deep as the number of crossings inserted. An error is
     * logged for each crossing that is not inserted, including one that coincides with an
     * endpoint.
     */
    @Deprecated
    public void formalizeBoundsOfLatestInsertion(GeometricRectangle bounds, List<Point2d> result)
    {
        Edge oldStartingEdge = this._startingEdge;

        Edge current = oldStartingEdge.Sym();
        Edge to = current;
        do
        {
            if (getBuilder().intersectsWithBoundary(current, bounds))
            {
                Point2d intx = getBuilder().getIntersectionWithBoundary(
                        bounds, current.Org(), current.Dest());
                getBuilder().round(intx);

                if ((intx != null) && (!intx.equals(current.Org())) &&
                        (!intx.equals(current.Dest())) &&
                        InsertSiteNotClearingReversion(intx)) {
                    if (result != null)
                        addRawX(result, intx);

                    this._startingEdge = oldStartingEdge;
                    formalizeBoundsOfLatestInsertion(bounds, result);
                    return;
                }
                LOGGER.error("Error inserting intersection with boundary: {}", intx);
            }

            current = current.Onext();
        }
        while (current != to);
    }

    /**
     * Only element 0 of a new QuadEdge is returned; its endpoints stay null until EndPoints is
     * called.
     */
    public Edge MakeEdge() {
        QuadEdge ql = new QuadEdge();
        
        return ql.get(0);
    }

    /**
     * Swaps the Onext values of a and b, and of their dual edges alpha and beta; this joins two
     * rings or splits one, and a second call with the same arguments undoes the first.
     */
    public void Splice(Edge a, Edge b)
    {
        Edge alpha = a.Onext().Rot();
        Edge beta  = b.Onext().Rot();

        // All four edges are recorded before their links change.
        getLastInsertionReversionList().add(a);
        getLastInsertionReversionList().add(b);
        getLastInsertionReversionList().add(alpha);
        getLastInsertionReversionList().add(beta);

        Edge t1 = b.Onext();
        Edge t2 = a.Onext();
        Edge t3 = beta.Onext();
        Edge t4 = alpha.Onext();

        a.setNext(t1);
        b.setNext(t2);
        alpha.setNext(t3);
        beta.setNext(t4);
    }

    /**
     * Detaches both ends from their rings and records the quad-edge as well.
     */
    public void DeleteEdge(Edge e)
    {
        Splice(e, e.Oprev());
        Splice(e.Sym(), e.Sym().Oprev());

        getLastInsertionReversionList().add(e.Qedge());
    }

    /**
     * Only _startingEdge is saved and restored here; the edge links are restored through the
     * states recorded for each edge.
     */
    @Override
    public void changeState(DelaunaySubdivision that) {
        this._startingEdge = that._startingEdge;
    }

    @Override
    public DelaunaySubdivision copyState() {
        DelaunaySubdivision result = new DelaunaySubdivision();
        result._startingEdge = this._startingEdge;
        return result;
    }
}
