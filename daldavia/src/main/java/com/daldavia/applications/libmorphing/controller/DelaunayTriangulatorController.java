/*
 * Builds a Delaunay subdivision over the master image's bounds and feeds it points one at a time,
 * and each new insertion first undoes the previous one if it can still be reverted. A dragged,
 * unconfirmed point can thus be previewed again and again without piling up sites, while
 * processNewPoint commits each insertion by clearing the reversion. getBounds dereferences the
 * master model, so a master must be set before inserting points or collecting vertices.
 */
package com.daldavia.applications.libmorphing.controller;

import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.delaunay.triangulation.quadedge.DelaunaySubdivision;
import com.daldavia.delaunay.triangulation.quadedge.builder.QuadEdgeDelaunayBuilder;
import com.daldavia.delaunay.triangulation.quadedge.builder.impl.QuadEdgeDelaunayBuilderImpl;
import com.daldavia.general.view.ReleaseResourcesable;
import com.daldavia.libgeometry.algebra.helpers.GeometryHelper;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DelaunayTriangulatorController implements ReleaseResourcesable
{
	protected List<Point2d> _triangulationPoints;

	protected DelaunaySubdivision _triangulation;

	protected MorphingImageModel _masterImageModel;

	protected void revertLastInsertion()
		{
		if ( (_triangulation != null) && _triangulation.canRevert() )
			_triangulation.revertLastInsertion();
		}

	public List<Point2d> getTriangulationPoints() {
		return _triangulationPoints;
		}

	public DelaunaySubdivision getTriangulation() {
		return _triangulation;
		}

	public DelaunaySubdivision clearTriangulation()
		{
		_triangulation = createTriangulation();

		return _triangulation;
		}

	public DelaunaySubdivision clearEverything()
		{
		getTriangulationPoints().clear();

		return clearTriangulation();
		}

	public List<Point2d> getPossibleTriangles(Point2d masterVertex)
		{
		List<Point2d> result = null;
		DelaunaySubdivision triangulation = getTriangulation();
		
		if ( triangulation != null )
			result = triangulation.getPossibleTriangles(masterVertex);

		return result;
		}

	public DelaunaySubdivision processNewPoint(Point2d pt, boolean confirmed, List<Point2d> listResult)
		{
		DelaunaySubdivision result = processNewPointNotClearingReversion(pt, confirmed, listResult);

		clearReversion();

		return result;
		}
	
	/**
	 * A null point only undoes the pending preview. Otherwise the point is clamped to the bounds
	 * and inserted; a successful insertion is appended to result, and a confirmed one also has its
	 * bounds formalised.
	 */
	public DelaunaySubdivision processNewPointNotClearingReversion(Point2d rawPt, boolean confirmed, List<Point2d> result)
		{
		if ( rawPt == null )
			revertLastInsertion();
		else
			{
			revertLastInsertion();

			Point2d pt = GeometryHelper.instance().limit(rawPt, getBounds());

			if ( _triangulation.InsertSite(pt) )
				{
				if ( result != null )
					result.add(pt);

				if ( confirmed )
					_triangulation.formalizeBoundsOfLatestInsertion(getBounds(), result);
				}
			}

		return _triangulation;
		}

	public void clearReversion()
		{
		_triangulation.clearReversion();
		}
	
	protected QuadEdgeDelaunayBuilder getBuilder()
		{
		return QuadEdgeDelaunayBuilderImpl.instance();
		}

	public MorphingImageModel getMasterImageModel()
		{
		return _masterImageModel;
		}

	/**
	 * Stores the model and returns true when it is null or a different instance; the same instance
	 * returns false and changes nothing.
	 */
	public boolean setMasterImageModel(MorphingImageModel masterImageModel)
		{
		boolean result = ( (masterImageModel == null)
								|| (masterImageModel != _masterImageModel) );

		if ( result )
			_masterImageModel = masterImageModel;

		return result;
		}

	protected List<VertexModel> getVertices(MorphingImageModel mim)
		{
		return mim != null ? mim.getVertices() : null;
		}

	/**
	 * Gathers the endpoints of each browsed edge that lie inside the master bounds; the set
	 * removes endpoints shared by several edges.
	 */
	protected Set<Point2d> getVertices(DelaunaySubdivision triangulation)
		{
		Set<Point2d> result = new HashSet<Point2d>();

		getBuilder().browseEdges(triangulation, getBounds(), (pt1, pt2) ->
											{
											addPt(result, pt1);
											addPt(result, pt2);
											});

		return result;
		}

	protected void addPt(Set<Point2d> result, Point2d pt) {
		GeometricRectangle bounds = getBounds();

		if ( (bounds != null) && bounds.isInside(pt) )
			result.add(pt);
		}

	/**
	 * Inserts the master vertices into the current subdivision without clearing it first.
	 */
	public List<Point2d> updateTriangles()
		{
		return addVertices(_triangulation, getVertices(getMasterImageModel()));
		}

	/**
	 * Vertices are read from the new subdivision before any site is added, so the returned set
	 * holds only its initial frame points inside the bounds.
	 */
	public Set<Point2d> createAndSetTriangulation()
		{
		DelaunaySubdivision triangulation = createTriangulation();

		Set<Point2d> frameVertices = getVertices(triangulation);

		_triangulation = triangulation;

		return frameVertices;
		}

	/**
	 * Each vertex goes through processNewPoint, so it is committed before the next one's revert
	 * step runs; the collected list replaces _triangulationPoints even when it is empty.
	 */
	protected List<Point2d> addVertices(DelaunaySubdivision triangulation, List<VertexModel> masterVertices)
		{
		List<Point2d> result = new ArrayList<Point2d>();
		if ( (triangulation != null) && (masterVertices != null) )
			{
			for ( VertexModel vm: masterVertices )
				{
				Point2d pt = vm.getPoint();
				processNewPoint(pt, true, result);
				}
			}

		_triangulationPoints = result;

		return result;
		}

	protected GeometricRectangle getBounds()
		{
		return getMasterImageModel().getBounds();
		}

	protected DelaunaySubdivision createTriangulation() {
		DelaunaySubdivision result = null;

		if ( getMasterImageModel() != null )
			result = getBuilder().createDelaunaySubdivision(getBounds());

		return result;
		}

	@Override
	public void releaseResources() {
		}
}
