/*
 * Declares the operations a morphing editor controller offers over a list of image models, one of
 * which is named as the master. The operations cover finding images by name or index, a current
 * image, the vertex map, the Delaunay triangulation and the control mesh, per-image face detection
 * meshes, and recomputing vertices for images other than the master. As an interface it holds no
 * state, and any order of calls is left to each implementation. PP only fixes the source type of
 * the vertex events passed to processNewPoint.
 */
package com.daldavia.applications.libmorphing.controller;

import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetection;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.model.images.color.types.MultiTriangle;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModelList;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.normal.MorphingVerticesMap;
import com.daldavia.applications.libmorphing.mvc.DelaunayTriangulatorView;
import com.daldavia.applications.libmorphing.view.panels.evt.VertexEvent;
import com.daldavia.general.collection.functions.ListStateContextBase;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.io.File;
import java.util.List;

/**
 *
 * @param <PP> type of the component that sends the vertex events
 */
public interface MorphingVerticesMapManager<PP>
{
  public DelaunayTriangulatorController getDelaunayController();
  public MorphingVerticesMap getVerticesMap();
  public String getMasterImageName();
  public MorphingImageModel getMasterImageModel();
  public void setMasterImageName(String name);

  public void clearTriangulation();

  public GeometricRectangle getBounds( String imageName );

  /**
   * Both take the list to act on as an argument, and deleteImages picks its targets by position in
   * that list through imageIndexes.
   */
  public void relocateImages(List<MorphingImageModel> list);
  public void deleteImages( int[] imageIndexes, List<MorphingImageModel> imageModelList );

  public ControlMeshManager getControlMeshManager();


  /**
   * Images are reachable both by name and by index: the two getImageIndex overloads go from a name
   * or a model to a position, and getImageModel goes the other way.
   */
  public int getImageIndex(String imageName);
  public int getImageIndex(MorphingImageModel imageModel);
  public MorphingImageModel getImageModel(int index);
  public void addImageModel(int index, MorphingImageModel imageModel);
  public MorphingImageModel getImageModel( String imageName );

  public MultiTriangle getMultiTriangle( Point2d imagePoint, String imageName );

  /**
   * PP is the type of the component that sends the event, as declared on this interface.
   */
  public void processNewPoint( DelaunayTriangulatorView view, VertexEvent<PP> event );

  public void setCurrentImageName(String imageName);
  public void setCurrentImageIndex(int imageIndex);

  public MorphingImageModelList getImageModelList();
  /**
   * Takes the master image name along with the list of models.
   */
  public void setImageModelList(MorphingImageModelList imageModelList, String masterImageName);

  public Point2d initialControlMap( Point2d masterPt, String imageName );

  public void cloneImages(ListStateContextBase<MorphingImageModel> imageModels);

  public void droppedFiles(List<File> files, int startingIndex);
  public String getCurrentImageModelName();
  public void imageStart();
  public void imageEnd();
  public void imagePrevious();
  public void imageNext();
  public MorphingImageModel getCurrentImageModel();

  public void setNewBounds(MorphingImageModel imageModel, GeometricRectangle bounds);

  public List<FaceDetectionMeshData> getAllFaces(String imageName);

  public String getImageFileName( String imageName );

  /**
   * One form takes a single named secondary image, and the other takes no name at all.
   */
  public void reAutoCalculateVertices( String secondaryImageName );
  public void reCalculateVerticesForAllImagesDifferentFromMaster();

  public void updateImageModelFaceDetectionMeshes();

  public void setImageFaceDetection( MorphingImageModel imageModel, FaceDetection faceDetection );

  public void updateVerticesModel();

  public void resetModifiedDetectedFaceMesh( String imageName );
  public void resetDetectedFaceMeshFrame(String imageName);
  /**
   * This overload takes an explicit maximum frame factor. The one-argument form does not take
   * one.
   */
  public void resetDetectedFaceMeshFrame(String imageName, double maxFactor);
  public boolean insertControlVerticesToTriangulation( String imageName );

  public boolean isDelaunayTriangulationEmpty();
}
