/*
 * Holds one quad-edge: four Edge objects kept in an EdgeArray in creation order, so get(0) to
 * get(3) return them as the constructor linked them. changeState and copyState share that array
 * between records rather than duplicating it, and release must be the last call, since it leaves
 * the record with no array.
 */
package com.daldavia.delaunay.triangulation.quadedge;

import com.daldavia.general.changestate.ChangeableState;

public class QuadEdge implements ChangeableState<QuadEdge> {

    protected EdgeArray _edges = new EdgeArray();

    public QuadEdge()
    {
        //  Initialize four edges and link together
        //  into two primary and two dual edges

        Edge e0 = add(), e1 = add(), e2 = add(), e3 = add();
        // Edges 0 and 2 point to themselves while 1 and 3 point to each other, as in a freshly
        // made quad-edge joined to nothing else.
        e0.setNext( e0 );
        e1.setNext( e3 );
        e2.setNext( e2 );
        e3.setNext( e1 );
    }

    public EdgeArray getEdges()
    {
        return _edges;
    }

    protected Edge get( int index )
    {
        return _edges.get( index );
    }

    protected Edge create()
    {
        return new Edge( this );
    }

    protected Edge add()
    {
        Edge result = create();
        _edges.add( result );
        return result;
    }

    public void release()
    {
        for ( Edge edge: _edges.getArray() )
            edge.release();
        _edges = null;
    }

    @Override
    public void changeState( QuadEdge that ) {
        this._edges = that._edges;
    }

    protected QuadEdge createEmptyCopy() {
        return new QuadEdge();
    }

    @Override
    public QuadEdge copyState() {
        QuadEdge result = createEmptyCopy();
        result.changeState( this );
        return result;
    }
}
