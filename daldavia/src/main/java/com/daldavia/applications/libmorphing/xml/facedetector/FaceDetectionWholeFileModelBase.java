/*
 * Holds one face-detection document in memory: a name and a file name from the base class, plus a
 * map of per-image detection records. The XML reader builds this object and later sets or merges
 * maps into it, and the XML writer reads the map back out. The map is the only state beyond the
 * base class, and every accessor and merge works on whichever map instance is currently stored.
 */
package com.daldavia.applications.libmorphing.xml.facedetector;

import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModel;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModelKey;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModelMap;
import com.daldavia.general.FileFunctions;
import com.daldavia.general.copyable.DefaultConstructorInitCopier;
import com.daldavia.general.xml.model.NameKeyWithFileNameModelBase;

import java.util.Map;

public class FaceDetectionWholeFileModelBase extends NameKeyWithFileNameModelBase
                                     implements FaceDetectionWholeFileModel {
    
    protected DefaultConstructorInitCopier _copier
            = DefaultConstructorInitCopier.instance();

    protected ImageFaceDetectionPersistenceModelMap imageFaceDetectionPersistenceModelMap;

    public FaceDetectionWholeFileModelBase(String name) {
        super(name);
        // Starts with an empty map so the getter and addAll have a map to work on before any
        // setter call.
        this.imageFaceDetectionPersistenceModelMap = new ImageFaceDetectionPersistenceModelMap();
    }

    @Override
    public String getDirName() {
        // Recomputed from the current file name on every call; nothing is cached.
        return FileFunctions.instance().getAbsoluteDirName(getFileName());
    }

    @Override
    public ImageFaceDetectionPersistenceModelMap getImageFaceDetectionPersistenceModelMap() {
        return imageFaceDetectionPersistenceModelMap;
    }

    @Override
    public void setImageFaceDetectionPersistenceModelMap(ImageFaceDetectionPersistenceModelMap imageFaceDetectionPersistenceModelMap) {
        // Stores the given reference as is, so later addAll calls write into the caller's map
        // instance.
        this.imageFaceDetectionPersistenceModelMap = imageFaceDetectionPersistenceModelMap;
    }

    /**
     * Adds the entries whose key is not present yet.
     *
     * @param imageFaceDetectionPersistenceModelMap
     * @return the number of added images
     */
    @Override
    public int addAll( ImageFaceDetectionPersistenceModelMap imageFaceDetectionPersistenceModelMap ) {
        // A null argument adds nothing and returns 0.
        int numAddedImages = 0;
        if( imageFaceDetectionPersistenceModelMap != null ) {
            for( Map.Entry<ImageFaceDetectionPersistenceModelKey, ImageFaceDetectionPersistenceModel> entry: imageFaceDetectionPersistenceModelMap.getMap().entrySet() ) {
                // Existing entries win: if this map holds keys A and B and the argument holds B
                // and C, only C is put and the method returns 1.
                if( ! getImageFaceDetectionPersistenceModelMap().getMap().containsKey( entry.getKey() ) ) {
                    getImageFaceDetectionPersistenceModelMap().put( entry.getValue() );
                    numAddedImages++;
                }
            }
        }
        return numAddedImages;
    }

}
