/*
 * Swing panel that shows one image in a scroll pane and implements the Delaunay triangulator view
 * by forwarding almost every view call to a WholeDelaunayTriangulationPanelWrapper that paints
 * over that image. init builds the scroll pane first, then a 1.0 zoom reference, then the
 * ImageJPanel inside the scroll pane's viewport and the wrapper around it, and last the resize
 * map. Zoom steps and the current factor live in the image panel. Triangulation, selection,
 * fading, face-mesh and listener calls go to the wrapper or to the superclass listener list.
 */
package com.daldavia.applications.libmorphing.view.panels;

import com.daldavia.applications.common.components.resizecomp.MapResizeRelocateComponentItem;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.configuration.MorphingApplicationConfiguration;
import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.model.images.color.types.MultiTriangle;
import com.daldavia.applications.libmorphing.mvc.DelaunayTriangulatorView;
import com.daldavia.applications.libmorphing.view.painters.TriangulationPainterLayerTypeEnum;
import com.daldavia.applications.libmorphing.view.painters.WholeDelaunayTriangulationPanelWrapper;
import com.daldavia.applications.libmorphing.view.panels.evt.DelaunayJPanelsEventBuilderBase;
import com.daldavia.delaunay.triangulation.quadedge.builder.QuadEdgeDelaunayBuilder;
import com.daldavia.delaunay.triangulation.quadedge.builder.impl.QuadEdgeDelaunayBuilderImpl;
import com.daldavia.general.desktop.view.FrameworkComponentFunctions;
import com.daldavia.general.desktop.view.color.ColorInversor;
import com.daldavia.general.desktop.view.panels.evt.CustomJPanelBaseWithJComponentEvt;
import com.daldavia.general.desktop.view.pdf.ImageJPanel;
import com.daldavia.general.desktop.view.zoom.mapper.ComponentMapper;
import com.daldavia.general.desktop.view.zoom.mapper.ComposedComponent;
import com.daldavia.general.number.DoubleReference;
import com.daldavia.general.view.evt.wrapper.GenericWrapperEvent;
import com.daldavia.general.view.evt.wrapper.ListOfGenComponentWrapperEventContextListenersBase;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DelaunayContentPanel extends CustomJPanelBaseWithJComponentEvt
                                            implements ComposedComponent,
                                                        DelaunayTriangulatorView
{
    /**
     * Kept after the super constructor, which receives only the configuration;
     * createImagePanelWrapper reads it through getAppliCtx.
     */
    protected MorphingEditorApplicationContext appliCtx;

    /**
     * Null until initPanel succeeds; setComponentMapper may replace it with the mapper's returned
     * component.
     */
    protected ImageJPanel _imagePanel = null;

    /**
     * Only read by getEndPage and setPage(BufferedImage); both start at 0 in the shown code.
     */
    protected int _totalNumberOfPages = 0;
    protected int _currentPageIndex = 0;

    /**
     * Starts at 1.0 in initZoomFactor and is replaced in setNewImageZoomFactor by the image
     * panel's most suitable factor.
     */
    protected DoubleReference _pdfZoomFactor = null;

    protected MapResizeRelocateComponentItem _resizeRelocateInfo = null;

    /**
     * Null if initPanel threw; every delegating view method dereferences it through
     * getImagePanelWrapper.
     */
    protected WholeDelaunayTriangulationPanelWrapper _imagePanelWrapper;

    /**
     * Creates new form DelaunayContentPanel
     * @param appliCtx
     */
    public DelaunayContentPanel( MorphingEditorApplicationContext appliCtx ) {
        this( appliCtx, true );
    }

    /**
     * With init false the caller must call init later, or the scroll pane, image panel and wrapper
     * stay null.
     */
    protected DelaunayContentPanel( MorphingEditorApplicationContext appliCtx, boolean init ) {
        super( appliCtx.getAppliConf(), false, false );
        this.appliCtx = appliCtx;
        // The context is set before init runs, because createImagePanelWrapper reads it.
        if( init )
            init();
    }

    @Override
	protected void init() {
        // Order matters: initComponents creates the scroll pane that createImageJPanel binds to,
        // and initPanel must run before setWindowConfiguration, which reads the image panel's
        // resize info.
        super.init();
        initComponents();
        initZoomFactor();
        initPanel();
        setWindowConfiguration();
    }

    protected MorphingEditorApplicationContext getAppliCtx() {
        return( appliCtx );
    }

    @Override
    protected DelaunayJPanelsEventBuilderBase createEventBuilder() {
        // The builder is given this panel, and the same instance reaches the wrapper through
        // getEventBuilder.
        return( new DelaunayJPanelsEventBuilderBase<>( this ) );
    }

    @Override
    public DelaunayJPanelsEventBuilderBase getEventBuilder() {
        return( (DelaunayJPanelsEventBuilderBase) super.getEventBuilder() );
    }

    @Override
    public ListOfGenComponentWrapperEventContextListenersBase<
            JPanel, GenComponentWrapperEvent> getListenersList() {
        return( super.getListenersList() );
    }

    protected void initZoomFactor() {
        _pdfZoomFactor = new DoubleReference( 1.0d );
    }

    protected JScrollPane getImageScrollPane() {
        return( jSP_imageScrollPane );
    }

    protected ImageJPanel createImageJPanel() {
        // The image panel is tied to this scroll pane, and its colour inversion and shift-wheel
        // handling are switched off.
        ImageJPanel result = new ImageJPanel( getImageScrollPane(), null );

        result.setCanInvertImageColors(false);
        result.setAllowShiftForMouseWheel(false);

        return( result );
    }

    protected void initPanel() {
        // Any Throwable is printed and swallowed, so a failure leaves _imagePanel or
        // _imagePanelWrapper null, and later delegating calls then throw NullPointerException.
        try {
            _imagePanel = createImageJPanel();

            jSP_imageScrollPane.setViewportView( _imagePanel );

            // The wrapper is built after the image panel is in the viewport, with the shared
            // builder, this panel's listener list and its event builder.
            _imagePanelWrapper = createImagePanelWrapper( _imagePanel );
        } catch( Throwable th ) {
            th.printStackTrace();
        }
    }

    protected QuadEdgeDelaunayBuilder getBuilder() {
        // Every call returns the builder's shared instance, not a new object.
        return( QuadEdgeDelaunayBuilderImpl.instance() );
    }

    protected WholeDelaunayTriangulationPanelWrapper createImagePanelWrapper( ImageJPanel imagePanel ) {
        // The value kept is what the wrapper's init() returns.
        return( new WholeDelaunayTriangulationPanelWrapper(getAppliCtx(), imagePanel, getBuilder(),
                                                getListenersList(), getEventBuilder()).init() );
    }

    @Override
    protected MorphingApplicationConfiguration getAppliConf() {
        return( (MorphingApplicationConfiguration) super.getAppliConf() );
    }

    public WholeDelaunayTriangulationPanelWrapper getImagePanelWrapper() {
        return( _imagePanelWrapper );
    }

    public ImageJPanel getImagePanel() {
        return( _imagePanel );
    }

    protected void setWindowConfiguration() {
        // SIZE
        _resizeRelocateInfo = new MapResizeRelocateComponentItem();

        MapResizeRelocateComponentItem mapRRCI = _resizeRelocateInfo;

        try {
            // FILL_PARENT makes the scroll pane follow this panel's size; the image panel's own
            // entries are merged in afterwards.
            mapRRCI.putResizeRelocateComponentItem(jSP_imageScrollPane, MapResizeRelocateComponentItem.FILL_PARENT);

            mapRRCI.putAll( getImagePanel().getResizeRelocateInfo() );
        } catch( Throwable th ) {
            th.printStackTrace();
        }
    }

    @Override
    public MapResizeRelocateComponentItem getResizeRelocateInfo() {
        return( _resizeRelocateInfo );
    }

    public void setImage( String fileName ) {
        // ImageIO.read returns null when no reader matches the file, and that null is passed on to
        // setPage; IO errors are printed and swallowed.
        try {
            File file = new File( fileName );
            setPage( ImageIO.read( file ) );
        } catch( Throwable th ) {
            th.printStackTrace();
        }
    }

    /** This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Absolute layout: the scroll pane is the only child, placed at 0,0 with size 550 by 670.
        jSP_imageScrollPane = new javax.swing.JScrollPane();

        setLayout(null);

        add(jSP_imageScrollPane);
        jSP_imageScrollPane.setBounds(0, 0, 550, 670);

        Dimension preferredSize = new Dimension();

        // The preferred size is the farthest right and bottom edge of all children, here 550 by
        // 670.
        for( int i = 0; i < getComponentCount(); i++ ) {
            Rectangle bounds = getComponent(i).getBounds();

            preferredSize.width = Math.max( bounds.x + bounds.width, preferredSize.width );
            preferredSize.height = Math.max( bounds.y + bounds.height, preferredSize.height );
        }

        // Only right and bottom insets are added, since child bounds already include their x and y
        // offsets.
        Insets insets = getInsets();
        preferredSize.width += insets.right;
        preferredSize.height += insets.bottom;

        setMinimumSize( preferredSize );
        setPreferredSize( preferredSize );
    }// </editor-fold>//GEN-END:initComponents

    public LinkedList<DoubleReference> getStepsForFactorList() {
        // Delegates to the image panel, so this needs initPanel to have succeeded.
        return( _imagePanel.getStepsForFactorList() );
    }

    @Override
    protected boolean isDarkMode() {
        return( FrameworkComponentFunctions.instance().isDarkMode(this) );
    }

    protected void setPage(BufferedImage image, DoubleReference factor, int pageIndex) {
        // Image and factor go to the image panel with a null third argument.
        _imagePanel.setImage( image, factor, null );
    }

    public DoubleReference getMostSuitableFactor( DoubleReference factor ) {
        return( _imagePanel.getMostSuitableFactor( factor ) );
    }

    protected double getSelectedZoomFactorDouble(DoubleReference dr) {
        // A null reference gives 1.0 and otherwise its stored value, for example 1.5 gives 1.5.
        double factor = 1.0d;
        if( dr != null )
            factor = dr._value;

        return( factor );
    }

    protected void setPage( BufferedImage image ) {
        // Each new image starts at zoom 1.0 with the current page index.
        DoubleReference factor = new DoubleReference( 1.0d );

        setPage( image, factor, _currentPageIndex );
    }

    public void setImageZoomFactor( DoubleReference pdfZoomFactor ) {
        // Forwards directly to the wrapper without updating _pdfZoomFactor.
        getImagePanelWrapper().setImageZoomFactor( pdfZoomFactor );
    }

    public DoubleReference getZoomFactor() {
        return( _imagePanel.getZoomFactor() );
    }

    public int getStartPage() {
        return( 0 );
    }

    public int getEndPage() {
        // Total minus one, so with the count at 0 this returns -1.
        return( _totalNumberOfPages - 1 );
    }

    public void setNewImageZoomFactor(DoubleReference factor) {
        // Only a non-null factor updates _pdfZoomFactor, and then to the snapped value. The
        // wrapper still gets the factor as requested, null included.
        if( factor != null )
            _pdfZoomFactor = getMostSuitableFactor(factor);
        getImagePanelWrapper().setImageZoomFactor(factor);
    }

    @Override
    public void setComponentMapper(ComponentMapper componentMapper) {
        // The fields take the components the mapper returns before the superclass receives the
        // mapper.
        jSP_imageScrollPane = componentMapper.mapComponent( jSP_imageScrollPane );

        _imagePanel = componentMapper.mapComponent( _imagePanel );

        super.setComponentMapper(componentMapper);
    }

    @Override
    public Dimension getInternalSize() {
        // The reported size and bounds are the scroll pane's, not this panel's.
        return( jSP_imageScrollPane.getSize() );
    }

    @Override
    public Rectangle getInternalBounds() {
        return( jSP_imageScrollPane.getBounds() );
    }

    @Override
    protected void invertColorsChild(ColorInversor colorInversor) {
    }

    @Override
    public void setPointInProgress(String imageName, Point2d pt) {
        getImagePanelWrapper().setPointInProgress(imageName, pt);
    }

    @Override
    public void setClosestPoint(String imageName, Point2d pt) {
        getImagePanelWrapper().setClosestPoint(imageName, pt);
    }

    @Override
    public void setControlMeshClosestPoint(String imageName, Point2d pt) {
        getImagePanelWrapper().setControlMeshClosestPoint(imageName, pt);
    }

    @Override
    public void updateTriangulation(String imageName,
                                        Point2d normalizedCenterPoint,
                                        boolean mandatoryUpdate,
                                        Double newImageZoomFactor) {
        // Forwards the image name, normalized centre point and optional new zoom factor to the
        // wrapper's setTriangulation.
        getImagePanelWrapper().setTriangulation( imageName, normalizedCenterPoint,
                                                                    newImageZoomFactor);
    }

    @Override
    public double getImageZoomFactor() {
        // The zoom factor is read back from the wrapper, not from _pdfZoomFactor.
        return( getImagePanelWrapper().getImageZoomFactor() );
    }

    @Override
    public Point2d getNormalizedPointImageCenterShown() {
        return( getImagePanelWrapper().getNormalizedPointImageCenterShown() );
    }

    @Override
    public void setSelectedMultiTriangle(MultiTriangle multiTriangle) {
        // Selection state lives in the wrapper, so set, get and reset all read and write the same
        // place there.
        getImagePanelWrapper().setSelectedMultiTriangle(multiTriangle);
    }

    @Override
    public MultiTriangle getSelectedMultiTriangle() {
        return( getImagePanelWrapper().getSelectedMultiTriangle() );
    }

    @Override
    public void resetSelectedMultiTriangle() {
        getImagePanelWrapper().resetSelectedMultiTriangle();
    }

    @Override
    public void setNewOnTheFlyBounds(String imageName, GeometricRectangle bounds) {
        getImagePanelWrapper().setNewOnTheFlyBounds(imageName, bounds);
    }

    @Override
    public void addDelaunayTriangulatorViewListener(
            Consumer<? super GenericWrapperEvent> listener,
            Long ... eventTypes ) {
        // Listeners are registered through the superclass wrapper-listener mechanism for the given
        // event types.
        addWrapperListener(listener, eventTypes);
    }

    @Override
    public void removeDelaunayTriangulatorViewListener(
                        Consumer<? super GenericWrapperEvent> listener) {
        removeWrapperListener(listener);
    }

    @Override
    public void fadeToMaster(double fadingFraction) {
        // The fading fraction goes straight to the wrapper; resetFadedToMasterImage undoes the
        // fade there.
        getImagePanelWrapper().fadeToMaster( fadingFraction );
    }

    @Override
    public void resetFadedToMasterImage() {
        getImagePanelWrapper().resetFadedToMasterImage();
    }

    @Override
    public double getFadingFraction() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setAllFaces(String imageName, List<FaceDetectionMeshData> allFaces) {
        // The face list is stored in the wrapper per image name.
        getImagePanelWrapper().setAllFaces(imageName, allFaces);
    }

    @Override
    public void setLayerType(String imageName, TriangulationPainterLayerTypeEnum layerType) {
        // Only the given layer stays active in the wrapper.
        getImagePanelWrapper().activateOnlyLayer(layerType);
    }

    @Override
    public void setFaceDetectionMeshData(String imageName, FaceDetectionMeshData faceDetectionMeshData) {
        // The mesh data for one image is passed unchanged to the wrapper.
        getImagePanelWrapper().setFaceDetectionMeshData(imageName, faceDetectionMeshData);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane jSP_imageScrollPane;
    // End of variables declaration//GEN-END:variables
}
