/*
 * Handles mouse input on an image panel layer so the user can highlight and drag the vertices of
 * one image's control mesh, and offers a popup menu with two reset actions. Moving the mouse with
 * Shift held highlights the closest vertex. Pressing the main button with Shift starts a move,
 * each drag reports the new position, and releasing with Shift still held commits it; dropping
 * Shift at any point cancels the move. The handlers share the _isMovingPoint and rightClickPressed
 * flags, so they rely on press, drag and release arriving in that order. Vertices are read from
 * the control mesh manager's indexed map under this controller's image name, and changes go out
 * through notify calls rather than direct edits.
 */
package com.daldavia.applications.libmorphing.view.painters.control;

import com.daldavia.applications.common.configuration.InternationalizedStringConf;
import com.daldavia.applications.libmorphing.configuration.MorphingApplicationConfiguration;
import com.daldavia.applications.libmorphing.controller.ControlMeshManager;
import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control.DynamicMultimapVertexWithIndex;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control.IndexedVerticesMap;
import com.daldavia.applications.libmorphing.view.painters.DelaunayTriangulationJPanelControllerBase;
import com.daldavia.applications.libmorphing.view.painters.TriangulationPainterLayerTypeEnum;
import com.daldavia.applications.libmorphing.view.panels.evt.DelaunayJPanelsEventBuilderBase;
import com.daldavia.applications.libmorphing.view.panels.evt.ResetDetectedFaceMeshFrameEvent;
import com.daldavia.applications.libmorphing.view.panels.evt.ResetModifiedDetectedFaceMeshEvent;
import com.daldavia.applications.libmorphing.view.panels.evt.enums.VertexEventType;
import com.daldavia.delaunay.triangulation.quadedge.builder.QuadEdgeDelaunayBuilder;
import com.daldavia.general.desktop.mouse.MouseFunctions;
import com.daldavia.general.view.evt.wrapper.ListOfGenComponentWrapperEventContextListenersBase;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;
import com.daldavia.libgeometry.types.Point2d;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class ControlDelaunayTriangulationJPanelController
        extends DelaunayTriangulationJPanelControllerBase
{
    /**
     * Each key names a popup menu entry and is also looked up in the internationalized strings to
     * get that entry's label.
     */
    public static final String CONF_RESET_MODIFIED_DETECTED_MESH = "RESET_MODIFIED_DETECTED_MESH";
    public static final String CONF_RESET_FACE_MESH_FRAME = "RESET_FACE_MESH_FRAME";

    /**
     * Passed to the base class constructor as its proximity radius argument.
     */
    protected static final int PROXIMITY_100_PERCENT_RADIUS = 12;

    protected List<VertexModel> currentImageVertexList;

    ///////////////////////////////////////////
    //////////// constructor /////////////////
    /////////////////////////////////////////

    public ControlDelaunayTriangulationJPanelController(Component component,
                                                        TriangulationPainterLayerTypeEnum layerType,
                                                        String imageName,
                                                        DelaunayJPanelsEventBuilderBase evtFactory,
                                                        ListOfGenComponentWrapperEventContextListenersBase<JPanel, GenComponentWrapperEvent> listenersList,
                                                        QuadEdgeDelaunayBuilder builder,
                                                        InternationalizedStringConf internationalStrings)
    {
        super( component, layerType, imageName, PROXIMITY_100_PERCENT_RADIUS, evtFactory, listenersList, builder, internationalStrings );
    }

    @Override
    public ControlDelaunayTriangulationJPanelController init()
    {
        super.init();

        // Returns this so the call can be chained onto the constructor, as the wrapper layer does.
        return( this );
    }

    @Override
    protected MyPopupMenu createBasePopupMenu()
    {
        // The menu's constructor adds nothing, so the items exist only after init runs; init must
        // be called before the menu is returned.
        MyPopupMenu result = new MyPopupMenu();
        result.init();

        return( result );
    }

    protected IndexedVerticesMap get88Mesh()
    {
        // Yields null when there is no control mesh manager instead of failing, so callers check
        // the result for null.
        return( getIfNotNull( getControlMeshManager(), ControlMeshManager::getControlMeshVerticesMap ) );
    }

    @Override
    protected void browseVertices( Consumer<VertexModel> vertexProcessor )
    {
        IndexedVerticesMap my88meshVertices = get88Mesh();
        String imageName = getImageName();

        // Nothing is visited when the mesh is missing or holds no map for this image.
        if( ( my88meshVertices != null ) && my88meshVertices.mapExists( imageName ) )
        {
            int index = 0;
            DynamicMultimapVertexWithIndex multiVertex;

            // Indices are read from 0 upward, and the walk stops at the first index that returns
            // null, so vertices are expected under consecutive indices; a gap hides every vertex
            // after it. For a mesh with entries 0, 1 and 2, the processor gets three calls and
            // get(3) ends the loop.
            while( ( multiVertex = my88meshVertices.get( index ++ ) ) != null )
                vertexProcessor.accept( multiVertex.get( imageName ) );
        }
    }

    @Override
    protected boolean hasToDiscardForClosest( Point2d pt, Point2d imagePt )
    {
        // The point is discarded from the closest search when the manager says it may not be moved
        // on this image; imagePt is not consulted.
        return( ! getControlMeshManager().canMoveControlPoint( pt, getImageName() ) );
    }

    /////////////////////////////////////////////////
    ////////////// mouse events ////////////////////
    ///////////////////////////////////////////////


    @Override
    public void mouseMovedInternal(MouseEvent e)
    {
        // The closest vertex is tracked only while Shift is held and the pointer gives an image
        // point; in every other case any move in progress is reset.
        boolean closestSet = false;
        Point2d imagePoint = createPoint2d( getImagePoint( e ) );

        if( ( imagePoint != null ) && isShiftPressed( e ) )
        {
            closestSet = true;
            updateClosest( imagePoint );
        }

        if( ! closestSet )
        {
            resetMovingPoint();
        }
    }

    @Override
    public void mouseExitedInternal(MouseEvent e)
    {
        resetMovingPoint();
    }

    @Override
    public void mousePressedInternal( MouseEvent e )
    {
        // The right-click flag is recomputed on each press, so a popup is shown on release only
        // when the last press used the right button.
        rightClickPressed = false;
        // A move already under way is reset by default; only a new Shift plus main-button press
        // inside the image starts a new move and clears this flag.
        boolean hasToResetMovingPoint = _isMovingPoint;
        Point pt = getImagePoint( e );
        Point2d imagePoint = createPoint2d( pt );

        if( MouseFunctions.isMainButtonPressed( e ) )
        {
            if( isShiftPressed( e ) && ( imagePoint != null ) )
            {
                startMoving( imagePoint );
                hasToResetMovingPoint = false;
            }
        }
        else if( MouseFunctions.isRightButtonPressed( e ) )
            rightClickPressed = true;

        if( hasToResetMovingPoint )
            resetMovingPoint();

        // The closest highlight is cleared on every press, whichever button was used.
        resetClosest();
    }

    @Override
    public void mouseReleasedInternal( MouseEvent e )
    {
        // A move commits only if Shift is still held on release; otherwise it is cancelled. A
        // popup is shown only when no move was in progress and the press used the right button.
        if( _isMovingPoint )
        {
            if( isShiftPressed( e ) )
                endMovingPoint();
            else
                resetMovingPoint();
        }
        else if( rightClickPressed )
            doPopup( e );

        // Both flags and the closest highlight are cleared after every release, so the next
        // gesture starts with no move and no pending popup.
        resetClosest();
        _isMovingPoint = false;
        rightClickPressed = false;
    }

    @Override
    public void mouseDraggedInternal( MouseEvent e )
    {
        Point2d imagePoint = createPoint2d( getImagePoint( e ) );

        if( _isMovingPoint )
        {
            // The move survives a drag event only while the main button and Shift are both still
            // down. For example, dropping Shift mid-drag sets the flag false and resets the point,
            // and the later release neither commits nor shows a popup, because the press used the
            // main button.
            _isMovingPoint = MouseFunctions.isMainButtonPressed( e ) && isShiftPressed( e );

            if( _isMovingPoint && ( imagePoint != null ) )
                notifyNewMovingPoint( null, imagePoint );
            else
                resetMovingPoint();
        }
    }



    ///////////////////////////////////////////////
    ///////////////// helpers ///////////////////
    /////////////////////////////////////////////


    @Override
    protected void notifyClosest( Point2d pt )
    {
        // The point is stored in the controller before the approaching event is sent.
        _closestVertex = pt;
        notifyNewPoint( null, pt, false, VertexEventType.CONTROL_MESH_VERTEX_APPROACHING );
    }

    @Override
    protected void notifyNewMovingPoint( Point2d originalPoint, Point2d newPoint )
    {
        notifyNewPoint( originalPoint, newPoint, false, VertexEventType.CONTROL_MESH_VERTEX_MOVING );
    }

    @Override
    protected void endMovingPoint()
    {
        // Uses the same moving event type as the drag updates, but with no point and the flag set
        // to true, whereas the per-drag notifications pass false.
        notifyNewPoint( null, true, VertexEventType.CONTROL_MESH_VERTEX_MOVING );
    }

    /**
     * Wheel events are ignored on this layer.
     */
    @Override
    public void mouseWheelMovedInternal( MouseWheelEvent e )
    {

    }

    protected MorphingApplicationConfiguration getAppliConf()
    {
        // Requires a control mesh manager; unlike get88Mesh, there is no null guard here.
        return( getControlMeshManager().getAppliConf() );
    }

    protected ResetDetectedFaceMeshFrameEvent createResetDetectedFaceMeshFrameEvent()
    {
        // Both reset events are built by the shared event factory from the image name held when
        // the menu item is clicked.
        return( getEvtFactory().createResetDetectedFaceMeshFrameEvent( getImageName() ) );
    }

    protected ResetModifiedDetectedFaceMeshEvent createResetModifiedDetectedFaceMeshEvent()
    {
        return( getEvtFactory().createResetModifiedDetectedFaceMeshEvent( getImageName() ) );
    }

    /**
     * This only posts an event keyed by this controller's image name, and listeners do the reset.
     * The wrapper builds the controller with a null name; setTriangulation then gives it the name
     * of the image shown, which the event carries.
     */
    protected void resetModifiedDetectedFaceMesh()
    {
        notifyEvt( createResetModifiedDetectedFaceMeshEvent() );
    }

    protected void resetDetectedFaceMeshFrame()
    {
        notifyEvt( createResetDetectedFaceMeshFrameEvent() );
    }

    ////////////////////////////////////////
    ///////////// classes /////////////////
    //////////////////////////////////////

    protected class MyPopupMenu
            extends DelaunayTriangulationJPanelControllerBase.MorphingPanelControllerPopupMenuBase
    {
        protected MyPopupMenu()
        {
            // intentionally blank
        }

        @Override
        public void init()
        {
            // The base setup runs first, then the fixed entries, then the shared ones, so the two
            // reset items and their separator sit above the common items.
            super.init();

            createFixedPart();
            createCommonPart();
        }

        protected void createFixedPart()
        {
            // The label is given as a supplier, so the text is fetched from the internationalized
            // strings when needed. The action calls back into the enclosing controller.
            addMenuComponent( CONF_RESET_MODIFIED_DETECTED_MESH, new JMenuItem(),
                    () -> ControlDelaunayTriangulationJPanelController.this.getInternationalStrings().getInternationalString( CONF_RESET_MODIFIED_DETECTED_MESH ),
                    ControlDelaunayTriangulationJPanelController.this::resetModifiedDetectedFaceMesh, null );
            addMenuComponent( CONF_RESET_FACE_MESH_FRAME, new JMenuItem(),
                    () -> ControlDelaunayTriangulationJPanelController.this.getInternationalStrings().getInternationalString( CONF_RESET_FACE_MESH_FRAME ),
                    ControlDelaunayTriangulationJPanelController.this::resetDetectedFaceMeshFrame, null );

            // Separates the reset actions from the entries that createCommonPart adds next.
            add( new JPopupMenu.Separator() );
        }

        @Override
        protected void preparePopupMenuItems()
        {
            super.preparePopupMenuItems();
        }
    }
}
