/*
 * Keeps one current face-detection model and moves it to and from XML through a persistency
 * object. The constructor runs init, which builds the persistency through an overridable factory
 * and installs an empty model named "Default" as the current model. Loading replaces the current
 * model with what the file yields, and on failure resets it to a fresh empty model and rethrows.
 * On-the-fly loading uses its own fresh persistency and leaves the current model alone, and
 * importing merges such a file's detections into the current model. Saving writes the current
 * model to its own file name or to a given one.
 */
package com.daldavia.applications.libmorphing.xml.facedetector.manager;

import com.daldavia.applications.libmorphing.controller.MorphingVerticesMapManagerBase;
import com.daldavia.applications.libmorphing.xml.facedetector.FaceDetectionWholeFileModel;
import com.daldavia.applications.libmorphing.xml.facedetector.FaceDetectionWholeFileModelBase;
import com.daldavia.applications.libmorphing.xml.facedetector.loader.FaceDetectionWholeFilePersistency;
import com.daldavia.general.copy.CopyFacilities;
import com.daldavia.general.copy.CopyFacilitiesFunctions;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaceDetectionWholeFileModelManagerBase
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FaceDetectionWholeFileModelManagerBase.class);

    protected MorphingVerticesMapManagerBase _verticesManager;

    protected FaceDetectionWholeFilePersistency faceDetectionXmlPersistency;
    protected FaceDetectionWholeFileModel faceDetectionModel;

    /**
     * init runs from the constructor, so a subclass that overrides the factory methods has them
     * executed before its own field initializers have run.
     */
    public FaceDetectionWholeFileModelManagerBase() {
        init();
    }

    protected FaceDetectionWholeFilePersistency getPersistency() {
        return faceDetectionXmlPersistency;
    }

    protected void init() {
        faceDetectionXmlPersistency = createFaceDetectionWholeFilePersistency();
        setFaceDetectionWholeModel(createEmptyFaceDetectionWholeModel());
    }

    protected FaceDetectionWholeFileModelBase createEmptyFaceDetectionWholeModel() {
        return createEmptyFaceDetectionWholeModel("Default");
    }

    protected FaceDetectionWholeFileModelBase createEmptyFaceDetectionWholeModel(String projectName) {
        return new FaceDetectionWholeFileModelBase(projectName);
    }

    protected FaceDetectionWholeFilePersistency createFaceDetectionWholeFilePersistency() {
        return new FaceDetectionWholeFilePersistency();
    }

    public FaceDetectionWholeFileModel loadFaceDetectionWholeModel( String fileName )
    {
		FaceDetectionWholeFileModel result = null;
		try {
			result = getPersistency().loadModelFromXml(fileName);
            // Whatever the loader returns, null included, becomes the current model.
            setFaceDetectionWholeModel(result);
		} catch ( Exception ex ) {
            LOGGER.error("Error loading face detections fileName: {}", fileName, ex);
            // Resetting before rethrowing means a caller who catches the RuntimeException finds an
            // empty "Default" model, not the model from an earlier file.
            setFaceDetectionWholeModel(createEmptyFaceDetectionWholeModel());
            throw new RuntimeException("Error face detections fileName: " + fileName, ex);
		}

		return result;
    }

    public int importFaceDetectionWholeModel( String fileName )
    {
        // A failed read throws here, before addAll, so the current model is left unchanged.
        FaceDetectionWholeFileModel result = loadOnTheFlyFaceDetectionWholeModel(fileName);
        // Returns the int that addAll reports for merging the loaded file's detection map into the
        // current model.
        return getFaceDetectionWholeModel().addAll(result.getImageFaceDetectionPersistenceModelMap());
    }

    public FaceDetectionWholeFileModel loadOnTheFlyFaceDetectionWholeModel( String fileName )
    {
		FaceDetectionWholeFileModel result = null;
		try {
			// A new persistency is built for each call, so this read never goes through
			// getPersistency and never replaces the current model.
			result = createFaceDetectionWholeFilePersistency().loadModelFromXml(fileName);
		} catch ( Exception ex ) {
            LOGGER.error("Error loading face detections fileName: {}", fileName, ex);
            throw new RuntimeException("Error face detections fileName: " + fileName, ex);
		}

		return result;
    }

	public void saveFaceDetectionWholeModel()
			throws IOException, TransformerException
	{
		// Requires a current model, since its own file name is the target; with none set, this
		// dereference throws a NullPointerException.
		saveFaceDetectionWholeModelAs(getFaceDetectionWholeModel().getFileName());
	}

	public void saveFaceDetectionWholeModelAs( String fileName )
			throws IOException, TransformerException
	{
		getPersistency().saveXmlConfigurationFile(getFaceDetectionWholeModel(), fileName);
	}

    public FaceDetectionWholeFileModel getFaceDetectionWholeModel() {
        return faceDetectionModel;
    }

    public void setFaceDetectionWholeModel(FaceDetectionWholeFileModel faceDetectionWholeModel) {
        this.faceDetectionModel = faceDetectionWholeModel;
    }

    protected <C extends CopyFacilities<C> > C copy( C obj, C that ) {
        return CopyFacilitiesFunctions.instance().copy(obj, that);
    }
}
