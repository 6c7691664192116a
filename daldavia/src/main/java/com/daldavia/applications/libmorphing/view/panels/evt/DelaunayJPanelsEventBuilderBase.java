/*
 * Creates the events sent by the triangulation panels, each with the component given at
 * construction as its source. buildEvent(long) gives a plain event for any type bit.
 * buildEvent(Class) instantiates an event class through its no-argument constructor, and build
 * adds a data object to that event. Each create method fills a fresh data object, often through
 * withName for the image name, and passes it to build together with the event class.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.frames.framebuilder.impl.MorphingTransition;
import com.daldavia.applications.libmorphing.view.painters.TriangulationPainterLayerTypeEnum;
import com.daldavia.applications.libmorphing.view.panels.evt.enums.FaceDetectionSelectionType;
import com.daldavia.applications.libmorphing.view.panels.evt.enums.RecalculateTriangulationType;
import com.daldavia.applications.libmorphing.view.panels.evt.enums.VertexEventType;
import com.daldavia.general.number.DoubleReference;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEventBuilder;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

/**
 * Builds the events of the triangulation panels, with the panel as their source.
 */
public class DelaunayJPanelsEventBuilderBase<PP> implements GenComponentWrapperEventBuilder<GenComponentWrapperEvent>
{
	/**
	 * Source placed on every event this builder makes.
	 */
	protected PP _component;

	public DelaunayJPanelsEventBuilderBase( PP component ) {
		_component = component;
	}

	@Override
	public GenComponentWrapperEvent buildEvent( long type ) {
		// This event has no data, only its type and its source.
		GenComponentWrapperEvent<PP, Object> result = new GenComponentWrapperEvent<>( type );
		result.setGenComponent( _component );
		return( result );
	}

	@Override
	@SuppressWarnings("unchecked")
	public <EVT extends GenComponentWrapperEvent> EVT buildEvent( Class<EVT> clazz ) {
		try {
			// getDeclaredConstructor finds the no-argument constructor of any access. A missing,
			// inaccessible or failing constructor, or an abstract class, raises a
			// ReflectiveOperationException, which is rethrown as IllegalArgumentException naming
			// the class.
			EVT result = clazz.getDeclaredConstructor().newInstance();
			result.setGenComponent( _component );
			return( result );
		} catch( ReflectiveOperationException ex ) {
			throw new IllegalArgumentException( "Cannot create event " + clazz, ex );
		}
	}

	@SuppressWarnings("unchecked")
	protected <DD, EVT extends GenComponentWrapperEvent> EVT build( Class<EVT> clazz, DD data ) {
		EVT result = buildEvent( clazz );
		// The caller must pair each event class with its own data class; nothing here checks them
		// against each other.
		result.setEventData( data );
		return( result );
	}

	protected <DD extends ImageNameEventDataBase> DD withName( DD data, String imageName ) {
		// Changes and returns the same object, so it can wrap a constructor call inline.
		data.setImageName( imageName );
		return( data );
	}

	public VertexEvent createVertexEvent( String imageName, Point2d originalVertex, Point2d vertex,
											boolean confirmed, VertexEventType type ) {
		// Both points may be null: the vertex controller sends a DELETE with neither point to
		// withdraw a preview.
		VertexEventData data = withName( new VertexEventData(), imageName );
		data.setOriginalVertex( originalVertex );
		data.setVertex( vertex );
		data.setIsConfirmed( confirmed );
		data.setType( type );
		return( build( VertexEvent.class, data ) );
	}

	public TriangleSelectedEvent createTriangleSelectedEvent( String imageName, Point2d vertex ) {
		// Sets the image name directly, with the same effect as withName.
		TriangleSelectedEventData data = new TriangleSelectedEventData();
		data.setImageName( imageName );
		data.setVertex( vertex );
		return( build( TriangleSelectedEvent.class, data ) );
	}

	public NavigatorEvt createNavigatorEvt( NavigatorEvtType type ) {
		NavigatorEvtData data = new NavigatorEvtData();
		data.setNavigatorEvtType( type );
		return( build( NavigatorEvt.class, data ) );
	}

	public NewBoundaryButtonPressedEvt createNewBoundaryButtonPressedEvt() {
		// No data object is attached; the event carries only its class and source.
		return( buildEvent( NewBoundaryButtonPressedEvt.class ) );
	}

	/**
	 * Shared by the on-the-fly and the confirmed bounds events, which differ only in event class.
	 */
	protected NewBoundsEventData createNewBoundsEventData( String imageName, GeometricRectangle bounds ) {
		NewBoundsEventData data = new NewBoundsEventData();
		data.setImageName( imageName );
		data.setNewBounds( bounds );
		return( data );
	}

	public NewOnTheFlyBoundsEvt createNewOnTheFlyBoundsEvt( String imageName, GeometricRectangle bounds ) {
		return( build( NewOnTheFlyBoundsEvt.class, createNewBoundsEventData( imageName, bounds ) ) );
	}

	public NewConfirmedBoundsEvt createNewConfirmedBoundsEvt( String imageName, GeometricRectangle bounds ) {
		return( build( NewConfirmedBoundsEvt.class, createNewBoundsEventData( imageName, bounds ) ) );
	}

	public FadedMasterImageButtonPressedEvt createFadedMasterImageButtonPressedEvt( double fadingPercentage ) {
		FadedMasterImageButtonPressedEvtData data = new FadedMasterImageButtonPressedEvtData();
		data.setFadingPercentage( fadingPercentage );
		return( build( FadedMasterImageButtonPressedEvt.class, data ) );
	}

	public MakeMasterImageEvt createMakeMasterImageEvt( String imageName ) {
		return( build( MakeMasterImageEvt.class, withName( new MakeMasterImageEvtData(), imageName ) ) );
	}

	public ClearTriangulationEvent createClearTriangulationEvent() {
		// As with the boundary button event, only the class and the source are set.
		return( buildEvent( ClearTriangulationEvent.class ) );
	}

	public RunFaceDetectionEvent createRunFaceDetectionEvent( String imageName ) {
		RunFaceDetectionData data = new RunFaceDetectionData();
		data.setImageName( imageName );
		return( build( RunFaceDetectionEvent.class, data ) );
	}

	/**
	 * Records the layer chosen for the named image.
	 */
	public LayerSelectionEvent createLayerSelectionEvent( String imageName, TriangulationPainterLayerTypeEnum layer ) {
		LayerSelectionData data = withName( new LayerSelectionData(), imageName );
		data.setSelectedLayer( layer );
		return( build( LayerSelectionEvent.class, data ) );
	}

	public RecalculateTriangulationEvent createRecalculateTriangulationEvent( RecalculateTriangulationType type, String imageName ) {
		RecalculateTriangulationData data = withName( new RecalculateTriangulationData(), imageName );
		data.setType( type );
		return( build( RecalculateTriangulationEvent.class, data ) );
	}

	public ChangeFollowingTransitionEvt createChangeFollowingTransitionEvt( String imageName, MorphingTransition transition ) {
		ChangeFollowingTransitionEvtData data = withName( new ChangeFollowingTransitionEvtData(), imageName );
		data.setTransition( transition );
		return( build( ChangeFollowingTransitionEvt.class, data ) );
	}

	public Insert68DetectedPointsEvt createInsert68DetectedPointsEvt( String imageName ) {
		return( build( Insert68DetectedPointsEvt.class, withName( new Insert68DetectedPointsData(), imageName ) ) );
	}

	/**
	 * The previous factor travels as a plain number and the new one as the given reference; the
	 * wheel handler passes one of the panel's zoom steps here.
	 */
	public ZoomEvt createZoomEvt( double previousFactor, DoubleReference newFactor ) {
		ZoomEvtData data = new ZoomEvtData();
		data.setPreviousFactor( previousFactor );
		data.setNewFactor( newFactor );
		return( build( ZoomEvt.class, data ) );
	}

	public ResetDetectedFaceMeshFrameEvent createResetDetectedFaceMeshFrameEvent( String imageName ) {
		return( build( ResetDetectedFaceMeshFrameEvent.class, withName( new ResetDetectedFaceMeshFrameData(), imageName ) ) );
	}

	public ResetModifiedDetectedFaceMeshEvent createResetModifiedDetectedFaceMeshEvent( String imageName ) {
		return( build( ResetModifiedDetectedFaceMeshEvent.class, withName( new ResetModifiedDetectedFaceMeshData(), imageName ) ) );
	}

	public FaceDetectionSelectionEvent createFaceDetectionSelectionEvent( FaceDetectionSelectionType type, String imageName,
																		FaceDetectionMeshData faceDetectionMeshData ) {
		// The selection type and the mesh data go into the same data object as the image name.
		FaceDetectionSelectionData data = withName( new FaceDetectionSelectionData(), imageName );
		data.setType( type );
		data.setFaceDetectionMeshData( faceDetectionMeshData );
		return( build( FaceDetectionSelectionEvent.class, data ) );
	}
}
