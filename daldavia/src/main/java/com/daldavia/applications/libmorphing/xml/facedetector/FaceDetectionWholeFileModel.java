/*
 * Defines the contract for a named face-detection document tied to a file, holding a map of
 * per-image detection results that can be replaced wholesale or merged into.
 */
package com.daldavia.applications.libmorphing.xml.facedetector;

import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModelMap;
import com.daldavia.general.xml.model.KeyModel;
import com.daldavia.general.xml.model.NameKeyModel;
import com.daldavia.general.xml.model.NameKeyWithFileNameModel;

public interface FaceDetectionWholeFileModel extends KeyModel<String>, NameKeyModel, NameKeyWithFileNameModel {

    public String getDirName();

    public ImageFaceDetectionPersistenceModelMap getImageFaceDetectionPersistenceModelMap();

    public void setImageFaceDetectionPersistenceModelMap(ImageFaceDetectionPersistenceModelMap imageFaceDetectionPersistenceModelMap);

    /**
     * Returns how many entries from the argument were actually merged, so callers can tell new
     * images from ones already known.
     */
    public int addAll( ImageFaceDetectionPersistenceModelMap imageFaceDetectionPersistenceModelMap );

}
