/*
 * Turns mouse and key input on the image panel into vertex events for the current image. Every
 * change goes through notifyNewPoint with a VertexEventType and a confirmed flag, and unconfirmed
 * events serve as previews. Two pieces of state tie the handlers together. _hasPreview records
 * that an unconfirmed INSERT is showing, so one DELETE withdraws it. _closestVertex, set by
 * notifyClosest, is the target of the Delete key and of the popup's delete item. Candidate
 * vertices come from the vertices map entry named after the image.
 */
package com.daldavia.applications.libmorphing.view.painters.delaunay;

import com.daldavia.applications.common.configuration.InternationalizedStringConf;
import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.normal.MorphingVerticesMap;
import com.daldavia.applications.libmorphing.view.painters.DelaunayTriangulationJPanelControllerBase;
import com.daldavia.applications.libmorphing.view.painters.TriangulationPainterLayerTypeEnum;
import com.daldavia.applications.libmorphing.view.panels.evt.DelaunayJPanelsEventBuilderBase;
import com.daldavia.applications.libmorphing.view.panels.evt.enums.VertexEventType;
import com.daldavia.delaunay.triangulation.quadedge.builder.QuadEdgeDelaunayBuilder;
import com.daldavia.general.desktop.mouse.MouseFunctions;
import com.daldavia.general.desktop.view.pdf.ImageJPanel;
import com.daldavia.general.number.DoubleReference;
import com.daldavia.general.view.evt.wrapper.ListOfGenComponentWrapperEventContextListenersBase;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;
import com.daldavia.libgeometry.types.Point2d;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Mouse controller of the Delaunay layer. Hovering shows the closest vertex or, away from every
 * vertex, a preview of the point that a click inserts; dragging a vertex moves it; the Delete key
 * or the popup deletes the closest vertex; the popup also selects the triangle under the pointer;
 * the wheel zooms the image.
 */
public class DelaunayTriangulationJPanelController extends DelaunayTriangulationJPanelControllerBase implements KeyListener
{
    /**
     * Each key is both the popup item's identifier and the lookup key for its label in the
     * internationalized strings.
     */
    public static final String CONF_DELETE_VERTEX = "DELETE_VERTEX";
    public static final String CONF_SELECT_TRIANGLE = "SELECT_TRIANGLE";

    /**
     * Handed to the base constructor as its proximity value.
     */
    protected static final int PROXIMITY_100_PERCENT_RADIUS = 8;

    /**
     * True between an unconfirmed INSERT preview and the DELETE that withdraws it.
     */
    protected boolean _hasPreview;
    /**
     * Image point under the pointer at the last right press, or null if that press was outside the
     * image. selectTriangle uses this point, not the place where the menu item is clicked.
     */
    protected Point2d _popupImagePoint;

    public DelaunayTriangulationJPanelController( Component comp, TriangulationPainterLayerTypeEnum layerType, String imageName,
                                                  DelaunayJPanelsEventBuilderBase evtFactory,
                                                  ListOfGenComponentWrapperEventContextListenersBase<JPanel, GenComponentWrapperEvent> listenersList,
                                                  QuadEdgeDelaunayBuilder builder, InternationalizedStringConf internationalStrings ) {
        super( comp, layerType, imageName, PROXIMITY_100_PERCENT_RADIUS, evtFactory, listenersList, builder, internationalStrings );
    }

    @Override
    public DelaunayTriangulationJPanelController init() {
        super.init();
        return( this );
    }

    @Override
    protected void browseVertices( Consumer<VertexModel> vertexProcessor ) {
        // When the manager, the map or the image name is missing, the vertex map stays null and
        // the processor is never called.
        MorphingVerticesMap map = getIfNotNull( getMorphingVerticesMapManager(), m -> m.getVerticesMap() );
        Map<VertexModel, ?> vertices = ( ( map == null ) || ( getImageName() == null ) ) ? null
                                        : map.getMapByName( getImageName(), VertexModel.class );
        if( vertices != null )
            vertices.keySet().forEach( vertexProcessor );
    }

    @Override
    protected boolean hasToDiscardForClosest( Point2d pt, Point2d imagePt ) {
        return( false );
    }

    @Override
    public void mouseMovedInternal( MouseEvent e ) {
        Point2d imagePoint = createPoint2d( getImagePoint( e ) );
        Point2d closest = getClosest( imagePoint );

        // The closest vertex is updated on every move, before the preview is decided.
        updateClosest( imagePoint );
        // Outside the image or near a vertex the preview is withdrawn. Elsewhere a fresh
        // unconfirmed INSERT is sent at each move, so the preview follows the pointer.
        if( ( imagePoint == null ) || ( closest != null ) )
            removePreview();
        else {
            _hasPreview = true;
            notifyNewPoint( null, imagePoint, false, VertexEventType.INSERT );
        }
    }

    /**
     * An unconfirmed deletion over no vertex takes the preview point out of the triangulation.
     */
    protected void removePreview() {
        if( _hasPreview ) {
            _hasPreview = false;
            // Both points are null, so the DELETE names no vertex. The flag is cleared first, so a
            // repeated call sends nothing.
            notifyNewPoint( null, null, false, VertexEventType.DELETE );
        }
    }

    /**
     * The pointer going over the popup keeps the closest vertex, which the popup may delete.
     */
    @Override
    public void mouseExitedInternal( MouseEvent e ) {
        // A drag in progress also keeps the preview and the closest vertex, so leaving the panel
        // while moving a point does not clear them.
        if( !_isMovingPoint && ( ( _popupMenu == null ) || !_popupMenu.isVisible() ) ) {
            removePreview();
            resetClosest();
        }
    }

    @Override
    public void mousePressedInternal( MouseEvent e ) {
        // Focus is taken on every press so that later key presses go to this panel.
        _component.requestFocusInWindow();
        // Cleared on every press, so a popup only follows a release whose press was a right press.
        rightClickPressed = false;
        Point2d imagePoint = createPoint2d( getImagePoint( e ) );

        if( MouseFunctions.isMainButtonPressed( e ) && ( imagePoint != null ) ) {
            // Pressing near a vertex starts moving it; pressing elsewhere sends a confirmed INSERT
            // of the pressed point.
            if( getClosest( imagePoint ) != null ) {
                removePreview();
                startMoving( imagePoint );
            } else {
                // The flag is cleared without sending a DELETE, so the next move does not withdraw
                // the point just confirmed.
                _hasPreview = false;
                notifyNewPoint( null, imagePoint, true, VertexEventType.INSERT );
            }
        } else if( MouseFunctions.isRightButtonPressed( e ) ) {
            rightClickPressed = true;
            // The popup waits for the release; only the point is stored now.
            _popupImagePoint = imagePoint;
        }
    }

    @Override
    public void mouseReleasedInternal( MouseEvent e ) {
        // Ending a move takes precedence over the popup; rightClickPressed is cleared afterwards
        // in every case.
        if( _isMovingPoint ) {
            _isMovingPoint = false;
            endMovingPoint();
        } else if( rightClickPressed ) {
            removePreview();
            doPopup( e );
        }
        rightClickPressed = false;
    }

    @Override
    public void mouseDraggedInternal( MouseEvent e ) {
        Point2d imagePoint = createPoint2d( getImagePoint( e ) );
        // Drag positions outside the image are ignored, and no MOVING event is sent for them.
        if( _isMovingPoint && ( imagePoint != null ) )
            notifyNewMovingPoint( null, imagePoint );
    }

    /**
     * One zoom step in or out; the window applies it.
     */
    @Override
    public void mouseWheelMovedInternal( MouseWheelEvent e ) {
        // Only an ImageJPanel source has zoom steps; any other component ignores the wheel.
        if( _component instanceof ImageJPanel ) {
            ImageJPanel panel = (ImageJPanel) _component;
            List<DoubleReference> steps = panel.getStepsForFactorList();
            double current = getImageZoomFactor();
            DoubleReference newFactor = null;
            // Wheel up picks the first step, in list order, above the current factor; wheel down
            // keeps the last step below it. With steps 0.5, 1, 2, 4 and current 1, up gives 2 and
            // down gives 0.5.
            for( DoubleReference step: steps )
                if( ( e.getWheelRotation() < 0 ) ? ( step._value > current && newFactor == null )
                                                  : ( step._value < current ) )
                    newFactor = step;
            // At either end of the list no step qualifies, and no zoom event is sent.
            if( newFactor != null )
                notifyEvt( getEvtFactory().createZoomEvt( current, newFactor ) );
        }
    }

    @Override
    protected void notifyClosest( Point2d pt ) {
        // Stored so the Delete key and the popup's delete item act on this vertex.
        _closestVertex = pt;
        notifyNewPoint( null, pt, false, VertexEventType.APPROACHING );
    }

    @Override
    protected void notifyNewMovingPoint( Point2d originalPoint, Point2d newPoint ) {
        notifyNewPoint( originalPoint, newPoint, false, VertexEventType.MOVING );
    }

    @Override
    protected void endMovingPoint() {
        // Sends a confirmed MOVING, then clears the closest vertex so a following Delete does
        // nothing until a new closest vertex is notified.
        notifyNewPoint( null, true, VertexEventType.MOVING );
        _closestVertex = null;
    }

    protected void deleteClosestVertex() {
        // Copied and cleared before notifying, so a repeated Delete sends no second DELETE for the
        // same vertex.
        Point2d closest = _closestVertex;
        if( closest != null ) {
            _closestVertex = null;
            notifyNewPoint( null, closest, true, VertexEventType.DELETE );
        }
    }

    protected void selectTriangle() {
        if( _popupImagePoint != null )
            notifyEvt( getEvtFactory().createTriangleSelectedEvent( getImageName(), _popupImagePoint ) );
    }

    @Override
    public void keyPressed( KeyEvent e ) {
        // Backspace deletes just like Delete; Escape calls resetMovingPoint.
        if( ( e.getKeyCode() == KeyEvent.VK_DELETE ) || ( e.getKeyCode() == KeyEvent.VK_BACK_SPACE ) )
            deleteClosestVertex();
        else if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
            resetMovingPoint();
    }

    @Override
    public void keyTyped( KeyEvent e ) {
    }

    @Override
    public void keyReleased( KeyEvent e ) {
    }

    @Override
    protected MyPopupMenu createBasePopupMenu() {
        MyPopupMenu result = new MyPopupMenu();
        // The menu is initialized here, so callers get it with its items already added.
        result.init();
        return( result );
    }

    protected class MyPopupMenu extends MorphingPanelControllerPopupMenuBase
    {
        protected JMenuItem _deleteVertex = new JMenuItem();

        @Override
        public void init() {
            // The order sets the layout: the delete item, the select-triangle item, a separator,
            // then the common part.
            super.init();
            addMenuComponent( CONF_DELETE_VERTEX, _deleteVertex,
                    () -> getInternationalStrings().getInternationalString( CONF_DELETE_VERTEX ),
                    DelaunayTriangulationJPanelController.this::deleteClosestVertex, null );
            addMenuComponent( CONF_SELECT_TRIANGLE, new JMenuItem(),
                    () -> getInternationalStrings().getInternationalString( CONF_SELECT_TRIANGLE ),
                    DelaunayTriangulationJPanelController.this::selectTriangle, null );
            add( new JPopupMenu.Separator() );
            createCommonPart();
        }

        @Override
        protected void preparePopupMenuItems() {
            super.preparePopupMenuItems();
            // Delete is enabled only while a closest vertex is set; this class leaves the
            // select-triangle item's state alone.
            _deleteVertex.setEnabled( _closestVertex != null );
        }
    }
}
