/*
 * Presents the morphing application's view by holding a main window and a Delaunay triangulation
 * viewer and forwarding view calls to one or both of them. The public constructor runs init(),
 * which builds the main window through createMainWindow wrapped in safeFunctionExecution and then
 * builds the viewer through createDelaunayTriangulatorView. Every delegate dereferences one of the
 * two window fields, so init() or the setters must have filled them before use. File, project,
 * image table and boundary chooser calls go to the main window. Point, zoom, fading, selection,
 * layer and face mesh calls go to the viewer. updateTriangulation remembers the last image name
 * sent to the viewer, so repeated non-forced updates for the same image skip redrawing it.
 */
package com.daldavia.applications.morphing.view;

import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.model.images.color.types.MultiTriangle;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.mvc.DelaunayTriangulatorWindowView;
import com.daldavia.applications.libmorphing.view.DelaunayTriangulationViewerWindowBase;
import com.daldavia.applications.libmorphing.view.mainwindow.evt.MainWindowEvent;
import com.daldavia.applications.libmorphing.view.newboundschooser.NewBoundsChooserLauncher;
import com.daldavia.applications.libmorphing.view.painters.TriangulationPainterLayerTypeEnum;
import com.daldavia.applications.libmorphing.xml.whole.MorphingProjectWholeFileModel;
import com.daldavia.applications.morphing.MainWindow;
import com.daldavia.applications.morphing.context.ApplicationContextImp;
import com.daldavia.applications.morphing.mvc.MorphingView;
import com.daldavia.general.ExecutionFunctions;
import com.daldavia.general.collection.functions.ListStateContextBase;
import com.daldavia.general.desktop.view.panels.impl.file.FileHandlingPanelEvent;
import com.daldavia.general.exceptions.ConfigurationException;
import com.daldavia.general.view.ViewComponent;
import com.daldavia.general.view.evt.wrapper.GenericWrapperEvent;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.GenTableWrapperRecordsModifiedEventBase;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public class MorphingViewManager implements MorphingView
{
  protected MainWindow _mainWindow;
  protected DelaunayTriangulatorWindowView _delaunayTriangulatorView;

  /**
   * Shared application context that supplies the image model list, image lookup by name and the
   * project model, and is handed to both windows when they are created.
   */
  protected ApplicationContextImp appliCtx;

  /**
   * Name of the image last forwarded to the viewer by updateTriangulation. It starts null, so the
   * first call with a non-null name always forwards.
   */
  protected String _imageName;

  public MorphingViewManager(ApplicationContextImp ac)
  { this(ac, true);
  }

  /**
   * The context is stored before init() because both factories read it through getAppliCtx(). With
   * init false, both window fields stay null until init() or the setters fill them.
   */
  protected MorphingViewManager(ApplicationContextImp ac, boolean init)
  {
    this.appliCtx = ac;

    if(init)
      init();
  }

  /**
   * Passes a factory that may throw through the shared ExecutionFunctions instance and returns its
   * result. This lets init() call createMainWindow without declaring its checked
   * ConfigurationException.
   */
  public <CC> CC safeFunctionExecution(ExecutionFunctions.UnsafeFunction<CC> run)
  { return( ExecutionFunctions.instance().safeFunctionExecution(run) );
  }

  protected void init()
  {
    // Only the main window factory declares a checked exception, so only it is wrapped. The viewer
    // factory is called directly.
    _mainWindow = safeFunctionExecution(this::createMainWindow);

    _delaunayTriangulatorView = createDelaunayTriangulatorView();
  }

  public ApplicationContextImp getAppliCtx()
  { return appliCtx;
  }

  /**
   * Default viewer factory. The field is typed by the DelaunayTriangulatorWindowView interface, so
   * an override may return any implementation of it.
   */
  protected DelaunayTriangulationViewerWindowBase createDelaunayTriangulatorView()
  { return( new DelaunayTriangulationViewerWindowBase(getAppliCtx()) );
  }

  /**
   * Overridable factory, called once from init(). The string is passed to the window as its name
   * (setName), together with the application context.
   */
  protected MainWindow createMainWindow() throws ConfigurationException
  { MainWindow result = new MainWindow("Morphing effect creator application",
                                      getAppliCtx() );

    return(result);
  }

  @Override
  public MainWindow getMainWindow()
  { return(_mainWindow);
  }

  /**
   * Replaces the window used by every later main-window delegate. Listeners already registered on
   * the previous window are not moved by this assignment.
   */
  public void setMainWindow(MainWindow mainWindow)
  { this._mainWindow = mainWindow;
  }

  @Override
  public DelaunayTriangulatorWindowView getDelaunayTriangulatorView()
  { return(_delaunayTriangulatorView);
  }

  /**
   * Replaces the viewer used by every later viewer delegate, with the same caveat about listeners
   * registered on the old one.
   */
  public void setDelaunayTriangulatorView(DelaunayTriangulatorWindowView triangulationView)
  { this._delaunayTriangulatorView = triangulationView;
  }

  @Override
  public void addDelaunayTriangulatorViewListener(Consumer<? super GenericWrapperEvent> listener, Long... eventTypes)
  {
    // The event type filter is forwarded unchanged, including when it is empty.
    getDelaunayTriangulatorView().addDelaunayTriangulatorViewListener(listener, eventTypes);
  }

  @Override
  public void removeDelaunayTriangulatorViewListener(Consumer<? super GenericWrapperEvent> listener)
  {
    getDelaunayTriangulatorView().removeDelaunayTriangulatorViewListener(listener);
  }

  @Override
  public void addImageListTableListener(Consumer<? super GenericWrapperEvent> listener, Long... eventTypes)
  {
    // The image list table belongs to the main window, so its listeners are registered there and
    // not on the viewer.
    getMainWindow().addImageListTableListener(listener, eventTypes);
  }

  @Override
  public void removeImageListTableListener(Consumer<? super GenericWrapperEvent> listener)
  {
    getMainWindow().removeImageListTableListener(listener);
  }

  @Override
  public void setPointInProgress(String imageName, Point2d pt)
  {
    getDelaunayTriangulatorView().setPointInProgress(imageName, pt);
  }

  @Override
  public void setClosestPoint(String imageName, Point2d pt)
  {
    getDelaunayTriangulatorView().setClosestPoint(imageName, pt);
  }

  @Override
  public void setControlMeshClosestPoint(String imageName, Point2d pt)
  {
    getDelaunayTriangulatorView().setControlMeshClosestPoint(imageName, pt);
  }

  /**
   * Updates the viewer only when needed, then always refreshes the main window's image table and
   * triangulation. Example: a call with "a" and mandatoryUpdate false redraws the viewer and
   * stores "a". A second identical call skips the viewer but still refreshes the main window.
   */
  @Override
  public void updateTriangulation(String imageName,
                                  Point2d normalizedCenterPoint,
                                  boolean mandatoryUpdate,
                                  Double newImageZoomFactor)
  {
    // the triangulation view is only refreshed when the image changes or the update is forced
    if( !Objects.equals(imageName, _imageName) || mandatoryUpdate )
    {
      getDelaunayTriangulatorView().updateTriangulation(imageName, normalizedCenterPoint, mandatoryUpdate, newImageZoomFactor);
      // The name is recorded only after the viewer has actually been updated, so a skipped call
      // leaves the cached name as it was.
      _imageName = imageName;
    }

    // The table is rebuilt on every call, using the position of the named image's model in the
    // context list. If the looked-up model is not in that list, indexOf yields -1.
    List<MorphingImageModel> imageList = getAppliCtx().getImageModelList();

    getMainWindow().setNewImageListInternal(imageList,
                                            imageList.indexOf( getAppliCtx().getImageModel( imageName ) ),
                                            null,
                                            mandatoryUpdate);

    getMainWindow().updateTriangulation(imageName);
  }

  @Override
  public void updateCurrentTableList(ListStateContextBase<MorphingImageModel> modifiedListState)
  {
    getMainWindow().updateCurrentTableList(modifiedListState);
  }

  @Override
  public void updateTriangulation(String imageName)
  {
    // Forcing mandatoryUpdate to true makes the viewer redraw even when the name matches the
    // cached one. The file name is then refreshed from the current project model.
    updateTriangulation(imageName, null, true, null);
    getMainWindow().setFileName( getCurrentProjectFileName() );
    getMainWindow().updateTriangulation(imageName);
  }

  protected MorphingProjectWholeFileModel getMorphingProjectModel()
  { return( getAppliCtx().getMorphingProjectModel() );
  }

  /**
   * Never returns null. With no project model, or a model whose file name is null, the result is
   * "", so setFileName always receives a string.
   */
  protected String getCurrentProjectFileName()
  { String result = null;
    MorphingProjectWholeFileModel morphingProjectModel = getMorphingProjectModel();

    if( morphingProjectModel != null )
      result = morphingProjectModel.getFileName();

    if( result == null )
      result = "";

    return( result );
  }

  @Override
  public void setVisible(boolean visible)
  {
    // Both windows are shown or hidden together, main window first.
    getMainWindow().setVisible(visible);
    getDelaunayTriangulatorView().setVisible(visible);
  }

  @Override
  public void requestFocus() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public boolean isFocusable() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public boolean hasFocus() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public ViewComponent getParentViewComponent() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void repaint()
  { getDelaunayTriangulatorView().repaint();
    getMainWindow().repaint();
  }

  @Override
  public void releaseResources()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void addFileHandlingListener(Consumer<FileHandlingPanelEvent> listener) {
    this.getMainWindow().addFileHandlingListener(listener);
  }

  @Override
  public void removeFileHandlingListener(Consumer<FileHandlingPanelEvent> listener) {
    this.getMainWindow().removeFileHandlingListener(listener);
  }

  @Override
  public void setMainWindowListener(Consumer<MainWindowEvent> listener) {
    this.getMainWindow().setMainWindowListener(listener);
  }

  @Override
  public String getFileName() {
    return this.getMainWindow().getFileName();
  }

  @Override
  public void setFileName(String fileName) {
    this.getMainWindow().setFileName(fileName);
  }

  @Override
  public String getProjectName() {
    return this.getMainWindow().getProjectName();
  }

  @Override
  public void setProjectName(String projectName) {
    this.getMainWindow().setProjectName(projectName);
  }

  @Override
  public void newImageChosen(MorphingImageModel mim) {
    if(mim == null)   // an empty project has no image to choose
      return;
    // The main window is told first, before the viewer's mesh data for that image is cleared.
    getMainWindow().newImageChosen(mim);

    // Choosing an image clears that image's face detection mesh by passing null.
    getDelaunayTriangulatorView().setFaceDetectionMeshData(mim.getName(), null);
  }

  @Override
  public void askForANewBoundary(MorphingImageModel mim,
                                 GeometricRectangle masterBoundary,
                                 Consumer<GeometricRectangle> callback)
  {
    // Passes the main window, the image and the master boundary to the launcher singleton. The
    // chosen rectangle is delivered later through callback rather than returned.
    NewBoundsChooserLauncher.instance().askForANewBoundary(getMainWindow(), mim,
                                                           masterBoundary, callback);
  }

  @Override
  public void setNewOnTheFlyBounds(String imageName, GeometricRectangle bounds)
  {
    // On-the-fly bounds are stored per image name in the viewer.
    getDelaunayTriangulatorView().setNewOnTheFlyBounds(imageName, bounds);
  }

  @Override
  public GeometricRectangle getFittingImageSizeForJPanel() {
    return( getMainWindow().getFittingImageSizeForJPanel() );
  }

  @Override
  public boolean confirmErasureOfSelectedRecords(GenTableWrapperRecordsModifiedEventBase<MorphingImageModel,
                                                 ?, ListStateContextBase<MorphingImageModel>> evt)
  { return( getMainWindow().confirmErasureOfSelectedRecords(evt) );
  }

  @Override
  public double getFadingFraction() {
    // The fading state lives only in the viewer; fadeToMaster sets it and resetFadedToMasterImage
    // undoes the fade.
    return( getDelaunayTriangulatorView().getFadingFraction() );
  }

  @Override
  public void fadeToMaster(double fadingFraction) {
    getDelaunayTriangulatorView().fadeToMaster(fadingFraction);
  }

  @Override
  public void resetFadedToMasterImage() {
    getDelaunayTriangulatorView().resetFadedToMasterImage();
  }

  @Override
  public Point2d getNormalizedPointImageCenterShown()
  { return(getDelaunayTriangulatorView().getNormalizedPointImageCenterShown());
  }

  @Override
  public void setSelectedMultiTriangle(MultiTriangle multiTriangle) {
    // The selected multi-triangle is held by the viewer, so get, set and reset all go there.
    getDelaunayTriangulatorView().setSelectedMultiTriangle(multiTriangle);
  }

  @Override
  public MultiTriangle getSelectedMultiTriangle() {
    return( getDelaunayTriangulatorView().getSelectedMultiTriangle() );
  }

  @Override
  public void resetSelectedMultiTriangle() {
    getDelaunayTriangulatorView().resetSelectedMultiTriangle();
  }

  @Override
  public double getImageZoomFactor()
  { return( getDelaunayTriangulatorView().getImageZoomFactor() );
  }

  @Override
  public void setAllFaces(String imageName,
                          List<FaceDetectionMeshData> allFaces) {
    // Stores every detected face mesh for the named image, separately from the single mesh set by
    // setFaceDetectionMeshData.
    getDelaunayTriangulatorView().setAllFaces(imageName, allFaces);
  }

  @Override
  public void setLayerType(String imageName, TriangulationPainterLayerTypeEnum layerType)
  {
    getDelaunayTriangulatorView().setLayerType(imageName, layerType);
  }

  @Override
  public void setFaceDetectionMeshData(String imageName, FaceDetectionMeshData faceDetectionMeshData) {
    // newImageChosen also calls this with null for the chosen image.
    getDelaunayTriangulatorView().setFaceDetectionMeshData(imageName, faceDetectionMeshData);
  }

}
