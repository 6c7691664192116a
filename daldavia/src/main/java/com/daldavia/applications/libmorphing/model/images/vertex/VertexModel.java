/*
 * Holds one image vertex: a point, the same point normalized against a bounding rectangle, and a
 * color list held behind an AtomicReference. A vertex can be built from a point and its bounds,
 * copied, or created bare as a lookup key, because equality and hashing look only at the point.
 */
package com.daldavia.applications.libmorphing.model.images.vertex;

import com.daldavia.applications.libmorphing.helpers.MorphingHelper;
import com.daldavia.applications.libmorphing.model.images.color.ColorModel;
import com.daldavia.general.list.ConcurrentListWrapper;
import com.daldavia.general.list.ListWrapper;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public class VertexModel
{
    protected Point2d _normalizedPoint;
    protected Point2d _point;

    /**
     * The no-argument constructor fills this with a new ConcurrentListWrapper, but
     * VertexModel(false) and a null reference leave it null, and getColors and add need it set.
     */
    protected AtomicReference<ListWrapper<ColorModel>> _colors;

    /**
     * Creates a new instance of **VertexModel**
     */
    public VertexModel() {
        this(true);
    }

    /**
     * With false, neither the points nor the color list are set, so init or a colors reference is
     * needed before any color access.
     */
    protected VertexModel(boolean init) {
        if(init)
            init();
    }

    /**
     * The reference is kept as given, so vertices built from the same reference share one color
     * list; the vertex maps pass null here to get a point-only key.
     */
    public VertexModel(AtomicReference<ListWrapper<ColorModel>> colors ) {
        _colors = colors;
    }

    protected void init() {
        initColors();
    }

    /**
     * The copy gets its own fresh empty color list from the no-argument constructor, and copy then
     * replaces only its two points.
     */
    public VertexModel createCopy() {
        VertexModel result = new VertexModel();

        result.copy(this);

        return(result);
    }

    /**
     * Both points of that must be non-null, since createCopy is called on each; this vertex's
     * color list is left as it was.
     */
    public void copy(VertexModel that) {
        _normalizedPoint = that._normalizedPoint.createCopy();
        _point = that._point.createCopy();
    }

    protected void initColors() {
        _colors = new AtomicReference<>(createList());
    }

    protected ListWrapper<ColorModel> createList() {
        return new ConcurrentListWrapper<>();
    }

    /**
     * A color is added only when the list's contains check does not already find it.
     */
    public void add(ColorModel cm) {
        if(!getColors().contains(cm))
            getColors().add(cm);
    }

    public Point2d getPoint() {
        return _point;
    }

    /**
     * @return the _normalizedPoint
     */
    public Point2d getNormalizedPoint() {
        return _normalizedPoint;
    }

    /**
     * @param _normalizedPoint the _normalizedPoint to set
     */
    public void setNormalizedPoint(Point2d _normalizedPoint) {
        this._normalizedPoint = _normalizedPoint;
    }

    /**
     * @param _point the _point to set
     */
    public void setPoint(Point2d _point) {
        this._point = _point;
    }

    public ListWrapper<ColorModel> getColors() {
        return(getColorsRef().get());
    }

    public AtomicReference<ListWrapper<ColorModel>> getColorsRef() {
        return(_colors);
    }

    @Override
    public String toString() {
        return "VertexModel{" + "_normalizedPoint=" + _normalizedPoint + ", _point=" + _point + ", _colors=" + _colors + '}';
    }

    @Override
    public int hashCode() {
        // The hash depends only on the point, matching equals: 29*7 gives 203, plus the point's
        // hash, so a null point hashes to 203.
        int hash = 7;
        hash = 29 * hash + Objects.hashCode(this._point);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final VertexModel other = (VertexModel) obj;
        if (!Objects.equals(this._point, other._point)) {
            return false;
        }
        return true;
    }

    protected static Point2d toNormalized(Point2d pt, GeometricRectangle rect) {
        return MorphingHelper.instance().toNormalized(pt, rect);
    }

    /**
     * Normalization is delegated to the MorphingHelper singleton with the given bounds, and the
     * new vertex starts with an empty color list.
     */
    public static VertexModel build(Point2d pt, GeometricRectangle bounds) {
        VertexModel result = new VertexModel();

        result.setPoint(pt);
        result.setNormalizedPoint( toNormalized(pt, bounds) );

        return( result );
    }
}
