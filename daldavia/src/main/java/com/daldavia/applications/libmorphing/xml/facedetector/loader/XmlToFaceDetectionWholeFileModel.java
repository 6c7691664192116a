/*
 * Rebuilds a face-detection document model from the XML element tree written by
 * FaceDetectionWholeFileModelToXml. The build method creates an empty model and fills it. It then
 * descends face_detector, images, image, face_detections and face_detection, and finally points
 * and bbox, with one helper per level. Each image record is keyed by the map that will hold it,
 * and its meshes are passed to FaceDetectionMeshDataBuilderAndUpdater after loading. The root's
 * name child is not read, so the returned model keeps the null name given at creation.
 */
package com.daldavia.applications.libmorphing.xml.facedetector.loader;

import com.daldavia.applications.libmorphing.api.facedetector.helpers.FaceDetectionMeshDataBuilderAndUpdater;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetection;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModel;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModelMap;
import com.daldavia.applications.libmorphing.xml.facedetector.FaceDetectionWholeFileModel;
import com.daldavia.applications.libmorphing.xml.facedetector.FaceDetectionWholeFileModelBase;
import com.daldavia.general.xml.XmlElement;
import com.daldavia.general.xml.XmlElementList;
import com.daldavia.general.xml.persistency.loader.impl.XmlToModelBase;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;
import com.daldavia.libgeometry.types.factory.GeometryCommonFactory;

import java.util.ArrayList;
import java.util.List;

public class XmlToFaceDetectionWholeFileModel extends XmlToModelBase<FaceDetectionWholeFileModel> {

    @Override
    public FaceDetectionWholeFileModelBase build(XmlElement xmlElement) {
        // A null element is not an error: it yields a model with a null name and an empty map.
        FaceDetectionWholeFileModelBase result = createEmptyModel();

        if( xmlElement != null ) {
            fillWholeModel(result, xmlElement);
        }

        return result;
    }

    protected FaceDetectionWholeFileModelBase createEmptyModel() {
        return new FaceDetectionWholeFileModelBase(null);
    }

    protected void fillWholeModel(FaceDetectionWholeFileModel result, XmlElement xmlElement) {
        // the version is read, but its value is not used
        getOptionalChildString(xmlElement, "version");

        // A missing face_detector child makes the loader return null, so the constructor's empty
        // map is kept rather than replaced with null.
        ImageFaceDetectionPersistenceModelMap map = loadImageFaceDetections( xmlElement.getChild( "face_detector" ) );
        if( map != null )
            result.setImageFaceDetectionPersistenceModelMap( map );
    }

    protected GeometricRectangle createRectangle( double x, double y, double width, double height ) {
        return GeometryCommonFactory.instance().createDelaunayRectangle( x, y, width, height );
    }

    /**
     * Returns null when xe is null, otherwise a new map with one record per image child; once
     * face_detector exists, its images child must also exist or getChildrenByName is called on
     * null.
     */
    public ImageFaceDetectionPersistenceModelMap loadImageFaceDetections(XmlElement xe) {
        ImageFaceDetectionPersistenceModelMap result = null;
        if( xe != null ) {
            result = new ImageFaceDetectionPersistenceModelMap();
            XmlElementList itemsXe = xe.getChild( "images" ).getChildrenByName( "image" );
            for( XmlElement chXe: itemsXe.getCollection() ) {
                // The map under construction is passed in so that each record's key is created by
                // the same map that will store it.
                ImageFaceDetectionPersistenceModel imageFaceDetectionPersistenceModel = createImageFaceDetectionPersistenceModel( chXe, result );

                result.put( imageFaceDetectionPersistenceModel );
            }
        }

        return result;
    }

    protected ImageFaceDetectionPersistenceModel createImageFaceDetectionPersistenceModel( XmlElement xe, ImageFaceDetectionPersistenceModelMap map ) {
        ImageFaceDetectionPersistenceModel result = null;
        if( xe != null ) {
            // filename and md5 are read as mandatory, while length is read as an optional Long; a
            // missing length is kept as 0.
            String fileName = getMandatoryChildString( xe, "filename" );
            Long fileLength = getOptionalChildObject( xe, "length", Long.class );
            String hexMd5 = getMandatoryChildString( xe, "md5" );

            // Example: an image element with filename a.jpg, an md5 value and no length gets a key
            // built from a.jpg, 0 and that md5.
            result = new ImageFaceDetectionPersistenceModel(map.createKey( fileName,
                                                                           (fileLength == null) ? 0L : fileLength.longValue(),
                                                                           hexMd5));


            // The face_detections child is required here; an image without it fails on the
            // getChildrenByName call.
            XmlElementList itemsXe = xe.getChild( "face_detections" ).getChildrenByName( "face_detection" );
            List<FaceDetectionMeshData> faceDetectionMeshDataList = new ArrayList<>();
            for( XmlElement chXe: itemsXe.getCollection() ) {
                faceDetectionMeshDataList.add( loadFaceDetectionMeshData( chXe ) );
            }
            result.setDetectedFaceMeshes( faceDetectionMeshDataList );
            // The updater receives the same list object that was passed to setDetectedFaceMeshes,
            // and runs only after all of the image's meshes are loaded.
            FaceDetectionMeshDataBuilderAndUpdater.instance().updateFaceDetectionMeshDataList( faceDetectionMeshDataList );
        }

        return result;
    }

    protected FaceDetectionMeshData createEmptyFaceDetectionMeshData() {
        return new FaceDetectionMeshData();
    }

    protected FaceDetection createEmptyFaceDetection() {
        return new FaceDetection();
    }

    protected FaceDetectionMeshData loadFaceDetectionMeshData( XmlElement xe ) {
        FaceDetectionMeshData result = createEmptyFaceDetectionMeshData();
        // The points and bbox children are looked up directly; points is required by
        // fillFaceDetection, while a missing bbox gives a null bounding box.
        FaceDetection originalFaceDetection = fillFaceDetection( xe.getChild( "points" ) );
        originalFaceDetection.setBoundingBox( loadDelaunayRectangle( xe.getChild( "bbox" ) ) );

        // The modified detection gets points only and no bounding box, matching what the writer
        // emits.
        FaceDetection modifiedFaceDetection = fillFaceDetection( xe.getChild( "modified_points" ) );

        result.setOriginalFaceDetection( originalFaceDetection );
        result.setModifiedFaceDetection( modifiedFaceDetection );
        return result;
    }

    protected FaceDetection fillFaceDetection( XmlElement xe ) {
        FaceDetection result = createEmptyFaceDetection();
        // xe must be non-null; point children are added in document order, and zero children give
        // a detection with no points.
        XmlElementList itemsXe = xe.getChildrenByName( "point" );
        for( XmlElement chXe: itemsXe.getCollection() ) {
            result.addPoint( loadPoint2d( chXe ) );
        }

        return result;
    }

    protected GeometricRectangle loadDelaunayRectangle( XmlElement xe ) {
        GeometricRectangle result = null;
        if( xe != null ) {
            // Each coordinate is read with getInt and widened to double for the factory, so a
            // child x of 12 becomes 12.0; the "bbox" argument is passed to each of the four getInt
            // calls.
            result = createRectangle( getInt( xe, "x", "bbox" ),
                                    getInt( xe, "y", "bbox" ),
                                    getInt( xe, "width", "bbox" ),
                                    getInt( xe, "height", "bbox" ) );
        }

        return result;
    }

    protected Point2d loadPoint2d( XmlElement xe ) {
        Point2d result = null;
        if( xe != null ) {
            // As with the box, x and y are read as ints; a null element yields a null point, which
            // is still added to the detection.
            result = new Point2d( getInt( xe, "x", "point" ),
                                  getInt( xe, "y", "point" ) );
        }

        return result;
    }
}
