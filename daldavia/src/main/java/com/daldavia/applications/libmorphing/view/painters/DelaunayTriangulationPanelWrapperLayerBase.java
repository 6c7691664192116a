/*
 * Holds what one layer needs to draw on the image panel and react to it: the painter that draws
 * the triangulation, and the controller that turns input into events. init builds the painter and
 * then the controller, and must run before any other call, because both are null until then.
 * setActive attaches or detaches the subclass's listeners. setTriangulation and the zoom setters
 * forward to the painter and the controller, while setImageJPanelZoomFactor re-zooms the panel
 * itself.
 */
package com.daldavia.applications.libmorphing.view.painters;

import com.daldavia.applications.common.configuration.InternationalizedStringConf;
import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.view.panels.evt.DelaunayJPanelsEventBuilderBase;
import com.daldavia.delaunay.triangulation.quadedge.builder.QuadEdgeDelaunayBuilder;
import com.daldavia.general.desktop.view.pdf.ImageJPanel;
import com.daldavia.general.number.DoubleReference;
import com.daldavia.general.view.evt.wrapper.ListOfGenComponentWrapperEventContextListenersBase;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;
import com.daldavia.libgeometry.types.Point2d;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * One layer of the triangulation panel: a painter over the ImageJPanel and the mouse controller
 * that edits it. Only an active layer has its listeners attached and paints.
 */
public abstract class DelaunayTriangulationPanelWrapperLayerBase<CC extends DelaunayTriangulationJPanelControllerBase,
                                                                 PP extends DelaunayTriangulationPainterBase>
{
    /**
     * Shared application context; setTriangulation reads the vertices manager from it.
     */
    protected MorphingEditorApplicationContext appliCtx;
    protected ImageJPanel imageJPanel;
    /**
     * Which of the panel's layers this wrapper stands for.
     */
    protected TriangulationPainterLayerTypeEnum layerType;
    protected QuadEdgeDelaunayBuilder builder;
    protected InternationalizedStringConf internationalStrings;
    protected ListOfGenComponentWrapperEventContextListenersBase<JPanel, GenComponentWrapperEvent> listenersList;
    protected DelaunayJPanelsEventBuilderBase eventBuilder;

    /**
     * Built by init; before init runs, getPainter returns null, so setActive and setTriangulation
     * throw a NullPointerException.
     */
    protected PP _painter;
    protected CC _delaunayListeners;
    /**
     * True while the subclass's listeners are attached; it starts false, so a first
     * setActive(false) detaches nothing.
     */
    protected boolean _active;

    public DelaunayTriangulationPanelWrapperLayerBase( MorphingEditorApplicationContext appliCtx, ImageJPanel imageJPanel,
                                                       TriangulationPainterLayerTypeEnum layerType, QuadEdgeDelaunayBuilder builder,
                                                       InternationalizedStringConf internationalStrings,
                                                       ListOfGenComponentWrapperEventContextListenersBase<JPanel, GenComponentWrapperEvent> listenersList,
                                                       DelaunayJPanelsEventBuilderBase eventBuilder ) {
        this.appliCtx = appliCtx;
        this.imageJPanel = imageJPanel;
        this.layerType = layerType;
        this.builder = builder;
        this.internationalStrings = internationalStrings;
        this.listenersList = listenersList;
        this.eventBuilder = eventBuilder;
    }

    /**
     * The painter comes first: a controller may be handed the painter.
     */
    public DelaunayTriangulationPanelWrapperLayerBase<CC, PP> init() {
        _painter = createPainter();
        _delaunayListeners = createDelaunayListeners();
        // Returns the same instance so construction and init can be chained.
        return( this );
    }

    protected abstract PP createPainter();

    protected abstract CC createDelaunayListeners();

    protected abstract void addListeners();

    protected abstract void removeListeners();

    protected MorphingEditorApplicationContext getAppliCtx() {
        return( appliCtx );
    }

    protected ImageJPanel getImageJPanel() {
        return( imageJPanel );
    }

    public TriangulationPainterLayerTypeEnum getLayerType() {
        return( layerType );
    }

    protected QuadEdgeDelaunayBuilder getBuilder() {
        return( builder );
    }

    protected InternationalizedStringConf getInternationalStrings() {
        return( internationalStrings );
    }

    protected ListOfGenComponentWrapperEventContextListenersBase<JPanel, GenComponentWrapperEvent> getListenersList() {
        return( listenersList );
    }

    protected DelaunayJPanelsEventBuilderBase getEventBuilder() {
        return( eventBuilder );
    }

    public PP getPainter() {
        return( _painter );
    }

    /**
     * The viewport of the scroll pane that holds the image panel.
     */
    protected Component getViewPort() {
        return( getImageJPanel().getParent() );
    }

    protected void addKeyListeners( KeyListener listener ) {
        // Swing delivers key events only to a focusable component that holds focus, so the panel
        // is made focusable before the listener is added.
        getImageJPanel().setFocusable( true );
        getImageJPanel().addKeyListener( listener );
    }

    protected void removeKeyListeners( KeyListener listener ) {
        // The panel stays focusable after the listener is removed.
        getImageJPanel().removeKeyListener( listener );
    }

    /**
     * Idempotent: the listeners are attached or detached only on a change.
     */
    public void setActive( boolean active ) {
        // Comparing with the stored state means listeners are never attached twice, nor detached
        // when they were not attached.
        if( active != _active ) {
            if( active )
                addListeners();
            else
                removeListeners();
            _active = active;
        }
        // The painter flag and the repaint run on every call, even when the state is unchanged, so
        // the panel is redrawn either way.
        getPainter().setActive( active );
        getImageJPanel().repaint();
    }

    public void setTriangulation( String imageName, Point2d normalizedCenterPoint, Double newImageZoomFactor ) {
        // A null factor keeps the painter's current zoom; a given factor is applied before the
        // triangulation update below.
        if( newImageZoomFactor != null )
            getPainter().setImageZoomFactor( newImageZoomFactor );
        getPainter().updateTriangulation( imageName );
        // The controller gets the same image name and the application's vertices manager, so its
        // vertex lookups use the image just painted.
        _delaunayListeners.setTriangulation( imageName, getAppliCtx().getVerticesManager() );
    }

    public void setPointInProgress( String imageName, Point2d pt ) {
        getPainter().setPointInProgress( imageName, pt );
    }

    public void setClosestPoint( String imageName, Point2d pt ) {
        getPainter().setClosestPoint( imageName, pt );
    }

    public double getImageZoomFactor() {
        return( getPainter().getImageZoomFactor() );
    }

    /**
     * Changes only the painter's zoom and leaves the panel's own zoom as it is; a null reference
     * is ignored.
     */
    public void setImageZoomFactor( DoubleReference imageZoomFactor ) {
        if( imageZoomFactor != null )
            getPainter().setImageZoomFactor( imageZoomFactor._value );
    }

    /**
     * Shows the current image at the new zoom, keeping the centre of the view.
     */
    public void setImageJPanelZoomFactor( DoubleReference imageZoomFactor ) {
        if( imageZoomFactor != null ) {
            // The old zoom comes from the panel, not from the painter, because the visible
            // rectangle is measured in the panel's zoomed pixels.
            double previousZoom = getImageJPanel().getZoomFactor()._value;
            Rectangle visible = getImageJPanel().getVisibleRect();
            // Dividing by the old zoom turns the view centre into unzoomed image pixels, truncated
            // to ints. A visible rectangle centred at (400, 300) at zoom 2 gives (200, 150).
            Point center = new Point( (int) ( visible.getCenterX() / previousZoom ), (int) ( visible.getCenterY() / previousZoom ) );
            MorphingImageModel imageModel = getPainter().getImageModelOf( getPainter().getCurrentImageName() );
            // When the painter has no model for its current image, a null image is passed on.
            BufferedImage image = ( imageModel == null ) ? null : imageModel.getImage();
            getImageJPanel().setImageToBePrezoomed( image, center, imageZoomFactor._value );
        }
    }
}
