/*
 * Builds the Swing triangulation editor window around one DelaunayContentPanel. Control rows above
 * and below the panel turn clicks into events made by the panel's event builder and sent to the
 * panel's listener list, while most view methods called by the controller forward to the panel.
 * _imageName holds the image shown and is set by updateTriangulation. updateWidgets copies that
 * image's state back into the controls inside withoutEvents, so the refresh does not fire the
 * change listeners that would send events. Zoom flows both ways: the combo sets the panel's
 * factor, and the panel's zoom events move the combo.
 */
package com.daldavia.applications.libmorphing.view;

import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.frames.framebuilder.impl.MorphingTransition;
import com.daldavia.applications.libmorphing.language.LibMorphingInternationalTexts;
import com.daldavia.applications.libmorphing.model.images.color.types.MultiTriangle;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.mvc.DelaunayTriangulatorWindowView;
import com.daldavia.applications.libmorphing.view.painters.DelaunayTriangulationJPanelControllerBase;
import com.daldavia.applications.libmorphing.view.painters.TriangulationPainterLayerTypeEnum;
import com.daldavia.applications.libmorphing.view.painters.delaunay.DelaunayTriangulationJPanelController;
import com.daldavia.applications.libmorphing.view.panels.DelaunayContentPanel;
import com.daldavia.applications.libmorphing.view.panels.evt.DelaunayJPanelsEventBuilderBase;
import com.daldavia.applications.libmorphing.view.panels.evt.NavigatorEvtType;
import com.daldavia.applications.libmorphing.view.panels.evt.ZoomEvt;
import com.daldavia.applications.libmorphing.view.panels.evt.ZoomEvtData;
import com.daldavia.applications.libmorphing.view.panels.evt.enums.RecalculateTriangulationType;
import com.daldavia.general.number.DoubleReference;
import com.daldavia.general.view.ViewComponent;
import com.daldavia.general.view.evt.wrapper.GenericWrapperEvent;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

/**
 * The triangulation editor window: one DelaunayContentPanel with the controls that send the
 * editor's events to the panel's listeners (navigation, master, boundary, fading, layers, face
 * detection, meshes, following transition and zoom). Events carry the image last shown.
 */
public class DelaunayTriangulationViewerWindowBase extends JFrame implements DelaunayTriangulatorWindowView
{
    /**
     * Pairs of text key and default text, registered by the constructor and read through text().
     * The layer entries use CONF_SHOW_LAYER_PREFIX plus a name because the layer combo's renderer
     * looks up exactly that prefix followed by the enum constant's name().
     */
    protected static final String[][] DEFAULT_TEXTS = {
        { "TRIANGULATION_WINDOW_TITLE", "Triangulation editor" },
        { "NO_IMAGE", "Drop images on the image table of the main window" },
        { "MASTER_IMAGE", "(master)" },
        { "MAKE_MASTER", "Make master" },
        { "NEW_BOUNDARY", "New boundary" },
        { "BOUNDS", "Bounds x, y, w, h:" },
        { "APPLY_BOUNDS", "Apply bounds" },
        { "FADE_TO_MASTER", "Fade to master" },
        { "CLEAR_TRIANGULATION", "Clear triangulation" },
        { "LAYER", "Layer:" },
        { "INSERT_68_DETECTED_POINTS", "Insert the 68 face points" },
        { "RECALCULATE_CURRENT_MESH", "Recalculate this mesh" },
        { "RECALCULATE_ALL_MESHES", "Recalculate all meshes" },
        { "FOLLOWING_TRANSITION", "Transition to next:" },
        { "ZOOM", "Zoom:" },
        { DelaunayTriangulationJPanelControllerBase.CONF_RUN_FACE_DETECTION, "Detect faces" },
        { DelaunayTriangulationJPanelControllerBase.CONF_SHOW_LAYER_PREFIX + "DELAUNAY_TRIANGULATION", "Triangulation" },
        { DelaunayTriangulationJPanelControllerBase.CONF_SHOW_LAYER_PREFIX + "FACE_DETECTION_VERTEX_MODIFICATION", "Face control mesh" },
        { DelaunayTriangulationJPanelControllerBase.CONF_SHOW_LAYER_PREFIX + "FACE_DETECTION_SELECTION", "Face selection" },
        { DelaunayTriangulationJPanelController.CONF_DELETE_VERTEX, "Delete vertex" },
        { DelaunayTriangulationJPanelController.CONF_SELECT_TRIANGLE, "Select triangle" }
    };

    protected MorphingEditorApplicationContext appliCtx;

    protected DelaunayContentPanel _panel;

    /**
     * Name of the image last given to updateTriangulation, or null before the first call; the
     * button and combo actions read it when they fire, not when they are built.
     */
    protected String _imageName;

    /** True while the widgets are being refreshed from the model, so they send nothing. */
    protected boolean _updatingWidgets;

    protected JLabel _imageLabel = new JLabel();
    /**
     * Ranges from 0 to 100 and starts at 50; getFadingFraction maps it to 0.0–1.0.
     */
    protected JSlider _fadeSlider = new JSlider( 0, 100, 50 );
    protected JComboBox<TriangulationPainterLayerTypeEnum> _layerCombo = new JComboBox<>( TriangulationPainterLayerTypeEnum.values() );
    protected JComboBox<MorphingTransition> _transitionCombo = new JComboBox<>( MorphingTransition.values() );
    /**
     * Holds one percentage label per zoom step, at the same index as that step in _zoomSteps.
     */
    protected JComboBox<String> _zoomCombo = new JComboBox<>();
    protected List<DoubleReference> _zoomSteps = new LinkedList<>();
    /**
     * Four spinners in the order x, y, width, height, the order used by both getBoundsOfSpinners
     * and updateWidgets.
     */
    protected JSpinner[] _boundsSpinners = new JSpinner[4];
    /** The controls that act on the image shown: disabled while there is none. */
    protected List<Component> _imageControls = new LinkedList<>();

    public DelaunayTriangulationViewerWindowBase( MorphingEditorApplicationContext appliCtx ) {
        this.appliCtx = appliCtx;
        // The texts are registered before initComponents because every title and label built there
        // is looked up through text().
        for( String[] text: DEFAULT_TEXTS )
            getTexts().registerInternationalString( text[0], text[1] );
        initComponents();
    }

    protected LibMorphingInternationalTexts getTexts() {
        return( LibMorphingInternationalTexts.instance() );
    }

    protected String text( String key ) {
        return( getTexts().getInternationalString( key ) );
    }

    protected DelaunayContentPanel createDelaunayContentPanel() {
        return( new DelaunayContentPanel( appliCtx ) );
    }

    protected void initComponents() {
        setTitle( text( "TRIANGULATION_WINDOW_TITLE" ) );
        // The close button does nothing by itself; the window goes away through releaseResources,
        // which disposes it.
        setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
        setLocationByPlatform( true );

        _panel = createDelaunayContentPanel();
        _panel.addComponentListener( new ComponentAdapter() {
            @Override
            public void componentResized( ComponentEvent e ) {
                _panel.getResizeRelocateInfo().resizeRelocate( 0, 0 );
            }
        } );
        // Only ZoomEvt events reach processZoomEvt, which is what lets it cast every event it
        // receives.
        _panel.addWrapperListener( this::processZoomEvt, ZoomEvt.EVENT_TYPE );

        JPanel north = new JPanel( new GridLayout( 3, 1 ) );
        // Navigation events carry only a direction, not the current image name, unlike the events
        // of the other buttons.
        north.add( row( button( "|<", () -> navigate( NavigatorEvtType.START ) ),
                        button( "<", () -> navigate( NavigatorEvtType.PREVIOUS ) ),
                        button( ">", () -> navigate( NavigatorEvtType.NEXT ) ),
                        button( ">|", () -> navigate( NavigatorEvtType.END ) ),
                        _imageLabel ) );
        north.add( row( button( text( "MAKE_MASTER" ), () -> notifyEvt( builder().createMakeMasterImageEvt( _imageName ) ) ),
                        new JLabel( text( "FOLLOWING_TRANSITION" ) ), _transitionCombo,
                        new JLabel( text( "ZOOM" ) ), _zoomCombo ) );
        north.add( row( new JLabel( text( "LAYER" ) ), _layerCombo,
                        button( text( DelaunayTriangulationJPanelControllerBase.CONF_RUN_FACE_DETECTION ),
                                () -> notifyEvt( builder().createRunFaceDetectionEvent( _imageName ) ) ),
                        button( text( "INSERT_68_DETECTED_POINTS" ),
                                () -> notifyEvt( builder().createInsert68DetectedPointsEvt( _imageName ) ) ) ) );

        JPanel south = new JPanel( new GridLayout( 3, 1 ) );
        // The fade button sends the slider's raw value, from 0 to 100, not the fraction that
        // getFadingFraction returns. The slider itself is not in _imageControls, so it stays
        // enabled when there is no image.
        south.add( row( _fadeSlider, button( text( "FADE_TO_MASTER" ),
                        () -> notifyEvt( builder().createFadedMasterImageButtonPressedEvt( _fadeSlider.getValue() ) ) ),
                        button( text( "CLEAR_TRIANGULATION" ), () -> notifyEvt( builder().createClearTriangulationEvent() ) ) ) );
        JPanel boundsRow = row( button( text( "NEW_BOUNDARY" ), () -> notifyEvt( builder().createNewBoundaryButtonPressedEvt() ) ),
                                new JLabel( text( "BOUNDS" ) ) );
        for( int ii = 0; ii < _boundsSpinners.length; ii++ ) {
            // Each spinner holds doubles from -100000 to 100000, steps by 1 and starts at 0.
            _boundsSpinners[ii] = new JSpinner( new SpinnerNumberModel( 0.0d, -100000.0d, 100000.0d, 1.0d ) );
            // Every change to any spinner, arrow clicks included, sends on-the-fly bounds built
            // from all four spinners. The flag stops updateWidgets, which sets the four values one
            // after another, from sending four events.
            _boundsSpinners[ii].addChangeListener( e -> {
                if( !_updatingWidgets )
                    notifyEvt( builder().createNewOnTheFlyBoundsEvt( _imageName, getBoundsOfSpinners() ) );
            } );
            boundsRow.add( _boundsSpinners[ii] );
            _imageControls.add( _boundsSpinners[ii] );
        }
        // Apply sends the same four values as confirmed bounds, separate from the on-the-fly
        // events that the spinners send during editing.
        boundsRow.add( button( text( "APPLY_BOUNDS" ),
                        () -> notifyEvt( builder().createNewConfirmedBoundsEvt( _imageName, getBoundsOfSpinners() ) ) ) );
        south.add( boundsRow );
        // Both buttons name the current image; the type tells whether only its mesh or every mesh
        // is recomputed.
        south.add( row( button( text( "RECALCULATE_CURRENT_MESH" ),
                            () -> notifyEvt( builder().createRecalculateTriangulationEvent( RecalculateTriangulationType.CURRENT, _imageName ) ) ),
                        button( text( "RECALCULATE_ALL_MESHES" ),
                            () -> notifyEvt( builder().createRecalculateTriangulationEvent( RecalculateTriangulationType.ALL, _imageName ) ) ) ) );

        // Shows each layer constant by its localized text instead of its enum name. The super call
        // sets the colours and selection state first, and a null value (no selection) keeps the
        // default text.
        _layerCombo.setRenderer( new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean selected, boolean focus ) {
                super.getListCellRendererComponent( list, value, index, selected, focus );
                if( value != null )
                    setText( text( DelaunayTriangulationJPanelControllerBase.CONF_SHOW_LAYER_PREFIX
                                   + ( (TriangulationPainterLayerTypeEnum) value ).name() ) );
                return( this );
            }
        } );
        // A layer change made by the user goes out as an event; a change made through setLayerType
        // is silenced by the flag.
        _layerCombo.addActionListener( e -> {
            if( !_updatingWidgets )
                notifyEvt( builder().createLayerSelectionEvent( _imageName, (TriangulationPainterLayerTypeEnum) _layerCombo.getSelectedItem() ) );
        } );
        _transitionCombo.addActionListener( e -> {
            if( !_updatingWidgets )
                notifyEvt( builder().createChangeFollowingTransitionEvt( _imageName, (MorphingTransition) _transitionCombo.getSelectedItem() ) );
        } );
        // Each zoom label is the step factor in percent, rounded: a step of 1.5 shows as 150% and
        // 0.333 as 33%. The combo's listener is added only after all items are in, so filling it
        // sends nothing.
        for( DoubleReference step: _panel.getStepsForFactorList() ) {
            _zoomSteps.add( step );
            _zoomCombo.addItem( Math.round( step._value * 100 ) + "%" );
        }
        _zoomCombo.addActionListener( e -> {
            // getSelectedIndex is -1 when nothing is selected, which would fail the list lookup;
            // otherwise the combo index maps to _zoomSteps by position.
            if( !_updatingWidgets && ( _zoomCombo.getSelectedIndex() >= 0 ) )
                _panel.setNewImageZoomFactor( _zoomSteps.get( _zoomCombo.getSelectedIndex() ) );
        } );

        // The transition combo is disabled when there is no image. The layer and zoom combos and
        // the fade slider are not in this list, so they stay enabled.
        _imageControls.add( _transitionCombo );
        getContentPane().setLayout( new BorderLayout() );
        getContentPane().add( north, BorderLayout.NORTH );
        getContentPane().add( _panel, BorderLayout.CENTER );
        getContentPane().add( south, BorderLayout.SOUTH );
        // With _imageName still null, this disables the image controls and shows the NO_IMAGE text
        // before pack sizes the window around it.
        updateWidgets();
        pack();
    }

    protected JPanel row( Component... components ) {
        JPanel result = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        for( Component comp: components )
            result.add( comp );
        return( result );
    }

    /**
     * Every button made here joins _imageControls, the navigation buttons included, so all of them
     * are disabled while no image is shown.
     */
    protected AbstractButton button( String label, Runnable action ) {
        JButton result = new JButton( label );
        result.addActionListener( e -> action.run() );
        _imageControls.add( result );
        return( result );
    }

    protected DelaunayJPanelsEventBuilderBase builder() {
        return( _panel.getEventBuilder() );
    }

    /**
     * Events go to the panel's listener list; this window keeps no listeners of its own.
     */
    protected void notifyEvt( GenComponentWrapperEvent evt ) {
        _panel.getListenersList().notifyEvt( evt );
    }

    protected void navigate( NavigatorEvtType type ) {
        notifyEvt( builder().createNavigatorEvt( type ) );
    }

    /**
     * Reads the spinners in x, y, width, height order: values 10, 20, 300, 400 give a rectangle at
     * (10, 20) of size 300 by 400. The cast to Number holds because the spinners use
     * SpinnerNumberModel.
     */
    protected GeometricRectangle getBoundsOfSpinners() {
        double[] values = new double[4];
        for( int ii = 0; ii < values.length; ii++ )
            values[ii] = ( (Number) _boundsSpinners[ii].getValue() ).doubleValue();
        return( new GeometricRectangle( values[0], values[1], values[2], values[3] ) );
    }

    /**
     * Zoom asked with the mouse wheel over the image.
     */
    protected void processZoomEvt( GenComponentWrapperEvent evt ) {
        ZoomEvtData data = ( (ZoomEvt<?>) evt ).getEventData();
        // A mouse-wheel zoom changes the panel first; updateWidgets then moves the combo to the
        // matching step without sending another zoom change.
        _panel.setNewImageZoomFactor( data.getNewFactor() );
        updateWidgets();
    }

    protected void withoutEvents( Runnable runnable ) {
        // The flag is cleared in finally, so an exception in the runnable cannot leave every
        // control silenced. Calls must not nest, because an inner call would clear the flag while
        // the outer runnable is still running.
        _updatingWidgets = true;
        try {
            runnable.run();
        } finally {
            _updatingWidgets = false;
        }
    }

    /**
     * Shows the name, position and master mark of the image, its following transition, its bounds
     * and the zoom.
     */
    protected void updateWidgets() {
        withoutEvents( () -> {
            // No name, or a name for which the context returns null, counts as no image: every
            // image control is disabled and the label shows NO_IMAGE.
            MorphingImageModel imageModel = ( _imageName == null ) ? null : appliCtx.getImageModel( _imageName );
            for( Component control: _imageControls )
                control.setEnabled( imageModel != null );
            if( imageModel == null )
                _imageLabel.setText( text( "NO_IMAGE" ) );
            else {
                List<MorphingImageModel> list = appliCtx.getImageModelList();
                // The position is 1-based: the second of five images, when it is the master, reads
                // "name  (2 / 5) (master)".
                _imageLabel.setText( String.format( "%s  (%d / %d) %s", _imageName, list.indexOf( imageModel ) + 1,
                                     list.size(), imageModel.isMaster() ? text( "MASTER_IMAGE" ) : "" ) );
                _transitionCombo.setSelectedItem( imageModel.getFollowingTransition() );
                GeometricRectangle bounds = imageModel.getBounds();
                // Without bounds, the spinners keep the values of the previous image.
                if( bounds != null ) {
                    double[] values = { bounds.x, bounds.y, bounds.width, bounds.height };
                    for( int ii = 0; ii < values.length; ii++ )
                        _boundsSpinners[ii].setValue( values[ii] );
                }
            }
            // The combo moves only when the factor equals a step within 1e-9; a factor that falls
            // between steps leaves the previous selection shown.
            double zoom = getImageZoomFactor();
            for( int ii = 0; ii < _zoomSteps.size(); ii++ )
                if( Math.abs( _zoomSteps.get( ii )._value - zoom ) < 1e-9 )
                    _zoomCombo.setSelectedIndex( ii );
        } );
    }

    @Override
    public void updateTriangulation( String imageName, Point2d normalizedCenterPoint, boolean mandatoryUpdate, Double newImageZoomFactor ) {
        // The panel is updated before _imageName and the widgets, so updateWidgets reads the
        // panel's zoom factor after this update.
        _panel.updateTriangulation( imageName, normalizedCenterPoint, mandatoryUpdate, newImageZoomFactor );
        _imageName = imageName;
        updateWidgets();
    }

    @Override
    public void setLayerType( String imageName, TriangulationPainterLayerTypeEnum layerType ) {
        _panel.setLayerType( imageName, layerType );
        // The combo follows the new layer silently, so a layer set by the controller is not sent
        // back as if the user had selected it.
        withoutEvents( () -> _layerCombo.setSelectedItem( layerType ) );
    }

    /**
     * The fraction of the fade slider (0..1).
     */
    @Override
    public double getFadingFraction() {
        // Dividing by 100.0 keeps the fraction from being truncated: a slider at 50 gives 0.5,
        // where integer division would give 0.
        return( _fadeSlider.getValue() / 100.0d );
    }

    @Override
    public void addDelaunayTriangulatorViewListener( Consumer<? super GenericWrapperEvent> listener, Long... eventTypes ) {
        _panel.addDelaunayTriangulatorViewListener( listener, eventTypes );
    }

    @Override
    public void removeDelaunayTriangulatorViewListener( Consumer<? super GenericWrapperEvent> listener ) {
        _panel.removeDelaunayTriangulatorViewListener( listener );
    }

    @Override
    public void setPointInProgress( String imageName, Point2d pt ) {
        _panel.setPointInProgress( imageName, pt );
    }

    @Override
    public void setClosestPoint( String imageName, Point2d pt ) {
        _panel.setClosestPoint( imageName, pt );
    }

    @Override
    public void setControlMeshClosestPoint( String imageName, Point2d pt ) {
        _panel.setControlMeshClosestPoint( imageName, pt );
    }

    @Override
    public double getImageZoomFactor() {
        return( _panel.getImageZoomFactor() );
    }

    @Override
    public Point2d getNormalizedPointImageCenterShown() {
        return( _panel.getNormalizedPointImageCenterShown() );
    }

    @Override
    public void setSelectedMultiTriangle( MultiTriangle multiTriangle ) {
        _panel.setSelectedMultiTriangle( multiTriangle );
    }

    @Override
    public MultiTriangle getSelectedMultiTriangle() {
        return( _panel.getSelectedMultiTriangle() );
    }

    @Override
    public void resetSelectedMultiTriangle() {
        _panel.resetSelectedMultiTriangle();
    }

    @Override
    public void setNewOnTheFlyBounds( String imageName, GeometricRectangle bounds ) {
        _panel.setNewOnTheFlyBounds( imageName, bounds );
    }

    @Override
    public void fadeToMaster( double fadingFraction ) {
        _panel.fadeToMaster( fadingFraction );
    }

    @Override
    public void resetFadedToMasterImage() {
        _panel.resetFadedToMasterImage();
    }

    @Override
    public void setAllFaces( String imageName, List<FaceDetectionMeshData> allFaces ) {
        _panel.setAllFaces( imageName, allFaces );
    }

    @Override
    public void setFaceDetectionMeshData( String imageName, FaceDetectionMeshData faceDetectionMeshData ) {
        _panel.setFaceDetectionMeshData( imageName, faceDetectionMeshData );
    }

    @Override
    public ViewComponent getParentViewComponent() {
        // No parent view component: the window stands on its own.
        return( null );
    }

    @Override
    public void releaseResources() {
        // Deactivates the panel's image panels, then disposes the frame and its native resources.
        _panel.getImagePanelWrapper().deactivateAll();
        dispose();
    }
}
