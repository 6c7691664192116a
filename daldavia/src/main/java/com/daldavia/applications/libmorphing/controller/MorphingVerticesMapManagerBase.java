/*
 * Keeps several morphing images in point-to-point correspondence: a Delaunay triangulation is
 * built on the master image, and each master vertex is tied to one vertex per image through a
 * multimap element keyed by image name. View events such as approach, insert, move, delete and
 * their control-mesh variants enter through processNewPoint. It updates the triangulation through
 * the Delaunay controller, the shared vertices map and the vertex list kept by each image model.
 * Points move between images by finding a master triangle around them and mapping through the
 * matching triangle of the other image, or through normalized coordinates when counterparts are
 * missing. Face-landmark control points live in the control mesh manager and are copied across
 * images that show the same detected face. After construction, setImageModelList must be called
 * before image operations, because most methods read the image list.
 */
package com.daldavia.applications.libmorphing.controller;

import com.daldavia.applications.common.configuration.imp.InternationalizedStringConfImp;
import com.daldavia.applications.libmorphing.api.facedetector.constants.Landmark68constants;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetection;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.helpers.MorphingHelper;
import com.daldavia.applications.libmorphing.language.LibMorphingInternationalTexts;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModel;
import com.daldavia.applications.libmorphing.model.images.color.ColorModel;
import com.daldavia.applications.libmorphing.model.images.color.types.MultiTriangle;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModelList;
import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.applications.libmorphing.model.images.vertex.map.MorphingVerticesMapMapEntryContext;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control.DynamicMultimapVertexWithIndex;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control.IndexedVerticesMap;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.normal.MorphingVerticesMap;
import com.daldavia.applications.libmorphing.mvc.DelaunayTriangulatorView;
import com.daldavia.applications.libmorphing.view.panels.evt.VertexEvent;
import com.daldavia.applications.libmorphing.view.panels.evt.VertexEventData;
import com.daldavia.applications.libmorphing.view.panels.evt.enums.VertexEventType;
import com.daldavia.delaunay.triangulation.quadedge.DelaunayQuadEdgeHelpers;
import com.daldavia.delaunay.triangulation.quadedge.DelaunaySubdivision;
import com.daldavia.general.ExecutionFunctions;
import com.daldavia.general.FileFunctions;
import com.daldavia.general.NullFunctions;
import com.daldavia.general.collection.functions.ListOperationFunctions;
import com.daldavia.general.collection.functions.ListStateContextBase;
import com.daldavia.general.dialogs.DialogsWrapper;
import com.daldavia.general.functional.interfaces.TriFunction;
import com.daldavia.general.list.ListWrapper;
import com.daldavia.general.map.multimap.dynamic.deductible.DeductibleDynamicMultiMapElementBase;
import com.daldavia.general.number.DoubleFunctions;
import com.daldavia.general.number.IntegerFunctions;
import com.daldavia.general.selectors.Nearest2DSelector;
import com.daldavia.general.xml.model.NameKeyWithFileNameModelBase;
import com.daldavia.generic.GenericFunctions;
import com.daldavia.libgeometry.algebra.helpers.GeometryHelper;
import com.daldavia.libgeometry.algebra.helpers.VectorFunctions;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;
import com.daldavia.libgeometry.types.factory.GeometryCommonFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PP is only passed through to the VertexEvent received by processNewPoint; nothing in this class
 * inspects it.
 */
public class MorphingVerticesMapManagerBase<PP>
                implements MorphingVerticesMapManager<PP> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MorphingVerticesMapManagerBase.class);

    /**
     * Label key given to createCustomInternationalString together with the number of dropped files
     * that could not be loaded.
     */
    public static final String CONF_COULD_NOT_CREATE_IMAGES = "COULD_NOT_CREATE_IMAGES";

    /**
     * Supplies the face-detection persistence map that getImageFaceDetectionPersistenceModel looks
     * up by file name, and is handed to the control mesh manager.
     */
    protected MorphingEditorApplicationContext appliCtx;
    /**
     * Stays null until setImageModelList, and most methods dereference it, so image operations
     * need it set first.
     */
    protected MorphingImageModelList _imageModelList;
    /**
     * Holds the triangulation of the master image only; every insertion, preview and reversion
     * goes through it in master coordinates.
     */
    protected DelaunayTriangulatorController _delaunayController;
    /**
     * Assigned in the constructor before init runs, because createVerticesMap reads it to name the
     * master entry.
     */
    protected String _masterImageName;
    /**
     * Null means no current image; getCurrentImageModelName lazily replaces null with the first
     * image's name.
     */
    protected String _currentImageName;
    /**
     * Finds, for an image name and a point or vertex, the multi-vertex element that holds the
     * corresponding vertex of every image.
     */
    protected MorphingVerticesMap _verticesMap;
    protected MorphingHelper _morphingHelper;
    protected GeometryHelper _geometryHelper;

    protected InternationalizedStringConfImp _internationalizedStringConf = null;

    /**
     * Position returned by the previous MOVING event; it stands in for the original vertex when a
     * later event of the same drag carries none, and becomes null after a move that found nothing.
     */
    protected Point2d _latestMovingPoint;
    /**
     * Multi-vertex taken out of the map when a master drag starts, held across preview events and
     * put back on confirmation; null between drags.
     */
    protected DeductibleDynamicMultiMapElementBase<VertexModel> _originalMasterMovedMultiVertex;

    protected ControlMeshManager controlMeshManager;

    /**
     * Set once initializeControlMeshMap has filled the control map, so later setImageModelList
     * calls do not fill it again.
     */
    protected boolean initialized;


    /**
     * Uses the singleton text, morphing and geometry helpers and runs init immediately.
     */
    public MorphingVerticesMapManagerBase(MorphingEditorApplicationContext appliCtx, String masterImageName) {
        this(appliCtx, masterImageName, LibMorphingInternationalTexts.instance(),
                        MorphingHelper.instance(), GeometryHelper.instance(), true);
    }

    protected MorphingVerticesMapManagerBase(MorphingEditorApplicationContext appliCtx, String masterImageName,
                    InternationalizedStringConfImp internationalizedStringConf,
                    MorphingHelper morphingHelper, GeometryHelper geometryHelper,
                    boolean init) {
        this.appliCtx = appliCtx;
        this._masterImageName = masterImageName;
        this._internationalizedStringConf = internationalizedStringConf;
        _morphingHelper = morphingHelper;
        _geometryHelper = geometryHelper;

        // A subclass can pass false and call init itself, since init calls overridable factory
        // methods that would otherwise run before the subclass's own fields are assigned.
        if(init)
            init();
    }

    /**
     * Creates the controller, the vertices map and the control mesh manager; no image list is set
     * here, so setImageModelList must follow before image operations.
     */
    protected void init() {
        _delaunayController = createDelaunayController();
        _verticesMap = createVerticesMap();
        controlMeshManager = createControlMeshManager();
    }

    protected boolean isInitialized() {
        return initialized;
    }

    protected void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    protected MorphingEditorApplicationContext getAppliCtx() {
        return appliCtx;
    }

    protected ControlMeshManager createControlMeshManager() {
        return new ControlMeshManager(getAppliCtx());
    }

    @Override
    public DelaunayTriangulatorController getDelaunayController() {
        return _delaunayController;
    }

    @Override
    public MorphingVerticesMap getVerticesMap() {
        return _verticesMap;
    }

    @Override
    public String getMasterImageName() {
        return _masterImageName;
    }

    @Override
    public MorphingImageModel getMasterImageModel() {
        return getImageModel(getMasterImageName());
    }

    /**
     * Does nothing while the master name has no model in the image list.
     */
    protected void updateMasterIsMaster(boolean isMaster) {
        MorphingImageModel masterImageModel = getMasterImageModel();
        if(masterImageModel != null)
            masterImageModel.setIsMaster(isMaster);
    }

    @Override
    public void setMasterImageName(String masterImageName) {
        // Nothing happens when the name is unchanged, including when both are null.
        if(!Objects.equals(masterImageName, _masterImageName))
        {
            // The master flag moves from the old master model to the new one; each call is skipped
            // when its name has no model in the list.
            updateMasterIsMaster(false);
            this._masterImageName = masterImageName;
            updateMasterIsMaster(true);
            MorphingImageModelList imageModelList = getImageModelList();
            // A missing entry for the new master means the map was not built from the current
            // lists, so the whole map is rebuilt from the images' parallel vertex lists.
            if(getVerticesMap().getMapByName(masterImageName, VertexModel.class) == null)
                updateVerticesMap(imageModelList, masterImageName, _verticesMap);

            getVerticesMap().setMasterName(masterImageName);
            getControlMeshManager().setMasterImageName(masterImageName);

            // The controller reports whether its master model really changed; only then is the
            // triangulation rebuilt and completed with multi-vertices.
            boolean masterHasChanged = getDelaunayController().setMasterImageModel(getMasterImageModel());
            if(masterHasChanged) {
                updateMaster();
            }
        }
    }

    /**
     * Null when there is no controller or no triangulation yet.
     */
    protected GeometricRectangle getTriangulationBounds() {
        return getIfNotNull(getIfNotNull(getDelaunayController(), DelaunayTriangulatorController::getTriangulation), DelaunaySubdivision::getBounds);
    }

    /**
     * Rebuilds the triangulation, then gives every returned point that has no master multi-vertex
     * a new one, built with null colours against the master bounds and appended to every image's
     * vertex list; the triangulation is then rebuilt a second time, after those additions.
     */
    protected void updateMaster() {
        List<Point2d> allVertices = recreateTriangulation();

        String masterName = getMasterImageName();

        GeometricRectangle bounds = getBounds(masterName);
        for(Point2d pt: allVertices) {
            boolean existed = getVerticesMap().get(masterName, pt) != null;
            if(!existed) {
                DeductibleDynamicMultiMapElementBase<VertexModel> multiVer = getVerticesMap().addNewElement(masterName, createVertexModel(pt, bounds, null));
                addMultiVertexToImageModels(multiVer);
            }
        }
        recreateTriangulation();
    }

    /**
     * Returns the frame vertices from createAndSetTriangulation followed by the non-frame vertices
     * from updateTriangles, as one list for updateMaster.
     */
    protected List<Point2d> recreateTriangulation() {
        List<Point2d> vertices = new ArrayList<>();
        Set<Point2d> frameVertices = getDelaunayController().createAndSetTriangulation();
        vertices.addAll(frameVertices);
        List<Point2d> allNonFrameVertices = getDelaunayController().updateTriangles();
        vertices.addAll(allNonFrameVertices);
        return vertices;
    }

    protected MorphingVerticesMap createVerticesMap() {
        return new MorphingVerticesMap(getMasterImageName());
    }

    protected DelaunayTriangulatorController createDelaunayController() {
        return new DelaunayTriangulatorController();
    }

    /**
     * Empties the controller, every image's vertex list and the map, then updateMaster rebuilds
     * the triangulation and creates multi-vertices for whatever points the fresh triangulation
     * returns.
     */
    @Override
    public void clearTriangulation() {
        _delaunayController.clearEverything();

        for(MorphingImageModel imageModel: getImageModelList().getList()) {
            imageModel.getVertices().clear();
        }
        getVerticesMap().clear();
        updateMaster();
    }

    /**
     * Null for a name with no model in the list.
     */
    @Override
    public GeometricRectangle getBounds(String imageName) {
        MorphingImageModel im = getImageModel(imageName);
        return ((im == null) ? null : im.getBounds());
    }

    /**
     * Only the order of the list changes; the vertices map is keyed by image name, so it needs no
     * update.
     */
    @Override
    public synchronized void relocateImages(List<MorphingImageModel> resultingList) {
        getImageModelList().replace(resultingList);
    }

    @Override
    public synchronized void deleteImages(int[] indicesToBeDeleted, List<MorphingImageModel> resultingList) {
        // The selection is removed from a copy first, so a refused deletion leaves the real list
        // as it was.
        List<MorphingImageModel> imageListCopy = getImageModelList().getListCopy();

        List<MorphingImageModel> deletedImages = ListOperationFunctions.instance().getListOfSelectedRecordsRemovingThem(imageListCopy, indicesToBeDeleted);

        // The master is refused before any change, because the triangulation and all point mapping
        // are expressed in master coordinates.
        if(containsMaster(deletedImages))
            throw new RuntimeException("Cannot erase master image: " + getMasterImageName() + " change or unselect master image before asking to erase selection.");

        // The caller's expected result must pass checkContentsEquals against the copy; otherwise a
        // RuntimeException is thrown before anything is committed.
        checkContentsEquals(imageListCopy, resultingList);
        getImageModelList().replace(imageListCopy);

        // Each deleted image also leaves the vertices map and the control mesh manager.
        for(MorphingImageModel mim: deletedImages) {
            String imageName = mim.getName();
            removeImageModel(imageName);
        }
    }

    /**
     * If the removed image is the current one, the current image becomes the master first, so the
     * current name never points at the removed image.
     */
    protected void removeImageModel(String imageName) {
        if(Objects.equals(imageName, getCurrentImageModelName()))
            setCurrentImageName(getMasterImageName());
        getVerticesMap().removeEntryByName(imageName);
        getControlMeshManager().removeImage(imageName);
        getImageModelList().remove(getImageModel(imageName));
    }

    @Override
    public ControlMeshManager getControlMeshManager() {
        return controlMeshManager;
    }

    protected boolean containsMaster(List<MorphingImageModel> imageList) {
        return imageList.stream().anyMatch(this::isMaster);
    }

    protected boolean isMaster(MorphingImageModel mim) {
        return mim.getName().equals(getMasterImageName());
    }

    /**
     * Throws "Concurrent modification" when ListOperationFunctions reports that the two lists
     * differ in content.
     */
    protected <RR> void checkContentsEquals(List<RR> list1, List<RR> list2) {
        if (!ListOperationFunctions.instance().checkContentsEquals(list1, list2))
            throw new RuntimeException("Concurrent modification");
    }

    @Override
    public int getImageIndex(String imageName) {
        return getImageIndex(getImageModel(imageName));
    }

    @Override
    public int getImageIndex(MorphingImageModel imageModel) {
        // Gives -1 when the model, or null from an unknown name, is not in the list.
        return getImageModelList().getList().indexOf(imageModel);
    }

    @Override
    public MorphingImageModel getImageModel(int index) {
        return getImageModelList().getList().get(index);
    }

    /**
     * Registers the new image's map entry first, so the multi-vertex of each master vertex can be
     * asked for the new name's counterpart; those counterparts fill the image's vertex list in
     * master order before the model joins the list. When a master name is set, its model must
     * already be in the list.
     */
    @Override
    public synchronized void addImageModel(int index, MorphingImageModel imageModel) {
        MorphingVerticesMap verticesMap = getVerticesMap();
        addMapByName(imageModel, verticesMap);

        String masterImageName = getMasterImageName();

        if (masterImageName != null) {
            for(VertexModel vm: getImageModel(masterImageName).getVertices()) {
                imageModel.addVertex(verticesMap.get(masterImageName, vm).get(imageModel.getName()));
            }
        }
        getImageModelList().add(index, imageModel);
    }

    /**
     * Linear search returning the first model with that name, or null.
     */
    @Override
    public MorphingImageModel getImageModel(String imageName) {
        return getImageModelList().getList().stream()
                .filter(im -> Objects.equals(im.getName(), imageName))
                .findFirst().orElse(null);
    }

    @Override
    public MultiTriangle getMultiTriangle(Point2d pt, String imageName) {
        return getMultiTriangle(pt, getImageModel(imageName));
    }

    /**
     * Drag of a vertex on a non-master image; only that image's vertex moves, and the
     * triangulation, which lives on the master, is not touched.
     */
    protected Point2d moveImageVertexNoMaster(DelaunayTriangulatorView view, VertexEventData evtData) {
        Point2d originalVertex = getOriginalVertex(evtData);
        boolean confirmed = evtData.isConfirmed();
        // On confirmation the drag ends at the last position reached, which getOriginalVertex
        // supplies; otherwise the event's current point is the target.
        Point2d pt = (confirmed ? originalVertex : evtData.getVertex());
        String imageName = evtData.getImageName();
        Point2d result = null;

        // The multi-vertex is taken out under the old position and put back after its point
        // changes, because the map finds vertices by image name and point; changing the point in
        // place would leave the element under its old position.
        DeductibleDynamicMultiMapElementBase<VertexModel> multimapVertex =
                                        getVerticesMap().remove(imageName, originalVertex);

        if(multimapVertex != null) {
            VertexModel vm = multimapVertex.get(imageName);
            // The target is rounded, kept inside the image bounds and moved off any other vertex
            // of the image, working on a copy of pt.
            result = fixMappedPointToBeUniqueAndInsideBounds(pt.createCopy(), imageName);
            vm.setPoint(result);
            vm.setNormalizedPoint(toNormalized(result, getBounds(imageName)));
            getVerticesMap().put(multimapVertex);
            // While dragging, the view shows the new position; confirmation clears the in-progress
            // marker.
            if(!confirmed)
                view.setPointInProgress(imageName, result);
            else
                view.setPointInProgress(imageName, null);
        }
        else {
            LOGGER.warn("Vertex ({}) attempted to erase not found for image: {}", pt, imageName);
        }
        return result;
    }

    /**
     * Drag of a master vertex. The dragged point must be re-triangulated, so it is taken out once
     * at the start, previewed at each event and inserted for good on confirmation, keeping its
     * original multi-vertex so the other images keep their counterparts.
     */
    protected Point2d moveImageVertexMaster(DelaunayTriangulatorView view, VertexEventData evtData) {
        // Only the first event of a drag carries an original vertex; later events fall back to
        // _latestMovingPoint.
        boolean isStart = evtData.getOriginalVertex() != null;
        boolean confirmed = evtData.isConfirmed();
        Point2d originalVertex = getOriginalVertex(evtData);
        Point2d pt = (confirmed ? originalVertex : evtData.getVertex());
        String imageName = getMasterImageName();
        Point2d result = null;

        // At the start the dragged multi-vertex leaves the map, every image's vertex list and the
        // triangulation, so previews insert into a triangulation without the old position.
        if(isStart)
            _originalMasterMovedMultiVertex = getVerticesMap().remove(imageName, originalVertex);

        if(_originalMasterMovedMultiVertex != null) {
            if(isStart) {
                removeMultiVertex(_originalMasterMovedMultiVertex);
                updateMaster();
            }

            MorphingImageModel masterImageModel = getMasterImageModel();

            result = fixMappedPointToBeUniqueAndInsideBounds(pt, getMasterImageName());

            // Added vertices are collected only on confirmation; a preview passes null.
            List<Point2d> addedVertices = (confirmed) ? new ArrayList<>() : null;
            // The preview insertion keeps its reversion data so a later step can undo it.
            getDelaunayController().processNewPointNotClearingReversion(result, confirmed, addedVertices);
            if(confirmed) {
                // The tentative insertion is undone here; the point is inserted for good by
                // processNewPoint below, after its multi-vertex is back in the map.
                getDelaunayController().revertLastInsertion();
                if(addedVertices.size() != 1)
                    LOGGER.warn("added {} vertices. Expected to add just one", addedVertices.size());

                for(Point2d masterPt: addedVertices) {
                    // Only the added point equal to the dropped position takes back the original
                    // multi-vertex, with its master vertex moved there; any other added point gets
                    // no multi-vertex here, which the warning above reports.
                    if(Objects.equals(masterPt, result)) {
                        DeductibleDynamicMultiMapElementBase<VertexModel> multiVertex = _originalMasterMovedMultiVertex;
                        VertexModel vm = multiVertex.get(imageName);
                        vm.setPoint(result);
                        vm.setNormalizedPoint(toNormalized(result, getBounds(imageName)));
                        getVerticesMap().put(multiVertex);
                        addMultiVertexToImageModels(multiVertex);
                    }
                }

                getDelaunayController().processNewPoint(result, confirmed, null);

                view.setPointInProgress(imageName, null);
                view.setClosestPoint(imageName, null);
                // Cleared so that a new drag has to start with an event carrying its original
                // vertex.
                _originalMasterMovedMultiVertex = null;
            }
            else {
                view.setPointInProgress(imageName, result);
            }
        }
        else {
            // Reached when the start event found no vertex at the original position, or when a
            // later event comes with no drag in progress; the result stays null.
            LOGGER.warn("Vertex ({}) attempted to erase not found for master image: {}", pt, imageName);
        }

        return result;
    }

    protected void approachingPoint(DelaunayTriangulatorView view, String imageName, Point2d pt) {
        view.setClosestPoint(imageName, pt);
    }

    protected void pointInProgress(DelaunayTriangulatorView view, String imageName, Point2d pt) {
        view.setPointInProgress(imageName, pt);
    }

    protected Point2d getOriginalVertex(VertexEventData evtData, Point2d myDefault) {
        Point2d result = evtData.getOriginalVertex();
        if(result == null)
            result = myDefault;
        return result;
    }

    protected Point2d getOriginalVertex(VertexEventData evtData) {
        return getOriginalVertex(evtData, _latestMovingPoint);
    }

    /**
     * Master and non-master images are told apart by the model's master flag; the returned
     * position is remembered for the next MOVING event of the drag.
     */
    protected void movingPoint(DelaunayTriangulatorView view, VertexEventData evtData) {
        Point2d pt;
        String imageName = evtData.getImageName();
        if(getImageModel(imageName).isMaster())
            pt = moveImageVertexMaster(view, evtData);
        else
            pt = moveImageVertexNoMaster(view, evtData);

        _latestMovingPoint = pt;
    }

    /**
     * A point that is a vertex of the image removes its multi-vertex from all images and rebuilds
     * the triangulation; otherwise an unconfirmed event sends a null point to the controller and a
     * confirmed one does nothing.
     */
    protected void deletePoint(VertexEventData evtData) {
        String imageName = evtData.getImageName();
        Point2d pt = evtData.getVertex();
        DeductibleDynamicMultiMapElementBase<VertexModel> multiVertex = getVerticesMap().get(imageName, pt);

        if (multiVertex == null) {
            boolean confirmed = evtData.isConfirmed();

            if(!confirmed)
                getDelaunayController().processNewPoint(null, confirmed, null);
        }
        else {
            removeMultiVertex(multiVertex);
            updateMaster();
        }
    }

    /**
     * False when there is no controller or no triangulation yet.
     */
    protected boolean canRevert() {
        return getIfNotNullOrElse(getIfNotNull(getDelaunayController(), DelaunayTriangulatorController::getTriangulation), DelaunaySubdivision::canRevert, false);
    }

    /**
     * Any pending preview insertion is undone first, so each preview replaces the previous one
     * instead of piling up; the event point is then mapped from its own image into master
     * coordinates and inserted.
     */
    protected void insertPoint(DelaunayTriangulatorView view, VertexEventData evtData) {
        MorphingImageModel masterImageModel = getMasterImageModel();

        Point2d pt = evtData.getVertex();
        boolean confirmed = evtData.isConfirmed();
        String imageName = evtData.getImageName();

        if (canRevert()) {
            getDelaunayController().revertLastInsertion();
        }

        Point2d masterPoint = toMaster(pt, getImageModel(imageName));
        insertMasterPointToTriangulation(masterImageModel, confirmed, masterPoint);

        if (confirmed)
            view.setPointInProgress(imageName, null);
    }

    /**
     * An unconfirmed point stays in the triangulation as a revertible preview. On confirmation the
     * tentative insertion lists every vertex it adds, possibly more than one; it is undone, each
     * added point gets a master multi-vertex appended to every image, and only then is the point
     * inserted for good.
     */
    private void insertMasterPointToTriangulation(MorphingImageModel masterImageModel, boolean confirmed, Point2d masterPoint) {
        masterPoint = fixMappedPointToBeUniqueAndInsideBounds(masterPoint, getMasterImageName());

        List<Point2d> addedVertices = (confirmed) ? new ArrayList<>() : null;
        getDelaunayController().processNewPointNotClearingReversion(masterPoint, confirmed, addedVertices);
        if (confirmed) {
            getDelaunayController().revertLastInsertion();
            for (Point2d masterPt : addedVertices) {
                DeductibleDynamicMultiMapElementBase<VertexModel> multiVertex = getVerticesMap().addNewElement(getMasterImageName(), createVertexModel(masterPt, masterImageModel.getBounds(), null));
                addMultiVertexToImageModels(multiVertex);
            }
            getDelaunayController().processNewPoint(masterPoint, confirmed, null);
        }
    }

    /**
     * Routes each view event by type; INSERT and any type not listed fall into the last branch.
     * Every event ends with a repaint and makes the event's image the current one.
     */
    @Override
    public void processNewPoint(DelaunayTriangulatorView view, VertexEvent<PP> vertexEvent) {
        MorphingImageModel masterImageModel = getMasterImageModel();

        VertexEventData evtData = vertexEvent.getEventData();
        Point2d pt = evtData.getVertex();
        boolean confirmed = evtData.isConfirmed();
        String imageName = evtData.getImageName();
        VertexEventType type = evtData.getType();

        if (type == VertexEventType.APPROACHING) {
            approachingPoint(view, imageName, pt);
        } else if (type == VertexEventType.DELETE) {
            deletePoint(evtData);
        } else if (type == VertexEventType.MOVING) {
            movingPoint(view, evtData);
        } else if (type == VertexEventType.CONTROL_MESH_VERTEX_APPROACHING) {
            getControlMeshManager().controlMeshApproachingPoint(view, imageName, pt);
        } else if (type == VertexEventType.CONTROL_MESH_VERTEX_MOVING) {
            // The control mesh manager moves the control point; until confirmation the moved point
            // is shown as approached, and on confirmation the change is written to the detection
            // and to the other images of the same face.
            Point2d movedPoint = getControlMeshManager().controlMeshMovingPoint(view, evtData);
            if(!evtData.isConfirmed())
                getControlMeshManager().controlMeshApproachingPoint(view, imageName, movedPoint);
            else
                modifyAllControlPoints(imageName, movedPoint);
        } else {
            // Looked up with the raw point, before rounding; an event on an existing vertex skips
            // the preview, the insertion and updateTriangulation.
            DeductibleDynamicMultiMapElementBase<VertexModel> multiVertex = getVerticesMap().get(imageName, pt);
            pt = round(pt);
            if (multiVertex == null) {
                if (!confirmed)
                    pointInProgress(view, imageName, pt);

                if(type == VertexEventType.INSERT)
                    insertPoint(view, evtData);

                // Runs for any event in this branch that is not on an existing vertex, whether or
                // not a point was inserted.
                view.updateTriangulation(imageName, null, false, null);
            }
        }

        view.repaint();

        setCurrentImageName(imageName);
    }

    /**
     * Only indices below 68 can be updated, and only when the originally detected point at that
     * index exists and lies inside the image bounds.
     */
    protected boolean hasToUpdateMovedControlPoint(MorphingImageModel imageModel, int index) {
        boolean result = false;

        if (index < Landmark68constants.NB_POINTS_LANDMARK_68) {
            FaceDetectionMeshData faceDetectionMeshData = getFaceDetectionMeshData(imageModel);
            Point2d idealMeshPoint = null;
            // Eligibility is judged on the originally detected point, not on the modified one.
            if(faceDetectionMeshData != null)
                idealMeshPoint = faceDetectionMeshData.getOriginalFaceDetection().getPoints().get(index);
            else
                LOGGER.warn("faceDetectionMeshData not found");

            result = (idealMeshPoint != null) && imageModel.getBounds().isInside(idealMeshPoint);
        }
        return result;
    }

    /**
     * The control multi-vertex found under the moved point gives the landmark index; an index that
     * fails hasToUpdateMovedControlPoint changes nothing.
     */
    protected void modifyAllControlPoints(String imageName, Point2d movedPoint) {
        MorphingImageModel imageModel = getImageModel(imageName);
        DynamicMultimapVertexWithIndex multiVertex = getControlMeshManager().getControlMultiVertex(movedPoint, imageName);
        Integer index = multiVertex.getIndex();

        if(hasToUpdateMovedControlPoint(imageModel, index)) {
            updateIdealModifiedControlMeshPoint(imageModel, index, movedPoint);

            updateAllImagesControlPoint(imageModel, multiVertex, movedPoint);
        }
    }

    /**
     * A face index below zero means the image has no selected face; otherwise it picks one mesh
     * among those detected in the image's file. Null when either the persistence model or its mesh
     * list is missing.
     */
    protected FaceDetectionMeshData getFaceDetectionMeshData(MorphingImageModel imageModel) {
        FaceDetectionMeshData result = null;

        ImageFaceDetectionPersistenceModel imageFaceDetectionPersistenceModel =
                        getImageFaceDetectionPersistenceModel(imageModel);
        int imageFaceDetectionIndex;

        if ((imageFaceDetectionPersistenceModel != null) &&
                        ((imageFaceDetectionIndex = imageModel.getImageFaceDetectionIndex()) > -1)) {
            result = getIfNotNull(getIfNotNull(imageFaceDetectionPersistenceModel,
                    ImageFaceDetectionPersistenceModel::getDetectedFaceMeshes),
                    faceDetectionMeshDataList -> faceDetectionMeshDataList.get(imageFaceDetectionIndex) );
        }
        return result;
    }

    /**
     * Looks the persistence model up by file name in the application context's map; null for a
     * null image, a missing map or a file with no entry.
     */
    public ImageFaceDetectionPersistenceModel getImageFaceDetectionPersistenceModel(MorphingImageModel imageModel) {
        ImageFaceDetectionPersistenceModel result = null;
        if(imageModel != null) {
            result = getIfNotNull(getAppliCtx().getImageFaceDetectionPersistenceModelMap(),
                    imageFaceDetectionPersistenceModelMap -> imageFaceDetectionPersistenceModelMap.get(imageModel.getFileName()));
        }
        return result;
    }

    /**
     * A copy is stored, so later changes to movedPoint do not reach the stored detection.
     */
    protected void updateIdealModifiedControlMeshPoint(MorphingImageModel imageModel, int index, Point2d movedPoint) {
        FaceDetectionMeshData faceDetectionMeshData = getFaceDetectionMeshData(imageModel);

        if(faceDetectionMeshData != null) {
            faceDetectionMeshData.getModifiedFaceDetection().getPoints().set(index, movedPoint.createCopy());
        }
        else
            LOGGER.warn("faceDetectionMeshData was null");
    }

    protected FileFunctions getFileFunctions() {
        return FileFunctions.instance();
    }

    protected boolean areTheSame(String fileName1, String fileName2) {
        return getFileFunctions().areTheSame(fileName1, fileName2);
    }

    /**
     * Two models show the same face when their file names pass FileFunctions.areTheSame and their
     * detection indices are equal.
     */
    protected boolean areTheSameFace(MorphingImageModel imageModel1, MorphingImageModel imageModel2) {
        return (areTheSame(imageModel1.getFileName(), imageModel2.getFileName()) &&
                (Objects.equals(imageModel1.getImageFaceDetectionIndex(), imageModel2.getImageFaceDetectionIndex())));
    }

    /**
     * Copies the moved point to the other images of the multi-vertex that show the same face and
     * accept this index, building each vertex against that image's own bounds; the moved image is
     * skipped by identity.
     */
    protected void updateAllImagesControlPoint(MorphingImageModel imageModel, DynamicMultimapVertexWithIndex multiVertex,
            Point2d movedPoint) {
        for(String imageName1: multiVertex.keySet()) {
            MorphingImageModel imageModel1 = getImageModel(imageName1);
            if((imageModel1 != imageModel) &&
                    areTheSameFace(imageModel, imageModel1) &&
                        hasToUpdateMovedControlPoint(imageModel1, multiVertex.getIndex())) {
                getControlMeshManager().getControlMeshVerticesMap()
                        .set(imageModel1.getName(), multiVertex.getIndex(), buildVertexModel(movedPoint, imageModel1.getBounds()));
            }
        }
    }

    protected VertexModel buildVertexModel(Point2d pt, GeometricRectangle bounds) {
        return VertexModel.build(pt, bounds);
    }

    /**
     * Same propagation by landmark index, over every name in the control map; unlike the other
     * overload it also rewrites imageModel itself and skips names that have no model.
     */
    protected void updateAllImagesControlPoint(MorphingImageModel imageModel, int index, Point2d movedPoint) {
        for(String imageName1: getControlMeshManager().getControlMeshVerticesMap().getNames()) {
            MorphingImageModel imageModel1 = getImageModel(imageName1);
            if((imageModel1 != null) &&
                    areTheSameFace(imageModel, imageModel1) &&
                        hasToUpdateMovedControlPoint(imageModel1, index)) {
                getControlMeshManager().getControlMeshVerticesMap().set(imageModel1.getName(), index, buildVertexModel(movedPoint, imageModel1.getBounds()));
            }
        }
    }

    /**
     * Removes the element from the map first, then its counterpart from each image's list; a
     * failure on one image is logged and the rest still proceed.
     */
    protected void removeMultiVertex(DeductibleDynamicMultiMapElementBase<VertexModel> multiVertex) {
        if (multiVertex == null)
            LOGGER.warn("Trying to remove null multivertex");
        else {
            MorphingVerticesMap verticesMap = getVerticesMap();
            verticesMap.remove(multiVertex);
            for (MorphingImageModel imageModel : getImageModelList().getList()) {
                String imageName = imageModel.getName();
                VertexModel vm = multiVertex.get(imageName);
                if(!imageModel.removeVertexModel(vm))
                    LOGGER.warn("Could not erase vertex: {} from image: {}", vm, imageName);
            }
        }
    }

    /**
     * Appends each counterpart at the end of its image's list, so counterparts share the same
     * position in every list, which updateVerticesMap relies on.
     */
    protected void addMultiVertexToImageModels(DeductibleDynamicMultiMapElementBase<VertexModel> multiVertex) {
        if (multiVertex == null)
            LOGGER.warn("Trying to insert null multivertex");
        else {
            for (MorphingImageModel imageModel : getImageModelList().getList()) {
                imageModel.addVertex(multiVertex.get(imageModel.getName()));
            }
        }
    }

    /**
     * Delegates to the morphing helper to get integer coordinates; every stored vertex position
     * passes through here.
     */
    protected Point2d round(Point2d pt) {
        return getMorphingHelper().toIntCoordinates(pt);
    }

    @Override
    public void setCurrentImageName(String _currentImageName) {
        this._currentImageName = _currentImageName;
    }

    protected MorphingImageModel getImageByIndex(int index) {
        return getImageModelList().get(index);
    }

    protected String getImageName(MorphingImageModel mim) {
        return ((mim != null) ? mim.getName() : null);
    }

    @Override
    public void setCurrentImageIndex(int index) {
        setCurrentImageName(getImageName(getImageByIndex(index)));
    }

    protected MorphingImageModel createImageModel() {
        return new MorphingImageModel();
    }

    protected MorphingImageModel createImageModel(String name, String imageFileName, GeometricRectangle bounds) {
        MorphingImageModel imageModel = createImageModel();
        imageModel.setName(name);
        imageModel.setBounds(bounds);
        imageModel.setFileName(imageFileName);
        return imageModel;
    }

    protected VertexModel createVertexModel(Point2d pt, GeometricRectangle bounds, AtomicReference<ListWrapper<ColorModel>> colors) {
        return getMorphingHelper().createVertexModel(pt, bounds, colors);
    }

    /**
     * Builds the model and inserts it at index through addImageModel, which fills its vertices
     * from the master's multi-vertices.
     */
    protected MorphingImageModel newImageModel(String name, String imageFileName, GeometricRectangle bounds, int index) {
        MorphingImageModel result = createImageModel(name, imageFileName, bounds);
        addImageModel(index, result);
        return result;
    }
    /**
     * @return the _imageModelList
     */
    @Override
    public MorphingImageModelList getImageModelList() {
        return _imageModelList;
    }

    /**
     * @param _imageModelList the _imageModelList to set
     */
    @Override
    public void setImageModelList(MorphingImageModelList _imageModelList, String masterImageName) {
        // The list is assigned first because both following calls read it; the control map is
        // filled once, then the master is set, which does nothing when the name equals the current
        // master.
        this._imageModelList = _imageModelList;

        initializeControlMeshMap();

        setMasterImageName(masterImageName);
    }

    /**
     * Runs once. The control map may hold at most one name at this point. For each image with
     * control points, eligible indices take the modified detection point and the rest keep the
     * image's own point. An image whose detection is not stored keeps its own points.
     */
    protected void initializeControlMeshMap() {
        if(!isInitialized()) {
            IndexedVerticesMap controlMeshVerticesMap = getControlMeshManager().getControlMeshVerticesMap();
            if(controlMeshVerticesMap.getNames().size() > 1)
                throw new RuntimeException("initializing, bug control mesh vertices map is not empty");

            for(MorphingImageModel imageModel: getImageModelList().getList()) {
                List<Point2d> controlPoints = imageModel.getFaceDetection88Points();
                if (!controlPoints.isEmpty()) {
                    String imageName = imageModel.getName();
                    controlMeshVerticesMap.addMapByName(imageName);

                    FaceDetectionMeshData faceDetectionMeshData = getFaceDetectionMeshData(imageModel);
                    // The image's detection is reset to the original stored one whenever stored
                    // mesh data exists.
                    if (faceDetectionMeshData != null)
                        imageModel.setFaceDetection(faceDetectionMeshData.getOriginalFaceDetection());

                    int index = 0;
                    for(Point2d pt: controlPoints) {
                        // This check is true only when getFaceDetectionMeshData returned non-null,
                        // so the modified detection can be read here; other indices keep the
                        // image's own point.
                        if (hasToUpdateMovedControlPoint(imageModel, index)) {
                            Point2d pt1 = faceDetectionMeshData.getModifiedFaceDetection().getPoints().get(index);
                            controlMeshVerticesMap.set(imageName, index, buildVertexModel(pt1, imageModel.getBounds()));
                        }
                        else
                            controlMeshVerticesMap.set(imageName, index, buildVertexModel(pt, imageModel.getBounds()));

                        index++;
                    }
                }
            }
            setInitialized(true);
        }
    }

    /**
     * Rebuilds the map from the images' vertex lists read in parallel: position i of every list
     * forms one multi-vertex. With two images of three vertices each, three multi-vertices are
     * built; lists of unequal length make createVerticesMultimapElement throw.
     */
    protected void updateVerticesMap(MorphingImageModelList imageModelList, String masterImageName, MorphingVerticesMap verticesMap) {
        List<ListIterator<VertexModel>> iterators = new ArrayList<>();
        verticesMap.clearAll();

        for(MorphingImageModel mim: imageModelList.getList()) {
            iterators.add(mim.getVertices().listIterator());
            addMapByName(mim, verticesMap);
        }
        // The master name is set only after every image has its entry.
        verticesMap.setMasterName(masterImageName);

        DeductibleDynamicMultiMapElementBase<VertexModel> element;
        // Each round takes the next vertex of every list; a null element means all lists ended
        // together.
        do {
            element = createVerticesMultimapElement(imageModelList, iterators);
            if (element != null) {
                insertMultiVertex(imageModelList, iterators, verticesMap, element);
            }
        } while(element != null);
    }

    /**
     * The iterators and the image list must be in the same order, as updateVerticesMap builds both
     * from getList.
     */
    protected void insertMultiVertex(MorphingImageModelList imageModelList, List<ListIterator<VertexModel>> iterators, MorphingVerticesMap verticesMap, DeductibleDynamicMultiMapElementBase<VertexModel> multiVertex) {
        Iterator<ListIterator<VertexModel>> itit = iterators.iterator();

        for(MorphingImageModel imageModel: imageModelList.getList()) {
            ListIterator<VertexModel> it = itit.next();
            String imageName = imageModel.getName();
            VertexModel vm = multiVertex.get(imageName);

            // Checking against the map as filled so far moves a vertex whose position is already
            // taken in that image to a nearby free point, so two vertices of one image never end
            // up on the same point.
            Point2d suitablePt = getDefaultNearestSuitable(verticesMap, imageModel, vm.getPoint());

            if (!Objects.equals(vm.getPoint(), suitablePt)) {
                vm = createVertexModel(suitablePt, imageModel.getBounds(), null);
                // set replaces the vertex that this iterator last returned in
                // createVerticesMultimapElement, keeping the image's list in step with the
                // multi-vertex.
                it.set(vm);
                multiVertex.put(imageName, vm);
            }
        }

        verticesMap.put(multiVertex);
    }

    protected void addMapByName(MorphingImageModel mim, MorphingVerticesMap verticesMap) {
        // The entry context carries the translators the map uses for this image.
        verticesMap.addMapByName(mim.getName(), createVerticesMapElementContext(verticesMap, mim));
    }

    /**
     * Builds the per-image entry context with three translators bound to mim: a direct one from
     * master through the control mesh or normalized coordinates, a triangle-based one from master,
     * and one back to master. Because they capture mim, they see later changes to its bounds.
     */
    protected MorphingVerticesMapMapEntryContext createVerticesMapElementContext(MorphingVerticesMap verticesMap, MorphingImageModel mim) {
        MorphingVerticesMapMapEntryContext result = new MorphingVerticesMapMapEntryContext(mim.getName());

        // The direct translator reaches the map through a WeakReference rather than a strong one.
        WeakReference<MorphingVerticesMap> verticesMapRef = new WeakReference<>(verticesMap);

        result.setFromMasterDirectTranslator((mvm) -> translateVertexModelDirectlyFromMaster(mvm, mim, verticesMapRef));
        result.setFromMasterTranslator(mvm -> translateVertexModelFromMaster(mvm, mim));

        result.setToMasterTranslator(vm -> translateVertexModelDirectlyToMaster(vm, mim));

        return result;
    }

    protected MorphingHelper getMorphingHelper() {
        return this._morphingHelper;
    }

    protected GeometryHelper getGeometryHelper() {
        return this._geometryHelper;
    }

    protected VectorFunctions getVectorFunctions() {
        return VectorFunctions.instance();
    }

    /**
     * The new vertex shares the given colours reference.
     */
    protected VertexModel createVertexModel(AtomicReference<ListWrapper<ColorModel>> colorModelListWrapper) {
        return new VertexModel(colorModelListWrapper);
    }

    @Override
    public Point2d initialControlMap(Point2d masterPt, String imageName) {
        return getControlMeshManager().initialControlMap(masterPt, imageName);
    }

    /**
     * Builds the image's counterpart of a master vertex: colours are shared with the master
     * vertex, the position comes from the control mesh mapping when there is one, and the result
     * is moved to the nearest point this image does not use yet.
     */
    protected VertexModel translateVertexModelDirectlyFromMaster(VertexModel masterVertexModel, MorphingImageModel mim,
                    Reference<MorphingVerticesMap> verticesMapReference) {
        VertexModel result = createVertexModel(masterVertexModel.getColorsRef());

        Point2d myMappedPoint = initialControlMap(masterVertexModel.getPoint(), mim.getName());
        // Without a control-mesh mapping, the master's normalized position is scaled to this
        // image's bounds with an integer result.
        if(myMappedPoint == null)
            myMappedPoint = fromNormalizedInt(masterVertexModel.getNormalizedPoint(), mim.getBounds());

        Point2d nearestSuitablePoint = getDefaultNearestSuitable(verticesMapReference.get(), mim, myMappedPoint);

        result.setPoint(nearestSuitablePoint);
        result.setNormalizedPoint(toNormalized(result.getPoint(), mim.getBounds()));
        return result;
    }

    /**
     * Searches up to 5 steps from pt for a point not yet used by a vertex of this image, clamping
     * candidates to the image bounds. Offsets are added to pt and written into tmp, a copy taken
     * once, so pt is never changed and every candidate comes from the same base.
     */
    protected Point2d getDefaultNearestSuitable(MorphingVerticesMap verticesMap, MorphingImageModel mim, Point2d pt) {
        final Point2d tmp = pt.createCopy();

        UnaryOperator<Point2d> selector = pt1 -> isPresent(pt1, mim.getName(), verticesMap) ? null : pt1;
        UnaryOperator<Point2d> clamper = pt1 -> limit(pt1, mim.getBounds());
        TriFunction<Point2d,Integer,Integer,Point2d> deltaFunction = (pt1, dx, dy) -> pt1 == null ? null : pt1.applyDeltas(dx, dy, tmp);

        Point2d nearestSuitablePoint = getNearestSuitable(pt,
                    selector, clamper, deltaFunction, 5);

        return nearestSuitablePoint;
    }

    protected Point2d limit(Point2d pt, GeometricRectangle rectangle) {
        return getGeometryHelper().limit(pt, rectangle);
    }

    protected boolean isPresent(Point2d pt, String name, MorphingVerticesMap verticesMap) {
        return (verticesMap.get(name, pt) != null);
    }

    /**
     * Maps the point into master coordinates with toMaster, while the normalized point is computed
     * against mim's bounds.
     */
    protected VertexModel translateVertexModelDirectlyToMaster(VertexModel vertexModel, MorphingImageModel mim) {
        VertexModel result = createVertexModel(vertexModel.getColorsRef());

        result.setPoint(toMaster(vertexModel.getPoint(), mim));

        result.setNormalizedPoint(toNormalized(result.getPoint(), mim.getBounds()));
        return result;
    }

    /**
     * Uses the triangle mapping in fromMaster, whose result is already rounded, bounded and free
     * in mim.
     */
    protected VertexModel translateVertexModelFromMaster(VertexModel masterVertexModel, MorphingImageModel mim)
    {
        VertexModel result = createVertexModel(masterVertexModel.getColorsRef());

        result.setPoint(fromMaster(masterVertexModel.getPoint(), mim));

        result.setNormalizedPoint( toNormalized(result.getPoint(), mim.getBounds() ) );
        return result;
    }

    /**
     * Maps a master point into mim through a master triangle around it. The umbrella must hold at
     * least three points, because its first three are read directly.
     */
    protected Point2d fromMaster(Point2d masterPt, MorphingImageModel mim) {
        List<Point2d> masterTrianglesUmbrella = getDelaunayController().getPossibleTriangles(masterPt);
        Point2d ma = masterTrianglesUmbrella.get(0);
        Point2d mb = masterTrianglesUmbrella.get(1);
        Point2d mc = masterTrianglesUmbrella.get(2);

        // The first three umbrella points are tried, then the first two with the last; if neither
        // triangle holds the point, the mapping still runs and a warning is logged.
        if(!isInside(masterPt, ma, mb, mc))
        {
            mc = masterTrianglesUmbrella.get(masterTrianglesUmbrella.size() - 1);
            if(!isInside(masterPt, ma, mb, mc))
                LOGGER.warn("Triangle that contains masterPoint not found. master point: {}, Umbrella: {}", masterPt, masterTrianglesUmbrella);
        }

        Point2d result = mapTriangle(masterPt, ma, mb, mc, getMasterImageName(), mim.getName());
        result = fixMappedPointToBeUniqueAndInsideBounds(result, mim.getName());
        return result;
    }

    /**
     * Linear scan for the image vertex closest to pt; the running minimum lives in an
     * AtomicReference because the lambda cannot change a local. With squared distances 9, 4 and
     * 16, the minimum goes from MAX_VALUE to 9 and then to 4, and the second vertex is returned;
     * an image with no vertices gives null.
     */
    protected VertexModel getNearest(Point2d pt, MorphingImageModel mim) {
        AtomicReference<Double> min = new AtomicReference<>(Double.MAX_VALUE);

        return mim.getVertices().stream().reduce((VertexModel) null,
                    (vm1, vm2) -> getNearest(vm1, vm2, pt, min));
    }

    /**
     * vm2 replaces vm1 only when strictly closer than the best distance so far, so on a tie the
     * earlier vertex stays.
     */
    protected VertexModel getNearest(VertexModel vm1, VertexModel vm2, Point2d pt, AtomicReference<Double> min) {
        double squaredNorm = vm2.getPoint().squaredDistance(pt);
        VertexModel result = vm1;

        if(squaredNorm < min.get()) {
            min.set(squaredNorm);
            result = vm2;
        }

        return result;
    }

    protected DeductibleDynamicMultiMapElementBase<VertexModel> getMultiVertexFromMaster(Point2d masterPt) {
        return getVerticesMap().get(getMasterImageName(), masterPt);
    }

    /**
     * Null only when the image has no vertices; otherwise holds the master multi-vertices of the
     * three corners of the master triangle found for pt.
     */
    protected MultiTriangle getMultiTriangle(Point2d pt, MorphingImageModel mim) {
        List<Point2d> masterTriangleAndImageTriangle = getMasterAndImageTriangles(pt, mim);

        MultiTriangle result = null;

        if (masterTriangleAndImageTriangle != null) {
            result = new MultiTriangle();

            Point2d ma = masterTriangleAndImageTriangle.get(0);
            Point2d mb = masterTriangleAndImageTriangle.get(1);
            Point2d mc = masterTriangleAndImageTriangle.get(2);

            result.setMultiVertex1(getMultiVertexFromMaster(ma));
            result.setMultiVertex2(getMultiVertexFromMaster(mb));
            result.setMultiVertex3(getMultiVertexFromMaster(mc));
        }
        return result;
    }

    /**
     * Null only when the image has no vertices; otherwise the search starts at the master
     * counterpart of the image vertex nearest to pt, and it throws when no triangle is found.
     */
    protected List<Point2d> getMasterAndImageTriangles(Point2d pt, MorphingImageModel mim) {
        List<Point2d> result = null;

        VertexModel nearest = getNearest(pt, mim);

        if (nearest != null) {
            Point2d masterNearest = vertexToMaster(nearest, mim.getName()).getPoint();
            result = getMasterAndImageTriangles(masterNearest, nearest.getPoint(), pt, mim.getName());
        }

        return result;
    }

    /**
     * A master image returns pt unchanged apart from rounding; other images map pt from the image
     * triangle that contains it onto the matching master triangle.
     */
    protected Point2d toMaster(Point2d pt, MorphingImageModel mim) {
        Point2d result = null;

        if (mim != null) {
            if (mim.isMaster()) {
                result = pt;
            } else {
                List<Point2d> masterTriangleAndImageTriangle = getMasterAndImageTriangles(pt, mim);

                if (masterTriangleAndImageTriangle != null) {

                    Point2d ma = masterTriangleAndImageTriangle.get(0);
                    Point2d mb = masterTriangleAndImageTriangle.get(1);
                    Point2d mc = masterTriangleAndImageTriangle.get(2);
                    Point2d ia = masterTriangleAndImageTriangle.get(3);
                    Point2d ib = masterTriangleAndImageTriangle.get(4);
                    Point2d ic = masterTriangleAndImageTriangle.get(5);

                    // The result is moved to a free, in-bounds position in the master before
                    // rounding.
                    result = mapTrianglePt(pt, ia, ib, ic, ma, mb, mc);
                    result = fixMappedPointToBeUniqueAndInsideBounds(result, getMasterImageName());
                }
                // fallback when the image has no vertices: translate through normalized coordinates
                else {
                    MorphingImageModel masterImageModel = getMasterImageModel();

                    if (masterImageModel != null) {
                        result = getMorphingHelper().toNormalized(pt, mim.getBounds());
                        result = getMorphingHelper().fromNormalized(result, masterImageModel.getBounds());
                    }
                }
            }
        }
        // Every path ends in round, the master case included.
        return round(result);
    }

    protected Point2d fixMappedPointToBeUniqueAndInsideBounds(Point2d initialValue, String imageName) {
        return fixMappedPointToBeUniqueAndInsideBounds(initialValue, imageName, getBounds(imageName));
    }

    /**
     * The result is rounded and bounded. Only when that rounded point is already a vertex of the
     * image is a free point searched for instead, up to 4 steps away and inside the bounds.
     */
    protected Point2d fixMappedPointToBeUniqueAndInsideBounds(Point2d initialValue, String imageName, GeometricRectangle bounds) {
        Point2d result = round(bound(initialValue, bounds));

        if (exists(result, imageName))
            result = chooseTheNearestEmpty(result, imageName, bounds);

        return result;
    }

    protected Point2d bound(Point2d initialValue, GeometricRectangle bounds) {
        return getGeometryHelper().intAndBound(initialValue, bounds);
    }

    protected double limit(double value, double lower, double upper) {
        return DoubleFunctions.instance().limit(value, lower, upper);
    }

    protected Nearest2DSelector getNearest2DSelector() {
        return Nearest2DSelector.instance();
    }

    protected <C> C getNearestSuitable(C elem, UnaryOperator<C> selector, UnaryOperator<C> limiter, TriFunction<C,Integer,Integer,C> deltaXdeltaYfunction, int maxDelta) {
        return getNearest2DSelector().getNearestSuitable(elem, selector, limiter, deltaXdeltaYfunction, maxDelta);
    }

    protected boolean exists(Point2d pt, String imageName) {
        return getVerticesMap().get(imageName, pt) != null;
    }

    protected Point2d emptyPointSelector(Point2d pt, String imageName) {
        return exists(pt, imageName) ? null : pt;
    }

    /**
     * Starts from an integer version of the value and searches up to 4 steps, rejecting points the
     * image already uses and keeping candidates inside the bounds with boundSame.
     */
    protected Point2d chooseTheNearestEmpty(Point2d initialValue, String imageName, GeometricRectangle bounds) {

        return getNearestSuitable(initialValue.createIntCopyIfNotInt(),
                pt -> emptyPointSelector(pt, imageName),
                pt -> boundSame(pt, bounds),
                (pt, dx, dy) -> pt.applyDeltas(dx, dy, pt), 4);
    }

    protected Point2d boundSame(Point2d result, GeometricRectangle bounds) {
        return getGeometryHelper().boundSame(result, bounds);
    }

    /**
     * Each search gets its own processed set and a depth of 7, and a failed search throws, so
     * callers never receive null from here.
     */
    protected List<Point2d> getMasterAndImageTriangles(Point2d masterNearest, Point2d imageNearest, Point2d imagePt, String imageName) {
        Set<Point2d> processed = new HashSet<>();

        List<Point2d> result = getMasterAndImageTrianglesInternal(masterNearest, imageNearest, imagePt, imageName, 7, 0, processed);
        if(result == null)
            throw new RuntimeException("Triangle containing Point not found");
        return result;
    }

    /**
     * Tries each umbrella point after the first as a new apex, in order, and stops at the first
     * one that yields a triangle.
     */
    protected List<Point2d> getMasterAndImageTrianglesBrowseLevelsInternal(Point2d imageNearest, Point2d imagePt,
                                                                 String imageName, int maxLevel, int targetLevel,
                                                                 List<Point2d> masterTrianglesUmbrella,
                                                                 Set<Point2d> processed) {
        List<Point2d> result = null;

        Iterator<Point2d> it = masterTrianglesUmbrella.iterator();
        // the first element of the umbrella is not browsed
        it.next();
        while (it.hasNext() && (result == null))
            result = getMasterAndImageTrianglesInternal(it.next(), imageNearest, imagePt, imageName,
                    maxLevel, targetLevel, processed);

        return result;
    }

    /**
     * Looks for the triangle containing imagePt among the triangles fanned around masterNearest,
     * comparing in image coordinates through the counterparts of the master corners; if none fits,
     * it moves on to the apex's neighbours.
     */
    protected List<Point2d> getMasterAndImageTrianglesInternal(Point2d masterNearest, Point2d imageNearest, Point2d imagePt,
                                                      String imageName, int maxLevel, int targetLevel, Set<Point2d> processed) {

        // Each apex is tried at most once per search, so the neighbour walk cannot loop back.
        if(processed.contains(masterNearest))
            return null;

        processed.add(masterNearest);

        List<Point2d> masterTrianglesUmbrella = getDelaunayController().getPossibleTriangles(masterNearest);
        // Every candidate triangle has the first umbrella point as apex; the first candidate pairs
        // the last point with the second.
        Point2d ma = masterTrianglesUmbrella.get(0);
        Point2d mb = masterTrianglesUmbrella.get(masterTrianglesUmbrella.size() - 1);
        Point2d mc = masterTrianglesUmbrella.get(1);

        Point2d ia = pointFromMaster(ma, imageName);
        Point2d ib = pointFromMaster(mb, imageName);
        Point2d ic = pointFromMaster(mc, imageName);

        List<Point2d> result = null;

        boolean ok = false;

        // Walks consecutive pairs around the apex. With umbrella [A, B, C, D] the tested triangles
        // are (A, D, B), (A, B, C) and (A, C, D), stopping at the first that holds imagePt.
        if(targetLevel == 0) {
            Iterator<Point2d> it = masterTrianglesUmbrella.iterator();
            it.next();
            it.next();
            while (true) {
                ok = isInside(imagePt, ia, ib, ic);
                if(ok || !it.hasNext())
                    break;

                mb = mc;
                mc = it.next();
                ib = ic;
                ic = pointFromMaster(mc, imageName);
            }

            // No triangle around this apex and no depth left, so this path fails.
            if(!ok && (maxLevel <= 0)) {
                return null;
            }

            // One level of depth is spent, then the neighbours are browsed with the remaining
            // budget until one returns a result.
            if (!ok) {
                maxLevel--;
                for (; (result == null) && (targetLevel <= maxLevel); targetLevel++)
                    result = getMasterAndImageTrianglesBrowseLevelsInternal(imageNearest, imagePt, imageName, maxLevel, targetLevel,
                            masterTrianglesUmbrella, processed);
            }
            else
            {
                // The umbrella list is reused as the result: the master triangle at positions 0 to
                // 2 and the matching image triangle at 3 to 5.
                result = masterTrianglesUmbrella;
                result.clear();
                result.add(ma);
                result.add(mb);
                result.add(mc);
                result.add(ia);
                result.add(ib);
                result.add(ic);
            }
        }
        else if(targetLevel > 0) {
            result = getMasterAndImageTrianglesBrowseLevelsInternal(imageNearest, imagePt, imageName, maxLevel--, targetLevel--,
                            masterTrianglesUmbrella, processed);
        }

        return result;
    }

    protected Point2d triangleFromMaster(Point2d fromPt, Point2d fa, Point2d fb, Point2d fc, String toImageName) {
        return mapTriangle(fromPt, fa, fb, fc, getMasterImageName(), toImageName);
    }

    protected Point2d triangleToMaster(Point2d fromPt, Point2d fa, Point2d fb, Point2d fc, String fromImageName) {
        return mapTriangle(fromPt, fa, fb, fc, fromImageName, getMasterImageName());
    }

    /**
     * Each corner is mapped to the target image through its multi-vertex. If any corner has no
     * counterpart, the point falls back to directMap through normalized coordinates; otherwise
     * fromPt goes from the source triangle onto the target triangle with mapTrianglePt.
     */
    protected Point2d mapTriangle(Point2d fromPt, Point2d fa, Point2d fb, Point2d fc, String fromImageName, String toImageName) {
        Point2d tA, tB, tC;
        Point2d toPt;
        tA = mapPoint(fa, fromImageName, toImageName);
        tB = mapPoint(fb, fromImageName, toImageName);
        tC = mapPoint(fc, fromImageName, toImageName);

        if ((tA == null) || (tB == null) || (tC == null)) {
            toPt = directMap(fromPt, fromImageName, toImageName);
        } else {
            toPt = mapTrianglePt(fromPt, fa, fb, fc, tA, tB, tC);
        }
        return toPt;
    }

    protected Point2d toNormalizedPt(Point2d pt, String imageName) {
        return getMorphingHelper().toNormalized(pt, getBounds(imageName));
    }

    protected Point2d fromNormalizedPt(Point2d pt, String imageName) {
        return getMorphingHelper().fromNormalized(pt, getBounds(imageName));
    }

    /**
     * Normalizes fromPt against the source image's bounds and scales it to the target's; null in,
     * null out.
     */
    protected Point2d directMap(Point2d fromPt, String fromImage, String toImage) {
        Point2d result = null;

        if (fromPt != null) {
            result = fromNormalizedPt(toNormalizedPt(fromPt, fromImage), toImage);
        }

        return result;
    }

    protected Point2d pointFromMaster(Point2d masterPt, String toImageName) {
        return mapPoint(masterPt, getMasterImageName(), toImageName);
    }

    protected Point2d pointToMaster(Point2d pt, String fromImageName) {
        return mapPoint(pt, fromImageName, getMasterImageName());
    }

    protected VertexModel vertexFromMaster(VertexModel masterVert, String toImageName) {
        return mapVertex(masterVert, getMasterImageName(), toImageName);
    }

    protected VertexModel vertexToMaster(VertexModel vert, String fromImageName) {
        return mapVertex(vert, fromImageName, getMasterImageName());
    }

    /**
     * Null when fromPt is not a vertex of the source image; otherwise the counterpart's position
     * in the target image.
     */
    protected Point2d mapPoint(Point2d fromPt, String fromImageName, String toImageName) {
        Point2d result = null;
        DeductibleDynamicMultiMapElementBase<VertexModel> vv = getVerticesMap().get(fromImageName, fromPt);

        if(vv != null)
            result = vv.get(toImageName).getPoint();

        return result;
    }

    /**
     * Same lookup as mapPoint, but returning the counterpart vertex itself.
     */
    protected VertexModel mapVertex(VertexModel fromVert, String fromImageName, String toImageName) {
        VertexModel result = null;
        DeductibleDynamicMultiMapElementBase<VertexModel> vv = getVerticesMap().get(fromImageName, fromVert);
        if(vv != null)
            result = vv.get(toImageName);

        return result;
    }

    /**
     * Searches the keys of that image's map entry; strict less-than keeps the first of equally
     * near vertices, and an empty entry gives null.
     */
    protected Point2d getNearest(Point2d pt, String name) {
        double min = Double.MAX_VALUE;
        Point2d result = null;

        for(VertexModel vm: getVerticesMap().getMapByName(name, VertexModel.class).keySet()) {
            double squaredDist = pt.squaredDistance(vm.getPoint());
            if(squaredDist < min) {
                min = squaredDist;
                result = vm.getPoint();
            }
        }
        return result;
    }

    protected Point2d mapTrianglePt(Point2d pt, Point2d pt11, Point2d pt12, Point2d pt13, Point2d pt21, Point2d pt22, Point2d pt23) {
        return getGeometryHelper().mapTrianglePt(pt, pt11, pt12, pt13, pt21, pt22, pt23);
    }

    protected DelaunayQuadEdgeHelpers getDelaunayQuadEdgeHelpers() {
        return DelaunayQuadEdgeHelpers.instance();
    }

    /**
     * Any null argument gives false, and so does a triangle with negative TriArea, so corner order
     * matters: (a, b, c) and (a, c, b) pass together only when the area is zero.
     */
    protected boolean isInside(Point2d pt, Point2d a, Point2d b, Point2d c) {
        return (
                (pt != null) &&
                (a != null) &&
                (b != null) &&
                (c != null) &&
                (getDelaunayQuadEdgeHelpers().TriArea(a, b, c) >= 0) &&
                (getVectorFunctions().isInside(pt, a, b, c)));
    }

    protected Point2d fromNormalizedInt(Point2d percentagesPoint, GeometricRectangle rect) {
        return getMorphingHelper().fromNormalizedInt(percentagesPoint, rect);
    }

    protected Point2d toNormalized(Point2d pt, GeometricRectangle rect) {
        return getMorphingHelper().toNormalized(pt, rect);
    }

    /**
     * Takes the next vertex of each image's list into one element. If the first list is exhausted,
     * the others must be too and null ends the walk; a list that runs out after others produced a
     * vertex throws. With lengths 3, 3, 2 the third round throws at the third list; with lengths
     * 2, 3 the third round throws on the second list.
     */
    protected DeductibleDynamicMultiMapElementBase<VertexModel> createVerticesMultimapElement(
            MorphingImageModelList imageModelList,
            List<? extends Iterator<VertexModel>> iterators) {
        DeductibleDynamicMultiMapElementBase<VertexModel> result = new DeductibleDynamicMultiMapElementBase<>();
        Iterator<? extends Iterator<VertexModel>> it = iterators.iterator();
        int index = 0;

        for(MorphingImageModel mim: imageModelList.getList()) {
            Iterator<VertexModel> itElem = it.next();
            if(itElem.hasNext()) {
                index++;
                result.put(mim.getName(), itElem.next());
            }
            else {
                if(index > 0)
                    throw new RuntimeException("Different number of elements in Multimap maps");
                while(it.hasNext()) {
                    itElem = it.next();
                    if (itElem.hasNext()) {
                        throw new RuntimeException("Different number of elements in Multimap maps");
                    }
                }
                result = null;
                break;
            }
        }
        return result;
    }

    /**
     * Clones each selected image of the previous list state; clones are appended at the end of the
     * current list.
     */
    @Override
    public void cloneImages(ListStateContextBase<MorphingImageModel> previousListState) {
        List<MorphingImageModel> list = previousListState.getList();

        for(int index: previousListState.getSelection()) {
            MorphingImageModel imageModel = list.get(index);

            cloneImageModel(imageModel);
        }
    }

    /**
     * The copy gets a unique name from its file name and is never master. Its face detection is
     * registered again, so the control manager and the detection index cover the new model before
     * it is added.
     */
    protected MorphingImageModel cloneImageModel(MorphingImageModel imageModel) {
        MorphingImageModel newImageModel = imageModel.createCopy();

        newImageModel.setName(calculateImageModelName(newImageModel.getFileName()));
        newImageModel.setIsMaster(false);
        updateImageFaceDetection(newImageModel);

        addClonedImageModel(imageModel, newImageModel);

        return newImageModel;
    }

    /**
     * Whatever the new entry holds after registration is cleared; then each vertex of the model
     * image gets a copy placed in the same multi-vertex under the new name and keyed in the new
     * entry, so the clone shares the original's correspondence exactly.
     */
    protected synchronized void addClonedImageModel(MorphingImageModel imageModel, MorphingImageModel newImageModel) {
        MorphingVerticesMap verticesMap = getVerticesMap();
        addMapByName(newImageModel, verticesMap);

        String newImageName = newImageModel.getName();
        Map<VertexModel, DeductibleDynamicMultiMapElementBase<VertexModel>> map = getVerticesMap().getMapByName(newImageName, VertexModel.class);
        map.clear();

        String modelImageName = imageModel.getName();

        for(VertexModel vm: getImageModel(modelImageName).getVertices()) {
            DeductibleDynamicMultiMapElementBase<VertexModel> multiVertex = verticesMap.get(modelImageName, vm);
            VertexModel vertexModel = multiVertex.get(modelImageName);
            VertexModel clonedVertexModel = vertexModel.createCopy();
            multiVertex.put(newImageName, clonedVertexModel);
            map.put(clonedVertexModel, multiVertex);
        }

        // Clones always go to the end of the list.
        getImageModelList().add(getNumImages(), newImageModel);
    }

    /**
     * Failures are counted and reported together in one message after all files. The insertion
     * index advances only for the files that were added.
     */
    @Override
    public void droppedFiles(List<File> droppedFileList, int indexWhereToInsert) {
        int numFailed = 0;
        for(File file: droppedFileList) {
            if(addImageFile(indexWhereToInsert, file))
                indexWhereToInsert++;
            else
                numFailed++;
        }
        showMessageNumImagesFailed(numFailed);
    }

    /**
     * Shows one error dialog only when at least one file failed.
     */
    protected void showMessageNumImagesFailed(int numFailed) {
        if(numFailed > 0) {
            String message = createCustomInternationalString(CONF_COULD_NOT_CREATE_IMAGES, numFailed);
            showError(message);
        }
    }

    protected DialogsWrapper getDialogsWrapper() {
        return GenericFunctions.instance().getDialogsWrapper();
    }

    protected void showError(String errorText) {
        getDialogsWrapper().showError(null, errorText);
    }

    /**
     * Starts from the base name without extension and appends 1, 2 and so on until the name is
     * unused: for a.png with a and a1 taken, the result is a2.
     */
    protected String calculateImageModelName(String fileName) {
        String baseName = FileFunctions.instance().getBaseName(fileName);
        String nakedName = FileFunctions.instance().cutOffExtension(baseName);
        String result = nakedName;

        for(int ii = 1; existsImageName(result); ii++) {
            result = String.format("%s%d", nakedName, ii);
        }
        return result;
    }

    protected boolean existsImageName(String name) {
        return getImageModelList().get(name) != null;
    }

    /**
     * Bounds start at the origin with the loaded image's width and height; a file that cannot be
     * read throws while loading the image.
     */
    protected MorphingImageModel createMorphingImageModel(File file) {

            MorphingImageModel result = new MorphingImageModel();

            String fileName = file.getAbsolutePath();
            result.setFileName(fileName);
            result.setName(calculateImageModelName(fileName));
            BufferedImage image = result.getImage();
            result.setBounds(createBounds(image.getWidth(), image.getHeight()));
        return result;
    }

    protected GeometricRectangle createRectangle(double x, double y, double width, double height) {
        return GeometryCommonFactory.instance().createDelaunayRectangle(x, y, width, height);
    }

    protected GeometricRectangle createBounds(int width, int height) {
        return createRectangle(0, 0, width, height);
    }

    /**
     * A null model from safeFunctionExecution counts as a failure. The first image added while
     * there is no master becomes the master.
     */
    protected boolean addImageFile(int indexWhereToInsert, File file) {
        MorphingImageModel imageModel = ExecutionFunctions.instance().safeFunctionExecution(() -> createMorphingImageModel(file));
        boolean result = (imageModel != null);
        if(result) {
            addImageModel(indexWhereToInsert, imageModel);
            if(getMasterImageModel() == null) {
                imageModel.setIsMaster(true);       // first image is master by default
                setMasterImageName(imageModel.getName());
            }
        }
        return result;
    }

    /**
     * Both helpers delegate to NullFunctions, yielding null or the given default instead of
     * calling the getter on a null object.
     */
    protected <CC,RR> RR getIfNotNull(CC obj, Function<CC,RR> getter) {
        return NullFunctions.instance().getIfNotNull(obj, getter);
    }

    protected <CC,RR> RR getIfNotNullOrElse(CC obj, Function<CC,RR> getter, RR defaultValue) {
        return NullFunctions.instance().getIfNotNull(obj, getter, defaultValue);
    }

    /**
     * Falls back to the first image's name, which stays null when the list is unset or empty.
     */
    @Override
    public String getCurrentImageModelName() {
        if(_currentImageName == null)
            _currentImageName = firstImageName();
        return _currentImageName;
    }

    protected MorphingImageModel getFirstImageModel() {
        MorphingImageModel result = null;

        if(_imageModelList != null) {
            List<MorphingImageModel> list = _imageModelList.getList();
            if (!list.isEmpty())
                result = list.get(0);
        }
        return result;
    }

    protected String firstImageName() {
        String result = null;
        MorphingImageModel firstImageModel = getFirstImageModel();
        if(firstImageModel != null)
            result = firstImageModel.getName();
        return result;
    }

    protected String getInternationalString(String label) {
        return _internationalizedStringConf.getInternationalString(label);
    }

    protected String createCustomInternationalString(String label, Object... args) {
        return _internationalizedStringConf.createCustomInternationalString(label, args);
    }

    /**
     * The four navigation methods clamp the target index to the range -1 to count-1, and -1 clears
     * the current image. With three images and the current at index 2, imageNext stays at 2;
     * imagePrevious at index 0 clears it.
     */
    @Override
    public void imageStart() {
        setCurrentImageIndexLimiting(0);
    }

    @Override
    public void imageEnd() {
        setCurrentImageIndexLimiting(getNumImages() - 1);
    }

    @Override
    public void imagePrevious() {
        setCurrentImageIndexLimiting(getImageIndex() - 1);
    }

    @Override
    public void imageNext() {
        setCurrentImageIndexLimiting(getImageIndex() + 1);
    }

    /**
     * -1 when there is no current image or its name has no model in the list.
     */
    protected int getImageIndex() {
        int result = -1;
        MorphingImageModel mim = getImageModelList().get(getCurrentImageModelName());
        if (mim != null)
            result = getImageModelList().indexOf(mim);
        return result;
    }

    protected int getNumImages() {
        return getImageModelList().size();
    }

    /**
     * With an empty list both ends are -1, so every navigation clears the current image.
     */
    protected int limitImageIndex(int newIndex) {
        return IntegerFunctions.limit(newIndex, -1, getNumImages() - 1);
    }

    protected void setCurrentImageIndexLimiting(int newIndex) {
        int limitedIndex = limitImageIndex(newIndex);

        if(limitedIndex == -1)
            setCurrentImageName(null);
        else
            setCurrentImageIndex(limitedIndex);
    }

    @Override
    public MorphingImageModel getCurrentImageModel() {
        return getImageModel(getCurrentImageModelName());
    }

    /**
     * Registers the model's own face detection with the control manager, and through it the
     * detection index; models without a detection are left alone.
     */
    protected void updateImageFaceDetection(MorphingImageModel imageModel) {
        FaceDetection imageModelFaceDetection = imageModel.getFaceDetection();

        if(imageModelFaceDetection != null) {
            setImageFaceDetection(imageModel, imageModelFaceDetection);
        }
    }

    /**
     * Changing the bounds means deriving the image's counterparts again. For the master, a clone
     * takes over as master meanwhile, so the original's vertices can be derived from it; the
     * original then becomes master again and the clone is removed. The image vertex lists are then
     * rebuilt from the map.
     */
    @Override
    public void setNewBounds(MorphingImageModel imageModel, GeometricRectangle newBounds) {

        String imageName = imageModel.getName();

        if(imageModel.isMaster()) {

            MorphingImageModel masterClonation = cloneImageModel(imageModel);
            setMasterImageName(masterClonation.getName());

            updateMaster();

            imageModel.setBounds(newBounds);

            updateImageFaceDetection(imageModel);

            reAutoCalculateVerticesInternal(imageName);
            setMasterImageName(imageName);
            removeImageModel(masterClonation.getName());

            updateMaster();
        }
        else {
            imageModel.setBounds(newBounds);

            updateImageFaceDetection(imageModel);

            reAutoCalculateVerticesInternal(imageName);
        }
        updateVerticesModel();
    }

    /**
     * The persistence model is cached on the image model; on first use it is fetched from the
     * control manager by file name. Null for an unknown image or when nothing is stored.
     */
    @Override
    public List<FaceDetectionMeshData> getAllFaces(String imageName) {
        MorphingImageModel imageModel = getImageModel(imageName);

        List<FaceDetectionMeshData> result = null;

        if(imageModel != null) {
            ImageFaceDetectionPersistenceModel imageFaceDetectionPersistenceModel =
                                imageModel.getImageFaceDetectionPersistenceModel();

            if(imageFaceDetectionPersistenceModel == null) {
                imageFaceDetectionPersistenceModel =
                        getIfNotNull(getControlMeshManager(), (manager) -> manager.getImageFaceDetectionPersistenceModel(imageModel.getFileName()));
                imageModel.setImageFaceDetectionPersistenceModel(imageFaceDetectionPersistenceModel);
            }

            if(imageFaceDetectionPersistenceModel != null)
                result = imageFaceDetectionPersistenceModel.getDetectedFaceMeshes();
        }
        return result;
    }

    /**
     * Asks the control manager by the image's file name, without going through the model's cache.
     */
    public List<FaceDetectionMeshData> getAllFacesInternal(String imageName) {
        String imageFileName = getImageFileName(imageName);
        return getIfNotNull(getControlMeshManager(), (manager) -> manager.getAllFacesFromFileName(imageFileName));
    }

    @Override
    public String getImageFileName(String imageName) {
        return getIfNotNull(getImageModel(imageName), NameKeyWithFileNameModelBase::getFileName);
    }

    @Override
    public void reAutoCalculateVertices(String imageName) {
        reAutoCalculateVerticesInternal(imageName);
        updateVerticesModel();
    }

    /**
     * Only an image that already had an entry gets a fresh one with new translators; the image's
     * vertex list is left as it was until updateVerticesModel.
     */
    public void reAutoCalculateVerticesInternal(String imageName) {
        if(getVerticesMap().removeEntryByName(imageName))
            addMapByName(getImageModel(imageName), getVerticesMap());
    }

    @Override
    public void reCalculateVerticesForAllImagesDifferentFromMaster() {
        // The names are copied because the loop removes and re-adds entries of the map.
        Set<String> set = new HashSet<>(getVerticesMap().getNames());

        for(String imageName: set) {
            MorphingImageModel morphingImageModel = getImageModel(imageName);
            if((morphingImageModel != null) && !isMaster(morphingImageModel)) {
                reAutoCalculateVerticesInternal(imageName);
            }
        }
        updateVerticesModel();
    }

    /**
     * Clears each image's detection points, then walks the control map by index from 0 until get
     * returns null, appending a copy of each image's control point; point order therefore follows
     * the landmark index.
     */
    @Override
    public void updateImageModelFaceDetectionMeshes() {
        IndexedVerticesMap controlVerticesMap = getControlMeshManager().getControlMeshVerticesMap();

        for(MorphingImageModel imageModel: getImageModelList().getList()) {
            imageModel.clearFaceDetectionPoints();
        }

        int index = 0;
        DynamicMultimapVertexWithIndex multiVertex;

        while((multiVertex = controlVerticesMap.get(index++)) != null) {
            for(Map.Entry<String, VertexModel> entry: multiVertex.entrySet()) {
                String imageName = entry.getKey();
                VertexModel vertexModel = entry.getValue();
                getImageModelList().get(imageName).addFaceDetectionPoint(vertexModel.getPoint().createCopy());
            }
        }
    }

    /**
     * The control manager stores the detection first, then the model's index is taken from the
     * position of that detection among the persisted meshes.
     */
    @Override
    public void setImageFaceDetection(MorphingImageModel imageModel, FaceDetection modifiedFaceDetection) {
        getControlMeshManager().setImageFaceDetection(imageModel, modifiedFaceDetection);

        updateImageModelFaceDetectionIndex(imageModel, modifiedFaceDetection);
    }

    /**
     * Rebuilds each image's vertex list from the master entry's multi-vertices, so position i of
     * every list holds the counterparts of one multi-vertex, which updateVerticesMap expects.
     */
    @Override
    public void updateVerticesModel() {
        List<MorphingImageModel> list = getImageModelList().getListCopy();
        Map<String, DeductibleDynamicMultiMapElementBase<VertexModel>> map =
                        getVerticesMap().getMapByName(getMasterImageName(), String.class);

        for(MorphingImageModel mim: list)
            mim.getVertices().clear();

        for(DeductibleDynamicMultiMapElementBase<VertexModel> valueMap: map.values()) {
            for(MorphingImageModel mim: list) {
                mim.getVertices().add(valueMap.get(mim.getName()));
            }
        }
    }

    protected FaceDetection getOriginalFaceDetection(MorphingImageModel imageModel) {
        return getIfNotNull(getFaceDetectionMeshData(imageModel), FaceDetectionMeshData::getOriginalFaceDetection);
    }

    /**
     * For each original landmark, overwrites the modified detection and copies the point to every
     * image of the same face, this one included.
     */
    @Override
    public void resetModifiedDetectedFaceMesh(String imageName) {
        MorphingImageModel imageModel = getImageModel(imageName);
        FaceDetection originalFaceDetection = getOriginalFaceDetection(imageModel);
        int index = 0;

        for(Point2d pt: originalFaceDetection.getPoints()) {
            updateIdealModifiedControlMeshPoint(imageModel, index, pt);
            updateAllImagesControlPoint(imageModel, index, pt);
            index++;
        }
    }

    @Override
    public void resetDetectedFaceMeshFrame(String imageName) {
        resetDetectedFaceMeshFrame(imageName, 2.75);
    }

    @Override
    public void resetDetectedFaceMeshFrame(String imageName, double maxFactor) {
        getControlMeshManager().resetDetectedFaceMeshFrame(imageName, maxFactor);
    }

    @Override
    public boolean isDelaunayTriangulationEmpty() {
        // only the four frame vertices are present
        return getDelaunayController().getVertices(getMasterImageModel()).size() == 4;
    }

    /**
     * Only when the triangulation holds just its frame, the image has a control mesh and it is the
     * master, the first 68 control points are inserted as confirmed master points and every other
     * image's vertices are derived again; the result is true only in that case.
     */
    @Override
    public boolean insertControlVerticesToTriangulation(String imageName) {
        boolean result = false;
        if(isDelaunayTriangulationEmpty() && getControlMeshManager().hasControlMesh(imageName)) {
            MorphingImageModel imageModel = getImageModel(imageName);
            if(imageModel.isMaster()) {
                boolean confirmed = true;
                IndexedVerticesMap controlVerticesMap = getControlMeshManager().getControlMeshVerticesMap();

                for(int index=0; index < Landmark68constants.NB_POINTS_LANDMARK_68; index++) {
                    Point2d masterPt = controlVerticesMap.get(index).get(getMasterImageName()).getPoint();

                    insertMasterPointToTriangulation(imageModel, confirmed, masterPt);
                }
                reCalculateVerticesForAllImagesDifferentFromMaster();
                result = true;
            }
        }
        return result;
    }

    /**
     * Compares by identity, so only the very detection object held in the persisted meshes
     * matches; null when none does.
     */
    protected Integer getFaceDetectionIndex(MorphingImageModel imageModel, FaceDetection modifiedFaceDetection) {
        Integer result = null;
        ImageFaceDetectionPersistenceModel imageFaceDetectionPersistenceModel = getImageFaceDetectionPersistenceModel(imageModel);
        int index = 0;

        for(FaceDetectionMeshData faceDetectionMeshData: imageFaceDetectionPersistenceModel.getDetectedFaceMeshes()) {
            if(faceDetectionMeshData.getModifiedFaceDetection() == modifiedFaceDetection) {
                result = index;
                break;
            }
            index++;
        }
        return result;
    }

    /**
     * A detection not found among the persisted meshes leaves the model's index unchanged and logs
     * a warning.
     */
    protected void updateImageModelFaceDetectionIndex(MorphingImageModel imageModel, FaceDetection modifiedFaceDetection) {
        Integer faceDetectionIndex = getFaceDetectionIndex(imageModel, modifiedFaceDetection);

        if(faceDetectionIndex != null) {
            imageModel.setImageFaceDetectionIndex(faceDetectionIndex);
        }
        else
            LOGGER.warn("Could not set face detection index. modifiedFaceDetection not found");
    }
}
