/*
 * Attaches a Delaunay triangulation painter and its panel controller to an image panel, and passes
 * fading, on-the-fly bounds and triangle selection requests through to the painter. The painter
 * and controller are built from the panel, builder, event builder, listener list and strings the
 * layer was created with. One controller instance receives the panel's key and mouse input as well
 * as the viewport's mouse motion.
 */
package com.daldavia.applications.libmorphing.view.painters.delaunay;

import com.daldavia.applications.common.configuration.InternationalizedStringConf;
import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.model.images.color.types.MultiTriangle;
import com.daldavia.applications.libmorphing.view.painters.DelaunayTriangulationPanelWrapperLayerBase;
import com.daldavia.applications.libmorphing.view.painters.TriangulationPainterLayerTypeEnum;
import com.daldavia.applications.libmorphing.view.panels.evt.DelaunayJPanelsEventBuilderBase;
import com.daldavia.delaunay.triangulation.quadedge.builder.QuadEdgeDelaunayBuilder;
import com.daldavia.general.desktop.view.pdf.ImageJPanel;
import com.daldavia.general.view.evt.wrapper.ListOfGenComponentWrapperEventContextListenersBase;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import javax.swing.JPanel;

public class DelaunayTriangulationPanelWrapperLayer
        extends DelaunayTriangulationPanelWrapperLayerBase<DelaunayTriangulationJPanelController,
                            DelaunayTriangulationPainter>  {

    public DelaunayTriangulationPanelWrapperLayer(MorphingEditorApplicationContext appliCtx, ImageJPanel imageJPanel,
            TriangulationPainterLayerTypeEnum layerType, QuadEdgeDelaunayBuilder delaunayBuilder,
            InternationalizedStringConf internationalStrings,
            ListOfGenComponentWrapperEventContextListenersBase<JPanel, GenComponentWrapperEvent> listenersList,
            DelaunayJPanelsEventBuilderBase eventBuilder) {
        super(appliCtx, imageJPanel, layerType, delaunayBuilder, internationalStrings, listenersList, eventBuilder);
    }

    @Override
    public DelaunayTriangulationPanelWrapperLayer init() {
        super.init();

        return this;
    }

    @Override
    protected DelaunayTriangulationPainter createPainter() {
        // The painter draws on the same image panel this layer listens to and shares the layer's
        // Delaunay builder.
        return new DelaunayTriangulationPainter(getAppliCtx(), getImageJPanel(), getBuilder());
    }

    @Override
    protected void addListeners() {
        // One controller takes key, mouse, motion and wheel events from the image panel plus
        // motion from the viewport; removeListeners must detach exactly this set.
        addKeyListeners(_delaunayListeners);
        getImageJPanel().addMouseListener(_delaunayListeners);
        getImageJPanel().addMouseMotionListener(_delaunayListeners);
        getImageJPanel().addMouseWheelListener(_delaunayListeners);
        getViewPort().addMouseMotionListener(_delaunayListeners);
    }

    @Override
    protected void removeListeners() {
        // Mirrors addListeners registration for registration, so detaching leaves no reference to
        // the controller on the panel or viewport.
        removeKeyListeners(_delaunayListeners);
        getImageJPanel().removeMouseListener(_delaunayListeners);
        getImageJPanel().removeMouseMotionListener(_delaunayListeners);
        getImageJPanel().removeMouseWheelListener(_delaunayListeners);
        getViewPort().removeMouseMotionListener(_delaunayListeners);
    }

    @Override
    protected DelaunayTriangulationJPanelController createDelaunayListeners() {
        // init runs before the controller is returned, so it is ready when addListeners registers
        // it.
        return new DelaunayTriangulationJPanelController(getImageJPanel(), getLayerType(), null,
                                getEventBuilder(), getListenersList(), getBuilder(), getInternationalStrings()).init();
    }

    public void setNewOnTheFlyBounds(String imageName, GeometricRectangle bounds) {
        getPainter().setNewOnTheFlyBounds(imageName, bounds);
    }

    /**
     * Positive fractions start background rendering in the painter; any other value removes the
     * faded image and repaints.
     */
    public void fadeToMaster(double fadingFraction) {
        getPainter().fadeToMaster(fadingFraction);
    }

    public void resetFadedToMasterImage() {
        getPainter().resetFadedToMasterImage();
    }

    public Point2d getNormalizedPointImageCenterShown() {
        return getPainter().getNormalizedPointImageCenterShown();
    }

    /**
     * Repaints right away so the new highlight shows; resetSelectedMultiTriangle below clears the
     * selection without repainting.
     */
    public void setSelectedMultiTriangle(MultiTriangle multiTriangle) {
        getPainter().setSelectedMultiTriangle(multiTriangle);
        getImageJPanel().repaint();
    }

    public MultiTriangle getSelectedMultiTriangle() {
        return getPainter().getSelectedMultiTriangle();
    }

    public void resetSelectedMultiTriangle() {
        getPainter().resetSelectedMultiTriangle();
    }

}
