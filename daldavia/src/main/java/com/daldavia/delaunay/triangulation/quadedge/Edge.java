/*
 * One of the four directed elements of a quad-edge, holding its index in a shared EdgeArray, its
 * Onext link and its origin point. Rot, Sym and invRot find sibling elements by index arithmetic
 * on that array, and every other traversal is built from these and Onext. The copyState and
 * changeState methods snapshot and restore these fields for reversion.
 */
package com.daldavia.delaunay.triangulation.quadedge;

import com.daldavia.general.changestate.ChangeableState;
import com.daldavia.libgeometry.types.Point2d;

public class Edge implements ChangeableState<Edge> {
	/**
	 * Position 0..3 in _array, set by EdgeArray.add; the sibling lookups depend on it.
	 */
	protected int _num;
	protected Edge _next;
	protected Point2d _data;
	protected EdgeArray _array;
	protected QuadEdge _quadEdge;

	public Edge(QuadEdge quadEdge)
	{
            _quadEdge = quadEdge;
            _data = null;
	}

	protected Edge getRelativeElem(int relativeIndex) {
            return _array.get(_num + relativeIndex);
	}

	public Edge Rot()
	{
            // Steps forward one slot with wraparound: 3 - 3 = 0.
            return getRelativeElem(( _num < 3 ) ? 1 : -3);
	}

	public Edge invRot()
	{
            // Steps back one slot with wraparound: 0 + 3 = 3.
            return getRelativeElem(( _num > 0 ) ? -1 : 3);
	}

	public Edge Sym()
	{
            // Pairs slot 0 with slot 2 and slot 1 with slot 3.
            return getRelativeElem(( _num < 2 ) ? 2 : -2);
	}

	public Edge Onext()
	{
            return _next;
	}

	/**
	 * Rot, then Onext in the dual ring, then Rot again yields the clockwise neighbour around the
	 * origin.
	 */
	public Edge Oprev()
	{
            return this.Rot().Onext().Rot();
	}

	public Edge Dnext()
	{
            return this.Sym().Onext().Sym();
	}

	public Edge Dprev()
	{
            return this.invRot().Onext().invRot();
	}

	public Edge Lnext()
	{
            return this.invRot().Onext().Rot();
	}

	public Edge Lprev()
	{
            return this.Onext().Sym();
	}

	public Edge Rnext()
	{
            return this.Rot().Onext().invRot();
	}

	public Edge Rprev()
	{
            return this.Sym().Onext();
	}

	/* Access to data fields */
	public Point2d Org() { return this._data; }
	/**
	 * The destination is stored as the origin of Sym, so Dest() and Sym().Org() always agree.
	 */
	public Point2d Dest() { return this.Sym()._data; }
        public Point2d Org2d() { return this._data; }
        public Point2d Dest2d() { return this.Sym()._data; }

	/**
	 * Writes this element and its Sym; the Rot and invRot elements keep null data.
	 */
	public void EndPoints(Point2d or, Point2d de)
	{
            _data = or;
            this.Sym()._data = de;
	}

	public QuadEdge Qedge()
	{
            return _quadEdge;
	}

    public void release()
    {
        _quadEdge = null;
        _array = null;
    }

    public int getNum() {
        return _num;
    }

    public void setNum(int _num) {
        this._num = _num;
    }

    public Edge getNext() {
        return _next;
    }

    public void setNext(Edge _next) {
        this._next = _next;
    }

    public EdgeArray getArray() {
        return _array;
    }

    public void setArray(EdgeArray _array) {
        this._array = _array;
    }

    protected void setEmptyArray() {
        setArray(new EdgeArray());
    }

    @Override
    public void changeState(Edge that) {
        copyInternal(that, this);
    }

    protected Edge createEmptyCopy() {
        Edge result = new Edge(null);
        result.setEmptyArray();

        return result;
    }

    /**
     * The copy shares _next, _data and _quadEdge with the source, while _array is overwritten in
     * place through changeState, so `to` must already own an array.
     */
    protected void copyInternal(Edge from, Edge to) {
        to._num = from._num;
        to._next = from._next;
        to._data = from._data;

        to._array.changeState(from._array);

        to._quadEdge = from._quadEdge;
    }

    @Override
    public Edge copyState() {
        Edge result = createEmptyCopy();

        result.changeState(this);

        return result;
    }

    @Override
    public String toString() {
        // Both endpoints are read from this element and from its Sym.
        return String.format("Edge{ %s, %s }", this._data, this.Sym()._data);
    }
}
