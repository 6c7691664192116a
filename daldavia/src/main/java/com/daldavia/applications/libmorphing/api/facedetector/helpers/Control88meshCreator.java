/*
 * Builds indexed control meshes from 68-point face detections, along with the triangle lists that
 * connect them. Landmarks take indices 0 to 67. A face frame is then walked edge by edge in three
 * steps each, adding indices 68 to 79. A two-step ring along the image bounds adds 80 to 87. A
 * shared AtomicInteger numbers vertices in the order they are written, so these stages must run in
 * that order. Triangles come from a Delaunay triangulation of the normalized points without the
 * frame corners, joined with a fixed set that links the frame to the border ring.
 */
package com.daldavia.applications.libmorphing.api.facedetector.helpers;

import com.daldavia.applications.libmorphing.api.facedetector.constants.Landmark68constants;
import com.daldavia.applications.libmorphing.api.facedetector.helpers.facedetectionframe.FaceDetectionFrameAngleCorrector;
import com.daldavia.applications.libmorphing.api.facedetector.helpers.facedetectionframe.FaceDetectionFrameCalculatorContext;
import com.daldavia.applications.libmorphing.api.facedetector.helpers.facedetectionframe.FaceDetectionFrameShrinker;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetection;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionFrame;
import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control.DynamicMultimapVertexWithIndex;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control.IndexedVerticesMap;
import com.daldavia.delaunay.triangulation.quadedge.DelaunaySubdivision;
import com.daldavia.general.number.DoubleFunctions;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.GeometricTriangle;
import com.daldavia.libgeometry.types.Point2d;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Control88meshCreator extends FaceDetectionBasicHelper {
	private final static Logger LOGGER = LoggerFactory.getLogger(Control88meshCreator.class);

	protected static Control88meshCreator INSTANCE = new Control88meshCreator();

	public static Control88meshCreator instance() {
		return( INSTANCE );
	}

	// corners of the face frame, left out of the normalized triangulation
	protected static final Set<Integer> BOUNDS_VERTEX_INDICES =
				new HashSet<>( Arrays.asList(
						68,
						71,
						74,
						77 ) );

	protected FaceDetectionFrameAngleCorrector getFaceDetectionFrameAngleCorrector() {
		return( FaceDetectionFrameAngleCorrector.instance() );
	}

	protected FaceDetectionFrameShrinker getFaceDetectionFrameShrinker() {
		return( FaceDetectionFrameShrinker.instance() );
	}

	protected void createIdealNormalizedIndexedVerticesMap(IndexedVerticesMap idealControl80MeshVertices,
														   String idealName, String normalizedName, int[][] trianglesIndicesResult,
														   IndexedVerticesMap result, GeometricRectangle bounds) {
		getControlMeshMapper().createIdealNormalizedIndexedVerticesMap(idealControl80MeshVertices, idealName,
				normalizedName, trianglesIndicesResult, result, bounds);
	}

	protected FaceDetectionFrameCalculatorContext createFrameCalculatorContext() {
		return( new FaceDetectionFrameCalculatorContext() );
	}

	/**
	 * Starts from the plain frame of the detection and passes a context through three operators.
	 * The first shrinks from factor 1.05 up to maxFactor, aiming at GREATEST, with no bounds. The
	 * second applies the angle correction, capped at maxAngleCorrectionInDegrees. The third
	 * shrinks within bounds, aiming at AVERAGE. That last operator divides its start and max
	 * factors by the factor already applied: maxFactor 2.5 with an applied 1.25 gives start 0.8
	 * and max 2.0. The corners of the resulting frame are turned into integer copies.
	 */
	public FaceDetectionFrame getFaceDetectionFrameWithAngleCorrection(FaceDetection faceDetection,
										GeometricRectangle bounds,
										double maxFactor, double maxAngleCorrectionInDegrees) {
		double tolerance = 0.01;

		FaceDetectionFrameCalculatorContext context = createFrameCalculatorContext();
		context.setFaceDetection(faceDetection);
		context.setResult(getFaceDetectionFrame(faceDetection));
		context.setMaxAngleCorrectionInDegrees(maxAngleCorrectionInDegrees);

		FaceDetectionFrameCalculatorContext result =
		(FaceDetectionFrameCalculatorContext)
				map(context, null, Function.identity(),
						new UnaryOperator[] {
								(UnaryOperator<FaceDetectionFrameCalculatorContext>) (ctx) -> getFaceDetectionFrameShrinker().shrink(ctx, null, 1.05, maxFactor, tolerance,
										ShrinkerTarget.GREATEST),
								(UnaryOperator<FaceDetectionFrameCalculatorContext>) (ctx) -> getFaceDetectionFrameAngleCorrector().apply( ctx ),
								(UnaryOperator<FaceDetectionFrameCalculatorContext>) (ctx) -> getFaceDetectionFrameShrinker().shrink(ctx, bounds, 1 / ctx.getAppliedFactor(),
														maxFactor / ctx.getAppliedFactor(), tolerance,
														ShrinkerTarget.AVERAGE)
						});

		return( result.getResult().applyTransformation(Point2d::createIntCopyIfNotInt) );
	}

	/**
	 * Rewrites the frame vertices of imageName from a new frame, moving each point to the nearest
	 * suitable one inside bounds; the null counter makes the walk start at index 68.
	 */
	public void applyNewFrame(IndexedVerticesMap vertices, String imageName,
										GeometricRectangle bounds, FaceDetectionFrame frame) {
		UnaryOperator<Point2d> pointLimiter = (pt) -> getNearestSuitablePoint(pt, bounds, imageName, vertices);

		applyMeshFrameInternal(frame, imageName, null, vertices, pointLimiter, bounds);
	}

	/**
	 * Keeps pt when the validator accepts the index found at that position, and otherwise asks for
	 * the nearest suitable point; a null validator always leads to the search.
	 */
	public Point2d getNearestEmptyPointRespectingThePreviousOne(Point2d pt, Predicate<Integer> indexValidator,
																GeometricRectangle bounds,
																String name, IndexedVerticesMap vertices) {
		Point2d result = pt;

		Integer index = getIndexInternal(pt, vertices, name);
		if ( (indexValidator == null) ||
			 (!indexValidator.test( index ) ))
			result = getNearestSuitablePoint(pt, bounds, name, vertices);

		return( result );
	}

	/**
	 * Regenerates frame vertices 68 to 79 from the current corners 68, 71, 74 and 77, with border
	 * corners 80 and 84 giving the bounds, so the 88-point mesh must already exist. With y growing
	 * downward, the coordinate across each edge is rounded outward. A point is then moved only if
	 * it falls on a vertex other than the one being rewritten.
	 */
	public void recalculateAllControlFramePoints(String name, IndexedVerticesMap result) {
		AtomicInteger ind = new AtomicInteger( Landmark68constants.NB_POINTS_LANDMARK_68 );

		Point2d ul = getVertex(result, name, 68);
		Point2d dl = getVertex(result, name, 71);
		Point2d dr = getVertex(result, name, 74);
		Point2d ur = getVertex(result, name, 77);

		GeometricRectangle bounds = getImageBounds(result, name);

		UnaryOperator<Point2d> pointMapper = (pt) ->
				getNearestEmptyPointRespectingThePreviousOne(pt,
								(index) -> ((index == null) || (ind.get() == index)),
						bounds, name, result);

		addPolygonFrameWithStepsDirectMapping(3, name, ind, result,
				(pt, totalVector) ->
						roundRecalculatedControlFramePoints(pt, totalVector, true),
				pointMapper, bounds,
				ul, dl, dr, ur, ul);
	}

	protected DoubleFunctions getDoubleFunctions() {
		return( DoubleFunctions.instance() );
	}

	public int sgn( double dd ) {
		return( getDoubleFunctions().sgn( dd ) );
	}

	/**
	 * A positive sign rounds up with ceil, while zero or a negative sign rounds down with floor;
	 * e.g. 2.3 gives 3.0 for sign 1 and 2.0 for sign 0.
	 */
	protected double round( double value, int sign ) {
		double result;

		if ( sign <= 0 )
			result = Math.floor( value );
		else
			result = Math.ceil( value );

		return( result );
	}

	/**
	 * Rounds each coordinate toward the right-hand normal (-y, x) of the edge vector, or toward
	 * the opposite side when roundToRight is false. For totalVector (10, 5) and point (3.4, 7.2),
	 * x gets sign -1 and floors to 3, while y gets sign 1 and ceils to 8.
	 */
	protected Point2d roundRecalculatedControlFramePoints( Point2d point2d, Point2d totalVector, boolean roundToRight ) {
		int sign = (roundToRight ? 1 : -1 );
		int rightXSign = - sgn( totalVector.y );
		int rightYSign = sgn( totalVector.x );

		Point2d result = point2d.createCopy();

		result.x = round( result.x, sign * rightXSign );
		result.y = round( result.y, sign * rightYSign );

		return( result );
	}

	/**
	 * Replaces any existing map called name and writes the 68 landmarks as integer points at
	 * indices 0 to 67 through pointLimiter. It then builds the frame with
	 * faceDetectorToFrameFunction and appends the frame's twelve points. Returns the counter, now
	 * at 80, so callers can keep numbering from there. Throws IllegalArgumentException unless the
	 * detection has exactly 68 points.
	 */
	public AtomicInteger createControl80mesh(FaceDetection faceDetection, String name, IndexedVerticesMap result,
										UnaryOperator<Point2d> pointLimiter,
										Function<FaceDetection, FaceDetectionFrame> faceDetectorToFrameFunction,
										GeometricRectangle bounds) {
		List<Point2d> list = faceDetection.getPoints();

		checkNumPoints( Landmark68constants.NB_POINTS_LANDMARK_68, list.size() );

		if ( result.mapExists( name ) )
			result.removeEntryByName( name );

		result.addMapByName(name);

		AtomicInteger ind = new AtomicInteger(0);
		for( Point2d pt: list ) {
			set( result, name, ind.getAndIncrement(), pt.createIntCopyIfNotInt(),
					pointLimiter, bounds);
		}

		FaceDetectionFrame frame = faceDetectorToFrameFunction.apply( faceDetection );
		LOGGER.info("face frame: {}", frame);
		applyMeshFrameInternal(frame, name, ind, result, pointLimiter, bounds);

		return( ind );
	}

	/**
	 * A null counter restarts at 68, overwriting the frame of an existing mesh. Four edges of
	 * three steps each add twelve points, so the counter must end at 80 or the check throws.
	 */
	protected void applyMeshFrameInternal(FaceDetectionFrame frame, String name, AtomicInteger ind, IndexedVerticesMap result, UnaryOperator<Point2d> pointLimiter, GeometricRectangle bounds) {
		if ( ind == null )
			ind = new AtomicInteger(Landmark68constants.NB_POINTS_LANDMARK_68);

		// The first corner is repeated to close the polygon, since each edge emits its origin but
		// not its end.
		addPolygonFrameWithSteps(3, name, ind, result, pointLimiter, bounds,
				frame.getLeftUpperCorner(),
				frame.getLeftLowerCorner(),
				frame.getRightLowerCorner(),
				frame.getRightUpperCorner(),
				frame.getLeftUpperCorner());

		checkNumPoints( Landmark68constants.NB_POINTS_LANDMARK_80, ind.get() );
	}

	/**
	 * Same frame walk as applyMeshFrameInternal, but with caller-given corners and no final count
	 * check.
	 */
	protected void addLandmark80Frame(String name, AtomicInteger ind, IndexedVerticesMap result, UnaryOperator<Point2d> pointLimiter, GeometricRectangle bounds, Point2d... points) {
		if ( ind == null )
			ind = new AtomicInteger(Landmark68constants.NB_POINTS_LANDMARK_68);

		addPolygonFrameWithSteps(3, name, ind, result,
				pointLimiter, bounds, points);
	}

	/**
	 * Uses no point limiter, caps the scale factor at 1.33 and caps the angle correction at zero
	 * degrees.
	 */
	public void createIdealControl80mesh(FaceDetection faceDetection, String name, IndexedVerticesMap result,
												GeometricRectangle bounds) {
		createControl80mesh(faceDetection, name, result, null,
				(detection) -> getFaceDetectionFrameWithAngleCorrection(detection, null, 1.33, 0),
				bounds);
	}

	/**
	 * Walks consecutive vertex pairs, so n vertices give n-1 edges.
	 */
	protected void addPolygonFrameWithSteps(int nstepsPerEdge, String imageName, AtomicInteger ind,
											IndexedVerticesMap result, UnaryOperator<Point2d> pointLimiter,
											GeometricRectangle bounds,
											Point2d... polygonVertices) {
		for( int ii=0; ii< polygonVertices.length-1; ii++ ) {
			addSteps(polygonVertices[ii], polygonVertices[ii+1], nstepsPerEdge, imageName, ind,
					result, pointLimiter, bounds );
		}
	}

	/**
	 * Emits steps points from origin toward dest, spaced by (dest - origin) / steps and stopping
	 * before dest; e.g. (0, 0) to (9, 0) in 3 steps gives (0, 0), (3, 0) and (6, 0). Each point is
	 * made integer and stored at the next counter value through set with pointLimiter.
	 */
	protected void addSteps(Point2d origin, Point2d dest, int steps, String name, AtomicInteger ind, IndexedVerticesMap result, UnaryOperator<Point2d> pointLimiter, GeometricRectangle bounds ) {
		Point2d step = dest.subtract( origin );
		multiplyByScalar( step, 1.0/steps, step );

		for( int ii=0; ii<steps; ii++ ) {
			Point2d current =
					linearCombination( 1.0, origin,
										ii, step ).createIntCopyIfNotInt();

			set(result, name, ind.getAndIncrement(), current, pointLimiter, bounds );
		}
	}

	protected void addPolygonFrameWithStepsDirectMapping(int nstepsPerEdge, String imageName, AtomicInteger ind,
											IndexedVerticesMap result,
											BinaryOperator<Point2d> rounder,
											UnaryOperator<Point2d> pointMapper,
											GeometricRectangle bounds,
											Point2d... polygonVertices) {
		for( int ii=0; ii< polygonVertices.length-1; ii++ ) {
			addStepsDirectMapping(polygonVertices[ii], polygonVertices[ii+1], nstepsPerEdge, imageName, ind,
					result, rounder, pointMapper, bounds );
		}
	}

	/**
	 * Uses the same spacing as addSteps, but each point is rounded by rounder using the whole edge
	 * vector, then passed to pointMapper, then written with result.set, bypassing set and any
	 * limiter.
	 */
	protected void addStepsDirectMapping(Point2d origin, Point2d dest, int steps, String name,
											AtomicInteger ind,
											IndexedVerticesMap result,
											BinaryOperator<Point2d> rounder,
											UnaryOperator<Point2d> pointMapper,
											GeometricRectangle bounds ) {
		// Computed apart from step, which is scaled next, so rounder sees the full edge direction.
		Point2d totalVector = dest.subtract( origin );
		Point2d step = dest.subtract( origin );
		multiplyByScalar( step, 1.0/steps, step );

		for( int ii=0; ii<steps; ii++ ) {
			Point2d current =
					linearCombination( 1.0, origin,
							ii, step );

			current = rounder.apply(current, totalVector);

			current = pointMapper.apply(current);

			result.set(name, ind.getAndIncrement(), buildVertexModel(current, bounds) );
		}
	}

	@Override
	protected VertexModel buildVertexModel(Point2d pt, GeometricRectangle bounds) {
		return( VertexModel.build(pt, bounds) );
	}

	/**
	 * The frame may grow up to 2.5 times and rotate up to 30 degrees, and is kept within bounds.
	 */
	public void createParticularControl88mesh(FaceDetection faceDetection,
											  GeometricRectangle bounds, String name,
											  IndexedVerticesMap result) {
		createControl88mesh(faceDetection, bounds, name, result,
			(detection) ->
				getFaceDetectionFrameWithAngleCorrection(detection, bounds, 2.5, 30.0));
	}

	/**
	 * Builds the 80-point mesh with every point moved to the nearest suitable one in bounds, then
	 * appends a ring along the image border at indices 80 to 87, two points per edge. Throws
	 * unless the counter ends at 88.
	 */
	protected void createControl88mesh(FaceDetection faceDetection, GeometricRectangle bounds, String name,
									   IndexedVerticesMap result,
									   Function<FaceDetection, FaceDetectionFrame> faceDetectorToFrameFunction) {
		UnaryOperator<Point2d> pointLimiter = (pt) -> getNearestSuitablePoint(pt, bounds, name, result);

		AtomicInteger ind = createControl80mesh(faceDetection, name, result, pointLimiter, faceDetectorToFrameFunction, bounds);

		double x1 = bounds.x;
		// Subtracting 1 keeps the far corners on the last pixel inside bounds; e.g. x 0 and width
		// 640 give x2 639.
		double x2 = (bounds.x + bounds.width - 1);
		double y1 = bounds.y;
		double y2 = (bounds.y + bounds.height - 1);

		Point2d ul = createPoint2d(x1, y1);
		Point2d dl = createPoint2d(x1, y2);
		Point2d dr = createPoint2d(x2, y2);
		Point2d ur = createPoint2d(x2, y1);

		addPolygonFrameWithSteps(2, name, ind, result, pointLimiter, bounds, ul, dl, dr, ur, ul);

		checkNumPoints( Landmark68constants.NB_POINTS_LANDMARK_88, ind.get() );
	}

	/**
	 * Returns null for a null detection. Otherwise it builds the ideal 80-point mesh with null
	 * bounds and asks the control mesh mapper for reference vertices and two triangle index
	 * arrays. It maps each of the 68 ideal landmarks into normalized space through them, then adds
	 * the normalized frame from the mapper's vertices 0 to 3.
	 */
	protected IndexedVerticesMap createIdealAndNormalizedControlMeshVerticesMap(FaceDetection faceDetection, String idealName,
																				String normalizedName) {
		IndexedVerticesMap result = null;

		if ( faceDetection != null ) {
			List<Point2d> list = faceDetection.getPoints();

			checkNumPoints( Landmark68constants.NB_POINTS_LANDMARK_68, list.size() );

			GeometricRectangle bounds = null;
			result = createControlMeshVerticesMap();
			createIdealControl80mesh(faceDetection, idealName, result, bounds);

			int[][] trianglesIndicesResult = new int[2][];

			IndexedVerticesMap verticesForMapper = createControlMeshVerticesMap();

			createIdealNormalizedIndexedVerticesMap(result, idealName, normalizedName, trianglesIndicesResult,
					verticesForMapper, bounds);

			result.addMapByName(normalizedName);

			Point2d[] tmpArray = new Point2d[3];

			for (int ii = 0; ii < Landmark68constants.NB_POINTS_LANDMARK_68; ii++) {
				Point2d idealPt = getVertex(result, idealName, ii);
				Point2d pt = map(idealPt, null, verticesForMapper,
						idealName, normalizedName, trianglesIndicesResult, tmpArray).createIntCopyIfNotInt();

				result.set(normalizedName, ii, buildVertexModel(pt, null));
			}

			// A null counter starts the frame at 68, right after the mapped landmarks, and vertex
			// 0 is repeated to close it.
			addLandmark80Frame(normalizedName, null, result,
					null, null,
					getPoint2d(verticesForMapper, 0, normalizedName),
					getPoint2d(verticesForMapper, 1, normalizedName),
					getPoint2d(verticesForMapper, 2, normalizedName),
					getPoint2d(verticesForMapper, 3, normalizedName),
					getPoint2d(verticesForMapper, 0, normalizedName)
					);
		}

		return( result );
	}

	/**
	 * Passes frame corners 68 (upper left) and 74 (lower right) to getBounds.
	 */
	protected GeometricRectangle getNormalizedBounds(IndexedVerticesMap vertices, String normalizedName) {
		return( getBounds(vertices, normalizedName,
				68, 74) );
	}

	/**
	 * Uses border corners 80 (upper left) and 84 (lower right), so the map needs all 88 points.
	 */
	protected GeometricRectangle getImageBounds(IndexedVerticesMap vertices, String name) {
		return( getBounds(vertices, name,
				80, 84) );
	}

	/**
	 * True for the four frame corners, where each three-step frame edge starts.
	 */
	public boolean isBoundsVertex(int ind) {
		return( BOUNDS_VERTEX_INDICES.contains( ind ) );
	}

	/**
	 * Inserts the normalized point of every vertex from index 0 up to the first missing index,
	 * skipping the four frame corners, into a triangulation sized by the frame. A gap in the
	 * indices ends the scan.
	 */
	protected List<GeometricTriangle> getNormalizedTriangles(IndexedVerticesMap vertices, String normalizedName) {
		DelaunaySubdivision triangulation = createTriangulation(
				getNormalizedBounds(vertices, normalizedName) );

		DynamicMultimapVertexWithIndex multiVertex = null;
		int ind = -1;
		do {
			ind++;
			multiVertex = vertices.get( ind );

			if ( (multiVertex != null) &&
				 (!isBoundsVertex( ind ) ) )
				triangulation.InsertSite( multiVertex.get(normalizedName).getPoint() );
		} while ( multiVertex != null );

		return( getTriangles( triangulation, null ) );
	}

	/**
	 * Throws IllegalArgumentException naming both counts when they differ.
	 */
	protected void checkNumPoints(int numExpectedPoints, int numPoints) {
		if ( numPoints != numExpectedPoints )
			throw new IllegalArgumentException( String.format("Expected: %d points, found %d", numExpectedPoints, numPoints ) );
	}

	/**
	 * Returns null for a null detection; otherwise returns the normalized Delaunay triangles
	 * followed by the twelve fixed border triangles, as index triples.
	 */
	public int[][] createControlMeshTriangles(FaceDetection faceDetection) {
		int[][] result = null;

		String normalizedName = "normalized";
		String idealName = "ideal";

		IndexedVerticesMap vertices = createIdealAndNormalizedControlMeshVerticesMap(faceDetection, idealName,
																				normalizedName);

		result = createMeshTriangles(vertices, normalizedName);

		if ( result != null )
			result = joinArrays( result, createSurroundingMeshTriangles() );

		return( result );
	}

	/**
	 * Fills the gap between the border ring 80 to 87 and the frame corners 68, 71, 74 and 77,
	 * going down the left side, along the bottom, up the right side and along the top.
	 */
	protected int[][] createSurroundingMeshTriangles() {
		int[][] result = new int[12][];

		result[0] = new int[] {80,68,81};
		result[1] = new int[] {71,68,81};

		result[2] = new int[] {71,82,81};
		result[3] = new int[] {71,82,83};

		result[4] = new int[] {71,83,74};
		result[5] = new int[] {83,74,84};

		result[6] = new int[] {84,74,85};
		result[7] = new int[] {74,85,77};

		result[8] = new int[] {77,85,86};
		result[9] = new int[] {77,86,87};

		result[10] = new int[] {77,68,87};
		result[11] = new int[] {80,68,87};

		return( result );
	}

	/**
	 * Returns null for a null map; otherwise turns each triangle of the normalized triangulation
	 * into vertex indices.
	 */
	protected int[][] createMeshTriangles(IndexedVerticesMap vertices, String normalizedName) {
		int[][] result = null;

		if ( vertices != null ) {
			List<GeometricTriangle> normalizedTriangles = getNormalizedTriangles(vertices, normalizedName);

			result = new int[normalizedTriangles.size()][];

			int ind = 0;
			for (GeometricTriangle triangle : normalizedTriangles)
				result[ind++] = createVertexIndexTriangle(triangle, vertices, normalizedName);
		}

		return (result);
	}

	/**
	 * Looks up the index of each triangle vertex in the normalized map, keeping vertex order.
	 */
	protected int[] createVertexIndexTriangle(GeometricTriangle triangle, IndexedVerticesMap vertices, String normalizeName) {
		int[] result = new int[3];

		result[0] = getIndex(triangle.getVertex1(), vertices, normalizeName);
		result[1] = getIndex(triangle.getVertex2(), vertices, normalizeName);
		result[2] = getIndex(triangle.getVertex3(), vertices, normalizeName);

		return (result);
	}
}
