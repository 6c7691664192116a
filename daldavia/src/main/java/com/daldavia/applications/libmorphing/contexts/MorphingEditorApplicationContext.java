/*
 * Declares what an editor needs from its application context: the Delaunay builder, the
 * configuration, the loaded morphing project and face-detection models, editing of the image list,
 * and saving, loading, importing and exporting of both kinds of file.
 * MorphingEditorApplicationContextBase implements it by forwarding nearly every call to a project
 * model manager or a face-detection model manager.
 */
package com.daldavia.applications.libmorphing.contexts;

import com.daldavia.applications.libmorphing.configuration.MorphingApplicationConfiguration;
import com.daldavia.applications.libmorphing.controller.MorphingVerticesMapManager;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModelMap;
import com.daldavia.applications.libmorphing.model.images.configuration.MorphingProjectConfigurationModel;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.xml.facedetector.FaceDetectionWholeFileModel;
import com.daldavia.applications.libmorphing.xml.whole.MorphingProjectWholeFileModel;
import com.daldavia.delaunay.triangulation.quadedge.builder.QuadEdgeDelaunayBuilder;
import com.daldavia.general.desktop.startapp.GenericDesktopInitContext;
import com.daldavia.libgeometry.types.GeometricRectangle;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public interface MorphingEditorApplicationContext extends GenericDesktopInitContext
{
    QuadEdgeDelaunayBuilder getDelaunayBuilder();

    MorphingProjectWholeFileModel getMorphingProjectModel();

    FaceDetectionWholeFileModel getFaceDetectionWholeFileModel();

    MorphingApplicationConfiguration getAppliConf();

    /**
     * Declares the checked exceptions of writing XML, but the base implementation runs the save
     * through runtimeExceptionMethodExecution rather than throwing them directly.
     */
    void saveMorphingProjectModelAs(String filename) throws IOException, TransformerException;

    /**
     * Returns the model read from the file; the declared exceptions are those the XML parsing
     * stack can raise.
     */
    MorphingProjectWholeFileModel loadMorphingProjectModel(String filename) throws IOException, SAXException, ParserConfigurationException;

    MorphingVerticesMapManager getVerticesManager();

    void saveFaceDetections();

    List<MorphingImageModel> getImageModelList();

    /**
     * The base implementation takes this from getListCopy of the same wrapper that
     * getImageModelList reads through getList.
     */
    List<MorphingImageModel> getImageModelListCopy();

    MorphingImageModel getImageModel(String imageName);

    /**
     * The base implementation passes every argument unchanged to the project model manager and
     * returns that manager's result.
     */
    MorphingImageModel addImage(String imageAlias, String fileName, GeometricRectangle imageBounds,
                                MorphingProjectConfigurationModel configurationModel,
                                boolean isDifferentFile, int relativeIdx);

    void relocateImages(List<MorphingImageModel> resultingList);

    /**
     * selectedRows holds row indexes and resultingList the list that should remain; both go
     * unchanged to the project model manager in the base implementation.
     */
    void deleteImages(int[] selectedRows, List<MorphingImageModel> resultingList);

    ImageFaceDetectionPersistenceModelMap getImageFaceDetectionPersistenceModelMap();

    void exportFaceDetections(String filename);

    /**
     * The returned count is computed by the face-detection manager, and any failure from it is not
     * wrapped in the base implementation.
     */
    int importFaceDetections(String filename);

    /**
     * The base implementation answers true for a project with no images, since allMatch on an
     * empty stream is true.
     */
    boolean allHaveFaceDetection();
}
