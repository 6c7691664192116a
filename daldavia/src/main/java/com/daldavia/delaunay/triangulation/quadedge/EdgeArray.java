/*
 * Four-slot container holding the elements of one quad-edge. Adding an element stamps it with its
 * index and a reference back to the array, which is what Edge's Rot, Sym and invRot use to reach
 * their siblings.
 */
package com.daldavia.delaunay.triangulation.quadedge;

import com.daldavia.general.arrays.impl.ResizableArrayImpl;

public class EdgeArray extends ResizableArrayImpl<Edge> {

    public EdgeArray() {
        super(4, 4);
    }

    @Override
    public int add(Edge elem) {
        // Without these two setters, the index arithmetic in Edge would read a stale or null
        // array.
        int index = super.add(elem);
        elem.setNum(index);
        elem.setArray(this);

        return index;
    }

    @Override
    protected Edge[] createArray(int numElems) {
        return new Edge[numElems];
    }

    @Override
    protected EdgeArray createEmptyCopy() {
        return new EdgeArray();
    }

    @Override
    public EdgeArray copyState() {
        return (EdgeArray) super.copyState();
    }
}
