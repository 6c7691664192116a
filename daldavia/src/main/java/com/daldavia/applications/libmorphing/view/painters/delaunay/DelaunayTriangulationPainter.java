/*
 * Draws a Delaunay triangulation layer over a morphing image panel. Before the layer it copies the
 * visible part of a faded master image, and after it outlines the selected triangle and numbers
 * its corners. The triangulation comes from the current vertices map manager and is browsed in
 * master-image coordinates. Each master vertex is mapped to its counterpart in the current image,
 * or to a position inside temporary on-the-fly bounds. The faded image is rendered in the
 * background by a morphing frame creator and is discarded when the zoom, the on-the-fly bounds or
 * the current image change, while a change of manager drops the selection.
 */
package com.daldavia.applications.libmorphing.view.painters.delaunay;

import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.controller.DelaunayTriangulatorController;
import com.daldavia.applications.libmorphing.controller.MorphingVerticesMapManager;
import com.daldavia.applications.libmorphing.frames.framebuilder.impl.NormalTransitionMorphingFrameCreator;
import com.daldavia.applications.libmorphing.model.images.color.types.MultiTriangle;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.normal.MorphingVerticesMap;
import com.daldavia.applications.libmorphing.view.painters.DelaunayTriangulationPainterBase;
import com.daldavia.delaunay.triangulation.quadedge.DelaunaySubdivision;
import com.daldavia.delaunay.triangulation.quadedge.builder.QuadEdgeDelaunayBuilder;
import com.daldavia.delaunay.triangulation.quadedge.helpers.DelaunayTriangleBrowser;
import com.daldavia.general.desktop.view.colors.Colors;
import com.daldavia.general.desktop.view.pdf.BackgroundImageProcessing;
import com.daldavia.general.map.multimap.dynamic.deductible.DeductibleDynamicMultiMapElementBase;
import com.daldavia.general.view.ReleaseResourcesable;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.GeometricTriangle;
import com.daldavia.libgeometry.types.Point2d;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

public class DelaunayTriangulationPainter
        extends DelaunayTriangulationPainterBase
        implements ReleaseResourcesable {

    protected static final int TEXT_SIZE_100_PERCENT = 16;

    protected static final double EDGE_WIDTH_100_PERCENT = 2.0;
    protected static final double VERTEX_RADIO_100_PERCENT = 5.0;
    protected static final Color VERTEX_COLOR = Colors.BRIGHT_GREEN;
    protected static final Color VERTEX_NUMBER_COLOR = Color.RED;
    protected static final Color CLOSEST_VERTEX_COLOR = Colors.BROWN_ROSY_BROWN;
    protected static final Color EDGE_COLOR = Colors.PURPLE;
    protected static final Color BOUNDS_ON_THE_FLY_EDGE_COLOR = Colors.OLIVE_DRAB;
    protected static final Color SELECTED_TRIANGLE_EDGE_COLOR = Colors.OLIVE_DRAB;

    /**
     * When non-null, this overrides the effective bounds, switches edges to the on-the-fly colour
     * and makes mapPoint place vertices by their normalized coordinates inside this rectangle;
     * updateTriangulation clears it.
     */
    protected GeometricRectangle _onTheFlyBounds;
    /**
     * Runs the faded-image rendering outside the paint path and keeps its result, which
     * paintFadedMasterImage reads through getImage; reset and cancel are forwarded to it.
     */
    protected BackgroundImageProcessing _fadedToMasterImage = createBackgroundImageProcessing();

    /**
     * Triangle whose edges and corner numbers layerPostPaint draws; null means nothing is
     * highlighted.
     */
    protected MultiTriangle _selectedMultiTriangle;

    protected Color boundsOnTheFlyEdgeColor = BOUNDS_ON_THE_FLY_EDGE_COLOR;
    protected Color selectedTriangleEdgeColor = SELECTED_TRIANGLE_EDGE_COLOR;

    /**
     * Manager seen at the last updateTriangulation, kept only to notice when a different one
     * arrives and drop the selection.
     */
    protected MorphingVerticesMapManager morphingVerticesManager;

    public DelaunayTriangulationPainter(MorphingEditorApplicationContext appliCtx, Component parent,
                                        QuadEdgeDelaunayBuilder delaunayBuilder) {
        super(appliCtx, parent, delaunayBuilder,
                TEXT_SIZE_100_PERCENT, EDGE_WIDTH_100_PERCENT, VERTEX_RADIO_100_PERCENT,
                VERTEX_COLOR, VERTEX_NUMBER_COLOR, CLOSEST_VERTEX_COLOR,
                EDGE_COLOR);
    }

    protected Color getBoundsOnTheFlyEdgeColor() {
        return boundsOnTheFlyEdgeColor;
    }

    protected Color getSelectedTriangleEdgeColor() {
        return selectedTriangleEdgeColor;
    }

    protected BackgroundImageProcessing getFadedToMasterImage() {
        return _fadedToMasterImage;
    }

    /**
     * Follows the manager, then its Delaunay controller, then its triangulation through
     * getIfNotNull; hasToPaint relies on a null result to skip painting.
     */
    protected DelaunaySubdivision getTriangulation() {
        return getIfNotNull(getIfNotNull(getMorphingVerticesManager(),
                MorphingVerticesMapManager::getDelaunayController),
                DelaunayTriangulatorController::getTriangulation);
    }

    @Override
    public void paintComponent(Component comp, Graphics grp) {
        super.paintComponent(comp, grp);
    }

    @Override
    protected boolean hasToPaint() {
        return getTriangulation() != null;
    }

    @Override
    protected void paintComponentInternal(Component comp, Graphics grp) {
        super.paintComponentInternal(comp, grp);
    }

    @Override
    protected void prePaint(Graphics grp) {
        // The faded image is painted first so the edges and vertices land on top of it.
        paintFadedMasterImage(grp, getPaintLimits(grp));
    }

    @Override
    protected void layerPrePaint(Graphics2D g2d, GeometricRectangle hundredPercentPaintLimits) {
    }

    @Override
    protected void layerPostPaint(Graphics2D g2d, GeometricRectangle hundredPercentPaintLimits) {
        Stroke solid = createSolidStroke();

        // The selection is read once so the edges and the numbers describe the same triangle even
        // if it is replaced during painting.
        MultiTriangle selectedMultiTriangle = getSelectedMultiTriangle();
        paintSelectedTriangle(g2d, hundredPercentPaintLimits, selectedMultiTriangle, solid);
        paintSelectedTriangleVertexNumbers(g2d, selectedMultiTriangle);
    }

    /**
     * Source and destination rectangles are identical, so only the limited area is copied,
     * unscaled and in place; each coordinate is truncated separately, e.g. x 10.7 and width 100.6
     * give the span 10 to 110. Nothing is drawn while getImage returns null.
     */
    protected void paintFadedMasterImage(Graphics grp, GeometricRectangle limits) {
        BufferedImage fadedMasterImage = getFadedMasterImage();
        if (fadedMasterImage != null)
            grp.drawImage(fadedMasterImage, (int) limits.x, (int) limits.y,
                                (int) limits.x + (int) limits.width, (int) limits.y + (int) limits.height,
                                (int) limits.x, (int) limits.y,  (int) limits.x + (int) limits.width,
                                (int) limits.y + (int) limits.height, null);
    }

    protected BufferedImage getFadedMasterImage() {
        return getFadedToMasterImage().getImage();
    }

    @Override
    protected void browseEdges(GeometricRectangle bounds, BiConsumer<Point2d, Point2d> edgeConsumer) {
        // Browses the current manager's triangulation over the master bounds given by
        // getBoundsForBrowsingEdges.
        getBuilder().browseEdges(getTriangulation(), getBoundsForBrowsingEdges(), edgeConsumer);
    }

    @Override
    protected GeometricRectangle getBoundsForBrowsingEdges() {
        return getMasterBounds();
    }

    @Override
    protected Color getEdgeColor() {
        // While on-the-fly bounds are set, edges use the on-the-fly colour instead of the base
        // colour.
        return (_onTheFlyBounds == null) ? super.getEdgeColor() :
                    getBoundsOnTheFlyEdgeColor();
    }

    /**
     * Outlines the triangle with the master image's vertices, drawing the sides p1-p2, p2-p3 and
     * p3-p1 with the solid stroke; if any vertex is missing in the master, nothing is drawn.
     */
    protected void paintSelectedTriangle(Graphics2D g2d, GeometricRectangle hundredPercentPaintLimits, MultiTriangle multiTriangle, Stroke solid) {
        if (multiTriangle != null) {
            String masterName = getMasterImageName();
            Point2d p1 = multiTriangle.getVertex1(masterName);
            Point2d p2 = multiTriangle.getVertex2(masterName);
            Point2d p3 = multiTriangle.getVertex3(masterName);
            
            if (noneIsNull(p1, p2, p3)) {
                g2d.setColor(getSelectedTriangleEdgeColor());
                drawEdge(g2d, hundredPercentPaintLimits, p1, p2, solid, solid);
                drawEdge(g2d, hundredPercentPaintLimits, p2, p3, solid, solid);
                drawEdge(g2d, hundredPercentPaintLimits, p3, p1, solid, solid);
            }
        }
    }

    /**
     * Labels the corners 1, 2 and 3 at the vertices of the current image, not the master, each
     * pushed away along its corner's normalized bisector; one corner missing in that image
     * suppresses all three labels.
     */
    protected void paintSelectedTriangleVertexNumbers(Graphics2D g2d, MultiTriangle multiTriangle) {
        if (multiTriangle != null) {
            String imageName = getCurrentImageName();
            Point2d p1 = multiTriangle.getVertex1(imageName);
            Point2d p2 = multiTriangle.getVertex2(imageName);
            Point2d p3 = multiTriangle.getVertex3(imageName);
            
            if (noneIsNull(p1, p2, p3)) {
                drawVertexNumberString(g2d, calculateVertexNumberStringPosition(p1, multiTriangle.getNormalizedBisector1(imageName)), "1");
                drawVertexNumberString(g2d, calculateVertexNumberStringPosition(p2, multiTriangle.getNormalizedBisector2(imageName)), "2");
                drawVertexNumberString(g2d, calculateVertexNumberStringPosition(p3, multiTriangle.getNormalizedBisector3(imageName)), "3");
            }
        }
    }

    /**
     * Scales the point by the zoom, moves it by SQRT_2 times half the font size against the
     * bisector, adds the vertex radius to both axes and truncates; with font 16, zoom 2, radius 5,
     * point (100, 50) and bisector (0, 1), x is 205 and y is 105 minus 8 times SQRT_2, truncated.
     */
    protected Point calculateVertexNumberStringPosition(Point2d pt, Point2d normalBisector) {
        Point result = new Point();
        
        double factor = SQRT_2 * getTextFontSize() / 2.0;
        int vertexRadius = getVertexRadius();
        
        result.x = (int) ((pt.x * getImageZoomFactor()) - normalBisector.x * factor + vertexRadius);
        result.y = (int) ((pt.y * getImageZoomFactor()) - normalBisector.y * factor + vertexRadius);
        
        return result;
    }

    @Override
    protected GeometricRectangle getEffectiveBounds() {
        return (_onTheFlyBounds != null) ? _onTheFlyBounds : super.getEffectiveBounds();
    }

    @Override
    protected Point2d mapPoint(Point2d masterPt) {
        // Looks the master point up under the master name; with no entry the point in progress is
        // returned, otherwise the entry's vertex for the current image, repositioned inside the
        // on-the-fly bounds when they are set.
        MorphingVerticesMap verticesMap = getVerticesMap();
        DeductibleDynamicMultiMapElementBase<VertexModel> multiPt =
                verticesMap.get(verticesMap.getMasterName(), masterPt);

        return (multiPt == null) ? getPointInProgress() :
               getOrCalculateOnTheFlyBoundsPoint(multiPt.get(getCurrentImageName()));
    }

    protected Point2d getOrCalculateOnTheFlyBoundsPoint(VertexModel vm) {
        Point2d result = vm.getPoint();
        // The field is read once so the null check and the use see the same rectangle even if
        // setNewOnTheFlyBounds runs in between.
        GeometricRectangle onTheFlyBounds = _onTheFlyBounds;
        if (onTheFlyBounds != null) {
            // The position is rebuilt from the vertex's normalized point scaled into the
            // on-the-fly rectangle, instead of its stored point.
            result = fromNormalizedInt(vm.getNormalizedPoint(), onTheFlyBounds);
        }
        return result;
    }

    @Override
    public void updateTriangulation(String imageName) {
        // The shown image is recorded first, since mapping and number painting read it.
        _currentImageName = imageName;
        MorphingVerticesMapManager morphingVerticesManager = getMorphingVerticesManager();
        
        // A change of manager drops the selection made under the previous one; the same manager
        // keeps it.
        if (this.morphingVerticesManager != morphingVerticesManager)
            resetSelectedMultiTriangle();

        this.morphingVerticesManager = morphingVerticesManager;

        // A triangulation update ends any temporary bounds, returning mapping and edge colour to
        // normal.
        _onTheFlyBounds = null;
    }

    /**
     * A null rectangle only switches the temporary bounds off; a non-null one also clears the
     * selection and discards the faded image built for the old layout.
     */
    public void setNewOnTheFlyBounds(String imageName, GeometricRectangle bounds) {
        _onTheFlyBounds = bounds;
        if (bounds != null) {
            resetSelectedMultiTriangle();
            resetFadedToMasterImage();
        }
    }

    @Override
    public void setImageZoomFactor(double _zoomFactor) {
        // The faded image was rendered into the old zoomed bounds, so it is discarded on a real
        // change; the comparison runs before super so it still sees the old factor.
        if (_zoomFactor != getImageZoomFactor())
            resetFadedToMasterImage();

        super.setImageZoomFactor(_zoomFactor);
    }

    /**
     * Runs when background rendering finishes: if the requested image is still the current one the
     * panel is repainted, otherwise the result belongs to another image and is discarded.
     */
    protected void setFadedToMasterImage(String imageName, BufferedImage image) {
        if (Objects.equals(getCurrentImageName(), imageName))
            repaint();
        else
            resetFadedToMasterImage();
    }

    protected MorphingImageModel getImageModel(String imageName) {
        return getAppliCtx().getImageModel(imageName);
    }

    /**
     * Builds a transition frame between the current image and the master at the given fading
     * fraction, sized to the image and placed in its zoomed bounds, using the master triangles,
     * the vertices map and the triangulation; hasToCancel is passed through to createFrame.
     */
    protected BufferedImage createFadedMasterImage(double fadingFraction, AtomicBoolean hasToCancel) {
        GeometricRectangle imageSize = getImageSize();
        MorphingImageModel masterImageModel = getImageModel(getMasterImageName());
        NormalTransitionMorphingFrameCreator morphingFrameCreator
                = new NormalTransitionMorphingFrameCreator(this::getMasterTriangles,
                        getImageModel(getCurrentImageName()), masterImageModel, imageSize, getVerticesMap(),
                        masterImageModel, getTriangulation());

        return morphingFrameCreator.createFrame(fadingFraction, 0.0, hasToCancel,
                imageSize, getZoomedBounds(imageSize), null, null, -1);
    }

    /**
     * Collects each triangle of the triangulation inside the master bounds into a fresh list on
     * every call; this is the triangle supplier handed to the frame creator.
     */
    protected List<GeometricTriangle> getMasterTriangles() {
        List<GeometricTriangle> result = new ArrayList<>();
        DelaunayTriangleBrowser.instance().browseTriangles(getTriangulation(), getMasterBounds(),
                triangle -> addTriangle(result, triangle));

        return result;
    }

    /**
     * Returns true after each addition, and the browsing lambda hands that value back to the
     * browser.
     */
    protected boolean addTriangle(List<GeometricTriangle> result, GeometricTriangle masterTriangle) {
        result.add(masterTriangle);

        return true;
    }

    public void resetFadedToMasterImage() {
        getFadedToMasterImage().reset();
    }

    protected void cancelFadedToMasterImage() {
        getFadedToMasterImage().cancel();
    }

    /**
     * A positive fraction starts background rendering and captures the current image name so the
     * finished result can be checked against it; zero or a negative value removes the faded image
     * and repaints at once.
     */
    public void fadeToMaster(double fadingFraction) {
        if (fadingFraction > 0.0) {
            String imageName = getCurrentImageName();
            getFadedToMasterImage().process(hasToCancel -> createFadedMasterImage(fadingFraction, hasToCancel),
                    image -> setFadedToMasterImage(imageName, image));
        } else {
            resetFadedToMasterImage();
            repaint();
        }
    }

    /**
     * Does not repaint; the wrapper layer's setter repaints the panel after calling this.
     */
    public void setSelectedMultiTriangle(MultiTriangle multiTriangle) {
        _selectedMultiTriangle = multiTriangle;
    }

    public MultiTriangle getSelectedMultiTriangle() {
        return _selectedMultiTriangle;
    }

    public void resetSelectedMultiTriangle() {
        setSelectedMultiTriangle(null);
    }

}
