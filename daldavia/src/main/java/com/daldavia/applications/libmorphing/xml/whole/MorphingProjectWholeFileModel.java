/*
 * Describes a whole morphing project as held in one file: it is keyed and named, and it carries a
 * file name. It exposes the colors, the default configuration, the transition and video
 * configurations and the image list. It also offers lookups for the master image and for an image
 * by name, the directory of the file, and a slot for a face-detection model that travels with the
 * project.
 */
package com.daldavia.applications.libmorphing.xml.whole;

import com.daldavia.applications.libmorphing.model.images.color.ColorsMap;
import com.daldavia.applications.libmorphing.model.images.configuration.MorphingProjectConfigurationModel;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModelList;
import com.daldavia.applications.libmorphing.model.images.transitions.TransitionConfigurationModelMap;
import com.daldavia.applications.libmorphing.model.images.video.MorphingVideoConfigurationModelMapWrapper;
import com.daldavia.applications.libmorphing.xml.facedetector.FaceDetectionWholeFileModel;
import com.daldavia.general.xml.model.KeyModel;
import com.daldavia.general.xml.model.NameKeyModel;
import com.daldavia.general.xml.model.NameKeyWithFileNameModel;

public interface MorphingProjectWholeFileModel
        extends KeyModel<String>, NameKeyModel, NameKeyWithFileNameModel
{
    /**
     * Builds the project's parts; callers may need it before the getters return anything useful.
     */
    public void init();

    public ColorsMap getColorsMap();
    public MorphingProjectConfigurationModel getDefaultConfiguration();
    public TransitionConfigurationModelMap getTransitionConfigurationMap();
    public MorphingVideoConfigurationModelMapWrapper getVideoConfigurationMap();
    public MorphingImageModelList getImagesListWrapper();

    public MorphingImageModel getMasterImageModel();

    /**
     * In the base implementation, a name that matches no image gives null.
     */
    public MorphingImageModel getImageModel( String imageName );

    public String getMasterImageName();

    public String getDirName();

    public FaceDetectionWholeFileModel getFaceDetectionForXml();

    public void setFaceDetectionForXml(FaceDetectionWholeFileModel faceDetectionModel);
}
