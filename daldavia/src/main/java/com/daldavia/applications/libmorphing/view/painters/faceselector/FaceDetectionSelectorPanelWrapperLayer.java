/*
 * Attaches the face selection layer to an image panel. The base class obtains the painter and
 * controller through the factory methods here, and the controller is given the same painter
 * instance, so the two share it. The controller listens for mouse and mouse motion events on the
 * image panel and for motion events on the viewport. removeListeners mirrors addListeners exactly.
 * The two public setters forward image and mesh updates to the painter.
 */
package com.daldavia.applications.libmorphing.view.painters.faceselector;

import com.daldavia.applications.common.configuration.InternationalizedStringConf;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.view.painters.DelaunayTriangulationPanelWrapperLayerBase;
import com.daldavia.applications.libmorphing.view.painters.TriangulationPainterLayerTypeEnum;
import com.daldavia.applications.libmorphing.view.panels.evt.DelaunayJPanelsEventBuilderBase;
import com.daldavia.delaunay.triangulation.quadedge.builder.QuadEdgeDelaunayBuilder;
import com.daldavia.general.desktop.view.pdf.ImageJPanel;
import com.daldavia.general.view.evt.wrapper.ListOfGenComponentWrapperEventContextListenersBase;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

import java.util.List;

import javax.swing.JPanel;

public class FaceDetectionSelectorPanelWrapperLayer
                extends DelaunayTriangulationPanelWrapperLayerBase<FaceDetectionSelectorJPanelController, FaceDetectionSelectorPainter>
{
    public FaceDetectionSelectorPanelWrapperLayer(MorphingEditorApplicationContext appliCtx, ImageJPanel imageJPanel, TriangulationPainterLayerTypeEnum layerType,
                                           QuadEdgeDelaunayBuilder delaunayBuilder,
                                           InternationalizedStringConf internationalStrings,
                                           ListOfGenComponentWrapperEventContextListenersBase<JPanel, GenComponentWrapperEvent> listenersList,
                                           DelaunayJPanelsEventBuilderBase eventBuilder) {
        super(appliCtx, imageJPanel, layerType, delaunayBuilder, internationalStrings, listenersList, eventBuilder);
    }

    public FaceDetectionSelectorPanelWrapperLayer init() {
        super.init();

        return this;
    }

    @Override
    protected FaceDetectionSelectorPainter createPainter() {
        // The image panel is the painter's parent component.
        return new FaceDetectionSelectorPainter(getAppliCtx(), getImageJPanel(), getBuilder());
    }

    @Override
    protected void addListeners() {
        // No wheel listener is registered, matching the controller's empty wheel handler.
        getImageJPanel().addMouseListener(_delaunayListeners);
        getImageJPanel().addMouseMotionListener(_delaunayListeners);

        // The viewport gets motion events only, so presses and releases are handled through the
        // image panel alone.
        getViewPort().addMouseMotionListener(_delaunayListeners);
    }

    @Override
    protected void removeListeners() {
        // Must mirror addListeners and remove the same listener object from the same components.
        getImageJPanel().removeMouseListener(_delaunayListeners);
        getImageJPanel().removeMouseMotionListener(_delaunayListeners);

        getViewPort().removeMouseMotionListener(_delaunayListeners);
    }

    @Override
    protected FaceDetectionSelectorJPanelController createDelaunayListeners() {
        // The image name is null until setTriangulation is called, and init runs before the
        // controller is returned.
        return new FaceDetectionSelectorJPanelController(getAppliCtx(), getImageJPanel(), getLayerType(), null,
                getEventBuilder(), getListenersList(), getBuilder(), getInternationalStrings(), getPainter()).init();
    }

    public void setAllFaces(String imageName, List<FaceDetectionMeshData> allFaces) {
        getPainter().setAllFaces(imageName, allFaces);
    }

    public void setFaceDetectionMeshData(String imageName, FaceDetectionMeshData faceDetectionMeshData) {
        getPainter().setFaceDetectionMeshData(imageName, faceDetectionMeshData);
    }
}
