/*
 * Binds the control mesh layer to an image panel. The two overridden factory methods give the base
 * wrapper a ControlDelaunayTriangulationPainter for drawing and a
 * ControlDelaunayTriangulationJPanelController for mouse handling, both sharing the wrapper's
 * Delaunay builder. This class also decides which components feed mouse events to that controller
 * and removes the same registrations again.
 */
package com.daldavia.applications.libmorphing.view.painters.control;

import com.daldavia.applications.common.configuration.InternationalizedStringConf;
import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.view.painters.DelaunayTriangulationPanelWrapperLayerBase;
import com.daldavia.applications.libmorphing.view.painters.TriangulationPainterLayerTypeEnum;
import com.daldavia.applications.libmorphing.view.panels.evt.DelaunayJPanelsEventBuilderBase;
import com.daldavia.delaunay.triangulation.quadedge.builder.QuadEdgeDelaunayBuilder;
import com.daldavia.general.desktop.view.pdf.ImageJPanel;
import com.daldavia.general.view.evt.wrapper.ListOfGenComponentWrapperEventContextListenersBase;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

import javax.swing.JPanel;

public class ControlDelaunayTriangulationPanelWrapperLayer
        extends DelaunayTriangulationPanelWrapperLayerBase<ControlDelaunayTriangulationJPanelController, ControlDelaunayTriangulationPainter>
{
    ///////////////////////////////////////////////
    //////////// constructor //////////////////
    ///////////////////////////////////////////////

    public ControlDelaunayTriangulationPanelWrapperLayer( MorphingEditorApplicationContext appliCtx,
                                                          ImageJPanel imageJPanel,
                                                          TriangulationPainterLayerTypeEnum layerType,
                                                          QuadEdgeDelaunayBuilder delaunayBuilder,
                                                          InternationalizedStringConf internationalStrings,
                                                          ListOfGenComponentWrapperEventContextListenersBase<JPanel, GenComponentWrapperEvent> listenersList,
                                                          DelaunayJPanelsEventBuilderBase eventBuilder )
    {
        super( appliCtx, imageJPanel, layerType, delaunayBuilder, internationalStrings, listenersList, eventBuilder );
    }

    @Override
    public ControlDelaunayTriangulationPanelWrapperLayer init()
    {
        super.init();

        // Returns this so construction and init can be chained.
        return( this );
    }

    @Override
    protected ControlDelaunayTriangulationPainter createPainter()
    {
        // The image panel serves as the painter's parent component, and the painter uses the same
        // Delaunay builder and application context as the wrapper.
        return( new ControlDelaunayTriangulationPainter( getAppliCtx(), getImageJPanel(), getBuilder() ) );
    }

    @Override
    protected void addListeners()
    {
        // The controller receives button and motion events from the image panel, and motion events
        // from the viewport too. No wheel listener is registered, which matches the controller's
        // empty wheel handler.
        getImageJPanel().addMouseListener( _delaunayListeners );
        getImageJPanel().addMouseMotionListener( _delaunayListeners );
        getViewPort().addMouseMotionListener( _delaunayListeners );
    }

    @Override
    protected void removeListeners()
    {
        // Must remove exactly what addListeners registered, or the controller keeps receiving
        // events from these components after removal.
        getImageJPanel().removeMouseListener( _delaunayListeners );
        getImageJPanel().removeMouseMotionListener( _delaunayListeners );
        getViewPort().removeMouseMotionListener( _delaunayListeners );
    }

    @Override
    protected ControlDelaunayTriangulationJPanelController createDelaunayListeners()
    {
        // The name starts null; setTriangulation sets it to the image shown, and the controller's
        // mesh lookups and reset events use that name.
        return( new ControlDelaunayTriangulationJPanelController( getImageJPanel(), getLayerType(),
                                                                        null, // imageName is null for the control
                                                                        getEventBuilder(),
                                                                        getListenersList(),
                                                                        getBuilder(),
                                                                        getInternationalStrings() ).init() );
    }
}
