/*
 * Collects the geometry, triangulation, array, null-handling and functional helpers that face-mesh
 * code needs, each reached through a protected getter that returns a shared instance, so a
 * subclass can swap any of them by overriding that getter. Its own logic places vertices in an
 * IndexedVerticesMap without duplicates. The set methods limit a point and then try nearby offsets
 * until an unoccupied position is found and stored. It also looks up vertex indices and builds
 * bounds from two vertices. Finally, it picks mesh data by frame center and checks that detections
 * and frames lie within a frame or bounds.
 */
package com.daldavia.applications.libmorphing.api.facedetector.helpers;

import com.daldavia.applications.libmorphing.api.facedetector.helpers.facedetectionframe.FaceDetectionFrameCalculator;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetection;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionFrame;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.mapper.ControlMeshMapper;
import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control.DynamicMultimapVertexWithIndex;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control.IndexedVerticesMap;
import com.daldavia.delaunay.triangulation.quadedge.DelaunaySubdivision;
import com.daldavia.delaunay.triangulation.quadedge.builder.impl.QuadEdgeDelaunayBuilderImpl;
import com.daldavia.delaunay.triangulation.quadedge.helpers.DelaunayTriangleBrowser;
import com.daldavia.general.ArrayFunctions;
import com.daldavia.general.NullFunctions;
import com.daldavia.general.functional.FunctionalInterfaceFunctions;
import com.daldavia.general.functional.interfaces.TriFunction;
import com.daldavia.general.selectors.Nearest2DSelector;
import com.daldavia.libgeometry.algebra.helpers.GeometryHelper;
import com.daldavia.libgeometry.algebra.helpers.VectorFunctions;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.GeometricTriangle;
import com.daldavia.libgeometry.types.Point2d;
import com.daldavia.libgeometry.types.factory.GeometryCommonFactory;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaceDetectionBasicHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(FaceDetectionBasicHelper.class);

    /**
     * Shared instance handed out by instance(); being protected, static and not final, it can be
     * reassigned from the package or a subclass.
     */
    protected static FaceDetectionBasicHelper INSTANCE = new FaceDetectionBasicHelper();

    public static FaceDetectionBasicHelper instance() {
        return INSTANCE;
    }

    protected DelaunayTriangleBrowser getDelaunayTriangleBrowser() {
        return DelaunayTriangleBrowser.instance();
    }

    public List<GeometricTriangle> getTriangles(DelaunaySubdivision delaunaySubdivision, GeometricRectangle bounds) {
        return getDelaunayTriangleBrowser().getTriangles(delaunaySubdivision, bounds);
    }

    protected GeometryCommonFactory getFactory() {
        return GeometryCommonFactory.instance();
    }

    public Point2d createPoint2d(double xx, double yy) {
        return getFactory().createPoint2d(xx, yy);
    }

    protected GeometricRectangle createDelaunayRectangle(double xx, double yy, double width, double height) {
        return getFactory().createDelaunayRectangle(xx, yy, width, height);
    }

    protected DelaunaySubdivision createTriangulation(GeometricRectangle bounds) {
        return QuadEdgeDelaunayBuilderImpl.instance().createDelaunaySubdivisionBetter(bounds);
    }

    public Point2d getVertex(IndexedVerticesMap vertices, String name, int index) {
        return vertices.get(index).get(name).getPoint();
    }

    protected VectorFunctions getVectorFunctions() {
        return VectorFunctions.instance();
    }

    protected FaceDetectionFrameCalculator getFaceDetectionFrameCalculator() {
        return FaceDetectionFrameCalculator.instance();
    }

    public Point2d linearCombination(double factor1, Point2d vector1, double factor2, Point2d vector2) {
        return getVectorFunctions().linearCombination(factor1, vector1, factor2, vector2);
    }

    protected Point2d addVectors(Point2d ... points) {
        return getVectorFunctions().addVectors(points);
    }

    protected GeometryHelper getGeometryHelper() {
        return GeometryHelper.instance();
    }

    public Point2d limit(Point2d pt, GeometricRectangle rectangle) {
        return getGeometryHelper().limit(pt, rectangle);
    }

    /**
     * Writes the scaled point into result, as handed to VectorFunctions, rather than necessarily
     * allocating a new one.
     */
    protected Point2d multiplyByScalar(Point2d pt, double factor, Point2d result) {
        return getVectorFunctions().multiplyByScalar(pt, factor, result);
    }

    protected ControlMeshMapper getControlMeshMapper() {
        return ControlMeshMapper.instance();
    }

    protected FunctionalInterfaceFunctions getFunctionalInterfaceFunctions() {
        return FunctionalInterfaceFunctions.instance();
    }

    protected <C> C getFirst(Supplier<C>... suppliers) {
        return getFunctionalInterfaceFunctions().getFirst(suppliers);
    }

    protected <C> C apply(UnaryOperator<C> operator, C value) {
        return getFunctionalInterfaceFunctions().apply(operator, value);
    }

    protected <C> List<C> asList(C... elems) {
        return getFunctionalInterfaceFunctions().asList(elems);
    }

    protected <I, O> O map(I value,
                                List<UnaryOperator<I>> preprocessors,
                                Function<I, O> mapper,
                                UnaryOperator<O>... postprocessors) {
        return getFunctionalInterfaceFunctions().map(value, preprocessors, mapper, postprocessors);
    }

    public Point2d map(Point2d originPt,
                        UnaryOperator<Point2d> pointLimiter,
                        IndexedVerticesMap vertices,
                        String originName, String destinationName,
                        int[][] trianglesIndices,
                        Point2d[] tmpOriginTriangle) {

        return getControlMeshMapper().map(originPt, pointLimiter, vertices, originName, destinationName, trianglesIndices,
                tmpOriginTriangle);
    }

    protected FaceDetectionFrame getFaceDetectionFrame(FaceDetection faceDetection) {
        return getFaceDetectionFrameCalculator().apply(faceDetection);
    }

    protected IndexedVerticesMap createControlMeshVerticesMap() {
        return new IndexedVerticesMap();
    }

    protected ArrayFunctions getArrayFunctions() {
        return ArrayFunctions.instance();
    }

    public <C> C[] getArray(C ... array) {
        return getArrayFunctions().getArray(array);
    }

    public <C> C[] joinArrays(C[]... arrays) {
        return getArrayFunctions().joinArrays(arrays);
    }

    public int[][] joinArrays(int[][] array1, int[][] array2) {
        return getArrayFunctions().joinArrays(array1, array2);
    }

    protected Nearest2DSelector getNearest2DSelector() {
        return Nearest2DSelector.instance();
    }

    /**
     * A point counts as present when the named layer already holds a vertex at that exact
     * position.
     */
    protected boolean isPresent(Point2d pt, String name, IndexedVerticesMap result) {
        return result.get(name, pt) != null;
    }

    /**
     * Finds a free position near pt under name without storing anything: offset candidates up to 5
     * away are clamped to bounds, and one is rejected whenever the layer already has a vertex
     * there.
     */
    public Point2d getNearestSuitablePoint(Point2d pt, GeometricRectangle bounds, String name,
                                                   IndexedVerticesMap result) {
        // Scratch copy that each offset candidate is written into, so the search does not allocate
        // a point per attempt.
        Point2d tmp = pt.createCopy();

        // The selector returns null to reject an occupied candidate and the candidate itself to
        // accept it.
        UnaryOperator<Point2d> selector = pt1 -> isPresent(pt1, name, result) ? null: pt1;

        return getNearestSuitable(pt, selector, (pt1) -> limit(pt1, bounds),
                (pt1, dx, dy) -> applyDeltaToPoint(pt1, dx, dy, tmp),
                5);
    }

    protected <C> C getNearestSuitable(C elem, UnaryOperator<C> selector,
                                             UnaryOperator<C> limiter, TriFunction<C, Integer, Integer, C> deltaXdeltaYfunction,
                                             int maxDelta) {
        return getNearest2DSelector().getNearestSuitable(elem, selector, limiter, deltaXdeltaYfunction, maxDelta);
    }

    /**
     * Acts as both test and store: it returns pt and stores it at index only when mapName has no
     * vertex at pt yet, and otherwise returns null and leaves the map unchanged.
     */
    protected Point2d setInternal(IndexedVerticesMap vertices, String mapName,
                                  int index, Point2d pt, GeometricRectangle bounds) {
        Point2d result = null;
        if (vertices.get(mapName, pt) == null) {
            result = pt;
            vertices.set( mapName, index, buildVertexModel(pt, bounds) );
        }

        return result;
    }

    protected VertexModel buildVertexModel(Point2d pt, GeometricRectangle bounds) {
        return VertexModel.build(pt, bounds);
    }

    /**
     * Clamps pt with pointLimiter first, so the search starts from a legal position, then searches
     * up to 5 units away for a free spot.
     */
    protected Point2d set(IndexedVerticesMap vertices, String mapName, int index, Point2d pt,
                       UnaryOperator<Point2d> pointLimiter, GeometricRectangle bounds) {
        pt = apply(pointLimiter, pt);

        return set(vertices, mapName, index, pt, pointLimiter, 5, bounds);
    }

    /**
     * Shifts pt by whole-unit offsets into result and returns result; a null pt gives null, so the
     * selector and limiter downstream receive null rather than a shifted point.
     */
    protected Point2d applyDeltaToPoint(Point2d pt, int deltax, int deltay, Point2d result) {
        if (pt == null)
            result = null;
        else {
            result.x = pt.x + deltax;
            result.y = pt. y + deltay;
        }

        return result;
    }

    /**
     * Because the selector is setInternal, the first candidate it accepts is also the one written
     * into the map, so the returned point is where the vertex ended up, or null if no free spot
     * was found within maxDelta.
     */
    protected Point2d set(IndexedVerticesMap vertices, String mapName, int index, Point2d pt,
                       UnaryOperator<Point2d> pointLimiter,
                       int maxDelta, GeometricRectangle bounds) {
        // Every offset candidate reuses this one copy, so a returned offset point is this shared
        // object.
        Point2d tmp = pt.createCopy();

        return getNearestSuitable( pt,
                                    pt2 -> setInternal(vertices, mapName, index, pt2, bounds),
                                    pointLimiter,
                                    (pt3, deltax, deltay) -> applyDeltaToPoint(pt3, deltax, deltay, tmp),
                                    maxDelta );
    }

    protected Point2d getPoint2d(IndexedVerticesMap verticesForMapper, int index,
                                        String name) {
        return verticesForMapper.get(index).get(name).getPoint();
    }

    /**
     * Builds an inclusive rectangle from the left-upper and right-down vertices of a layer, e.g.
     * lu (10,20) and rd (109,219) give size (99,199) and a rectangle at (10,20) of 100 by 200.
     */
    protected GeometricRectangle getBounds(IndexedVerticesMap vertices,
                                           String normalizedName, int luIndex, int rdIndex) {
        Point2d lu = getVertex(vertices, normalizedName, luIndex);

        Point2d size = getVertex(vertices, normalizedName, rdIndex).subtract(lu);

        return createDelaunayRectangle(lu.x, lu.y, size.x + 1, size.y + 1 );
    }

    /**
     * Unlike getIndexInternal, this treats a missing point as an error and throws
     * IllegalArgumentException instead of returning null.
     */
    public int getIndex(Point2d pt, IndexedVerticesMap vertices, String normalizedName) {
        Integer result = getIndexInternal(pt, vertices, normalizedName);

        if (result == null)
            throw new IllegalArgumentException(String.format("Normalized point not found in map: %s", pt));

        return result.intValue();
    }

    protected Integer getIndexInternal(Point2d pt, IndexedVerticesMap vertices,
                                                     String normalizedName) {
        Integer result = null;

        DynamicMultimapVertexWithIndex multiVertex = vertices.get(normalizedName, pt);

        if (multiVertex != null)
            result = multiVertex.getIndex();

        return result;
    }

    protected NullFunctions getNullFunctions() {
        return NullFunctions.instance();
    }

    protected <CC, RR> RR getIfNotNull(CC obj, Function<CC, RR> getter) {
        return getNullFunctions().getIfNotNull(obj, getter);
    }

    /**
     * Reads the frame center through two getIfNotNull steps, one for the mesh data and one for its
     * frame.
     */
    protected Point2d getCenter(FaceDetectionMeshData faceDetectionMeshData) {
        return getIfNotNull( getIfNotNull(faceDetectionMeshData, FaceDetectionMeshData::getFaceDetectionFrame),
                FaceDetectionFrame::getCenter );
    }

    protected boolean isCenter(FaceDetectionMeshData faceDetectionMeshData, Point2d faceDetectionFrameCenter) {
        return Objects.equals(faceDetectionFrameCenter, getCenter(faceDetectionMeshData));
    }

    /**
     * Returns the first mesh whose frame center equals the given center, or null if none matches
     * or either argument is null; since the center here is never null, meshes without a frame or
     * center never match.
     */
    public FaceDetectionMeshData getFaceDetectionMeshData(Point2d faceDetectionFrameCenter, List<FaceDetectionMeshData> faceDetectionMeshes) {
        FaceDetectionMeshData result = null;

        if ((faceDetectionFrameCenter != null) && (faceDetectionMeshes != null)) {
            result = faceDetectionMeshes.stream().filter(faceDetectionMeshData -> isCenter(faceDetectionMeshData, faceDetectionFrameCenter))
                    .findFirst().orElse(null);
        }

        return result;
    }

    protected boolean isInside(Point2d pt, Point2d a, Point2d b, Point2d c) {
        return getVectorFunctions().isInside(pt, a, b, c);
    }

    /**
     * A missing frame makes every point count as outside.
     */
    protected boolean isStrictlyInside(Point2d pt, FaceDetectionFrame frame) {
        boolean result = false;

        if (frame != null) {
            result = frame.isStrictlyInside(pt);
        }

        return result;
    }

    /**
     * With a null frame this is false whenever there is at least one point, but an empty point
     * list yields true because allMatch on an empty stream is true.
     */
    public boolean isValid(FaceDetection faceDetection, FaceDetectionFrame frame) {
        return faceDetection.getPoints().stream().allMatch(pt -> isStrictlyInside(pt, frame));
    }

    /**
     * A null frame is never inside; null bounds accept any frame; otherwise all four frame corners
     * must lie inside bounds.
     */
    public boolean isInside(FaceDetectionFrame faceDetectionFrame, GeometricRectangle bounds) {
        boolean result = false;

        if (faceDetectionFrame != null) {
            result = true;
            if (bounds != null)
                result = bounds.isInside(faceDetectionFrame.getLeftUpperCorner())
                        && bounds.isInside(faceDetectionFrame.getRightUpperCorner())
                        && bounds.isInside(faceDetectionFrame.getLeftLowerCorner())
                        && bounds.isInside(faceDetectionFrame.getRightLowerCorner());
        }

        return result;
    }

}
