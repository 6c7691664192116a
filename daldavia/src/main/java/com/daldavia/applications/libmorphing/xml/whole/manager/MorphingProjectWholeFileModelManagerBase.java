/*
 * Keeps the current morphing project model and a vertices manager built for it, and sends image
 * edits and saves through that manager. Whenever setMorphingProjectModel installs a different
 * model object, it builds a new vertices manager over that model's image list and master image
 * name, so the two stay paired. The constructor does this for an empty project named "Default".
 * Loading reads XML through the persistency object, merges the file's face detections into the
 * application-wide face detection model, and then installs the result. Saving first asks the
 * vertices manager to update vertices and face detection meshes, then gathers face detections for
 * the project's images before writing.
 */
package com.daldavia.applications.libmorphing.xml.whole.manager;

import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.contexts.holder.ApplicationCtxHolder;
import com.daldavia.applications.libmorphing.controller.MorphingVerticesMapManager;
import com.daldavia.applications.libmorphing.controller.MorphingVerticesMapManagerBase;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModel;
import com.daldavia.applications.libmorphing.model.images.configuration.MorphingProjectConfigurationModel;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.xml.facedetector.FaceDetectionWholeFileModel;
import com.daldavia.applications.libmorphing.xml.facedetector.FaceDetectionWholeFileModelBase;
import com.daldavia.applications.libmorphing.xml.whole.MorphingProjectWholeFileModel;
import com.daldavia.applications.libmorphing.xml.whole.MorphingProjectWholeFileModelBase;
import com.daldavia.applications.libmorphing.xml.whole.loader.MorphingProjectWholeFilePersistency;
import com.daldavia.general.copy.CopyFacilities;
import com.daldavia.general.copy.CopyFacilitiesFunctions;
import com.daldavia.libgeometry.types.GeometricRectangle;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class MorphingProjectWholeFileModelManagerBase extends ApplicationCtxHolder implements MorphingProjectWholeFileModelManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(MorphingProjectWholeFileModelManagerBase.class);

    /**
     * Replaced each time a different project model is installed, so a reference obtained earlier
     * stays tied to the previous model.
     */
    protected MorphingVerticesMapManager _verticesManager;
    protected MorphingProjectWholeFilePersistency _morphingProjectXmlPersistency;
    protected MorphingProjectWholeFileModel _morphingProjectModel;

    public MorphingProjectWholeFileModelManagerBase(MorphingEditorApplicationContext appliCtx) {
        super(appliCtx);
        init();
    }

    /**
     * Runs from the constructor, so any override of the create methods runs before subclass field
     * initializers have executed.
     */
    protected void init() {
        _morphingProjectXmlPersistency = createMorphingProjectWholeFilePersistency();
        setMorphingProjectModel(createEmptyMorphingProjectModel("Default"));
    }

    protected MorphingProjectWholeFilePersistency getPersistency() {
        return _morphingProjectXmlPersistency;
    }

    protected MorphingVerticesMapManager createVerticesManager(MorphingProjectWholeFileModel morphingProjectModel) {
        MorphingVerticesMapManagerBase verticesManager = createMorphingVerticesMapManager();
        // The master name comes from the _morphingProjectModel field, not the parameter, so this
        // only pairs correctly after that field is assigned, as setMorphingProjectModel does.
        verticesManager.setImageModelList(morphingProjectModel.getImagesListWrapper(),
                getMasterImageName());
        return verticesManager;
    }

    protected MorphingProjectWholeFileModelBase createEmptyMorphingProjectModel(String projectName) {
        return new MorphingProjectWholeFileModelBase(projectName, getAppliCtx());
    }

    protected MorphingProjectWholeFilePersistency createMorphingProjectWholeFilePersistency() {
        return new MorphingProjectWholeFilePersistency(getAppliCtx());
    }

    @Override
    public MorphingProjectWholeFileModel loadMorphingProjectModel(String fileName)
                                            throws IOException, SAXException, ParserConfigurationException {
        MorphingProjectWholeFileModel result = null;
        try {
            result = loadProject(fileName);
        } catch(Exception ex) {
            LOGGER.error("Error loading project fileName: {}", fileName, ex);
            // fall back to an empty project before reporting the failure
            result = createEmptyMorphingProjectModel(null);
            setMorphingProjectModel(result);
            throw new RuntimeException("Error loading project fileName: " + fileName, ex);
        }
        return result;
    }


    /**
     * A project with no face detections gives a model with an empty map here, and nothing is merged.
     */
    protected void addFaceDetectionsToCommon(FaceDetectionWholeFileModel projectFaceDetectionWholeFileModel) {
        // add all project image FaceDetection to the common.
        if (projectFaceDetectionWholeFileModel != null) {
            // Merges into the face detection model held by the application context;
            // createFaceDetectionForXml later picks entries back out of it by image file name.
            getAppliCtx().getFaceDetectionWholeFileModel().addAll(
                    projectFaceDetectionWholeFileModel.getImageFaceDetectionPersistenceModelMap());
        }
    }

    @Override
    public void saveMorphingProjectModel() throws IOException, TransformerException {
        // Writes back to the file name stored on the current model, through the same preparation
        // steps as saveMorphingProjectModelAs.
        saveMorphingProjectModelAs(getMorphingProjectModel().getFileName());
    }

    @Override
    public void saveMorphingProjectModelAs(String fileName) throws IOException, TransformerException {
        // These steps run before writing so the saved XML reflects in-memory edits held by the
        // vertices manager and the shared face detection model.
        updateVerticesModel();
        updateImageModelFaceDetectionMeshes();
        setFaceDetections();

        getPersistency().saveXmlConfigurationFile(getMorphingProjectModel(), fileName);
    }

    protected FaceDetectionWholeFileModel createFaceDetectionForXml() {
        FaceDetectionWholeFileModel result = createEmptyFaceDetectionModel();

        // Only images of the current project are looked up, by file name, in the shared map, and
        // images without a detection are skipped. For example, three images of which only one has
        // a detection give a model with one entry.
        for(MorphingImageModel imageModel: getProjectModel().getImagesListWrapper().getList()) {
            ImageFaceDetectionPersistenceModel imageFaceDetectionPersistenceModel =
                    getAppliCtx().getFaceDetectionWholeFileModel().getImageFaceDetectionPersistenceModelMap().get(imageModel.getFileName());
            if (imageFaceDetectionPersistenceModel != null)
                result.getImageFaceDetectionPersistenceModelMap().put(imageFaceDetectionPersistenceModel);
        }

        return result;
    }

    protected void setFaceDetections() {
        getProjectModel().setFaceDetectionForXml(createFaceDetectionForXml());
    }

    protected FaceDetectionWholeFileModel createEmptyFaceDetectionModel() {
        return new FaceDetectionWholeFileModelBase(null);
    }

    protected MorphingProjectWholeFileModel getProjectModel() {
        return _morphingProjectModel;
    }

    /**
     * Returns null when no project model is set; used both when building a vertices manager and
     * for the change check in setMasterImageName.
     */
    protected String getMasterImageName() {
        String result = null;
        if (_morphingProjectModel != null)
            result = _morphingProjectModel.getMasterImageName();
        return result;
    }

    protected MorphingVerticesMapManagerBase createMorphingVerticesMapManager() {
        return new MorphingVerticesMapManagerBase<>(getAppliCtx(), null);
    }

    @Override
    public MorphingImageModel addImage(String imageName, String imageFileName, GeometricRectangle bounds,
            MorphingProjectConfigurationModel configurationModel, boolean isMaster, int index) {
        MorphingImageModel result = createImageModel(imageName, imageFileName, bounds, configurationModel, isMaster);
        // The image list is changed through the vertices manager rather than directly on the
        // project model; how index is bounded is left to that manager.
        getVerticesManager().addImageModel(index, result);

        return result;
    }

    protected MorphingImageModel createImageModel(String imageName, String imageFileName, GeometricRectangle bounds,
            MorphingProjectConfigurationModel configurationModel, boolean isMaster) {
        MorphingImageModel result = new MorphingImageModel();
        result.setIsMaster(isMaster);
        result.setFileName(imageFileName);
        result.setName(imageName);

        result.setConfigurationModel(getOrCreateConfigurationModel(configurationModel));
        return result;
    }

    protected MorphingProjectConfigurationModel getOrCreateConfigurationModel(MorphingProjectConfigurationModel configurationModel) {
        MorphingProjectConfigurationModel result = configurationModel;
        MorphingProjectConfigurationModel parent = getProjectModel().getDefaultConfiguration();
        // A null configuration becomes a new one delegating to the project's default
        // configuration. A given one is modified in place to delegate to it, so the caller's
        // object becomes part of the image model.
        if (result == null) {
            result = new MorphingProjectConfigurationModel(parent);
        } else {
            result.setParentToDelegateTo(parent);
        }

        return result;
    }

    @Override
    public MorphingProjectWholeFileModel loadProject(String fileName) throws IOException, ParserConfigurationException, SAXException {
        MorphingProjectWholeFileModel result = getPersistency().loadModelFromXml(fileName);
        // Face detections are merged before the model is installed, and setMorphingProjectModel
        // runs only if reading and merging both succeed.
        addFaceDetectionsToCommon(result.getFaceDetectionForXml());

        setMorphingProjectModel(result);

        return result;
    }

    @Override
    public void relocateImages(List<MorphingImageModel> resultingList) {
        getVerticesManager().relocateImages(resultingList);
    }

    @Override
    public void deleteImages(int[] indicesToBeDeleted, List<MorphingImageModel> resultingList) {
        getVerticesManager().deleteImages(indicesToBeDeleted, resultingList);
    }

    @Override
    public synchronized MorphingVerticesMapManager getVerticesManager() {
        return _verticesManager;
    }

    @Override
    public synchronized void setVerticesManager(MorphingVerticesMapManager _verticesManager) {
        this._verticesManager = _verticesManager;
    }

    @Override
    public synchronized MorphingProjectWholeFileModel getMorphingProjectModel() {
        return _morphingProjectModel;
    }

    @Override
    public void setMorphingProjectModel(MorphingProjectWholeFileModel morphingProjectModel) {
        // Holding the lock across both assignments makes the synchronized getters wait until the
        // new model and its new vertices manager are both set.
        synchronized(this) {
            // Compares references: installing the same model again keeps the existing vertices
            // manager and its state, while an equal but distinct model still causes a rebuild.
            if (_morphingProjectModel != morphingProjectModel) {
                _morphingProjectModel = morphingProjectModel;

                MorphingVerticesMapManager verticesManager = createVerticesManager(morphingProjectModel);
                setVerticesManager(verticesManager);
            }
        }
    }

    protected <C extends CopyFacilities<C>> C copy(C obj, C that) {
        // Delegates to the shared CopyFacilitiesFunctions instance; changeImageModel passes the
        // existing image model first and the incoming one second.
        return CopyFacilitiesFunctions.instance().copy(obj, that);
    }

    @Override
    public void changeImageModel(MorphingImageModel imageModel) {
        if (imageModel != null) {
            String imageName = imageModel.getName();
            // The existing image is found by the incoming model's name, so a changed name finds a
            // different image or none, which is only logged.
            MorphingImageModel existingImageModel = getImageModel(imageName);

            if (existingImageModel != null) {
                // Only a switch from non-master to master is handled specially. For example, if
                // existing "A" is not master and incoming "A" is, vertices are updated before the
                // copy, then the master name is set to "A" without a second update. Clearing the
                // master flag just copies it.
                boolean changeMasterImage = imageModel.isMaster() && (! existingImageModel.isMaster());
                if (changeMasterImage) {
                    updateVerticesModel();
                }
                copy(existingImageModel, imageModel);
                if (changeMasterImage)
                    setMasterImageName(imageName, false);
            } else {
                LOGGER.warn("Image model to modify not found for name: {}", imageName);
            }
        }
    }

    @Override
    public void setMasterImageName(String masterImageName) {
        setMasterImageName(masterImageName, true);
    }

    protected void setMasterImageName(String masterImageName, boolean update) {
        // Null-safe comparison with the current model's master name; passing the same name does
        // nothing, not even the vertex update.
        if (!Objects.equals(masterImageName, getMasterImageName())) {
            if (update)
                updateVerticesModel();

            // The name is handed to the vertices manager and is not set on the project model here.
            getVerticesManager().setMasterImageName(masterImageName);
        }
    }

    protected void updateImageModelFaceDetectionMeshes() {
        getVerticesManager().updateImageModelFaceDetectionMeshes();
    }

    protected void updateVerticesModel() {
        getVerticesManager().updateVerticesModel();
    }


    protected MorphingImageModel getImageModel(String imageName) {
        // Reads through the synchronized getter, so it uses whichever model is installed at the
        // time of the call.
        return getMorphingProjectModel().getImageModel(imageName);
    }

}
