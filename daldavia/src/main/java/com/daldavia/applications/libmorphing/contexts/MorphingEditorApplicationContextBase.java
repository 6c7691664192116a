/*
 * Implements the editor context by forwarding project work to a project model manager and
 * face-detection work to a face-detection model manager, both built in init through overridable
 * factory methods. The constructor does nothing, so init must run before use; until then both
 * manager fields are null and any method that reaches a manager throws NullPointerException. After
 * creating the managers, init calls postInit, which by default loads face detections from an XML
 * file beside the default language configuration folder if that file exists. Subclasses supply
 * getAppliConf, and it must already work when init runs because the load step builds its path from
 * it.
 */
package com.daldavia.applications.libmorphing.contexts;

import com.daldavia.applications.libmorphing.configuration.MorphingApplicationConfiguration;
import com.daldavia.applications.libmorphing.controller.MorphingVerticesMapManager;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModelMap;
import com.daldavia.applications.libmorphing.model.images.configuration.MorphingProjectConfigurationModel;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.xml.facedetector.FaceDetectionWholeFileModel;
import com.daldavia.applications.libmorphing.xml.facedetector.manager.FaceDetectionWholeFileModelManagerBase;
import com.daldavia.applications.libmorphing.xml.whole.MorphingProjectWholeFileModel;
import com.daldavia.applications.libmorphing.xml.whole.manager.MorphingProjectWholeFileModelManager;
import com.daldavia.applications.libmorphing.xml.whole.manager.MorphingProjectWholeFileModelManagerBase;
import com.daldavia.delaunay.triangulation.quadedge.builder.QuadEdgeDelaunayBuilder;
import com.daldavia.general.ExecutionFunctions;
import com.daldavia.general.FileFunctions;
import com.daldavia.general.NullFunctions;
import com.daldavia.general.desktop.startapp.impl.GenericDesktopInitContextImpl;
import com.daldavia.libgeometry.types.GeometricRectangle;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public abstract class MorphingEditorApplicationContextBase extends GenericDesktopInitContextImpl
                                                         implements MorphingEditorApplicationContext
{
    /**
     * Appended after a slash to the default language base configuration folder, so for a folder
     * "conf/en" the path becomes "conf/en/../xml/faceDetections.xml" before separators are
     * converted.
     */
    protected static final String MY_FACE_DETECTION_XML_RELATIVE_FILENAME = "../xml/faceDetections.xml";

    /**
     * Not created here; it stays null until setDelaunayBuilder is called.
     */
    protected QuadEdgeDelaunayBuilder _quadEdgeDelaunayBuilder;

    /**
     * Both managers are assigned only in init, through the create methods, so subclasses replace
     * them by overriding those methods.
     */
    protected MorphingProjectWholeFileModelManager morphingProjectWholeFileModelManager;
    protected FaceDetectionWholeFileModelManagerBase faceDetectionWholeFileModelManager;

    /**
     * Leaves every field null; callers follow it with init.
     */
    public MorphingEditorApplicationContextBase()
    {
    }

    /**
     * The face-detection manager must exist before postInit runs, because the default postInit
     * loads into it. Returning this allows chaining such as new Impl().init().
     */
    public MorphingEditorApplicationContextBase init()
    {
        morphingProjectWholeFileModelManager = createMorphingProjectWholeFileModelManager();
        faceDetectionWholeFileModelManager = createFaceDetectionWholeFileModelManager();

        postInit();

        return this;
    }

    /**
     * Hook that runs after both managers exist; an override that skips the super call also skips
     * loading face detections.
     */
    protected void postInit()
    {
        loadFaceDetections();
    }

    protected FileFunctions getFileFunctions()
    {
        return FileFunctions.instance();
    }

    protected String convertFolderSeparator(String compoundFolder)
    {
        return getFileFunctions().convertFolderSeparator(compoundFolder);
    }

    protected boolean isFile(String filename)
    {
        return getFileFunctions().isFile(filename);
    }

    /**
     * saveFaceDetections writes to this same path, so detections saved there are read back by the
     * next init.
     */
    protected String getFaceDetectionsXmlFilename()
    {
        return convertFolderSeparator(getAppliConf().getDefaultLanguageBaseConfigurationFolder() + "/" +
                                        MY_FACE_DETECTION_XML_RELATIVE_FILENAME);
    }

    protected FaceDetectionWholeFileModelManagerBase getFaceDetectionWholeFileModelManager()
    {
        return faceDetectionWholeFileModelManager;
    }

    /**
     * When the file is absent nothing is loaded and no error is raised.
     */
    protected void loadFaceDetections() {
        String filename = getFaceDetectionsXmlFilename();

        if(isFile(filename))
            getFaceDetectionWholeFileModelManager().loadFaceDetectionWholeModel(filename);
    }

    @Override
    abstract public MorphingApplicationConfiguration getAppliConf();

    @Override
    public QuadEdgeDelaunayBuilder getDelaunayBuilder()
    {
        return _quadEdgeDelaunayBuilder;
    }

    public void setDelaunayBuilder(QuadEdgeDelaunayBuilder quadEdgeDelaunayBuilder)
    {
        _quadEdgeDelaunayBuilder = quadEdgeDelaunayBuilder;
    }

    @Override
    public MorphingProjectWholeFileModel getMorphingProjectModel()
    {
        return getProjectModelManager().getMorphingProjectModel();
    }

    @Override
    public FaceDetectionWholeFileModel getFaceDetectionWholeFileModel()
    {
        return getFaceDetectionWholeFileModelManager().getFaceDetectionWholeModel();
    }

    protected NullFunctions getNullFunctions()
    {
        return NullFunctions.instance();
    }

    /**
     * Returns the getter's result for obj, leaving the handling of a null obj to NullFunctions.
     */
    public <CC, RR> RR getIfNotNull(CC obj, Function<CC, RR> getter)
    {
        return getNullFunctions().getIfNotNull(obj, getter);
    }

    @Override
    public ImageFaceDetectionPersistenceModelMap getImageFaceDetectionPersistenceModelMap() {
        // Passes the model to getIfNotNull instead of dereferencing it here, so a missing
        // face-detection model is handled by NullFunctions.
        return getIfNotNull(this.getFaceDetectionWholeFileModel(), FaceDetectionWholeFileModel::getImageFaceDetectionPersistenceModelMap);
    }

    protected MorphingProjectWholeFileModelManager getProjectModelManager()
    {
        return morphingProjectWholeFileModelManager;
    }

    /**
     * Hands this context to the manager, which is why the project manager is created before
     * anything else in init.
     */
    protected MorphingProjectWholeFileModelManager createMorphingProjectWholeFileModelManager()
    {
        return new MorphingProjectWholeFileModelManagerBase(this);
    }

    protected FaceDetectionWholeFileModelManagerBase createFaceDetectionWholeFileModelManager()
    {
        return new FaceDetectionWholeFileModelManagerBase();
    }

    @Override
    public void saveMorphingProjectModelAs(String filename)
                                throws IOException, TransformerException
    {
        // The save runs as an UnsafeMethod lambda, so how its IO or transform failure reaches the
        // caller is decided by ExecutionFunctions, not by the throws clause.
        runtimeExceptionMethodExecution(() -> getProjectModelManager().saveMorphingProjectModelAs(filename));
    }

    @Override
    public MorphingProjectWholeFileModel loadMorphingProjectModel(String filename)
                                throws IOException, SAXException, ParserConfigurationException
    {
        return getProjectModelManager().loadProject(filename);
    }

    @Override
    public MorphingVerticesMapManager getVerticesManager()
    {
        return getProjectModelManager().getVerticesManager();
    }

    protected ExecutionFunctions getExecutionFunctions() {
        return ExecutionFunctions.instance();
    }

    public void runtimeExceptionMethodExecution(ExecutionFunctions.UnsafeMethod run) {
        getExecutionFunctions().runtimeExceptionMethodExecution(run);
    }

    @Override
    public void saveFaceDetections() {
        // Same manager call as exportFaceDetections, but with the fixed path that
        // loadFaceDetections reads at start-up.
        runtimeExceptionMethodExecution(() -> getFaceDetectionWholeFileModelManager().saveFaceDetectionWholeModelAs(getFaceDetectionsXmlFilename()));
    }

    @Override
    public void exportFaceDetections(String filename) {
        runtimeExceptionMethodExecution(() -> getFaceDetectionWholeFileModelManager().saveFaceDetectionWholeModelAs(filename));
    }

    @Override
    public int importFaceDetections(String filename) {
        // Not wrapped in runtimeExceptionMethodExecution, unlike save and export, so failures from
        // the manager propagate as they are.
        return getFaceDetectionWholeFileModelManager().importFaceDetectionWholeModel(filename);
    }

    @Override
    public boolean allHaveFaceDetection() {
        // Walks the project's image list and stops at the first image without a control mesh; an
        // empty list yields true.
        return getMorphingProjectModel().getImagesListWrapper().getList().stream().allMatch(this::hasFaceDetection);
    }

    protected boolean hasFaceDetection(MorphingImageModel morphingImageModel) {
        // The check is keyed by image name in the control mesh manager, so images that share a
        // name also share the answer.
        return getVerticesManager().getControlMeshManager().hasControlMesh(morphingImageModel.getName());
    }

    @Override
    public List<MorphingImageModel> getImageModelList()
    {
        return getVerticesManager().getImageModelList().getList();
    }

    @Override
    public List<MorphingImageModel> getImageModelListCopy()
    {
        return getVerticesManager().getImageModelList().getListCopy();
    }

    @Override
    public MorphingImageModel getImageModel(String imageName)
    {
        return getVerticesManager().getImageModel(imageName);
    }

    @Override
    public MorphingImageModel addImage(String imageAlias, String fileName,
                                       GeometricRectangle imageBounds, MorphingProjectConfigurationModel configurationModel,
                                       boolean isDifferentFile, int relativeIdx)
    {
        return getProjectModelManager().addImage(imageAlias, fileName, imageBounds, configurationModel, isDifferentFile, relativeIdx);
    }

    @Override
    public void relocateImages(List<MorphingImageModel> resultingList) {
        getProjectModelManager().relocateImages(resultingList);
    }

    @Override
    public void deleteImages(int[] selectedRows, List<MorphingImageModel> resultingList) {
        getProjectModelManager().deleteImages(selectedRows, resultingList);
    }
}
