/*
 * Default implementation of the whole-project model, holding the images, transitions, colors,
 * default configuration, video configurations and a face-detection model. The constructor stores
 * the application context and, unless told not to, calls init. init creates four parts through
 * overridable factory methods: the image list, the transition map, the color map and the default
 * configuration. The video map and the face-detection model are left null until their setters run,
 * while the detection map is created as soon as the object is. Master and named image lookups scan
 * the image list in order.
 */
package com.daldavia.applications.libmorphing.xml.whole;

import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModelMap;
import com.daldavia.applications.libmorphing.model.images.color.ColorsMap;
import com.daldavia.applications.libmorphing.model.images.configuration.MorphingProjectConfigurationModel;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModelList;
import com.daldavia.applications.libmorphing.model.images.transitions.TransitionConfigurationModelMap;
import com.daldavia.applications.libmorphing.model.images.video.MorphingVideoConfigurationModelMapWrapper;
import com.daldavia.applications.libmorphing.xml.facedetector.FaceDetectionWholeFileModel;
import com.daldavia.general.FileFunctions;
import com.daldavia.general.copyable.DefaultConstructorInitCopier;
import com.daldavia.general.xml.model.NameKeyWithFileNameModelBase;

public class MorphingProjectWholeFileModelBase extends NameKeyWithFileNameModelBase
        implements MorphingProjectWholeFileModel
{
    protected DefaultConstructorInitCopier _copier = DefaultConstructorInitCopier.instance();

    protected ColorsMap _colorsMap;
    protected MorphingProjectConfigurationModel _defaultConfiguration;
    protected MorphingImageModelList _imagesListWrapper;

    protected TransitionConfigurationModelMap _transitionConfigurationMap;

    /**
     * init never creates this map, so it stays null until setVideoConfigurationMap is called.
     */
    protected MorphingVideoConfigurationModelMapWrapper _videoConfigurationMap;

    /**
     * Created at field initialization, not in init, so calling init again does not replace it.
     */
    protected ImageFaceDetectionPersistenceModelMap imageFaceDetectionPersistenceModelMap = new ImageFaceDetectionPersistenceModelMap();
    
    protected MorphingEditorApplicationContext appliCtx;

    /**
     * Starts null; only setFaceDetectionForXml assigns it.
     */
    protected FaceDetectionWholeFileModel faceDetectionForXml;

    public MorphingProjectWholeFileModelBase(String name, MorphingEditorApplicationContext appliCtx) {
        this(name, appliCtx, true);
    }

    /**
     * With init false, the image list, transition map, colors and default configuration stay null
     * until init or the setters fill them, and lookups such as getMasterImageModel then throw a
     * NullPointerException.
     */
    public MorphingProjectWholeFileModelBase(String name, MorphingEditorApplicationContext appliCtx, boolean init) {
        super(name);
        // Assigned before init runs, so an overriding factory method can already read the context.
        this.appliCtx = appliCtx;
        if(init) {
            init();
        }
    }

    @Override
    public void init() {
        // Each call replaces these four parts with new instances and drops their earlier contents.
        _imagesListWrapper = createMorphingImageModelList();
        _transitionConfigurationMap = createConfigurationMap();
        _colorsMap = createColorsMap();
        _defaultConfiguration = createDefaultConfiguration();
    }

    public MorphingEditorApplicationContext getAppliCtx() {
        return appliCtx;
    }

    protected MorphingImageModelList createMorphingImageModelList() {
        return new MorphingImageModelList();
    }

    protected TransitionConfigurationModelMap createConfigurationMap() {
        return new TransitionConfigurationModelMap();
    }

    protected ColorsMap createColorsMap() {
        return new ColorsMap();
    }

    protected MorphingProjectConfigurationModel createDefaultConfiguration() {
        return new MorphingProjectConfigurationModel(null);
    }

    @Override
    public ColorsMap getColorsMap() {
        return _colorsMap;
    }

    public void setColorsMap(ColorsMap _colorsMap) {
        this._colorsMap = _colorsMap;
    }

    @Override
    public MorphingProjectConfigurationModel getDefaultConfiguration() {
        return _defaultConfiguration;
    }

    public void setDefaultConfiguration(MorphingProjectConfigurationModel _defaultConfiguration) {
        this._defaultConfiguration = _defaultConfiguration;
    }

    @Override
    public TransitionConfigurationModelMap getTransitionConfigurationMap() {
        return _transitionConfigurationMap;
    }

    public void setTransitionConfigurationMap(TransitionConfigurationModelMap _transitionConfigurationMap) {
        this._transitionConfigurationMap = _transitionConfigurationMap;
    }

    @Override
    public MorphingVideoConfigurationModelMapWrapper getVideoConfigurationMap() {
        return _videoConfigurationMap;
    }

    public void setVideoConfigurationMap(MorphingVideoConfigurationModelMapWrapper _videoConfigurationMap) {
        this._videoConfigurationMap = _videoConfigurationMap;
    }

    @Override
    public MorphingImageModelList getImagesListWrapper() {
        return _imagesListWrapper;
    }

    public void setImagesListWrapper(MorphingImageModelList _imagesListWrapper) {
        this._imagesListWrapper = _imagesListWrapper;
    }

    @Override
    public MorphingImageModel getMasterImageModel() {
        // Picks the first image flagged as master in list order: if the second and fourth images
        // are both flagged, the second is returned; if none is flagged, null.
        return getImagesListWrapper().getList().stream().filter(im -> im.isMaster()).findFirst().orElse(null);
    }

    @Override
    public MorphingImageModel getImageModel( String imageName ) {
        // Uses a case-sensitive equals on each stored name: looking up "b" in images named a, b
        // returns the second. A null argument matches nothing and gives null, but an image whose
        // own name is null throws a NullPointerException.
        return getImagesListWrapper().getList().stream().filter(im -> im.getName().equals(imageName)).findFirst().orElse(null);
    }

    @Override
    public String getMasterImageName() {
        MorphingImageModel masterImageModel = getMasterImageModel();
        // A missing master gives a null name rather than an exception.
        return (masterImageModel == null) ? null : masterImageModel.getName();
    }

    @Override
    public String getDirName() {
        // The directory is worked out from the stored file name each time it is asked for, so
        // changing the file name changes it.
        return FileFunctions.instance().getAbsoluteDirName(getFileName());
    }

    @Override
    public FaceDetectionWholeFileModel getFaceDetectionForXml() {
        return faceDetectionForXml;
    }

    @Override
    public void setFaceDetectionForXml(FaceDetectionWholeFileModel faceDetectionReadFromXml) {
        this.faceDetectionForXml = faceDetectionReadFromXml;
    }
}
