/*
 * Draws the current image's control mesh over an image panel: a closed frame through four of its
 * vertices, then every vertex as a coloured marker labelled with its index. The base painter
 * receives the sizes and colours at 100 percent zoom, and layerPrePaint draws the frame before the
 * vertices so the markers cover the frame lines. Vertices are read from the control mesh manager's
 * indexed map under the current image name. Each vertex's colour depends on whether it is the
 * closest point, a control frame corner, or a point the manager forbids moving. Edge browsing is
 * handed to the shared control mesh browser.
 */
package com.daldavia.applications.libmorphing.view.painters.control;

import com.daldavia.applications.libmorphing.api.facedetector.helpers.Control88meshCreator;
import com.daldavia.applications.libmorphing.api.facedetector.helpers.ControlMeshBrowser;
import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.controller.ControlMeshManager;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control.DynamicMultimapVertexWithIndex;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control.IndexedVerticesMap;
import com.daldavia.applications.libmorphing.view.painters.DelaunayTriangulationPainterBase;
import com.daldavia.delaunay.triangulation.quadedge.builder.QuadEdgeDelaunayBuilder;
import com.daldavia.general.desktop.view.colors.Colors;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

///////////////////////////////////////////////////////
////////////////delaunay painter//////////////////
///////////////////////////////////////////////////

public class ControlDelaunayTriangulationPainter
        extends DelaunayTriangulationPainterBase {
    /**
     * These sizes are at 100 percent zoom; layerPrePaint scales the vertex radius through
     * getAppliZoomedValue.
     */
    protected static final int TEXT_SIZE_100_PERCENT = 10;
    protected static final double EDGE_WIDTH_100_PERCENT = 2.0;
    protected static final double VERTEX_RADIO_100_PERCENT = 12.0;
    protected static final Color VERTEX_COLOR = Colors.BUTAN;
    protected static final Color VERTEX_NUMBER_COLOR = Color.BLACK;
    protected static final Color CLOSEST_VERTEX_COLOR = Colors.PURPLE;
    protected static final Color EDGE_COLOR = Colors.BROWN_ROSY_BROWN;

    protected static final Color INTERNAL_FRAME_FOR_AUTOCALCULATION_CORNER_VERTEX_COLOR = Color.RED;
    protected static final Color NOT_MOVABLE_VERTEX_COLOR = Colors.COOL_BLUE;
    protected static final Color INTERNAL_FRAME_FOR_AUTOCALCULATION_CLOSEST_CORNER_VERTEX_COLOR = Colors.LILAC;

    /**
     * Instance copies of the colour constants, read only through the getters below, which
     * getVertexColor uses.
     */
    protected Color internalFrameForAutocalculationCornerVertexColor = INTERNAL_FRAME_FOR_AUTOCALCULATION_CORNER_VERTEX_COLOR;
    protected Color notMovableVertexColor = NOT_MOVABLE_VERTEX_COLOR;
    protected Color internalFrameForAutocalculationClosestCornerVertexColor = INTERNAL_FRAME_FOR_AUTOCALCULATION_CLOSEST_CORNER_VERTEX_COLOR;

    ///////////////////////////////////////////////
    ///////////// constructor /////////////////
    /////////////////////////////////////////////
    public ControlDelaunayTriangulationPainter( MorphingEditorApplicationContext appliCtx,
                                                Component parent, QuadEdgeDelaunayBuilder delaunayBuilder )
    {
        super( appliCtx, parent, delaunayBuilder,
                TEXT_SIZE_100_PERCENT,
                EDGE_WIDTH_100_PERCENT,
                VERTEX_RADIO_100_PERCENT,
                VERTEX_COLOR,
                VERTEX_NUMBER_COLOR,
                CLOSEST_VERTEX_COLOR,
                EDGE_COLOR );
    }

    protected Color getInternalFrameForAutocalculationCornerVertexColor()
    {
        return( internalFrameForAutocalculationCornerVertexColor );
    }

    protected Color getNotMovableVertexColor()
    {
        return( notMovableVertexColor );
    }

    protected Color getInternalFrameForAutocalculationClosestCornerVertexColor()
    {
        return( internalFrameForAutocalculationClosestCornerVertexColor );
    }


    @Override
    public void paintComponent( Component comp, Graphics grp )
    {
        super.paintComponent( comp, grp );
    }

    @Override
    protected boolean hasToPaint()
    {
        // Always reports that this layer should be painted.
        return( true );
    }

    protected boolean canMapControlMesh()
    {
        // Returns false when there is no control mesh manager; otherwise the manager decides for
        // the current image.
        return( getIfNotNull( getControlMeshManager(), manager -> manager.canMap( getCurrentImageName() ), false ) );
    }

    /////////////////////////////////////////////////
    //////////////// paint ////////////////////////
    ///////////////////////////////////////////////

    @Override
    protected void paintComponentInternal( Component comp, Graphics grp )
    {
        super.paintComponentInternal( comp, grp );
    }

    protected IndexedVerticesMap get88Mesh()
    {
        // Null when there is no manager; paintFrame and browseVertices check for that.
        return( getIfNotNull( getControlMeshManager(), ControlMeshManager::getControlMeshVerticesMap ) );
    }


    /////////////////////////////////////////////
    //////////////// paint /////////////////
    ////////////////////////////////////////////
    @Override
    protected void prePaint( Graphics grp )
    {
        // intentionally blank
    }


    @Override
    protected void layerPrePaint(Graphics2D g2d, GeometricRectangle hundredPercentPaintLimits)
    {
        // The frame goes first so the vertex markers drawn next cover its lines.
        paintFrame(g2d);

        // The zoomed radius is computed once per paint and shared by every vertex.
        int radius = getAppliZoomedValue( VERTEX_RADIO_100_PERCENT );
        browseVertices( get88Mesh(), getCurrentImageName(),
                    (pt) ->
                    {
                        paintVertex( g2d, hundredPercentPaintLimits, pt, radius);
                    } );
    }

    @Override
    protected Control88meshCreator getControl88meshCreator()
    {
        return( Control88meshCreator.instance() );
    }

    public Point2d getVertex( int index )
    {
        // Looks the index up in the current image's map of the control mesh; paintFrame calls it
        // only after checking that the map exists.
        return( getControl88meshCreator().getVertex( get88Mesh(), getCurrentImageName(), index ) );
    }

    // corners of the control frame: upper-left, down-left, down-right, upper-right
    protected void paintFrame( Graphics2D g2d )
    {
        // The frame is drawn only when a control mesh exists and holds the current image.
        if( ( get88Mesh() != null ) && get88Mesh().mapExists( getCurrentImageName() ) )
        {
            // Each corner is fetched by its fixed index in the control mesh.
            Point2d ul = getVertex( 80 );
            Point2d dl = getVertex( 82 );
            Point2d dr = getVertex( 84 );
            Point2d ur = getVertex( 86 );

            Stroke solid = createSolidStroke();

            // The four lines join the corners in a closed loop: left side, bottom, right side and
            // top, following the corner names.
            drawEdge( g2d, ul, dl, solid );
            drawEdge( g2d, dr, dl, solid );
            drawEdge( g2d, dr, ur, solid );
            drawEdge( g2d, ul, ur, solid );
        }
    }

    protected void drawEdge( Graphics2D g2d, Point2d pt1, Point2d pt2, Stroke stroke )
    {
        // Both ends are converted with zoom and then to int coordinates before the line is drawn.
        Point2d zpt1 = zoom( pt1 );
        Point2d zpt2 = zoom( pt2 );

        g2d.setStroke( stroke );
        g2d.drawLine( zpt1.getIntX(), zpt1.getIntY(), zpt2.getIntX(), zpt2.getIntY() );
    }

    protected void browseVertices( IndexedVerticesMap my88Mesh, String imageName, Consumer<Point2d> pointProcessor )
    {
        // Same walk as the controller's: indices from 0 until the first null, skipping everything
        // when the mesh or the image's map is absent. Only each vertex's point reaches the
        // processor.
        if( ( my88Mesh != null ) && my88Mesh.mapExists( imageName ) )
        {
            int index = 0;
            DynamicMultimapVertexWithIndex multiVertex;

            while( ( multiVertex = my88Mesh.get(index ++ ) ) != null )
                pointProcessor.accept( multiVertex.get( imageName ).getPoint() );
        }
    }

    @Override
    protected void layerPostPaint(Graphics2D g2d, GeometricRectangle hundredPercentPaintLimits) {
    }

    protected ControlMeshBrowser getControlMeshBrowser()
    {
        return( ControlMeshBrowser.instance() );
    }

    protected void browseEdges( int[][] triangles, IndexedVerticesMap controlMeshVerticesMap, String imageName,
                                GeometricRectangle bounds, BiConsumer<Point2d, Point2d> edgeConsumer )
    {
        getControlMeshBrowser().browseEdges( triangles, controlMeshVerticesMap, imageName, bounds, edgeConsumer );
    }

    protected IndexedVerticesMap getControlMeshVerticesMap()
    {
        return( getIfNotNull( getControlMeshManager(), ControlMeshManager::getControlMeshVerticesMap ) );
    }

    protected int[][] getControlMeshTriangles()
    {
        // Returns null, and browseEdges passes that value on as the triangle list.
        return( null );
    }

    @Override
    protected void browseEdges( GeometricRectangle bounds, BiConsumer<Point2d, Point2d> edgeConsumer )
    {
        // Collects the triangles, the vertex map, the current image name and the rectangle from
        // getBoundsForBrowsingEdges, then lets the control mesh browser walk the edges.
        browseEdges( getControlMeshTriangles(),
                getControlMeshVerticesMap(),
                getCurrentImageName(),
                getBoundsForBrowsingEdges(),
                edgeConsumer );
    }

    @Override
    protected GeometricRectangle getBoundsForBrowsingEdges()
    {
        return( getBounds() );
    }

    public int getIndex( Point2d pt, IndexedVerticesMap vertices, String normalizedName )
    {
        // Finds a point's mesh index in the named image's map; paintVertex prints this number next
        // to each vertex.
        return( getControl88meshCreator().getIndex( pt, vertices, normalizedName ) );
    }

    @Override
    public boolean paintVertex( Graphics gc, GeometricRectangle hundredPercentPaintLimits, Point2d pt, int radius )
    {
        // The number is drawn only when the base reports that the vertex was painted, so vertices
        // it skips get no label.
        boolean result = super.paintVertex( gc, hundredPercentPaintLimits, pt, radius );

        // The label is placed at the vertex position scaled by the image zoom factor, and its text
        // is the vertex's index in the current image's map.
        if( result )
            drawVertexNumberString( (Graphics2D) gc, calculateVertexNumberStringPosition( pt ), String.valueOf( getIndex( pt, getControlMeshVerticesMap(), getCurrentImageName() ) ) );

        return( result );
    }

    protected boolean isFaceDetectionFrameCorner( Point2d pt )
    {
        // Requires a control mesh manager, as isMovable below does.
        return( getControlMeshManager().isAnyOfTheControlFrameCorners( getCurrentImageName(), pt ) );
    }

    protected boolean differentColorForFaceDetectionFrameCorner( Point2d pt )
    {
        return( isFaceDetectionFrameCorner( pt ) );
    }

    protected boolean isMovable( Point2d pt )
    {
        return( getControlMeshManager().canMoveControlPoint( pt, getCurrentImageName() ) );
    }

    @Override
    protected Color getVertexColor( Point2d pt )
    {
        Color result;

        // Objects.equals lets a null closest point mean that no vertex is closest. A frame corner
        // takes priority over an immovable point, which takes priority over the default, and
        // immovable points get the same colour whether closest or not. For example, a closest
        // point that is also a frame corner gets the closest-corner colour, while a closest
        // movable non-corner point gets getClosestMovableVertexColor.
        if( ! Objects.equals( pt, getClosestPoint() ) )
        {
            if( differentColorForFaceDetectionFrameCorner( pt ) )
                result = getInternalFrameForAutocalculationCornerVertexColor();
            else if( ! isMovable( pt ) )
                result = getNotMovableVertexColor();
            else
                result = getVertexColor();
        }
        else
        {
            if( differentColorForFaceDetectionFrameCorner( pt ) )
                result = getInternalFrameForAutocalculationClosestCornerVertexColor();
            else if( ! isMovable( pt ) )
                result = getNotMovableVertexColor();
            else
                result = getClosestMovableVertexColor();
        }

        return( result );
    }

    protected java.awt.Point calculateVertexNumberStringPosition( Point2d pt )
    {
        // Scales the image point by the image zoom factor and truncates toward zero; with zoom
        // 2.0, the point (10.6, 20.2) gives (21, 40).
        java.awt.Point result = new java.awt.Point();

        result.x = (int) (pt.x * getImageZoomFactor());
        result.y = (int) (pt.y * getImageZoomFactor());

        return( result );
    }

    @Override
    protected Point2d mapPoint( Point2d imagePt )
    {
        // Returns the same point, so control vertices are painted at their image coordinates with
        // no mapping.
        return( imagePt );
    }
}
