/*
 * Every Swing mouse event except click and enter is sent on to an abstract *Internal hook, and the
 * subclass chooses what each one means. The base class supplies the shared steps that those hooks
 * build on. It maps a mouse position to image pixels, finds the vertex nearest to it within a
 * zoom-scaled radius, and runs a vertex move: startMoving, then notifyNewPoint for each step, or
 * resetMovingPoint to cancel. Events are built by the event factory and sent to the listeners
 * list. The move fields (_isMovingPoint, _movingOriginalVertex, _lastMovingPoint) and
 * _closestVertex are shared between these helpers, so they must be called in that order.
 */
package com.daldavia.applications.libmorphing.view.painters;

import com.daldavia.applications.common.configuration.InternationalizedStringConf;
import com.daldavia.applications.libmorphing.api.facedetector.helpers.Control88meshCreator;
import com.daldavia.applications.libmorphing.controller.ControlMeshManager;
import com.daldavia.applications.libmorphing.controller.MorphingVerticesMapManager;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.applications.libmorphing.view.panels.evt.DelaunayJPanelsEventBuilderBase;
import com.daldavia.applications.libmorphing.view.panels.evt.enums.VertexEventType;
import com.daldavia.delaunay.triangulation.quadedge.builder.QuadEdgeDelaunayBuilder;
import com.daldavia.general.NullFunctions;
import com.daldavia.general.desktop.view.menus.BaseJPopupMenu;
import com.daldavia.general.desktop.view.pdf.ImageJPanel;
import com.daldavia.general.view.evt.wrapper.ListOfGenComponentWrapperEventContextListenersBase;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;
import com.daldavia.libgeometry.types.Point2d;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Mouse controller of one layer. Mouse points are turned into image points (unzoomed); the
 * subclass decides which events they produce.
 */
public abstract class DelaunayTriangulationJPanelControllerBase implements MouseListener, MouseMotionListener, MouseWheelListener
{
    /**
     * The full key is this prefix plus a layer's enum name; it serves as both the popup item key
     * and the international string key.
     */
    public static final String CONF_SHOW_LAYER_PREFIX = "SHOW_LAYER_";
    public static final String CONF_RUN_FACE_DETECTION = "RUN_FACE_DETECTION";

    protected Component _component;
    protected String _imageName;
    /**
     * Catch radius in screen pixels; getClosest divides it by the image zoom to get image pixels.
     */
    protected int _proximity100PercentRadius;
    protected DelaunayJPanelsEventBuilderBase _evtFactory;
    protected ListOfGenComponentWrapperEventContextListenersBase<JPanel, GenComponentWrapperEvent> _listenersList;
    protected InternationalizedStringConf internationalStrings;

    /**
     * Stays null until setTriangulation, which is why the getters below go through getIfNotNull.
     */
    protected MorphingVerticesMapManager morphingVerticesManager;

    protected boolean rightClickPressed;
    /**
     * Set by startMoving when a vertex lies within reach, and cleared by resetMovingPoint.
     */
    protected boolean _isMovingPoint;
    protected Point2d _closestVertex;
    /**
     * Where the moved vertex was before the move, kept so that a cancel can put it back.
     */
    protected Point2d _movingOriginalVertex;
    /**
     * Last point sent by the four-argument notifyNewPoint, so the three-argument one can confirm
     * without being told the position again.
     */
    protected Point2d _lastMovingPoint;

    /**
     * Built on the first popup and reused after that.
     */
    protected BaseJPopupMenu _popupMenu;

    public DelaunayTriangulationJPanelControllerBase( Component component, TriangulationPainterLayerTypeEnum layerType,
                                                      String imageName, int proximity100PercentRadius,
                                                      DelaunayJPanelsEventBuilderBase evtFactory,
                                                      ListOfGenComponentWrapperEventContextListenersBase<JPanel, GenComponentWrapperEvent> listenersList,
                                                      QuadEdgeDelaunayBuilder builder, InternationalizedStringConf internationalStrings ) {
        _component = component;
        _imageName = imageName;
        _proximity100PercentRadius = proximity100PercentRadius;
        _evtFactory = evtFactory;
        _listenersList = listenersList;
        this.internationalStrings = internationalStrings;
    }

    /**
     * Returns this so construction can be chained, as in new Sub(...).init().
     */
    public DelaunayTriangulationJPanelControllerBase init() {
        return( this );
    }

    public abstract void mouseMovedInternal( MouseEvent e );

    public abstract void mouseExitedInternal( MouseEvent e );

    public abstract void mousePressedInternal( MouseEvent e );

    public abstract void mouseReleasedInternal( MouseEvent e );

    public abstract void mouseDraggedInternal( MouseEvent e );

    public abstract void mouseWheelMovedInternal( MouseWheelEvent e );

    protected abstract void browseVertices( Consumer<VertexModel> vertexProcessor );

    protected abstract boolean hasToDiscardForClosest( Point2d pt, Point2d imagePt );

    protected abstract void notifyClosest( Point2d pt );

    protected abstract void notifyNewMovingPoint( Point2d originalPoint, Point2d newPoint );

    protected abstract void endMovingPoint();

    protected abstract BaseJPopupMenu createBasePopupMenu();

    /**
     * Clicks and entries are ignored; subclasses react to press and release instead.
     */
    @Override
    public void mouseClicked( MouseEvent e ) {
    }

    @Override
    public void mousePressed( MouseEvent e ) {
        mousePressedInternal( e );
    }

    @Override
    public void mouseReleased( MouseEvent e ) {
        mouseReleasedInternal( e );
    }

    @Override
    public void mouseEntered( MouseEvent e ) {
    }

    @Override
    public void mouseExited( MouseEvent e ) {
        mouseExitedInternal( e );
    }

    @Override
    public void mouseDragged( MouseEvent e ) {
        mouseDraggedInternal( e );
    }

    @Override
    public void mouseMoved( MouseEvent e ) {
        mouseMovedInternal( e );
    }

    @Override
    public void mouseWheelMoved( MouseWheelEvent e ) {
        mouseWheelMovedInternal( e );
    }

    /**
     * The manager is set before the name, so by the time setImageName runs the new triangulation
     * is already in place.
     */
    public void setTriangulation( String imageName, MorphingVerticesMapManager morphingVerticesManager ) {
        this.morphingVerticesManager = morphingVerticesManager;
        setImageName( imageName );
    }

    public String getImageName() {
        return( _imageName );
    }

    public void setImageName( String imageName ) {
        _imageName = imageName;
    }

    protected InternationalizedStringConf getInternationalStrings() {
        return( internationalStrings );
    }

    protected DelaunayJPanelsEventBuilderBase getEvtFactory() {
        return( _evtFactory );
    }

    protected void notifyEvt( GenComponentWrapperEvent evt ) {
        _listenersList.notifyEvt( evt );
    }

    protected double getImageZoomFactor() {
        // Only an ImageJPanel has a zoom; any other component counts as unzoomed.
        return( ( _component instanceof ImageJPanel ) ? ( (ImageJPanel) _component ).getZoomFactor()._value : 1.0d );
    }

    /**
     * The mouse point as an image point, or null when it is outside the image. Events may come
     * from the viewport as well as from the image panel.
     */
    protected Point getImagePoint( MouseEvent e ) {
        // The event's component may differ from _component, so the point is first moved into
        // _component's coordinates.
        Point pt = SwingUtilities.convertPoint( e.getComponent(), e.getPoint(), _component );
        Dimension size = _component.getPreferredSize();
        Point result = null;
        // Tested against the preferred size, so any point beyond the painted image, or at a
        // negative position, gives null.
        if( ( pt.x >= 0 ) && ( pt.y >= 0 ) && ( pt.x < size.width ) && ( pt.y < size.height ) ) {
            double zoom = getImageZoomFactor();
            // Divides by the zoom and truncates. Example at zoom 2.0: panel point (301,151)
            // becomes image point (150,75).
            result = new Point( (int) ( pt.x / zoom ), (int) ( pt.y / zoom ) );
        }
        return( result );
    }

    protected Point2d createPoint2d( Point pt ) {
        // A null point, such as one outside the image, stays null.
        return( ( pt == null ) ? null : new Point2d( pt.x, pt.y ) );
    }

    protected boolean isShiftPressed( MouseEvent e ) {
        return( e.isShiftDown() );
    }

    /**
     * The nearest vertex within the proximity radius (screen pixels at the current zoom), or null.
     */
    protected Point2d getClosest( Point2d imagePt ) {
        // One-element arrays act as mutable holders, because the lambda may only capture
        // effectively final locals.
        Point2d[] result = new Point2d[1];
        if( imagePt != null ) {
            // Example: a radius of 10 at zoom 2.0 is 5 image pixels, so best starts at 25 and only
            // squared distances up to 25 qualify; working with squares avoids a square root.
            double radius = _proximity100PercentRadius / getImageZoomFactor();
            double[] best = { radius * radius };
            browseVertices( vm -> {
                Point2d pt = ( vm == null ) ? null : vm.getPoint();
                // Null models and null points are skipped, and the subclass can rule out further
                // candidates.
                if( ( pt != null ) && !hasToDiscardForClosest( pt, imagePt ) ) {
                    double dist = pt.squaredDistance( imagePt );
                    // Because the test is <=, a vertex exactly on the radius still counts, and of
                    // two vertices at equal distance the later one browsed wins.
                    if( dist <= best[0] ) {
                        best[0] = dist;
                        result[0] = pt;
                    }
                }
            } );
        }
        return( result[0] );
    }

    protected void updateClosest( Point2d imagePt ) {
        Point2d closest = getClosest( imagePt );
        // Objects.equals treats two nulls as equal, so listeners hear only a change, including a
        // single null when the mouse leaves every vertex.
        if( !Objects.equals( closest, _closestVertex ) )
            notifyClosest( closest );
    }

    protected void resetClosest() {
        // Nothing is sent when no vertex is highlighted.
        if( _closestVertex != null )
            notifyClosest( null );
    }

    /**
     * Starts moving the vertex closest to imagePt, if any; the first moving event carries it as
     * the original vertex.
     */
    protected void startMoving( Point2d imagePt ) {
        Point2d closest = getClosest( imagePt );
        // When no vertex is within reach, the flag becomes false and no event is sent.
        _isMovingPoint = ( closest != null );
        if( _isMovingPoint ) {
            _movingOriginalVertex = closest;
            notifyNewMovingPoint( closest, imagePt );
        }
    }

    /**
     * Cancels a move: the vertex goes back to where it was.
     */
    protected void resetMovingPoint() {
        // The flag is cleared first, then the vertex is sent back to its original place and the
        // subclass ends the move. The highlight is cleared whether or not a move was under way.
        if( _isMovingPoint ) {
            _isMovingPoint = false;
            notifyNewMovingPoint( null, _movingOriginalVertex );
            endMovingPoint();
        }
        resetClosest();
    }

    protected void notifyNewPoint( Point2d originalPoint, Point2d pt, boolean confirmed, VertexEventType type ) {
        // Kept so that the three-argument overload can send the same position again, for example
        // to confirm it.
        _lastMovingPoint = pt;
        notifyEvt( getEvtFactory().createVertexEvent( getImageName(), originalPoint, pt, confirmed, type ) );
    }

    /**
     * Confirms with the last point sent.
     */
    protected void notifyNewPoint( Point2d originalPoint, boolean confirmed, VertexEventType type ) {
        notifyNewPoint( originalPoint, _lastMovingPoint, confirmed, type );
    }

    protected void doPopup( MouseEvent e ) {
        if( _popupMenu == null )
            _popupMenu = createBasePopupMenu();
        // Shown at the mouse position in the coordinates of the component that fired the event.
        _popupMenu.show( e.getComponent(), e.getX(), e.getY() );
    }

    protected MorphingVerticesMapManager getMorphingVerticesMapManager() {
        return( morphingVerticesManager );
    }

    protected ControlMeshManager getControlMeshManager() {
        // Null while no manager has been set.
        return( getIfNotNull( getMorphingVerticesMapManager(), MorphingVerticesMapManager::getControlMeshManager ) );
    }

    protected MorphingImageModel getImageModel( MorphingVerticesMapManager manager, String imageName ) {
        return( getIfNotNull( manager, m -> m.getImageModel( imageName ) ) );
    }

    protected Control88meshCreator getControl88meshCreator() {
        return( Control88meshCreator.instance() );
    }

    protected <CC, RR> RR getIfNotNull( CC obj, Function<CC, RR> getter ) {
        return( NullFunctions.instance().getIfNotNull( obj, getter ) );
    }

    /**
     * Popup of a layer: the layer's own items, then the part common to every layer (layer choice
     * and face detection).
     */
    protected abstract class MorphingPanelControllerPopupMenuBase extends BaseJPopupMenu
    {
        @Override
        public void init() {
            super.init();
        }

        /**
         * Adds one item per layer, in enum declaration order, and then the face detection item.
         * Each item gets its text through a supplier that looks up its key. Each action reads
         * getImageName() when it runs, so it uses the image shown at click time, not the one shown
         * when the menu was built.
         */
        protected void createCommonPart() {
            for( TriangulationPainterLayerTypeEnum layer: TriangulationPainterLayerTypeEnum.values() ) {
                String key = CONF_SHOW_LAYER_PREFIX + layer.name();
                addMenuComponent( key, new JMenuItem(), () -> getInternationalStrings().getInternationalString( key ),
                        () -> notifyEvt( getEvtFactory().createLayerSelectionEvent( getImageName(), layer ) ), null );
            }
            addMenuComponent( CONF_RUN_FACE_DETECTION, new JMenuItem(),
                    () -> getInternationalStrings().getInternationalString( CONF_RUN_FACE_DETECTION ),
                    () -> notifyEvt( getEvtFactory().createRunFaceDetectionEvent( getImageName() ) ), null );
        }

        @Override
        protected void preparePopupMenuItems() {
            super.preparePopupMenuItems();
        }
    }
}
