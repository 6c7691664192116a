/*
 * Keeps, for each image of a morphing project, two indexed control meshes built from its face
 * detection and bounds: an ideal one and a particular, editable one. It also keeps the triangle
 * array taken from the master image. updateFaceDetection rebuilds both meshes of an image, and
 * when that image is the master it also recomputes the triangles. canMap and initialControlMap
 * then use those triangles to carry a master point into another image. Vertex drags go through
 * controlMeshMovingPoint, which remembers the last returned position so that later events without
 * an original vertex still find the vertex under its new key.
 */
package com.daldavia.applications.libmorphing.controller;

import com.daldavia.applications.libmorphing.api.facedetector.constants.Landmark68constants;
import com.daldavia.applications.libmorphing.api.facedetector.helpers.Control88meshCreator;
import com.daldavia.applications.libmorphing.api.facedetector.helpers.FaceDetectionMeshDataBuilderAndUpdater;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetection;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionFrame;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.configuration.MorphingApplicationConfiguration;
import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.mapper.ControlMeshMapper;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModel;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control.DynamicMultimapVertexWithIndex;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control.IndexedVerticesMap;
import com.daldavia.applications.libmorphing.mvc.DelaunayTriangulatorView;
import com.daldavia.applications.libmorphing.view.panels.evt.VertexEventData;
import com.daldavia.applications.libmorphing.xml.facedetector.FaceDetectionWholeFileModel;
import com.daldavia.applications.libmorphing.xml.whole.MorphingProjectWholeFileModel;
import com.daldavia.applications.libmorphing.xml.whole.MorphingProjectWholeFileModelBase;
import com.daldavia.general.NullFunctions;
import com.daldavia.general.functional.interfaces.TriFunction;
import com.daldavia.general.list.ConcurrentListWrapper;
import com.daldavia.general.selectors.Nearest2DSelector;
import com.daldavia.libgeometry.algebra.helpers.GeometryHelper;
import com.daldavia.libgeometry.algebra.helpers.VectorFunctions;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlMeshManager {
	private static final Logger LOGGER
		= LoggerFactory.getLogger(ControlMeshManager.class);

	/**
	 * Editable mesh: a vertex is found either by image name and point or by integer index, and one
	 * index entry holds that vertex's position for each image.
	 */
	protected IndexedVerticesMap controlMeshVerticesMap;
	/**
	 * Rebuilt and cleared together with the editable mesh, but none of the move methods here write
	 * to it.
	 */
	protected IndexedVerticesMap idealControlMeshVerticesMap;
	protected String masterImageName;
	/**
	 * Triangle array taken from the master image's face detection; canMap refuses while it is
	 * null, which is the case until a master has been processed.
	 */
	protected int [] [] controlMeshTriangles;
	protected MorphingProjectWholeFileModelBase morphingProjectWholeFileModel;

	/**
	 * Position returned by the latest drag step; it becomes the original vertex when an event
	 * carries none, because each move stores the vertex under that new position.
	 */
	protected Point2d _latestControlMovingPoint;
	protected MorphingEditorApplicationContext appliCtx;

	public ControlMeshManager(MorphingEditorApplicationContext appliCtx)
	{
		this.appliCtx = appliCtx;

		init();
	}

	/**
	 * Runs from the constructor, so overrides of this method or of createControlMeshVerticesMap
	 * execute before any subclass field initialisers.
	 */
	protected void init()
	{
		controlMeshVerticesMap = createControlMeshVerticesMap();

		idealControlMeshVerticesMap = createControlMeshVerticesMap();
	}

	protected MorphingEditorApplicationContext getAppliCtx() {
		return appliCtx;
	}

	public MorphingApplicationConfiguration getAppliConf() {
		return getAppliCtx().getAppliConf();
	}

	protected Control88meshCreator getControl88meshCreator() {
		return Control88meshCreator.instance();
	}

	protected FaceDetectionMeshDataBuilderAndUpdater getFaceDetectionMeshDataBuilder() {
		return FaceDetectionMeshDataBuilderAndUpdater.instance();
	}

	protected IndexedVerticesMap createControlMeshVerticesMap()
	{
		return new IndexedVerticesMap();
	}

	public IndexedVerticesMap getControlMeshVerticesMap() {
		return controlMeshVerticesMap;
	}

	protected boolean exists(Point2d pt, String imageName)
	{
		return (getControlMeshVerticesMap().get(imageName, pt) != null);
	}

	/**
	 * Used as the selector of the nearest search: a free spot comes back unchanged, while an
	 * occupied one becomes null and is rejected.
	 */
	protected Point2d emptyPointSelector(Point2d pt, String imageName)
	{
		return (exists(pt, imageName) ? null : pt);
	}

	protected Nearest2DSelector getNearest2DSelector() {
		return Nearest2DSelector.instance();
	}

	protected <C> C getNearestSuitable(C elem, UnaryOperator<C> selector, UnaryOperator<C> limiter,
								TriFunction<C, Integer, Integer, C> deltaXdeltaYfunction, int maxDelta)
	{
		return getNearest2DSelector().getNearestSuitable(elem, selector, limiter, deltaXdeltaYfunction, maxDelta);
	}

	/**
	 * Starts from an integer copy of the point and tries integer offsets of up to 5 steps, each
	 * candidate passed through the limiter, until it finds a spot with no vertex of this image;
	 * tmp is one scratch point shared by every applyDeltas call of this search.
	 */
	protected Point2d chooseTheNearestEmpty(Point2d initialValue, String imageName, UnaryOperator<Point2d> limiter)
	{
		final Point2d tmp = getControl88meshCreator().createPoint2d(0.0, 0.0);

		return getNearestSuitable(initialValue.createIntCopyIfNotInt(), pt -> emptyPointSelector(pt, imageName), limiter,
								(pt, dx, dy) -> pt.applyDeltas(dx.intValue(), dy.intValue(), tmp), 5);
	}

	protected VectorFunctions getVectorFunctions() {
		return VectorFunctions.instance();
	}

	protected GeometryHelper getGeometryHelper()
	{
		return GeometryHelper.instance();
	}

	public Point2d limit(Point2d pt, GeometricRectangle rectangle)
	{
		return getGeometryHelper().limit(pt, rectangle);
	}

	public Point2d controlMeshMovingPoint(DelaunayTriangulatorView view, VertexEventData evtData)
	{
		String imageName = evtData.getImageName();

		Point2d result = moveControlMeshImageVertex(view, evtData);
		_latestControlMovingPoint = result;

		return result;
	}

	public void controlMeshApproachingPoint(DelaunayTriangulatorView view, String imageName, Point2d pt)
	{
		view.setControlMeshClosestPoint(imageName, pt);
	}

	protected Point2d getOriginalVertex(VertexEventData evtData, Point2d myDefault)
	{
		Point2d result = evtData.getOriginalVertex();
		if ( result == null )
			result = myDefault;

		return result;
	}

	protected Point2d getControlMeshOriginalVertex(VertexEventData evtData)
	{
		return getOriginalVertex(evtData, _latestControlMovingPoint);
	}

	/**
	 * Looks the vertex up at its original position; a confirming event re-applies that same
	 * position, so the limiter and any frame recalculation still run once more. While dragging,
	 * the view marks the result as the closest point, and on confirm the mark is cleared; with no
	 * vertex at the original position it logs and returns null.
	 */
	protected Point2d moveControlMeshImageVertex(DelaunayTriangulatorView view, VertexEventData evtData)
	{
		Point2d originalVertex = getControlMeshOriginalVertex(evtData);
		boolean confirmed = evtData.isConfirmed();
		// when confirmed, the point stays where the last move left it
		Point2d pt = (confirmed ? originalVertex : evtData.getVertex());
		String imageName = evtData.getImageName();
		Point2d result = null;

		DynamicMultimapVertexWithIndex multimapVertex = getControlMeshVerticesMap().get(imageName, originalVertex);
		if ( multimapVertex != null )
		{
			result = moveControlPoint(imageName, originalVertex, pt);
			if ( ! confirmed )
				view.setControlMeshClosestPoint(imageName, result);
			else
				view.setControlMeshClosestPoint(imageName, null);
		}
		else
			LOGGER.warn("Vertex ({}) attempted to erase not found for image: {}", pt, imageName);

		return result;
	}

    /**
     * The result is the point clamped to the bounds with integer coordinates; the nearest-free
     * search runs only when the unclamped start point is already occupied by a vertex of this
     * image.
     */
    protected Point2d fixMappedPointToBeUniqueAndInsideBounds(Point2d initialValue, String imageName, GeometricRectangle bounds)
	{
		UnaryOperator<Point2d> limiter
				= pt -> limit(pt, bounds).createIntCopyIfNotInt();
		Point2d result = limiter.apply(initialValue);

		if ( exists(initialValue, imageName) )
			result = chooseTheNearestEmpty(initialValue, imageName, limiter);

		return result;
	}

	public IndexedVerticesMap getIdealControlMeshVerticesMap()
	{
		return idealControlMeshVerticesMap;
	}

    public String getMasterImageName() {
        return masterImageName;
    }

    /**
     * Recomputes the triangles only when the name really changes; a null argument throws
     * NullPointerException from equals.
     */
    public void setMasterImageName(String masterImageName) {
		if ( ! masterImageName.equals(getMasterImageName()) )
		{
			this.masterImageName = masterImageName;

			updateMasterImage();
		}
    }

	/**
	 * Reads the master's face detection back through the project model, so the new detection must
	 * already be stored on the image model.
	 */
	protected void updateMasterImage()
	{
		FaceDetection faceDetection = getFaceDetection(getMasterImageName());

		int[][] controlMeshTriangles = createControlMeshTriangles(faceDetection);

		setControlMeshTriangles(controlMeshTriangles);
	}

	protected ControlMeshMapper getMapper() {
		return ControlMeshMapper.instance();
	}

	protected NullFunctions getNullFunctions()
	{
		return NullFunctions.instance();
	}

	public <CC, RR> RR getIfNotNull(CC obj, Function<CC, RR> getter)
	{
		return getNullFunctions().getIfNotNull(obj, getter);
	}

	protected MorphingImageModel getImageModel(String imageName)
	{
		return getIfNotNull(getMorphingProjectWholeFileModel(), model -> model.getImageModel(imageName));
	}

	protected FaceDetection getFaceDetection(String imageName)
	{
		return getIfNotNull(getImageModel(imageName), MorphingImageModel::getFaceDetection);
	}

	protected GeometricRectangle getBounds(String imageName)
	{
		return getBounds(getImageModel(imageName));
	}

	protected GeometricRectangle getBounds(MorphingImageModel imageModel)
	{
		return getIfNotNull(imageModel, MorphingImageModel::getBounds);
	}

    public int[][] getControlMeshTriangles() {
        return controlMeshTriangles;
    }

    protected void setControlMeshTriangles(int[][] controlMeshTriangles) {
        this.controlMeshTriangles = controlMeshTriangles;
    }

	protected void createIdealControl80mesh(FaceDetection faceDetection, String name,
											IndexedVerticesMap result, GeometricRectangle bounds)
	{
		getControl88meshCreator().createIdealControl80mesh(faceDetection, name, result, bounds);
	};

	protected void createParticularControl88mesh(FaceDetection faceDetection, GeometricRectangle bounds,
												 String name, IndexedVerticesMap result)
	{
		getControl88meshCreator().createParticularControl88mesh(faceDetection, bounds, name, result);
	}

	protected int[] [] createControlMeshTriangles(FaceDetection faceDetection)
	{
		return getControl88meshCreator().createControlMeshTriangles(faceDetection);
	}

	/**
	 * Keeps the image's current face detection and rebuilds its meshes for the new bounds.
	 */
	public void setBounds(String imageName, GeometricRectangle bounds)
	{
		updateFaceDetection(getImageModel(imageName), getFaceDetection(imageName), bounds);
	}

	/**
	 * Keeps the image's current bounds and rebuilds its meshes for the new detection.
	 */
	public void setImageFaceDetection(MorphingImageModel imageModel, FaceDetection faceDetection)
	{
		updateFaceDetection(imageModel, faceDetection, getBounds(imageModel));
	}

	/**
	 * Drops both meshes of the image first, so a null detection or null bounds leaves the image
	 * with no mesh rather than a stale one; the meshes are rebuilt only when both are present. The
	 * master check comes after setFaceDetection because updateMasterImage reads the detection back
	 * from the model.
	 */
	protected void updateFaceDetection(MorphingImageModel imageModel, FaceDetection faceDetection, GeometricRectangle bounds)
	{
		if ( imageModel != null )
		{
			String imageName = imageModel.getName();
			getControlMeshVerticesMap().removeEntryByName(imageName);
			getIdealControlMeshVerticesMap().removeEntryByName(imageName);

			imageModel.setFaceDetection(faceDetection);
			imageModel.setBounds(bounds);

			if ( faceDetection != null )
			{
				if ( bounds != null ) {
					createIdealControl80mesh(faceDetection, imageName,
							getIdealControlMeshVerticesMap(), bounds);

					createParticularControl88mesh(faceDetection, bounds, imageName,
							getControlMeshVerticesMap());
				}
			}
			if ( imageModel.isMaster() )
				updateMasterImage();
		}
		else if ( imageModel == null )
			LOGGER.warn("No imageModel with name {} was found", imageModel);
		else
			LOGGER.info("Nothing to change to image: {}", imageModel);
	}

	/**
	 * Removes only the mesh entries of the image; the project model and the triangle array stay as
	 * they are.
	 */
	public void removeImage(String imageName)
	{
		getIdealControlMeshVerticesMap().removeEntryByName(imageName);
		getControlMeshVerticesMap().removeEntryByName(imageName);
	}

	public MorphingProjectWholeFileModel getMorphingProjectWholeFileModel() {
		return getAppliCtx().getMorphingProjectModel();
	}

	/**
	 * True only when triangles exist and both this image and the master have a face detection and
	 * a mesh entry.
	 */
	public boolean canMap(String imageName)
	{
		return (thereIsControlTriangulation()
					&& hasControlMesh(imageName) && (hasControlMesh(getMasterImageName())) );
	}

	protected boolean thereIsControlTriangulation()
	{
		return (getControlMeshTriangles() != null);
	}

	public boolean hasControlMesh(String imageName)
	{
		return ((getFaceDetection(imageName) != null) && getControlMeshVerticesMap().mapExists(imageName));
	}

	/**
	 * Maps a point of the master image into imageName through the control mesh triangles; the
	 * result is null whenever canMap fails.
	 */
	public Point2d initialControlMap(Point2d masterPt, String imageName)
	{
		Point2d result = null;

		if ( canMap(imageName) )
		{
			result = getMapper().map(masterPt, null, getControlMeshVerticesMap(), getMasterImageName(), imageName, getControlMeshTriangles());
		}

		return result;
	}

	public Integer getControlVertexIndex(Point2d pt, String imageName)
	{
		return getIfNotNull(getControlMultiVertex(pt, imageName), DynamicMultimapVertexWithIndex::getIndex);
	}

	public DynamicMultimapVertexWithIndex getControlMultiVertex(Point2d pt, String imageName)
	{
		return getIfNotNull(getControlMeshVerticesMap(), multiMap -> multiMap.get(imageName, pt));
	}

	/**
	 * Moving a vertex at any of these four indices makes moveControlPoint recalculate all control
	 * frame points of the image.
	 */
	public boolean isAnyOfTheControlFrameCorners(Integer index)
	{
		return (index != null
				&& (  (index.intValue() == 68)
					|| (index.intValue() == 71)
					|| (index.intValue() == 74)
					|| (index.intValue() == 77)
					));
	}

	public boolean isAnyOfTheImageCorners(Integer index)
	{
		return (index != null
				&& (  (index.intValue() == 80)
						|| (index.intValue() == 82)
						|| (index.intValue() == 84)
						|| (index.intValue() == 86)
						));
	}

	/**
	 * An index below NB_POINTS_LANDMARK_68 is movable; index 71 fails that test but passes as a
	 * frame corner, provided it is also under NB_POINTS_LANDMARK_80. A point that holds no control
	 * vertex gives false.
	 */
	public boolean canMoveControlPoint(Point2d pt, String imageName) {
		boolean result = false;

		Integer myIndex = getControlVertexIndex(pt, imageName);
		if ( myIndex != null ) {
			// the image corners and the points after them cannot be moved
			// of the control frame points, only its corners can be moved
			result = (myIndex.intValue() < Landmark68constants.NB_POINTS_LANDMARK_80);
			if ( result )
				result = ((myIndex.intValue() < Landmark68constants.NB_POINTS_LANDMARK_68)
							|| isAnyOfTheControlFrameCorners(myIndex));
		}

		return result;
	}

	/**
	 * Each candidate goes to the creator's nearest-empty search with the image bounds and an index
	 * predicate that holds when either index is missing or is the moved one. The point found is
	 * stored at the vertex's index as a VertexModel built with the same bounds.
	 */
	protected Point2d moveControlPointInternal(String imageName, Integer index, Point2d newPoint)
	{
		UnaryOperator<Point2d> limiter
				= pt -> getControl88meshCreator()
							.getNearestEmptyPointRespectingThePreviousOne(pt, (ind) -> (index == null) || (ind == null) || (index == ind),
																			getBounds(imageName), imageName,
																			getControlMeshVerticesMap());

		Point2d result = limiter.apply(newPoint);

		getControlMeshVerticesMap().set(imageName, index, buildVertexModel(result, getBounds(imageName)));

		return result;
	}

	protected VertexModel buildVertexModel(Point2d pt, GeometricRectangle bounds)
	{
		return VertexModel.build(pt, bounds);
	}

	protected boolean hasToRecalculateControlPoints(int index)
	{
		return isAnyOfTheControlFrameCorners(Integer.valueOf(index));
	}


	/**
	 * Only a frame corner triggers the recalculation of every control frame point of this image;
	 * moves at other indices leave the rest of the mesh as it was.
	 */
	protected void updateAutoCalculableControlPointsIfNecessary(String imageName, int index)
	{
		if ( hasToRecalculateControlPoints(index) )
			getControl88meshCreator().
						recalculateAllControlFramePoints(imageName,
								getControlMeshVerticesMap());
	}

	/**
	 * False when the point holds no control vertex of the image.
	 */
	public boolean isAnyOfTheControlFrameCorners(String imageName, Point2d originalPt) {
		boolean result = false;
		Integer index = getControlVertexIndex(originalPt, imageName);

		if ( index != null)
			result = isAnyOfTheControlFrameCorners(index);

		return result;
	}

	/**
	 * Returns null and changes nothing when no vertex of this image sits at originalPt; the moved
	 * vertex is stored before the frame recalculation, so that recalculation sees the new corner.
	 */
	public Point2d moveControlPoint(String imageName, Point2d originalPt, Point2d newPt)
	{
		Point2d result = null;
		Integer index = getControlVertexIndex(originalPt, imageName);

		if ( index != null )
		{
			result = moveControlPointInternal(imageName, index, newPt);

			updateAutoCalculableControlPointsIfNecessary(imageName, index);
		}

		return result;
	}

	/**
	 * Walks the indices upward from 0 and stops at the first index with no entry or no vertex for
	 * this image. With entries 0 to 87 present the list has 88 items, while a gap at index 5
	 * yields items 0 to 4 only; the result is null when the image has no mesh.
	 */
	public List<VertexModel> createVertexList(String imageName)
	{
		List<VertexModel> result = null;
		if ( getControlMeshVerticesMap().mapExists(imageName) )
		{
			Map<Integer, DynamicMultimapVertexWithIndex> myMap = getControlMeshVerticesMap().getMapByName(IndexedVerticesMap.MAP_BY_INDEX, Integer.class);

			result = new ArrayList<VertexModel>();
			DynamicMultimapVertexWithIndex multiVertex;
			VertexModel vertex;
			int index = 0;
			do
			{
				multiVertex = myMap.get(index ++);
				if ( multiVertex != null )
				{
					vertex = multiVertex.get(imageName);
					if ( vertex != null )
						result.add(vertex);
					else
						break;
				}
				else
					break;
			}
			while ( true );
		}

		return result;
	}

	public List<FaceDetectionMeshData> getAllFacesFromFileName(String imageFileName)
	{
		return getIfNotNull(getImageFaceDetectionPersistenceModel(imageFileName),
										ImageFaceDetectionPersistenceModel::getDetectedFaceMeshes);
	}

	/**
	 * Chains the lookups from the context to its face detection file model, then to its per-file
	 * map, then to the entry for imageFileName.
	 */
	public ImageFaceDetectionPersistenceModel getImageFaceDetectionPersistenceModel(String imageFileName)
	{
		return getIfNotNull(getIfNotNull(getIfNotNull(getAppliCtx(), MorphingEditorApplicationContext::getFaceDetectionWholeFileModel),
										FaceDetectionWholeFileModel::getImageFaceDetectionPersistenceModelMap),
										map -> map.get(imageFileName));
	}

	/**
	 * 0 while no project model or no image list is there.
	 */
	public int getNumImages()
	{
		Integer result = getIfNotNull(getIfNotNull(getMorphingProjectWholeFileModel(),
								MorphingProjectWholeFileModel::getImagesListWrapper),
										(ConcurrentListWrapper b) -> b.size());
		return (result == null) ? 0 : result;
	}

	/**
	 * Collects the edited positions of the first NB_POINTS_LANDMARK_68 indices of this image as a
	 * new face detection; each of those indices needs a vertex for the image.
	 */
	protected FaceDetection createModifiedParticularFaceDetection(String imageName)
	{
		FaceDetection result = new FaceDetection();

		for ( int ii=0; ii<Landmark68constants.NB_POINTS_LANDMARK_68; ii++ )
		{
			Point2d pt = getControlMeshVerticesMap().get(ii).get(imageName).getPoint();
			result.addPoint(pt.createCopy());
		}

		return result;
	}

	/**
	 * Rebuilds the control frame around the landmarks as currently edited rather than as detected,
	 * passing maxFactor and 30.0 to the frame builder. It then applies the new frame to this
	 * image's vertices in the map; the image must exist in the project model.
	 */
	public void resetDetectedFaceMeshFrame(String imageName, double maxFactor)
	{
		MorphingImageModel imageModel = getImageModel(imageName);
		FaceDetection modifiedParticularFaceDetection = createModifiedParticularFaceDetection(imageName);
		FaceDetectionFrame frame = getControl88meshCreator().getFaceDetectionFrameWithAngleCorrection(modifiedParticularFaceDetection, imageModel.getBounds(),
																					maxFactor, 30.0);

		getControl88meshCreator().applyNewFrame(getControlMeshVerticesMap(), imageName, imageModel.getBounds(), frame);
	}
}
