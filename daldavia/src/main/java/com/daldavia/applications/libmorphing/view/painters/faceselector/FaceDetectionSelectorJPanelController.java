/*
 * Turns the face detections stored for the current image into one vertex per face, placed at its
 * frame center, so the inherited closest-point search can find the face nearest the mouse. It then
 * reports hover and selection as face detection selection events. A mouse move finds the nearest
 * center and keeps that face only if the pointer is strictly inside its frame. It sends
 * APPROACHING only when the hovered mesh changes. A main-button press sends SELECTED with the
 * hovered mesh, and a right-button press then release opens a popup whose cancel item sends
 * SELECTED with no mesh. The center list is built lazily on first use, and setTriangulation clears
 * it together with the hovered mesh, so the next use rebuilds it for the new image.
 */
package com.daldavia.applications.libmorphing.view.painters.faceselector;

import com.daldavia.applications.common.configuration.InternationalizedStringConf;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionFrame;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.controller.MorphingVerticesMapManager;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModel;
import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.applications.libmorphing.view.painters.DelaunayTriangulationJPanelControllerBase;
import com.daldavia.applications.libmorphing.view.painters.TriangulationPainterLayerTypeEnum;
import com.daldavia.applications.libmorphing.view.panels.evt.DelaunayJPanelsEventBuilderBase;
import com.daldavia.applications.libmorphing.view.panels.evt.FaceDetectionSelectionEvent;
import com.daldavia.applications.libmorphing.view.panels.evt.enums.FaceDetectionSelectionType;
import com.daldavia.delaunay.triangulation.quadedge.builder.QuadEdgeDelaunayBuilder;
import com.daldavia.general.desktop.mouse.MouseFunctions;
import com.daldavia.general.desktop.view.menus.BaseJPopupMenu;
import com.daldavia.general.exceptions.IllegalCallException;
import com.daldavia.general.view.evt.wrapper.ListOfGenComponentWrapperEventContextListenersBase;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;
import com.daldavia.general.xml.model.NameKeyWithFileNameModelBase;
import com.daldavia.libgeometry.types.Point2d;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaceDetectionSelectorJPanelController extends DelaunayTriangulationJPanelControllerBase
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FaceDetectionSelectorJPanelController.class);

    /**
     * Serves both as the menu component id and as the internationalized string key of the cancel
     * item.
     */
    static public final String CONF_CANCEL_FACE_DETECTION_SELECTION = "CANCEL_FACE_DETECTION_SELECTION";

    /**
     * Handed to the base constructor as its radius argument.
     */
    static final protected int PROXIMITY_100_PERCENT_RADIUS = 500;

    /**
     * Painter shared with the wrapper layer, which builds this controller with the same painter;
     * this class only keeps and exposes it.
     */
    protected FaceDetectionSelectorPainter painter;
    /**
     * Mesh currently under the pointer, or null when the pointer is outside every face frame;
     * main-button presses send it as the selection.
     */
    protected FaceDetectionMeshData faceDetectionMeshData;
    /**
     * Lazily built cache of frame-center vertices, one per detected face; null means it has not
     * been built or the image has no detections.
     */
    protected List<VertexModel> faceDetectionFrameCenterList;

    // will be initialized at construction time
    protected MorphingEditorApplicationContext appliCtx;

    public FaceDetectionSelectorJPanelController(MorphingEditorApplicationContext appliCtx, Component comp, TriangulationPainterLayerTypeEnum layerType,
                                                String imageName,
                                                DelaunayJPanelsEventBuilderBase evtFactory,
                                                ListOfGenComponentWrapperEventContextListenersBase<JPanel, GenComponentWrapperEvent> listenersList,
                                                QuadEdgeDelaunayBuilder builder,
                                                InternationalizedStringConf internationalStrings,
                                                FaceDetectionSelectorPainter painter) {
        // The wrapper layer passes a null image name here, and setTriangulation supplies the real
        // one later.
        super(comp, layerType, imageName, PROXIMITY_100_PERCENT_RADIUS, evtFactory,
                listenersList, builder, internationalStrings);
        this.appliCtx = appliCtx;
        this.painter = painter;
    }

    public FaceDetectionSelectorJPanelController init() {
        super.init();

        return this;
    }

    protected MorphingEditorApplicationContext getAppliCtx() {
        return appliCtx;
    }

    @Override
    protected InternationalizedStringConf getInternationalStrings() {
        return internationalStrings;
    }

    protected FaceDetectionMeshData getFaceDetectionMeshData() {
        return faceDetectionMeshData;
    }

    protected void setFaceDetectionMeshData(FaceDetectionMeshData faceDetectionMeshData) {
        this.faceDetectionMeshData = faceDetectionMeshData;
    }

    public FaceDetectionSelectorPainter getPainter() {
        return painter;
    }

    protected String getImageFileName(String imageName) {
        return getIfNotNull(getImageModel(getMorphingVerticesMapManager(), imageName),
                                NameKeyWithFileNameModelBase::getFileName);
    }

    protected List<FaceDetectionMeshData> getFaceDetectionMeshes() {
        return getFaceDetectionMeshes(getImageName());
    }

    /**
     * The application context's persistence map is keyed by the image's file name, not its image
     * name, so the name is first resolved to a file name through the image model.
     */
    protected List<FaceDetectionMeshData> getFaceDetectionMeshes(String imageName) {
        return getIfNotNull(getIfNotNull(getAppliCtx().getImageFaceDetectionPersistenceModelMap(),
                                        map -> map.get(getImageFileName(imageName))),
                            ImageFaceDetectionPersistenceModel::getDetectedFaceMeshes);
    }

    protected Point2d createFrameCenter(FaceDetectionMeshData faceDetectionMeshData) {
        return getIfNotNull(getIfNotNull(faceDetectionMeshData, FaceDetectionMeshData::getFaceDetectionFrame),
                            FaceDetectionFrame::getCenter);
    }

    /**
     * Creates the vertex through the current manager's vertices map; it serves only as a candidate
     * for the closest-point search.
     */
    protected VertexModel createVertexModel(Point2d pt) {
        return getIfNotNull(
                getIfNotNull(getMorphingVerticesMapManager(), MorphingVerticesMapManager::getVerticesMap),
                map -> map.createElementValue(pt));
    }

    /**
     * Keeps the order of the detected meshes, so 3 meshes give 3 vertices in the same order;
     * returns null when the image has no mesh list.
     */
    protected List<VertexModel> createVertexList(String imageName) {
        List<VertexModel> result = null;

        List<FaceDetectionMeshData> faceDetectionMeshDataList = getFaceDetectionMeshes(imageName);
        if (faceDetectionMeshDataList != null) {
            result = faceDetectionMeshDataList.stream()
                    .map(this::createFrameCenter)
                    .map(this::createVertexModel)
                    .collect(Collectors.toList());
        }
        return result;
    }

    protected List<VertexModel> getFaceDetectionFrameCenterList() {
        return faceDetectionFrameCenterList;
    }

    protected void setFaceDetectionFrameCenterList(List<VertexModel> faceDetectionFrameCenterList) {
        this.faceDetectionFrameCenterList = faceDetectionFrameCenterList;
    }

    /**
     * A null result is not cached, so for an image without detections the lookup repeats on every
     * call.
     */
    protected List<VertexModel> getVertices() {
        if (getFaceDetectionFrameCenterList() == null) {
            setFaceDetectionFrameCenterList(createVertexList(getImageName()));
        }

        return getFaceDetectionFrameCenterList();
    }

    @Override
    protected void browseVertices(Consumer<VertexModel> vertexProcessor) {
        List<VertexModel> list = getVertices();

        if (list != null) {
            for (VertexModel vm: list) {
                vertexProcessor.accept(vm);
            }
        }
    }

    /**
     * Maps a frame center back to its mesh, searching only the meshes of the current image.
     */
    protected FaceDetectionMeshData getFaceDetectionMeshData(Point2d faceDetectionFrameCenter) {
        return getControl88meshCreator().getFaceDetectionMeshData(faceDetectionFrameCenter, getFaceDetectionMeshes());
    }

    /**
     * If the pointer moves from inside face A to the background, the nearest mesh is dropped to
     * null, differs from A, and APPROACHING is sent with null before the hovered mesh is cleared.
     * Further moves inside A again, or further moves over the background, send nothing.
     */
    protected void updateFaceDetectionMeshData(Point2d imagePoint, Point2d faceDetectionFrameCenter) {
        FaceDetectionMeshData faceDetectionMeshData = getFaceDetectionMeshData(
                faceDetectionFrameCenter);

        // Strict test, so a pointer exactly on the frame border counts as outside.
        if (! isInside(imagePoint, faceDetectionMeshData)) {
            faceDetectionMeshData = null;
        } else {
            LOGGER.debug("mouse ({}) inside face detection frame {}", imagePoint, faceDetectionMeshData);
        }

        // Objects.equals also treats two nulls as equal, so staying outside all frames sends no
        // event.
        if (! Objects.equals(getFaceDetectionMeshData(), faceDetectionMeshData)) {
            notifyFaceDetection(FaceDetectionSelectionType.APPROACHING, faceDetectionMeshData);
            setFaceDetectionMeshData(faceDetectionMeshData);
        }
    }

    /**
     * Returns null when there is no mesh, which isInside treats as not inside.
     */
    protected FaceDetectionFrame getFaceDetectionFrame(FaceDetectionMeshData faceDetectionMeshData) {
        return getIfNotNull(faceDetectionMeshData, FaceDetectionMeshData::getFaceDetectionFrame);
    }

    protected boolean isInside(Point2d imagePoint, FaceDetectionMeshData faceDetectionMeshData) {
        boolean result = false;

        FaceDetectionFrame frame = getFaceDetectionFrame(faceDetectionMeshData);
        if (frame != null) {
            result = frame.isStrictlyInside(imagePoint);
        }

        return result;
    }

    @Override
    protected boolean hasToDiscardForClosest(Point2d frameCenterPt, Point2d imagePt) {
        return false;
    }

    @Override
    public void mouseMovedInternal(MouseEvent e) {
        // Converts the mouse position into image coordinates before the search, so frames and
        // pointer are compared in the same space.
        Point2d imagePoint = createPoint2d(getImagePoint(e));
        Point2d closestFrameCenter = getClosest(imagePoint);

        updateFaceDetectionMeshData(imagePoint, closestFrameCenter);
    }

    @Override
    public void mouseExitedInternal(MouseEvent e) {
    }

    @Override
    public void mousePressedInternal(MouseEvent e) {
        // Reset on every press so a flag left from an earlier press cannot open the popup.
        rightClickPressed = false;

        if (MouseFunctions.isMainButtonPressed(e)) {
            // The hovered mesh may be null, in which case the selection event carries no mesh.
            notifyFaceDetection(FaceDetectionSelectionType.SELECTED, getFaceDetectionMeshData());
        } else if (MouseFunctions.isRightButtonPressed(e)) {
            rightClickPressed = true;
        }
    }

    @Override
    public void mouseReleasedInternal(MouseEvent e) {
        // The popup opens on release and only when the matching press was a right-button press.
        if (rightClickPressed) {
            doPopup(e);
        }
        rightClickPressed = false;
    }

    @Override
    public void mouseDraggedInternal(MouseEvent e) {
    }

    @Override
    public void mouseWheelMovedInternal(MouseWheelEvent e) {
    }

    @Override
    protected void notifyClosest(Point2d pt) {
        // This layer only selects faces, so any call into the base's point-moving path throws.
        throw new IllegalCallException("Face detections cannot move points");
    }

    @Override
    protected void notifyNewMovingPoint(Point2d originalPoint, Point2d newPoint) {
        throw new IllegalCallException("Face detections cannot move points");
    }

    @Override
    protected void endMovingPoint() {
        throw new IllegalCallException("Face detections cannot move points");
    }

    @Override
    protected BaseJPopupMenu createBasePopupMenu() {
        MyPopupMenu result = new MyPopupMenu();
        // init must run before the menu is shown, since it adds the items.
        result.init();

        return result;
    }

    @Override
    public void setTriangulation(String imageName, MorphingVerticesMapManager morphingVerticesManager) {
        // Clearing the hovered mesh and the center cache makes the next browse rebuild the centers
        // from the new image; no event is sent for the cleared hover.
        this.morphingVerticesManager = morphingVerticesManager;
        setImageName(imageName);

        setFaceDetectionMeshData(null);
        setFaceDetectionFrameCenterList(null);
    }

    protected class MyPopupMenu extends MorphingPanelControllerPopupMenuBase {
        public MyPopupMenu() {
            super();
        }

        @Override
        public void init() {
            super.init();

            // The fixed cancel item and its separator are added before the common items.
            this.createFixedPart();

            createCommonPart();
        }

        protected void createFixedPart() {

            // The label is read from the internationalized strings through the supplier, and the
            // action sends SELECTED with a null mesh.
            addMenuComponent(CONF_CANCEL_FACE_DETECTION_SELECTION, new JMenuItem(),
                    () -> getInternationalStrings()
                            .getInternationalString(CONF_CANCEL_FACE_DETECTION_SELECTION),
                    () -> notifyFaceDetection(FaceDetectionSelectionType.SELECTED, null),
                    "com/daldavia/generic/resources/acceptcancel/cancel.png");

            add( new JPopupMenu.Separator() );
        }

        @Override
        protected void preparePopupMenuItems() {
            super.preparePopupMenuItems();
        }
    }

    protected FaceDetectionSelectionEvent createFaceDetectionSelectionEvent(FaceDetectionSelectionType type,
                                                                            FaceDetectionMeshData faceDetectionMeshData) {
        // The event always carries the controller's current image name alongside the type and
        // mesh.
        return getEvtFactory().createFaceDetectionSelectionEvent(type, getImageName(), faceDetectionMeshData);
    }

    protected void notifyFaceDetection(FaceDetectionSelectionType type, FaceDetectionMeshData faceDetectionMeshData) {
        notifyEvt(createFaceDetectionSelectionEvent(type, faceDetectionMeshData));
    }
}
