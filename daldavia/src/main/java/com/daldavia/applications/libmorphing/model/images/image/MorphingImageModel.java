/*
 * Describes one image of a morphing project: its name and file from the base class, plus bounds,
 * master flag, transition to the next image, configuration, mesh vertices and chosen face. The
 * decoded picture, the face detection and the persistence model are transient and are rebuilt at
 * run time; getImage decodes the file on first use and caches it. createCopy and copy build a
 * model whose bounds, face points and vertices are independent copies, while the configuration,
 * face objects and decoded picture stay shared with the source.
 */
package com.daldavia.applications.libmorphing.model.images.image;

import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetection;
import com.daldavia.applications.libmorphing.frames.framebuilder.impl.MorphingTransition;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModel;
import com.daldavia.applications.libmorphing.model.images.configuration.MorphingProjectConfigurationModel;
import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.general.copy.CopyFacilities;
import com.daldavia.general.xml.model.NameKeyWithFileNameModelBase;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One image of a project: its file, bounds, vertices and chosen face (index and 88 control points).
 */
public class MorphingImageModel extends NameKeyWithFileNameModelBase implements CopyFacilities<MorphingImageModel>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MorphingImageModel.class);

    protected boolean _isMaster;
    protected GeometricRectangle _bounds;
    /**
     * Every new image starts with the NORMAL transition, so this field is null only if it is set
     * to null.
     */
    protected MorphingTransition _followingTransition = MorphingTransition.NORMAL;
    protected MorphingProjectConfigurationModel _configurationModel;
    /**
     * Live list: getVertices hands out this same list, and addVertex and removeVertexModel change
     * it in place.
     */
    protected List<VertexModel> _vertices = new ArrayList<>();
    /**
     * Stays -1 until a face is chosen with setImageFaceDetectionIndex.
     */
    protected int _imageFaceDetectionIndex = -1;
    /**
     * Refilled by calling clearFaceDetectionPoints and then addFaceDetectionPoint for each point;
     * nothing here limits the count to 88.
     */
    protected List<Point2d> _faceDetection88Points = new ArrayList<>();

    // not persisted
    protected transient FaceDetection _faceDetection;
    protected transient ImageFaceDetectionPersistenceModel _imageFaceDetectionPersistenceModel;
    protected transient BufferedImage _image;

    /**
     * Read from the file on first use; null when the file is no readable image.
     */
    public synchronized BufferedImage getImage() {
        // The file is decoded once per model, and synchronization stops two threads from reading
        // it at the same time. ImageIO.read returns null for a file that no installed reader
        // understands, and an IOException is only logged; in both cases _image stays null and the
        // next call tries again.
        if (_image == null && getFileName() != null) {
            try {
                _image = ImageIO.read(new File(getFileName()));
            } catch (IOException ex) {
                LOGGER.warn("Could not read image {}", getFileName(), ex);
            }
        }
        return _image;
    }

    public boolean isMaster() {
        return _isMaster;
    }

    public void setIsMaster(boolean isMaster) {
        _isMaster = isMaster;
    }

    public GeometricRectangle getBounds() {
        return _bounds;
    }

    public void setBounds(GeometricRectangle bounds) {
        _bounds = bounds;
    }

    public MorphingTransition getFollowingTransition() {
        return _followingTransition;
    }

    public void setFollowingTransition(MorphingTransition followingTransition) {
        _followingTransition = followingTransition;
    }

    public MorphingProjectConfigurationModel getConfigurationModel() {
        return _configurationModel;
    }

    public void setConfigurationModel(MorphingProjectConfigurationModel configurationModel) {
        _configurationModel = configurationModel;
    }

    public List<VertexModel> getVertices() {
        return _vertices;
    }

    public void addVertex(VertexModel vertex) {
        _vertices.add(vertex);
    }

    public boolean removeVertexModel(VertexModel vertex) {
        // List.remove drops only the first element equal to vertex, and it reports whether one was
        // found.
        return _vertices.remove(vertex);
    }

    public int getImageFaceDetectionIndex() {
        return _imageFaceDetectionIndex;
    }

    public void setImageFaceDetectionIndex(int imageFaceDetectionIndex) {
        _imageFaceDetectionIndex = imageFaceDetectionIndex;
    }

    public void addFaceDetectionPoint(Point2d pt) {
        _faceDetection88Points.add(pt);
    }

    public void clearFaceDetectionPoints() {
        _faceDetection88Points.clear();
    }

    public List<Point2d> getFaceDetection88Points() {
        return _faceDetection88Points;
    }

    public FaceDetection getFaceDetection() {
        return _faceDetection;
    }

    public void setFaceDetection(FaceDetection faceDetection) {
        _faceDetection = faceDetection;
    }

    public ImageFaceDetectionPersistenceModel getImageFaceDetectionPersistenceModel() {
        return _imageFaceDetectionPersistenceModel;
    }

    public void setImageFaceDetectionPersistenceModel(ImageFaceDetectionPersistenceModel model) {
        _imageFaceDetectionPersistenceModel = model;
    }

    @Override
    public MorphingImageModel createCopy() {
        // The no-argument constructor leaves the name unset; copy then takes both the name and the
        // file name from the source.
        MorphingImageModel result = new MorphingImageModel();
        result.copy(this);
        return result;
    }

    /**
     * Copies every field; bounds, points and vertices are copied deeply.
     */
    @Override
    public void copy(MorphingImageModel that) {
        setName(that.getName());
        setFileName(that.getFileName());
        _isMaster = that._isMaster;
        // The bounds, each face point and each vertex go through createCopy, so moving a point in
        // the copy leaves the source untouched. The lists are new as well, so adding to one list
        // does not show in the other.
        _bounds = (that._bounds == null) ? null : that._bounds.createCopy();
        _followingTransition = that._followingTransition;
        // The configuration, face detection, persistence model and decoded picture are shared by
        // reference: a change to the configuration made through either model is seen by both.
        _configurationModel = that._configurationModel;
        _imageFaceDetectionIndex = that._imageFaceDetectionIndex;
        List<Point2d> points = new ArrayList<>();
        that._faceDetection88Points.forEach(pt -> points.add(pt.createCopy()));
        _faceDetection88Points = points;
        _faceDetection = that._faceDetection;
        _imageFaceDetectionPersistenceModel = that._imageFaceDetectionPersistenceModel;
        List<VertexModel> vertices = new ArrayList<>();
        that._vertices.forEach(vm -> vertices.add(vm.createCopy()));
        _vertices = vertices;
        // Sharing the decoded picture spares the copy a second read of the file; if the source had
        // not loaded it yet, the copy loads its own on its first getImage call.
        _image = that._image;
    }
}
