/*
 * Declares the operations for a morphing project model. They cover loading and saving it as XML,
 * and adding, reordering and deleting its images. They also cover changing one image or the master
 * image name, and reading or replacing the current project model and the vertices manager paired
 * with it.
 */
package com.daldavia.applications.libmorphing.xml.whole.manager;

import com.daldavia.applications.libmorphing.controller.MorphingVerticesMapManager;
import com.daldavia.applications.libmorphing.model.images.configuration.MorphingProjectConfigurationModel;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.xml.whole.MorphingProjectWholeFileModel;
import com.daldavia.libgeometry.types.GeometricRectangle;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public interface MorphingProjectWholeFileModelManager {

    /**
     * Declares the checked XML and I/O exceptions of loading, though the implementation in the
     * base class wraps any failure in a RuntimeException instead.
     */
    public MorphingProjectWholeFileModel loadMorphingProjectModel(String fileName)
            throws IOException, SAXException, ParserConfigurationException;
    public void saveMorphingProjectModel() throws IOException, TransformerException;
    public void saveMorphingProjectModelAs(String fileName) throws IOException, TransformerException;
    public MorphingImageModel addImage(String imageName, String imageFileName, GeometricRectangle bounds,
            MorphingProjectConfigurationModel configurationModel, boolean isMaster, int index);
    /**
     * Installs the loaded model as the current one; in the base class a failure here propagates
     * and leaves the current model unchanged.
     */
    public MorphingProjectWholeFileModel loadProject(String fileName)
            throws IOException, ParserConfigurationException, SAXException;
    public void relocateImages(List<MorphingImageModel> resultingList);
    public void deleteImages(int[] indicesToBeDeleted, List<MorphingImageModel> resultingList);
    public MorphingVerticesMapManager getVerticesManager();
    public void setVerticesManager(MorphingVerticesMapManager _verticesManager);
    public MorphingProjectWholeFileModel getMorphingProjectModel();
    public void setMorphingProjectModel(MorphingProjectWholeFileModel morphingProjectModel);
    public void changeImageModel(MorphingImageModel imageModel);
    public void setMasterImageName(String masterImageName);
    
}
