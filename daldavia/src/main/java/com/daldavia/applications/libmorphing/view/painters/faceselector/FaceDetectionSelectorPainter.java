/*
 * Paints the face detections of the current image: the points of every detected face in one color,
 * plus the triangle edges of one chosen mesh through the control mesh browser. The chosen mesh is
 * set from outside, and its triangles, landmark map and name drive the edge drawing. The current
 * image name is kept in _currentImageName, which both setFaceDetectionMeshData and setAllFaces
 * update. The list of faces is not stored: getAllFaces reads it from the application context's
 * vertices manager on every call.
 */
package com.daldavia.applications.libmorphing.view.painters.faceselector;

import com.daldavia.applications.libmorphing.api.facedetector.helpers.ControlMeshBrowser;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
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
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

public class FaceDetectionSelectorPainter extends DelaunayTriangulationPainterBase {
    static final protected int TEXT_SIZE_100_PERCENT = 16;
    static final protected double EDGE_WIDTH_100_PERCENT = 2.0;
    static final protected int VERTEX_RADIO_100_PERCENT = 5;

    static final protected Color ALL_VERTEX_COLOR = Colors.COOL_BLUE;
    static final protected Color APPROACHING_VERTEX_COLOR = Colors.BUTAN;
    static final protected Color EDGE_COLOR = Colors.BROWN_ROSY_BROWN;

    /**
     * Mesh whose triangle edges are drawn; may be null.
     */
    protected FaceDetectionMeshData faceDetectionMeshData;

    public FaceDetectionSelectorPainter(MorphingEditorApplicationContext appliCtx, Component parent,
                                        QuadEdgeDelaunayBuilder delaunayBuilder) {
        // The approaching color and edge color go to the base, and the two other color slots are
        // left null.
        super(appliCtx, parent, delaunayBuilder, TEXT_SIZE_100_PERCENT, EDGE_WIDTH_100_PERCENT,
                VERTEX_RADIO_100_PERCENT, APPROACHING_VERTEX_COLOR, null, null, EDGE_COLOR);
    }

    protected boolean imageNameChanges(String imageName) {
        return !Objects.equals(getCurrentImageName(), imageName);
    }

    /**
     * Stores the mesh first, refreshes the faces only when the image differs from the recorded
     * one, and then records the new image name.
     */
    public void setFaceDetectionMeshData(String imageName, FaceDetectionMeshData faceDetectionMeshData) {
        this.faceDetectionMeshData = faceDetectionMeshData;

        if (imageNameChanges(imageName)) {
            updateAllFaces(imageName);
        }
        _currentImageName = imageName;
    }

    protected int[][] getTriangles() {
        return getIfNotNull(faceDetectionMeshData, FaceDetectionMeshData::getTriangles);
    }

    protected IndexedVerticesMap getIdealControlMeshVerticesMap() {
        return getIfNotNull(faceDetectionMeshData, FaceDetectionMeshData::getLandmark80points);
    }

    protected String getName() {
        return getIfNotNull(faceDetectionMeshData, FaceDetectionMeshData::getName);
    }

    @Override
    public void paintComponent(Component comp, Graphics grp) {
        super.paintComponent(comp, grp);
    }

    @Override
    protected boolean hasToPaint() {
        return true;
    }

    protected boolean thereIsMesh() {
        return getTriangles() != null;
    }

    @Override
    protected void paintComponentInternal(Component comp, Graphics grp) {
        super.paintComponentInternal(comp, grp);
    }

    @Override
    protected void prePaint(Graphics grp) {
    }

    /**
     * Draws the points of every face of the current image, using the limits given at 100% zoom;
     * nothing is drawn when there is no face list.
     */
    @Override
    protected void layerPrePaint(Graphics2D g2d, GeometricRectangle hundredPercentPaintLimits) {
        List<FaceDetectionMeshData> meshes = getAllFaces();

        if (meshes != null) {
            for (FaceDetectionMeshData mesh : meshes) {
                paintMesh(g2d, mesh, ALL_VERTEX_COLOR, hundredPercentPaintLimits);
            }
        }
    }

    protected void paintMesh(Graphics2D g2d, FaceDetectionMeshData mesh, Color color,
                             GeometricRectangle hundredPercentPaintLimits) {
        // Uses the mesh's modified detection points, not the landmark map used for edges, and
        // scales the vertex radius to the current zoom.
        for (Point2d pt : mesh.getModifiedFaceDetection().getPoints()) {
            paintVertex(g2d, hundredPercentPaintLimits, pt, getAppliZoomedValue(VERTEX_RADIO_100_PERCENT), color);
        }
    }

    @Override
    protected void layerPostPaint(Graphics2D g2d, GeometricRectangle hundredPercentPaintLimits) {
    }

    protected ControlMeshBrowser getControlMeshBrowser() {
        return ControlMeshBrowser.instance();
    }

    protected void browseEdges(int[][] triangles, IndexedVerticesMap controlMeshVerticesMap,
                               String name, GeometricRectangle bounds,
                               BiConsumer<Point2d, Point2d> edgeConsumer) {
        getControlMeshBrowser()
                .browseEdges(triangles, controlMeshVerticesMap, name, bounds, edgeConsumer);
    }

    /**
     * The bounds argument is not used; edges are browsed within getBoundsForBrowsingEdges, which
     * returns the painter's bounds.
     */
    @Override
    protected void browseEdges(GeometricRectangle bounds, BiConsumer<Point2d, Point2d> edgeConsumer) {
        browseEdges(getTriangles(), getIdealControlMeshVerticesMap(),
                getName(), getBoundsForBrowsingEdges(), edgeConsumer);
    }

    @Override
    protected GeometricRectangle getBoundsForBrowsingEdges() {
        return getBounds();
    }

    @Override
    protected Point2d mapPoint(Point2d imagePt) {
        return imagePt;
    }

    public void setAllFaces(String imageName, List<FaceDetectionMeshData> allFaces) {
        _currentImageName = imageName;
    }

    /**
     * Reads the face list afresh from the application context's vertices manager for the recorded
     * image name.
     */
    public List<FaceDetectionMeshData> getAllFaces() {
        return getAppliCtx().getVerticesManager().getAllFaces(getCurrentImageName());
    }

    /**
     * Unlike the public overload, this goes through the painter's own vertices manager.
     */
    protected List<FaceDetectionMeshData> getAllFaces(String imageName) {
        return getIfNotNull(getMorphingVerticesManager(), manager -> manager.getAllFaces(imageName));
    }

    protected void updateAllFaces(String imageName) {
        setAllFaces(imageName, getAllFaces(imageName));
    }

    @Override
    public void updateTriangulation(String imageName) {
        // After the base update, the faces are refreshed, which also records the image name
        // through setAllFaces.
        super.updateTriangulation(imageName);
        updateAllFaces(imageName);
    }
}
