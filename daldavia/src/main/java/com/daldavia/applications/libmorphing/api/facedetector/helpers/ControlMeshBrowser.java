/*
 * Walks a triangle list given as vertex index triples and turns each index into a point through a
 * lookup. Each triangle's three edges go to a consumer unless Point2dDiscarder says the triangle
 * can be dropped for the given bounds. The map-based entry point builds that lookup from one named
 * image in an IndexedVerticesMap.
 */
package com.daldavia.applications.libmorphing.api.facedetector.helpers;

import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control.IndexedVerticesMap;
import com.daldavia.general.NullFunctions;
import com.daldavia.libgeometry.algebra.helpers.Point2dDiscarder;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlMeshBrowser {

	private final static Logger LOGGER = LoggerFactory.getLogger(ControlMeshBrowser.class);

	protected static ControlMeshBrowser INSTANCE = new ControlMeshBrowser();

	public static ControlMeshBrowser instance() {
		return( INSTANCE );
	}

	/**
	 * Does nothing for null triangles, and only logs a warning when the map has no entry for
	 * imageName.
	 */
	public void browseEdges(int[][] triangles, IndexedVerticesMap controlMeshVerticesMap, String imageName, GeometricRectangle bounds, BiConsumer<Point2d, Point2d> edgeConsumer) {
		if ( triangles != null ) {
			boolean mapExists = controlMeshVerticesMap.mapExists( imageName );
			if ( (triangles != null) &&
				 (mapExists) ) {
				browseEdges(triangles, (index) ->
						getPoint2d(controlMeshVerticesMap, imageName, index), bounds,
						edgeConsumer);
			}
			else
				LOGGER.warn("could not browse edges. Triangles: {}, mapExists({}): {}", triangles, imageName, mapExists);
		}
	}

	/**
	 * A null pointGetter skips the walk. An edge shared by two triangles reaches the consumer once
	 * for each of them.
	 */
	public void browseEdges(int[][] triangles, Function<Integer, Point2d> pointGetter, GeometricRectangle bounds,
							BiConsumer<Point2d, Point2d> edgeConsumer) {
		if  (pointGetter != null ){
			for (int[] triangleIndices : triangles) {
				browseTriangle(triangleIndices, pointGetter, bounds, edgeConsumer );
			}
		}
	}

	protected void browseTriangle(int[] triangleIndices, Function<Integer, Point2d> pointGetter,
								  GeometricRectangle bounds, BiConsumer<Point2d, Point2d> edgeConsumer) {
		Point2d   v0 = pointGetter.apply( triangleIndices[ 0 ] );
		Point2d v1 = pointGetter.apply( triangleIndices[ 1 ] );
		Point2d v2 = pointGetter.apply( triangleIndices[ 2 ] );

		// Edges are passed in the order v0-v1, v1-v2, v2-v0.
		if ( !canDiscard(bounds, v0, v1, v2) ) {
			edgeConsumer.accept(v0, v1);
			edgeConsumer.accept(v1, v2);
			edgeConsumer.accept(v2, v0);
		}
	}

	protected Point2dDiscarder getDiscarder() {
		return( Point2dDiscarder.instance() );
	}

	protected boolean canDiscard( GeometricRectangle bounds, Point2d... point2ds) {
		return( getDiscarder().canDiscard( bounds, point2ds ) );
	}

	protected NullFunctions getNullFunctions() {
		return( NullFunctions.instance() );
	}

	protected <CC, RR> RR getIfNotNull(CC obj, Function<CC, RR> getter) {
		return (getNullFunctions().getIfNotNull(obj, getter));
	}

	/**
	 * Each level, from map to multivertex to vertex model to point, goes through getIfNotNull
	 * instead of a direct call.
	 */
	protected Point2d getPoint2d(IndexedVerticesMap controlMeshVerticesMap, String imageName, int index) {
		return (getIfNotNull(
				getIfNotNull(
						getIfNotNull(controlMeshVerticesMap,
							(map) -> map.get( index )),
						(multivertex) -> multivertex.get( imageName ) ),
				(vertexModel) -> vertexModel.getPoint()));
	}

}
