/*
 * Builds and coordinates three drawing layers over one ImageJPanel: a Delaunay triangulation
 * layer, a control-mesh layer and a face-detection selector layer. Each layer is constructed with
 * the same context, panel, Delaunay builder, listener list and event builder, then stored in a map
 * keyed by its layer type. init() must be called once before anything else, because it creates the
 * layers and then joins their painters into one ComposedExternalPainter that is installed on the
 * panel. After that, public calls either fan out to every layer (triangulation, zoom) or go to the
 * single layer that handles that kind of data.
 */
package com.daldavia.applications.libmorphing.view.painters;

import static com.daldavia.applications.libmorphing.view.painters.TriangulationPainterLayerTypeEnum.DELAUNAY_TRIANGULATION;
import static com.daldavia.applications.libmorphing.view.painters.TriangulationPainterLayerTypeEnum.FACE_DETECTION_SELECTION;
import static com.daldavia.applications.libmorphing.view.painters.TriangulationPainterLayerTypeEnum.FACE_DETECTION_VERTEX_MODIFICATION;

import com.daldavia.applications.common.configuration.InternationalizedStringConf;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.configuration.MorphingApplicationConfiguration;
import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.controller.MorphingVerticesMapManager;
import com.daldavia.applications.libmorphing.helpers.MorphingHelper;
import com.daldavia.applications.libmorphing.language.LibMorphingInternationalTexts;
import com.daldavia.applications.libmorphing.model.images.color.types.MultiTriangle;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.view.painters.control.ControlDelaunayTriangulationPanelWrapperLayer;
import com.daldavia.applications.libmorphing.view.painters.delaunay.DelaunayTriangulationPanelWrapperLayer;
import com.daldavia.applications.libmorphing.view.painters.faceselector.FaceDetectionSelectorPanelWrapperLayer;
import com.daldavia.applications.libmorphing.view.panels.evt.DelaunayJPanelsEventBuilderBase;
import com.daldavia.delaunay.triangulation.quadedge.builder.QuadEdgeDelaunayBuilder;
import com.daldavia.general.NullFunctions;
import com.daldavia.general.desktop.view.painter.ExternalPainter;
import com.daldavia.general.desktop.view.painter.impl.ComposedExternalPainter;
import com.daldavia.general.desktop.view.pdf.ImageJPanel;
import com.daldavia.general.number.DoubleReference;
import com.daldavia.general.view.evt.wrapper.ListOfGenComponentWrapperEventContextListenersBase;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;
import com.daldavia.libgeometry.types.factory.GeometryCommonFactory;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.swing.JPanel;

/**
 * Holds a typed field for each layer so that layer-specific methods can be called, plus the map
 * for operations that apply to all layers or are looked up by type.
 */
public class WholeDelaunayTriangulationPanelWrapper {

    /**
     * These three fields and the map values point to the same layer objects once
     * createLayerWrappers has run; all stay null until init().
     */
    protected DelaunayTriangulationPanelWrapperLayer delaunayTriangulationPanelWrapperLayer;
    protected ControlDelaunayTriangulationPanelWrapperLayer controlDelaunayTriangulationPanelWrapperLayer;
    protected FaceDetectionSelectorPanelWrapperLayer faceDetectionSelectorPanelWrapperLayer;

    /**
     * The composed painter built from the layers' painters; the same object is also handed to the
     * ImageJPanel.
     */
    protected ExternalPainter painter;

    protected ImageJPanel imageJPanel;

    protected MorphingApplicationConfiguration appliConf;

    protected QuadEdgeDelaunayBuilder delaunayBuilder;

    protected ListOfGenComponentWrapperEventContextListenersBase<JPanel, GenComponentWrapperEvent> listenersList;

    protected DelaunayJPanelsEventBuilderBase eventBuilder;

    protected InternationalizedStringConf internationalStrings;

    /**
     * One entry per layer type; a second put with the same type replaces the earlier entry, and
     * get returns null for a type that was never registered.
     */
    protected Map<TriangulationPainterLayerTypeEnum, DelaunayTriangulationPanelWrapperLayerBase<?, ?>> panelWrapperLayersMap = new ConcurrentHashMap<>();

    protected MorphingEditorApplicationContext appliCtx;

    // ---------------------------------------------------

    public WholeDelaunayTriangulationPanelWrapper(  MorphingEditorApplicationContext appliCtx,
                                            ImageJPanel imageJPanel,
                                            QuadEdgeDelaunayBuilder delaunayBuilder,
                                            ListOfGenComponentWrapperEventContextListenersBase<JPanel, GenComponentWrapperEvent> listenersList,
                                            DelaunayJPanelsEventBuilderBase eventBuilder) {
        // Uses LibMorphingInternationalTexts.instance() as the default source of translated
        // strings.
        this( appliCtx, imageJPanel, delaunayBuilder, listenersList, eventBuilder, LibMorphingInternationalTexts.instance() );
    }

    // ---------------------------------------------------

    public WholeDelaunayTriangulationPanelWrapper(  MorphingEditorApplicationContext appliCtx,
                                            ImageJPanel imageJPanel,
                                            QuadEdgeDelaunayBuilder delaunayBuilder,
                                            ListOfGenComponentWrapperEventContextListenersBase<JPanel, GenComponentWrapperEvent> listenersList,
                                            DelaunayJPanelsEventBuilderBase eventBuilder,
                                            InternationalizedStringConf internationalStrings) {

        // The constructor only stores its collaborators; no layer or painter exists until init()
        // is called.
        this.appliCtx = appliCtx;
        this.imageJPanel = imageJPanel;
        this.delaunayBuilder = delaunayBuilder;
        this.listenersList = listenersList;
        this.eventBuilder = eventBuilder;
        this.internationalStrings = internationalStrings;
    }

    // ---------------------------------------------------

    public WholeDelaunayTriangulationPanelWrapper init() {

        // Layers must be in the map before the composed painter is built, because putPainter looks
        // each one up by type and calls getPainter on the result, which would throw a
        // NullPointerException on a missing layer.
        createLayerWrappers();

        createSetPainter(createComposedExternalPainter());

        // Returns this so construction and initialisation can be chained as new ...(...).init().
        return( this );
    }

    // ---------------------------------------------------

    protected MorphingEditorApplicationContext getAppliCtx() {
        return appliCtx;
    }

    // ---------------------------------------------------

    protected void createLayerWrappers() {
        // Each factory method calls init() on the new layer before returning it, so the layers are
        // ready when registered.
        delaunayTriangulationPanelWrapperLayer = createDelaunayTriangulationPanelWrapperLayer();
        controlDelaunayTriangulationPanelWrapperLayer = createControlDelaunayTriangulationPanelWrapperLayer();
        faceDetectionSelectorPanelWrapperLayer = createFaceDetectionSelectorPanelWrapperLayer();
        put( delaunayTriangulationPanelWrapperLayer );
        put( controlDelaunayTriangulationPanelWrapperLayer );
        put( faceDetectionSelectorPanelWrapperLayer );

        // All layers start inactive; a caller then enables the one it needs, for example with
        // activateOnlyLayer.
        deactivateAll();
    }

    // ---------------------------------------------------

    protected void put(DelaunayTriangulationPanelWrapperLayerBase<?, ?> layerWrapper) {
        // The map key is whatever the layer reports from getLayerType(), not a type chosen here.
        panelWrapperLayersMap.put( layerWrapper.getLayerType(), layerWrapper );
    }

    // ---------------------------------------------------

    protected DelaunayTriangulationPanelWrapperLayerBase<?, ?> get( TriangulationPainterLayerTypeEnum key ) {
        return panelWrapperLayersMap.get( key );
    }

    // ---------------------------------------------------

    public void activateLayer( TriangulationPainterLayerTypeEnum key, boolean value ) {
        // An unregistered type yields null and the call does nothing.
        DelaunayTriangulationPanelWrapperLayerBase<?, ?> layerWrapper = get( key );

        if ( layerWrapper != null )
            layerWrapper.setActive( value );
    }

    // ---------------------------------------------------

    public void activateOnlyLayer( TriangulationPainterLayerTypeEnum key ) {
        // If the key has no registered layer, the result is that every layer is inactive.
        deactivateAll();
        activateLayer( key, true );
    }

    // ---------------------------------------------------

    public void deactivateAll() {
        // Only layers registered in the map are touched.
        for( DelaunayTriangulationPanelWrapperLayerBase<?, ?> layerWrapper: panelWrapperLayersMap.values() )
            layerWrapper.setActive( false );
    }

    // ---------------------------------------------------

    protected InternationalizedStringConf getInternationalStrings() {
        return internationalStrings;
    }

    // ---------------------------------------------------

    protected DelaunayTriangulationPanelWrapperLayer getDelaunayTriangulationPanelWrapperLayer() {
        return delaunayTriangulationPanelWrapperLayer;
    }

    // ---------------------------------------------------

    protected ControlDelaunayTriangulationPanelWrapperLayer getControlDelaunayTriangulationPanelWrapperLayer() {
        return controlDelaunayTriangulationPanelWrapperLayer;
    }

    // ---------------------------------------------------

    protected FaceDetectionSelectorPanelWrapperLayer getFaceDetectionSelectorPanelWrapperLayer() {
        return faceDetectionSelectorPanelWrapperLayer;
    }

    // ---------------------------------------------------

    protected ExternalPainter getPainter() {
        return painter;
    }

    // ---------------------------------------------------

    protected ImageJPanel getImageJPanel() {
        return imageJPanel;
    }

    // ---------------------------------------------------

    protected MorphingApplicationConfiguration getAppliConf() {
        return appliConf;
    }

    // ---------------------------------------------------

    protected QuadEdgeDelaunayBuilder getDelaunayBuilder() {
        return delaunayBuilder;
    }

    // ---------------------------------------------------

    protected ListOfGenComponentWrapperEventContextListenersBase<JPanel, GenComponentWrapperEvent> getListenersList() {
        return listenersList;
    }

    // ---------------------------------------------------

    protected DelaunayJPanelsEventBuilderBase getEventBuilder() {
        return eventBuilder;
    }

    // ---------------------------------------------------

    protected void createSetPainter(ExternalPainter painter) {
        // Keeps the painter and installs it on the panel, which then draws through it.
        this.painter = painter;
        getImageJPanel().setExternalPainter(painter);
    }

    // ---------------------------------------------------

    protected void putPainter( ComposedExternalPainter<TriangulationPainterLayerTypeEnum> result,
                               TriangulationPainterLayerTypeEnum layerType ) {
        // Takes the painter from the layer registered under layerType and stores it in the
        // composed painter under the same type.
        result.put(layerType, get( layerType ).getPainter());
    }

    // ---------------------------------------------------

    protected ExternalPainter createComposedExternalPainter() {
        // All three layer painters go into one composite, so the panel holds a single external
        // painter that carries every layer.
        ComposedExternalPainter<TriangulationPainterLayerTypeEnum> result = new ComposedExternalPainter<>();

        putPainter( result, DELAUNAY_TRIANGULATION );
        putPainter( result, FACE_DETECTION_VERTEX_MODIFICATION );
        putPainter( result, FACE_DETECTION_SELECTION );

        return result;
    }

    // ---------------------------------------------------

    protected DelaunayTriangulationPanelWrapperLayer createDelaunayTriangulationPanelWrapperLayer() {
        // Registered under DELAUNAY_TRIANGULATION, the key used by
        // getDelaunayTriangulationLayerWrapper and the composed painter.
        return new DelaunayTriangulationPanelWrapperLayer(
                    getAppliCtx(),
                    getImageJPanel(),
                    DELAUNAY_TRIANGULATION,
                    getDelaunayBuilder(),
                    getInternationalStrings(),
                    getListenersList(),
                    getEventBuilder() ).init();
    }

    // ---------------------------------------------------

    protected ControlDelaunayTriangulationPanelWrapperLayer createControlDelaunayTriangulationPanelWrapperLayer() {
        // The control layer is keyed by FACE_DETECTION_VERTEX_MODIFICATION, so activateLayer with
        // that type switches this layer.
        return new ControlDelaunayTriangulationPanelWrapperLayer(
                getAppliCtx(),
                getImageJPanel(),
                FACE_DETECTION_VERTEX_MODIFICATION,
                getDelaunayBuilder(),
                getInternationalStrings(),
                getListenersList(),
                getEventBuilder() ).init();
    }

    // ---------------------------------------------------

    protected FaceDetectionSelectorPanelWrapperLayer createFaceDetectionSelectorPanelWrapperLayer() {
        // Keyed by FACE_DETECTION_SELECTION; setAllFaces and setFaceDetectionMeshData reach this
        // layer through its typed field.
        return new FaceDetectionSelectorPanelWrapperLayer(
                getAppliCtx(),
                getImageJPanel(),
                FACE_DETECTION_SELECTION,
                getDelaunayBuilder(),
                getInternationalStrings(),
                getListenersList(),
                getEventBuilder() ).init();
    }

    // ---------------------------------------------------

    protected Point previousCenter( Point2d normalizedCenterPoint, MorphingImageModel imageModel ) {
        // Converts the stored normalized centre into image coordinates using the model's bounds,
        // then into an AWT Point for the panel.
        return toPoint( fromNormalizedInt(normalizedCenterPoint, getIfNotNull( imageModel, MorphingImageModel::getBounds ) ) );
    }

    // ---------------------------------------------------

    protected Point toPoint( Point2d pt ) {
        // no centre to keep (null) before any image has been shown
        return ( pt == null ) ? null : GeometryCommonFactory.instance().toPoint( pt );
    }

    // ---------------------------------------------------

    protected Point2d fromNormalizedInt(Point2d percentagesPoint, GeometricRectangle rect) {
        // Delegates the scaling from normalized values to the given rectangle to the
        // MorphingHelper singleton.
        return MorphingHelper.instance().fromNormalizedInt(percentagesPoint, rect);
    }

    // ---------------------------------------------------

    protected NullFunctions getNullFunctions() {
        return NullFunctions.instance();
    }

    // ---------------------------------------------------

    protected <CC, RR> RR getIfNotNull( CC obj, Function<CC, RR> getter ) {
        // Reads a value through getter, with the null handling supplied by NullFunctions.
        return( getNullFunctions().getIfNotNull( obj, getter ) );
    }

    // ---------------------------------------------------

    public MorphingImageModel getImageModel(MorphingVerticesMapManager morphingVerticesManager,
                                            String imageName) {
        // Looks up the image model by name on the manager, going through getIfNotNull instead of
        // calling the manager directly.
        return( getIfNotNull(morphingVerticesManager,
                             m -> m.getImageModel( imageName )) );
    }

    // ---------------------------------------------------

    protected MorphingVerticesMapManager getVerticesManager() {
        // The manager is fetched from the context on every call rather than cached, so a manager
        // replaced in the context is picked up.
        return getAppliCtx().getVerticesManager();
    }

    // ---------------------------------------------------

    protected void updateJImagePanel( String imageName,
                                      Point2d normalizedCenterPoint,
                                      Double newImageZoomFactor ) {
        // If there is no model for the name, or the model has no image, the panel is left showing
        // what it had.
        MorphingVerticesMapManager morphingVerticesManager = getVerticesManager();

        MorphingImageModel imageModel = getImageModel(morphingVerticesManager, imageName);

        BufferedImage image = ((imageModel == null)? null : imageModel.getImage());
        if ( image != null ) {
            // The panel gets the image together with the centre and zoom it should show once it
            // has prezoomed.
            getImageJPanel().setImageToBePrezoomed( image, previousCenter(normalizedCenterPoint, imageModel), newImageZoomFactor );
        }
    }

    // ---------------------------------------------------

    public void setTriangulation( String imageName,
                                  Point2d normalizedCenterPoint,
                                  Double newImageZoomFactor ) {

        // The panel image is replaced first; the three layers below are updated afterwards even
        // when no image was found, since the image check guards only the panel.
        updateJImagePanel( imageName, normalizedCenterPoint, newImageZoomFactor );

        // Every layer receives the same name, normalized centre and zoom factor, so they stay
        // aligned with one another.
        getDelaunayTriangulationLayerWrapper().setTriangulation( imageName, normalizedCenterPoint, newImageZoomFactor );
        getControlDelaunayTriangulationPanelWrapperLayer().setTriangulation( imageName, normalizedCenterPoint, newImageZoomFactor );
        getFaceDetectionSelectorPanelWrapperLayer().setTriangulation( imageName, normalizedCenterPoint, newImageZoomFactor );
    }

    // ---------------------------------------------------

    public void setPointInProgress( String imageName, Point2d pt ) {
        // The in-progress point and the closest point are handled only by the Delaunay
        // triangulation layer.
        getDelaunayTriangulationLayerWrapper().setPointInProgress( imageName, pt );
    }

    // ---------------------------------------------------

    public void setClosestPoint( String imageName, Point2d pt ) {
        getDelaunayTriangulationLayerWrapper().setClosestPoint( imageName, pt );
    }

    // ---------------------------------------------------

    public void setControlMeshClosestPoint(String imageName, Point2d pt) {
        // The closest point on the control mesh goes to the control layer instead.
        getControlDelaunayTriangulationPanelWrapperLayer().setClosestPoint( imageName, pt );
    }

    // ---------------------------------------------------

    protected DelaunayTriangulationPanelWrapperLayerBase<?, ?> getDelaunayTriangulationLayerWrapper() {
        // Returns the layer found in the map under DELAUNAY_TRIANGULATION, typed as the base
        // class; subclass-only methods go through getDelaunayTriangulationPanelWrapperLayer
        // instead.
        return get( DELAUNAY_TRIANGULATION );
    }

    // ---------------------------------------------------

    public double getImageZoomFactor() {
        // The zoom factor is read from the Delaunay layer alone, which is treated as the reference
        // for the whole view.
        return( getDelaunayTriangulationLayerWrapper().getImageZoomFactor() );
    }

    // ---------------------------------------------------

    public Point2d getNormalizedPointImageCenterShown() {
        // Centre, selection, on-the-fly bounds and fading calls below all go only to the Delaunay
        // triangulation layer.
        return getDelaunayTriangulationPanelWrapperLayer().getNormalizedPointImageCenterShown();
    }

    // ---------------------------------------------------

    public void setSelectedMultiTriangle(MultiTriangle multiTriangle) {
        getDelaunayTriangulationPanelWrapperLayer().setSelectedMultiTriangle(multiTriangle);
    }

    // ---------------------------------------------------

    public MultiTriangle getSelectedMultiTriangle() {
        return getDelaunayTriangulationPanelWrapperLayer().getSelectedMultiTriangle();
    }

    // ---------------------------------------------------

    public void resetSelectedMultiTriangle() {
        getDelaunayTriangulationPanelWrapperLayer().resetSelectedMultiTriangle();
    }

    // ---------------------------------------------------

    public void setNewOnTheFlyBounds( String imageName, GeometricRectangle bounds ) {
        getDelaunayTriangulationPanelWrapperLayer().setNewOnTheFlyBounds(imageName, bounds);
    }

    // ---------------------------------------------------

    public void fadeToMaster( double fadingFraction ) {
        // The fading fraction is forwarded unchanged; the accepted range is left to the layer.
        getDelaunayTriangulationPanelWrapperLayer().fadeToMaster( fadingFraction );
    }

    // ---------------------------------------------------

    public void resetFadedToMasterImage() {
        getDelaunayTriangulationPanelWrapperLayer().resetFadedToMasterImage();
    }

    // ---------------------------------------------------

    public void setImageZoomFactor(DoubleReference imageZoomFactor) {
        // Each layer receives the same DoubleReference instance rather than a copied value.
        for( DelaunayTriangulationPanelWrapperLayerBase<?, ?> layerWrapper: panelWrapperLayersMap.values() )
            layerWrapper.setImageZoomFactor( imageZoomFactor );

        // The panel's own zoom is set once, through the Delaunay layer, after all layers have the
        // new reference.
        getDelaunayTriangulationPanelWrapperLayer().setImageJPanelZoomFactor(imageZoomFactor);
    }

    // ---------------------------------------------------

    public void setAllFaces(String imageName, List<FaceDetectionMeshData> allFaces) {
        // Face detection data is passed only to the face-detection selector layer.
        getFaceDetectionSelectorPanelWrapperLayer().setAllFaces( imageName, allFaces );
    }

    // ---------------------------------------------------

    public void setFaceDetectionMeshData(String imageName, FaceDetectionMeshData faceDetectionMeshData) {
        getFaceDetectionSelectorPanelWrapperLayer().setFaceDetectionMeshData( imageName, faceDetectionMeshData );
    }

    // ---------------------------------------------------
}
