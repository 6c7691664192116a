/*
 * Turns a face-detection document model into an XML element tree that mirrors what
 * XmlToFaceDetectionWholeFileModel reads back. The build method makes the root with name and
 * version, and then each helper handles one level down: images, one image per map entry, that
 * image's key fields, its face detections, and the bounding box and point lists. Each helper
 * creates or fills one element and attaches it to its parent, so the nesting of calls matches the
 * nesting of the output.
 */
package com.daldavia.applications.libmorphing.xml.facedetector.loader;

import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModel;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModelKey;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModelMap;
import com.daldavia.applications.libmorphing.xml.facedetector.FaceDetectionWholeFileModel;
import com.daldavia.general.xml.XmlElement;
import com.daldavia.general.xml.persistency.loader.impl.ModelToXmlBase;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.util.List;
import java.util.Map;

public class FaceDetectionWholeFileModelToXml extends ModelToXmlBase<FaceDetectionWholeFileModel> {
    /**
     * Written into every document's version child; the reader reads this child as optional and
     * does not act on its value.
     */
    protected static final String VERSION = "v1.1";

    @Override
    public XmlElement build(FaceDetectionWholeFileModel model) {
        model.getDirName();

        // Output shape: image_face_detections holds name, version and face_detector, face_detector
        // holds images, and images holds one image element per map entry.
        XmlElement result = createElement("image_face_detections");
        XmlElement nameXe = createStringElement("name", model.getName());
        result.addChild(nameXe);

        result.addChild( createStringElement("version", VERSION) );
        XmlElement faceDetector = createElement("face_detector");
        fillFaceDetections(faceDetector, model);
        result.addChild(faceDetector);

        return result;
    }

    public void fillFaceDetections(XmlElement xe, FaceDetectionWholeFileModel model) {
        XmlElement faceDetectorImages = createElement("images");
        fillImageFaceDetectionsXe(faceDetectorImages, model.getImageFaceDetectionPersistenceModelMap());
        xe.addChild(faceDetectorImages);
    }

    protected void fillImageFaceDetectionsXe(XmlElement imagesXe, ImageFaceDetectionPersistenceModelMap imageFaceDetectionPersistenceModelMap) {
        if( imageFaceDetectionPersistenceModelMap != null ) {
            // Only the entries of the map named MAIN_MAP are written; a null map leaves the images
            // element empty.
            for ( Map.Entry<ImageFaceDetectionPersistenceModelKey, ImageFaceDetectionPersistenceModel> entry: imageFaceDetectionPersistenceModelMap.getMapByName(ImageFaceDetectionPersistenceModelMap.MAIN_MAP, ImageFaceDetectionPersistenceModelKey.class).entrySet() ) {
                imagesXe.addChild( createImageFaceDetectionXe( entry.getKey(), entry.getValue() ) );
            }
        }
    }

    protected XmlElement createImageFaceDetectionXe(ImageFaceDetectionPersistenceModelKey key,
                                                                 ImageFaceDetectionPersistenceModel value) {
        XmlElement imageXe = createElement("image");
        addImageFaceDetectionKeyToXe( imageXe, key );
        // Each image element carries its key fields first, followed by a single face_detections
        // child holding the image's meshes.
        imageXe.addChild( createFaceDetections( value.getDetectedFaceMeshes() ) );

        return imageXe;
    }

    protected void addImageFaceDetectionKeyToXe(XmlElement xe, ImageFaceDetectionPersistenceModelKey key) {
        // The three key fields are written as separate children; on reading, filename and md5 are
        // mandatory and a missing length becomes 0.
        xe.addChild( createStringElement("filename", key.getFileName() ) );

        xe.addChild( createStringElement("length", key.getFileLength() ) );

        xe.addChild( createStringElement("md5", key.getHexMd5() ) );
    }

    protected XmlElement createFaceDetections(List<FaceDetectionMeshData> list) {
        XmlElement result = createElement( "face_detections" );

        // List order is kept, so detections come back in the same order when the reader iterates
        // the face_detection children.
        for( FaceDetectionMeshData faceDetectionMeshData: list ) {
            result.addChild( createFaceDetectionXe( faceDetectionMeshData ) );
        }

        return result;
    }

    protected XmlElement createFaceDetectionXe(FaceDetectionMeshData faceDetectionMeshData) {
        XmlElement result = createElement( "face_detection" );

        // The bounding box comes only from the original detection; the modified detection
        // contributes just its points, and the reader attaches the box back to the original only.
        result.addChild( createBoundingBoxXe( faceDetectionMeshData.getOriginalFaceDetection().getBoundingBox() ) );

        result.addChild( createFaceDetectionPointsXe( createElement( "points" ),
                                                      faceDetectionMeshData.getOriginalFaceDetection().getPoints() ) );

        result.addChild( createFaceDetectionPointsXe( createElement( "modified_points" ),
                                                      faceDetectionMeshData.getModifiedFaceDetection().getPoints() ) );

        return result;
    }


    protected XmlElement createBoundingBoxXe(GeometricRectangle delaunayRectangle) {
        return fillDelaunayRectangle(createElement( "bbox" ), delaunayRectangle );
    }

    /**
     * Writes x, y, width and height as four children of the given element and returns that same
     * element so it can be passed straight to addChild.
     */
    protected XmlElement fillDelaunayRectangle(XmlElement result, GeometricRectangle delaunayRectangle) {
        result.addChild( createStringElement( "x", delaunayRectangle.x ) );
        result.addChild( createStringElement( "y", delaunayRectangle.y ) );
        result.addChild( createStringElement( "width", delaunayRectangle.width ) );
        result.addChild( createStringElement( "height", delaunayRectangle.height ) );
        return result;
    }

    /**
     * One point child per list entry, in list order; an empty list still yields the container
     * element, which the reader needs to be present.
     */
    protected XmlElement createFaceDetectionPointsXe(XmlElement result, List<Point2d> list) {
        for( Point2d point2d: list ) {
            result.addChild( fillPoint2d(createElement( "point" ), point2d) );
        }
        return result;
    }

    /**
     * Fills the given element with x and y children and returns it, so the caller can create and
     * fill in one expression.
     */
    protected XmlElement fillPoint2d(XmlElement result, Point2d point2d) {
        result.addChild( createStringElement( "x", point2d.x ) );
        result.addChild( createStringElement( "y", point2d.y ) );

        return result;
    }
}
