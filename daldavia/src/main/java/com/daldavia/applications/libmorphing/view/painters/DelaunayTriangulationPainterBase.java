/*
 * Two zoom factors are used here. The image zoom, copied from the panel on every paint, places
 * points: clip limits are divided by it to get image pixels for the inside tests, and points are
 * multiplied by it for drawing. The application zoom, read from the application configuration,
 * sizes strokes, vertex dots and text. Image models, bounds and managers are looked up through the
 * application context on each call, using the current image name, and any missing link gives null
 * instead of an error. The current image name, point in progress and closest point are set from
 * outside and read while painting.
 */
package com.daldavia.applications.libmorphing.view.painters;

import com.daldavia.applications.libmorphing.api.facedetector.helpers.Control88meshCreator;
import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.contexts.holder.ApplicationCtxHolder;
import com.daldavia.applications.libmorphing.controller.ControlMeshManager;
import com.daldavia.applications.libmorphing.controller.MorphingVerticesMapManager;
import com.daldavia.applications.libmorphing.helpers.MorphingHelper;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.normal.MorphingVerticesMap;
import com.daldavia.delaunay.triangulation.quadedge.builder.QuadEdgeDelaunayBuilder;
import com.daldavia.general.NullFunctions;
import com.daldavia.general.desktop.view.painter.ExternalPainter;
import com.daldavia.general.desktop.view.pdf.BackgroundImageProcessing;
import com.daldavia.general.desktop.view.pdf.ImageJPanel;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.JComponent;

/**
 * Paints one layer over the image panel: template hooks, then the edges that browseEdges gives
 * (through mapPoint) and their vertices, the closest one in its own colour. The graphics
 * are in panel pixels, that is image pixels times the image zoom factor. Only an active layer
 * paints.
 */
public abstract class DelaunayTriangulationPainterBase extends ApplicationCtxHolder implements ExternalPainter
{
    protected static final double SQRT_2 = Math.sqrt( 2.0 );

    /**
     * Component used for repaint, for the full size when there is no clip, and for the visible
     * rectangle.
     */
    protected Component _parent;
    protected QuadEdgeDelaunayBuilder _builder;

    /**
     * These three sizes hold at application zoom 1.0 and are multiplied by getAppliZoomFactor when
     * used.
     */
    protected int _textSize100Percent;
    protected double _edgeWidth100Percent;
    protected double _vertexRadius100Percent;
    protected Color _vertexColor;
    protected Color _vertexNumberColor;
    protected Color _closestVertexColor;
    protected Color _edgeColor;

    protected String _currentImageName;
    /**
     * Starts at 1.0 and is replaced from the ImageJPanel on each paint.
     */
    protected double _imageZoomFactor = 1.0d;
    protected Point2d _pointInProgress;
    protected Point2d _closestPoint;
    /**
     * False until setActive(true); releaseResources turns it back to false.
     */
    protected boolean _active;

    public DelaunayTriangulationPainterBase( MorphingEditorApplicationContext appliCtx, Component parent,
                                             QuadEdgeDelaunayBuilder builder, int textSize100Percent,
                                             double edgeWidth100Percent, double vertexRadius100Percent,
                                             Color vertexColor, Color vertexNumberColor,
                                             Color closestVertexColor, Color edgeColor ) {
        super( appliCtx );
        _parent = parent;
        _builder = builder;
        _textSize100Percent = textSize100Percent;
        _edgeWidth100Percent = edgeWidth100Percent;
        _vertexRadius100Percent = vertexRadius100Percent;
        _vertexColor = vertexColor;
        _vertexNumberColor = vertexNumberColor;
        _closestVertexColor = closestVertexColor;
        _edgeColor = edgeColor;
    }

    protected abstract boolean hasToPaint();

    protected abstract void prePaint( Graphics grp );

    protected abstract void layerPrePaint( Graphics2D g2d, GeometricRectangle hundredPercentPaintLimits );

    protected abstract void layerPostPaint( Graphics2D g2d, GeometricRectangle hundredPercentPaintLimits );

    protected abstract void browseEdges( GeometricRectangle bounds, BiConsumer<Point2d, Point2d> edgeConsumer );

    protected abstract GeometricRectangle getBoundsForBrowsingEdges();

    protected abstract Point2d mapPoint( Point2d pt );

    public void setActive( boolean active ) {
        _active = active;
    }

    /**
     * The zoom is taken from the image panel being painted, so points and image always agree.
     */
    @Override
    public void paintComponent( Component comp, Graphics grp ) {
        // The zoom is copied even when nothing is painted, so zoom() and the limits match the
        // panel's latest state.
        if( comp instanceof ImageJPanel )
            setImageZoomFactor( ( (ImageJPanel) comp ).getZoomFactor()._value );
        if( _active && hasToPaint() )
            paintComponentInternal( comp, grp );
    }

    protected void paintComponentInternal( Component comp, Graphics grp ) {
        Graphics2D g2d = (Graphics2D) grp;
        // prePaint gets the raw Graphics before the limits are worked out.
        prePaint( grp );

        // Example: a clip of (100,50,400,300) at zoom 2.0 becomes (50,25,200,150) in image pixels.
        GeometricRectangle limits = getHundredPercentPaintLimits( grp );
        layerPrePaint( g2d, limits );

        // Ends are gathered in a set, so a vertex shared by several edges is painted once, as far
        // as Point2d equality merges them.
        Set<Point2d> vertices = new HashSet<>();
        // The same stroke is passed as both arguments, so here edges inside the limits and edges
        // crossing them look alike.
        Stroke solid = createSolidStroke();
        g2d.setColor( getEdgeColor() );
        browseEdges( getEffectiveBounds(), ( p1, p2 ) -> {
            Point2d mp1 = mapPoint( p1 );
            Point2d mp2 = mapPoint( p2 );
            // An edge with an end that maps to null is skipped, and its other end is painted only
            // if another edge brings it in.
            if( noneIsNull( mp1, mp2 ) ) {
                drawEdge( g2d, limits, mp1, mp2, solid, solid );
                vertices.add( mp1 );
                vertices.add( mp2 );
            }
        } );

        // The closest point and the point in progress are among these vertices.
        int radius = getVertexRadius();
        for( Point2d pt: vertices )
            paintVertex( g2d, limits, pt, radius );

        // Runs after the vertices, so whatever the layer draws here lies on top of them.
        layerPostPaint( g2d, limits );
    }

    /**
     * Clip of the graphics, in panel pixels (the whole parent when there is no clip).
     */
    protected GeometricRectangle getPaintLimits( Graphics grp ) {
        Rectangle clip = grp.getClipBounds();
        // Without a clip, the whole parent is used.
        if( clip == null )
            clip = new Rectangle( 0, 0, _parent.getWidth(), _parent.getHeight() );
        return( new GeometricRectangle( clip.x, clip.y, clip.width, clip.height ) );
    }

    protected GeometricRectangle getHundredPercentPaintLimits( Graphics grp ) {
        GeometricRectangle limits = getPaintLimits( grp );
        double zoom = getImageZoomFactor();
        return( new GeometricRectangle( limits.x / zoom, limits.y / zoom, limits.width / zoom, limits.height / zoom ) );
    }

    protected boolean isInside( GeometricRectangle limits, Point2d pt ) {
        // Borders count as inside, and a null point never does.
        return( ( pt != null ) && ( pt.x >= limits.x ) && ( pt.y >= limits.y ) &&
                ( pt.x <= limits.x + limits.width ) && ( pt.y <= limits.y + limits.height ) );
    }

    /**
     * s1 for an edge whose ends both lie within the limits, s2 for one that crosses them.
     */
    protected void drawEdge( Graphics2D g2d, GeometricRectangle limits, Point2d p1, Point2d p2, Stroke s1, Stroke s2 ) {
        Point2d zp1 = zoom( p1 );
        Point2d zp2 = zoom( p2 );
        // s1 only when both ends are inside; an edge with one or no end inside gets s2.
        g2d.setStroke( ( isInside( limits, p1 ) && isInside( limits, p2 ) ) ? s1 : s2 );
        g2d.drawLine( zp1.getIntX(), zp1.getIntY(), zp2.getIntX(), zp2.getIntY() );
    }

    public boolean paintVertex( Graphics g, GeometricRectangle hundredPercentPaintLimits, Point2d pt, int radius ) {
        return( paintVertex( g, hundredPercentPaintLimits, pt, radius, getVertexColor( pt ) ) );
    }

    public boolean paintVertex( Graphics g, GeometricRectangle hundredPercentPaintLimits, Point2d pt, int radius, Color color ) {
        // Returns whether the dot was drawn. The radius is in panel pixels and does not follow the
        // image zoom: radius 4 always gives a dot 8 pixels across.
        boolean result = isInside( hundredPercentPaintLimits, pt );
        if( result ) {
            Point2d zpt = zoom( pt );
            g.setColor( color );
            g.fillOval( zpt.getIntX() - radius, zpt.getIntY() - radius, 2 * radius, 2 * radius );
        }
        return( result );
    }

    protected void drawVertexNumberString( Graphics2D g2d, java.awt.Point pos, String text ) {
        // Example: text size 12 at application zoom 1.5 gives an 18-point bold font.
        g2d.setFont( g2d.getFont().deriveFont( Font.BOLD, (float) getTextFontSize() ) );
        g2d.setColor( _vertexNumberColor );
        g2d.drawString( text, pos.x, pos.y );
    }

    protected Stroke createSolidStroke() {
        // The stroke width follows the application zoom only, so lines keep their width when the
        // image is zoomed.
        return( new BasicStroke( (float) ( _edgeWidth100Percent * getAppliZoomFactor() ) ) );
    }

    protected Color getEdgeColor() {
        return( _edgeColor );
    }

    protected Color getVertexColor( Point2d pt ) {
        return( Objects.equals( pt, getClosestPoint() ) ? getClosestMovableVertexColor() : getVertexColor() );
    }

    protected Color getVertexColor() {
        return( _vertexColor );
    }

    protected Color getClosestMovableVertexColor() {
        return( _closestVertexColor );
    }

    protected double getAppliZoomFactor() {
        // Without an application context, the zoom is 1.0.
        return( ( getAppliCtx() == null ) ? 1.0d : getAppliCtx().getAppliConf().getZoomFactor() );
    }

    protected int getAppliZoomedValue( double value100Percent ) {
        // Rounded half up, for example 3 × 1.5 = 4.5 becomes 5.
        return( (int) Math.round( value100Percent * getAppliZoomFactor() ) );
    }

    protected int getTextFontSize() {
        return( getAppliZoomedValue( _textSize100Percent ) );
    }

    protected int getVertexRadius() {
        return( getAppliZoomedValue( _vertexRadius100Percent ) );
    }

    /**
     * Image pixels to panel pixels.
     */
    protected Point2d zoom( Point2d pt ) {
        // Example: (10,20) at zoom 1.5 becomes (15,30).
        return( new Point2d( pt.x * getImageZoomFactor(), pt.y * getImageZoomFactor() ) );
    }

    /**
     * Bounds of the current image, scaled to an image of the given size (see getImageSize).
     */
    protected GeometricRectangle getZoomedBounds( GeometricRectangle zoomedImageSize ) {
        GeometricRectangle bounds = getBounds();
        BufferedImage image = getIfNotNull( getImageModelOf( getCurrentImageName() ), MorphingImageModel::getImage );
        GeometricRectangle result = null;
        if( noneIsNull( bounds, image, zoomedImageSize ) ) {
            // The width ratio is used for both axes. Example: an 800-pixel-wide image and a target
            // width of 400 give 0.5, so bounds (100,100,200,200) become (50,50,100,100). The
            // result is null when the bounds, the image or the size is missing.
            double zoom = zoomedImageSize.width / image.getWidth();
            result = new GeometricRectangle( bounds.x * zoom, bounds.y * zoom, bounds.width * zoom, bounds.height * zoom );
        }
        return( result );
    }

    public void setImageZoomFactor( double zoomFactor ) {
        _imageZoomFactor = zoomFactor;
    }

    public double getImageZoomFactor() {
        return( _imageZoomFactor );
    }

    public void updateTriangulation( String imageName ) {
        // Only the name is kept; models and bounds are looked up again by name on each use.
        _currentImageName = imageName;
    }

    public String getCurrentImageName() {
        return( _currentImageName );
    }

    public void setPointInProgress( String imageName, Point2d pt ) {
        _pointInProgress = pt;
    }

    public Point2d getPointInProgress() {
        return( _pointInProgress );
    }

    public void setClosestPoint( String imageName, Point2d pt ) {
        _closestPoint = pt;
    }

    public Point2d getClosestPoint() {
        return( _closestPoint );
    }

    /**
     * Centre of the visible part of the panel, normalized to the bounds of the current image.
     */
    public Point2d getNormalizedPointImageCenterShown() {
        Point2d result = null;
        if( _parent instanceof JComponent ) {
            // The centre of the visible rectangle is divided by the zoom to get image pixels,
            // which MorphingHelper then normalizes against the current bounds. The result is null
            // when the parent is not a JComponent.
            Rectangle visible = ( (JComponent) _parent ).getVisibleRect();
            double zoom = getImageZoomFactor();
            result = MorphingHelper.instance().toNormalized(
                    new Point2d( visible.getCenterX() / zoom, visible.getCenterY() / zoom ), getBounds() );
        }
        return( result );
    }

    protected Point2d fromNormalizedInt( Point2d pt, GeometricRectangle rect ) {
        return( MorphingHelper.instance().fromNormalizedInt( pt, rect ) );
    }

    protected QuadEdgeDelaunayBuilder getBuilder() {
        return( _builder );
    }

    protected MorphingVerticesMapManager getMorphingVerticesManager() {
        return( getIfNotNull( getAppliCtx(), MorphingEditorApplicationContext::getVerticesManager ) );
    }

    protected ControlMeshManager getControlMeshManager() {
        return( getIfNotNull( getMorphingVerticesManager(), MorphingVerticesMapManager::getControlMeshManager ) );
    }

    protected MorphingVerticesMap getVerticesMap() {
        return( getIfNotNull( getMorphingVerticesManager(), MorphingVerticesMapManager::getVerticesMap ) );
    }

    protected Control88meshCreator getControl88meshCreator() {
        return( Control88meshCreator.instance() );
    }

    protected String getMasterImageName() {
        return( getIfNotNull( getMorphingVerticesManager(), MorphingVerticesMapManager::getMasterImageName ) );
    }

    protected MorphingImageModel getImageModelOf( String imageName ) {
        // A null name returns null before the context is asked.
        return( ( imageName == null ) ? null : getIfNotNull( getAppliCtx(), ctx -> ctx.getImageModel( imageName ) ) );
    }

    protected GeometricRectangle getMasterBounds() {
        // Looks up the master image's name through the manager, then that image's bounds.
        return( getIfNotNull( getImageModelOf( getMasterImageName() ), MorphingImageModel::getBounds ) );
    }

    /**
     * Bounds of the current image.
     */
    protected GeometricRectangle getBounds() {
        return( getIfNotNull( getImageModelOf( getCurrentImageName() ), MorphingImageModel::getBounds ) );
    }

    /**
     * The area given to browseEdges; subclasses can widen or narrow it.
     */
    protected GeometricRectangle getEffectiveBounds() {
        return( getBounds() );
    }

    /**
     * Size of the current image as painted (zoomed), at the origin.
     */
    protected GeometricRectangle getImageSize() {
        BufferedImage image = getIfNotNull( getImageModelOf( getCurrentImageName() ), MorphingImageModel::getImage );
        double zoom = getImageZoomFactor();
        // Rounded to whole pixels, for example a width of 801 at zoom 1.5 gives 1202.
        return( ( image == null ) ? null : new GeometricRectangle( 0, 0, Math.round( image.getWidth() * zoom ), Math.round( image.getHeight() * zoom ) ) );
    }

    protected BackgroundImageProcessing createBackgroundImageProcessing() {
        return( new BackgroundImageProcessing() );
    }

    protected boolean noneIsNull( Object... objs ) {
        // Stops at the first null; an empty argument list gives true.
        for( Object obj: objs )
            if( obj == null )
                return( false );
        return( true );
    }

    protected <CC, RR> RR getIfNotNull( CC obj, Function<CC, RR> getter ) {
        return( NullFunctions.instance().getIfNotNull( obj, getter ) );
    }

    protected <CC, RR> RR getIfNotNull( CC obj, Function<CC, RR> getter, RR defaultValue ) {
        return( NullFunctions.instance().getIfNotNull( obj, getter, defaultValue ) );
    }

    public void repaint() {
        // Repaints the whole parent, not only this layer's area.
        _parent.repaint();
    }

    public void releaseResources() {
        // After this, paintComponent draws nothing until setActive(true) is called again.
        _active = false;
    }
}
