/*
 * Turns a parsed XML tree into an in-memory morphing project model. build creates an empty project
 * model and, when it is given an element, fillWholeModel reads the top-level children in a fixed
 * order. Colors come first because the default configuration, the images and the video
 * configurations all resolve color references by name through the ColorsMap filled there. Each
 * image then gets bounds, vertices normalized against those bounds, an optional configuration of
 * its own and optional face-detection points. Transitions, video configurations and face-detection
 * data are read last and stored on the result. Most methods are protected creators that subclasses
 * can override to change how a piece is built.
 */
package com.daldavia.applications.libmorphing.xml.whole.loader;

import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.frames.framebuilder.impl.MorphingTransition;
import com.daldavia.applications.libmorphing.helpers.MorphingHelper;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModelMap;
import com.daldavia.applications.libmorphing.model.images.color.ColorModel;
import com.daldavia.applications.libmorphing.model.images.color.ColorsMap;
import com.daldavia.applications.libmorphing.model.images.configuration.ColorsConfigurationModel;
import com.daldavia.applications.libmorphing.model.images.configuration.MeshAspectConfigurationModel;
import com.daldavia.applications.libmorphing.model.images.configuration.MorphingProjectConfigurationModel;
import com.daldavia.applications.libmorphing.model.images.configuration.SizeMode;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModelList;
import com.daldavia.applications.libmorphing.model.images.transitions.TransitionConfigurationModel;
import com.daldavia.applications.libmorphing.model.images.transitions.TransitionConfigurationModelKey;
import com.daldavia.applications.libmorphing.model.images.transitions.TransitionConfigurationModelMap;
import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.applications.libmorphing.model.images.video.MorphingVideoConfigurationModel;
import com.daldavia.applications.libmorphing.model.images.video.MorphingVideoConfigurationModelMapWrapper;
import com.daldavia.applications.libmorphing.xml.facedetector.FaceDetectionWholeFileModel;
import com.daldavia.applications.libmorphing.xml.facedetector.FaceDetectionWholeFileModelBase;
import com.daldavia.applications.libmorphing.xml.facedetector.loader.XmlToFaceDetectionWholeFileModel;
import com.daldavia.applications.libmorphing.xml.whole.MorphingProjectWholeFileModel;
import com.daldavia.applications.libmorphing.xml.whole.MorphingProjectWholeFileModelBase;
import com.daldavia.general.xml.XmlElement;
import com.daldavia.general.xml.XmlElementList;
import com.daldavia.general.xml.persistency.loader.impl.XmlToModelBase;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;
import com.daldavia.libgeometry.types.Size2d;
import com.daldavia.libgeometry.types.factory.GeometryCommonFactory;

import java.awt.Color;

public class XmlToMorphingProjectWholeFileModel extends XmlToModelBase<MorphingProjectWholeFileModel> {

    /**
     * Context passed to every project model that createEmptyModel builds; it is set only by the
     * constructor.
     */
    protected MorphingEditorApplicationContext appliCtx;

    public XmlToMorphingProjectWholeFileModel( MorphingEditorApplicationContext appliCtx ) {
        this.appliCtx = appliCtx;
    }

    protected MorphingEditorApplicationContext getAppliCtx() {
        return( appliCtx );
    }

    /**
     * For a null element this returns the freshly created empty model rather than null, so callers
     * get an object in both cases.
     */
    @Override
    public MorphingProjectWholeFileModelBase build(XmlElement xmlElement) {
        MorphingProjectWholeFileModelBase result = createEmptyModel();
        if ( xmlElement != null )
            fillWholeModel( result, xmlElement );

        return( result );
    }

    /**
     * Override point that supplies the model instance fillWholeModel populates; it hands the
     * stored context to the model.
     */
    protected MorphingProjectWholeFileModelBase createEmptyModel() {
        return( new MorphingProjectWholeFileModelBase( null, getAppliCtx() ) );
    }

    protected void fillWholeModel( MorphingProjectWholeFileModelBase result, XmlElement xmlElement ) {
        result.setName( getMandatoryChildString( xmlElement, "name" ) );
        getOptionalChildString( xmlElement, "version" );

        // The palette must be filled before the calls below, because they look colors up in this
        // same map. Loading it later would make every color reference fail with "Color model not
        // defined".
        ColorsMap colorsMap = result.getColorsMap();
        fillColors( colorsMap, xmlElement.getChild( "colors" ) );
        fillMorphingProjectConfigurationModel( result.getDefaultConfiguration(), xmlElement.getChild( "defaultconfiguration" ), colorsMap );
        fillImages( result.getImagesListWrapper(), xmlElement.getChild( "images" ), colorsMap );
        // loadTransitions yields null when there is no transitions element, so the model then
        // receives a null map.
        result.setTransitionConfigurationMap( loadTransitions( xmlElement.getChild( "transitions" ) ) );
        result.setVideoConfigurationMap( loadVideoConfigurations( xmlElement.getChild( "video_configurations" ), colorsMap ) );
        result.setFaceDetectionForXml( loadFaceDetectionWholeFileModel( xmlElement.getChild( "face_detector" ) ) );
    }

    /**
     * Delegates parsing to a separate face-detection loader. When that loader returns null, the
     * empty model keeps whatever map it was created with.
     */
    protected FaceDetectionWholeFileModel loadFaceDetectionWholeFileModel( XmlElement xmlElement ) {
        FaceDetectionWholeFileModel result = createEmptyFaceDetectionModel();

        ImageFaceDetectionPersistenceModelMap map = createXmlToFaceDetectionWholeFileModel().loadImageFaceDetections( xmlElement );
        if ( map != null )
            result.setImageFaceDetectionPersistenceModelMap( map );

        return( result );
    }

    protected XmlToFaceDetectionWholeFileModel createXmlToFaceDetectionWholeFileModel() {
        return( new XmlToFaceDetectionWholeFileModel() );
    }

    protected FaceDetectionWholeFileModel createEmptyFaceDetectionModel() {
        return( new FaceDetectionWholeFileModelBase( null ) );
    }

    /**
     * Each color child becomes one ColorModel added to the shared palette. If getChildrenByName
     * returns null, the palette is left unchanged.
     */
    protected void fillColors( ColorsMap result, XmlElement xmlElement ) {
        XmlElementList itemsXe = xmlElement.getChildrenByName( "color" );
        if ( itemsXe != null ) {
            for ( XmlElement cmXe : itemsXe.getCollection() )
                result.put( createColorModel( cmXe ) );
        }
    }

    protected ColorModel createColorModel( XmlElement xe ) {
        ColorModel result = new ColorModel();

        result.setName( getMandatoryChildString( xe, "name" ) );
        result.setColor( createColor( xe ) );

        return( result );
    }

    /**
     * The int Color constructor throws IllegalArgumentException for any component outside 0 to
     * 255. For example, red 255, green 128, blue 0 gives an opaque orange with alpha 255.
     */
    protected Color createColor( XmlElement xe ) {
        return( new Color( getMandatoryChildInt( xe, "red" ).intValue(),
                           getMandatoryChildInt( xe, "green" ).intValue(),
                           getMandatoryChildInt( xe, "blue" ).intValue() ) );
    }

    /**
     * Used for the project default and, through createMorphingProjectConfigurationModel, for each
     * per-image and per-video configuration. A size mode must exactly match a SizeMode constant
     * name, because Enum.valueOf is case-sensitive and throws IllegalArgumentException for unknown
     * names.
     */
    protected void fillMorphingProjectConfigurationModel( MorphingProjectConfigurationModel result,
                                                          XmlElement xe,
                                                          ColorsMap colorsMap ) {
        String sm = getOptionalChildString( xe, "sizemode" );
        if ( sm != null )
            result.setSizeMode( SizeMode.valueOf( sm ) );

        result.setTransitionTimeMs( getOptionalChildObject( xe, "transitiontime_ms", Integer.class ) );
        // Fills the configuration's internal color map in place instead of replacing it.
        fillColorConf( result.getColorsConfigurationInternal(), xe.getChild( "colors" ), colorsMap );
        result.setMeshAspectConfiguration( loadMeshConf( xe.getChild( "mesh" ) ) );
    }

    /**
     * Each child element maps a role, taken from its element name, to a palette entry named by its
     * text. For example, <background>sky</background> stores the ColorModel named "sky" under the
     * key "background". A name missing from the palette throws a RuntimeException, and a null
     * element adds nothing.
     */
    protected void fillColorConf( ColorsConfigurationModel result, XmlElement xe, ColorsMap colorsMap ) {
        if ( xe != null ) {
            for ( XmlElement chXe : xe.getAllChildren() ) {
                String colorName = chXe.getText();
                ColorModel cm = colorsMap.get( colorName );
                if ( cm == null )
                    throw new RuntimeException( "Color model not defined: " + colorName );
                result.put( chXe.getName(), cm );
            }
        }
    }

    /**
     * Returns null when there is no mesh element. When the element is present, each of the five
     * properties is read independently as optional.
     */
    protected MeshAspectConfigurationModel loadMeshConf( XmlElement xe ) {
        MeshAspectConfigurationModel result = null;

        if ( xe != null ) {
            result = new MeshAspectConfigurationModel(null);
            result.setVertexRadius( getOptionalChildObject(xe, "vertexradius", Float.class ) );
            result.setEdgeWidth( getOptionalChildObject(xe, "edgewidth", Float.class ) );
            result.setShowMesh( getOptionalChildObject(xe, "showmesh", Boolean.class ) );
            result.setShowVertices( getOptionalChildObject(xe, "showvertices", Boolean.class ) );
            result.setShowContents( getOptionalChildObject(xe, "showcontents", Boolean.class ) );
        }

        return( result );
    }

    /**
     * Images are appended in document order, so the list order follows the XML.
     */
    protected void fillImages( MorphingImageModelList result, XmlElement xe, ColorsMap colorsMap ) {
        XmlElementList itemsXe = xe.getChildrenByName( "image" );

        for ( XmlElement chXe : itemsXe.getCollection() )
            result.add( createImageModel( chXe, colorsMap ) );
    }

    protected MorphingImageModel createImageModel( XmlElement xe, ColorsMap colorsMap ) {
        MorphingImageModel result = null;

        if ( xe != null ) {
            result = new MorphingImageModel();

            String imageName = getMandatoryChildStringErrorMessage(xe, "name");
            result.setName( imageName );
            result.setFileName( getMandatoryChildStringErrorMessage(xe, "file") );
            result.setIsMaster( getMandatoryChildBoolean(xe, "is_master") );
            String morphingTransitionName = getOptionalChildString(xe, "following_transition");
            if ( morphingTransitionName != null )
                result.setFollowingTransition( MorphingTransition.valueOf( morphingTransitionName ) );
            // Bounds must be set before addVertices runs, because each vertex is normalized
            // against imageModel.getBounds(). Reversing the two calls would normalize against
            // bounds that have not been loaded.
            result.setBounds( createBounds( getMandatoryChildErrorMessage(xe, "bounds" ) ) );
            // The per-image configuration is optional and stays null when the image has no
            // configuration element.
            result.setConfigurationModel( createMorphingProjectConfigurationModel( xe.getChild("configuration"), colorsMap ) );
            addVertices( getMandatoryChild( xe, "vertices" ), result );

            // The face-detection block is optional. Inside it, an index with no points element is
            // accepted only when the index is -1 or lower. For example, image_face_index 0 with no
            // <points> throws an IllegalArgumentException naming the image, while -1 with no
            // <points> leaves the image without face points.
            XmlElement faceDetectionXe = xe.getChild("face_detection" );
            if ( faceDetectionXe != null ) {
                int imageFaceIndex = getMandatoryChildInt(faceDetectionXe, "image_face_index");
                result.setImageFaceDetectionIndex( imageFaceIndex );
                XmlElement controlMeshXe = faceDetectionXe.getChild( "points" );

                if ( controlMeshXe != null ) {
                    XmlElementList itemsXe = controlMeshXe.getChildrenByName( "point" );
                    for ( XmlElement chXe : itemsXe.getCollection() ) {
                        result.addFaceDetectionPoint( loadPoint2d( chXe ) );
                    }
                }
                else if ( imageFaceIndex > -1 )
                    throw new IllegalArgumentException( String.format( "The image face detection index was set, but no vertices were found for image: %s", imageName ) );
            }
        }

        return( result );
    }

    /**
     * Builds the point directly from integer x and y. Vertex coordinates, by contrast, are read as
     * doubles and created through the geometry factory.
     */
    protected Point2d loadPoint2d( XmlElement xe ) {
        Point2d result = null;
        if ( xe != null )
            result = new Point2d( getInt( xe, "x", "point" ), getInt( xe, "y", "point" ) );
        return( result );
    }

    /**
     * Vertices are added in document order. Each one is normalized against the bounds already
     * stored on the image, so the image's bounds must be set before this runs.
     */
    protected void addVertices( XmlElement xe, MorphingImageModel imageModel ) {
        XmlElementList itemsXe = xe.getChildrenByName( "vertex" );
        for ( XmlElement chXe : itemsXe.getCollection() )
            imageModel.addVertex( createVertexModel( chXe, imageModel.getBounds() ) );
    }

    protected Point2d toNormalized( Point2d pt, GeometricRectangle rect ) {
        return( MorphingHelper.instance().toNormalized( pt, rect ) );
    }

    /**
     * Stores both the raw coordinates and their normalized form. The normalized form is computed
     * by MorphingHelper relative to the image bounds, so the two values stay consistent for this
     * image.
     */
    protected VertexModel createVertexModel( XmlElement xe, GeometricRectangle bounds) {
        VertexModel result = new VertexModel();

        result.setPoint(createPoint( getMandatoryChildErrorMessage(xe, "coordinates") ) );
        result.setNormalizedPoint( toNormalized( result.getPoint(), bounds ) );

        return( result );
    }

    /**
     * All vertex points are created through the shared geometry factory rather than a direct
     * constructor.
     */
    protected Point2d createPoint( double xx, double yy ) {
        return( GeometryCommonFactory.instance().createPoint2d( xx, yy ) );
    }

    protected Point2d createPoint( XmlElement xe ) {
        return( createPoint( getMandatoryChildDouble( xe, "x"),
                             getMandatoryChildDouble( xe, "y" ) ) );
    }

    /**
     * Public hook that creates image bounds through the factory's Delaunay rectangle variant;
     * createBounds relies on it.
     */
    public GeometricRectangle createRectangle( double x, double y, double width, double height ) {
        return( GeometryCommonFactory.instance().createDelaunayRectangle( x, y, width, height ) );
    }

    /**
     * Returns null for a missing element. When the element is present, all four of x, y, width and
     * height are read as mandatory doubles.
     */
    protected GeometricRectangle createBounds( XmlElement xe ) {
        GeometricRectangle result = null;

        if ( xe != null ) {
            result = createRectangle( getMandatoryChildDouble(xe, "x"),
                                      getMandatoryChildDouble(xe, "y"),
                                      getMandatoryChildDouble(xe, "width"),
                                      getMandatoryChildDouble(xe, "height") );
        }

        return( result );
    }

    /**
     * Returns null when there is no transitions element. Otherwise the map is created first and
     * passed into each child's creator, because the map is what builds the lookup key.
     */
    protected TransitionConfigurationModelMap loadTransitions( XmlElement xe ) {
        TransitionConfigurationModelMap result = null;

        if ( xe != null ) {
            result = new TransitionConfigurationModelMap();
            XmlElementList itemsXe = xe.getChildrenByName( "transition" );
            for ( XmlElement chXe : itemsXe.getCollection() )
                result.put( createTransitionConfigurationModel( chXe, result ) );
        }

        return( result );
    }

    /**
     * The key combines the source and target image names as a pair, so direction matters: a
     * transition from "a" to "b" gets a different key pair than one from "b" to "a". Only the
     * transition time is stored beyond the key.
     */
    protected TransitionConfigurationModel createTransitionConfigurationModel( XmlElement xe,
                                                                               TransitionConfigurationModelMap map ) {
        TransitionConfigurationModel result = null;

        if ( xe != null ) {
            String fromImageName = getMandatoryChildStringErrorMessage(xe, "imagefromname");
            String toImageName = getMandatoryChildStringErrorMessage(xe, "imagetoname");
            TransitionConfigurationModelKey key = map.createKey( fromImageName, toImageName );
            result = new TransitionConfigurationModel(key);
            result.setTransitionTimeMs( getMandatoryChildInt(xe, "transitiontime_ms") );
        }

        return( result );
    }

    /**
     * Returns null when there is no video configurations element. Otherwise each video
     * configuration is stored under the name read from its own name child.
     */
    protected MorphingVideoConfigurationModelMapWrapper loadVideoConfigurations( XmlElement xe,
                                                                                 ColorsMap colorsMap ) {
        MorphingVideoConfigurationModelMapWrapper result = null;

        if ( xe != null ) {
            result = new MorphingVideoConfigurationModelMapWrapper();
            XmlElementList itemsXe = xe.getChildrenByName( "video" );
            for ( XmlElement chXe : itemsXe.getCollection() ) {
                MorphingVideoConfigurationModel videoConf = createMorphingVideoConfigurationModel( chXe, colorsMap );
                result.put( videoConf.getName(), videoConf );
            }
        }

        return( result );
    }

    protected MorphingVideoConfigurationModel createMorphingVideoConfigurationModel( XmlElement xe,
                                                                                     ColorsMap colorsMap ) {
        MorphingVideoConfigurationModel result = null;

        if ( xe != null ) {
            // The name is read before the model is constructed, because the constructor takes it.
            String name = getMandatoryChildStringErrorMessage(xe, "name");
            result = new MorphingVideoConfigurationModel(name);
            result.setFormatName( getMandatoryChildStringErrorMessage(xe, "format") );
            result.setFileName( getMandatoryChildStringErrorMessage(xe, "file") );
            // The resolution comes from the mandatory size element, whose x and y children are
            // read as integers.
            result.setResolution( createSize2d( getMandatoryChildErrorMessage(xe, "size" ) ) );
            // The video's own morphing configuration is optional and, like an image configuration,
            // resolves colors against the project palette.
            result.setMorphingConfiguration( createMorphingProjectConfigurationModel( xe.getChild("configuration"), colorsMap ) );
        }

        return( result );
    }

    /**
     * Returns null for a missing element. Otherwise x and y become the two integer dimensions of
     * the size.
     */
    protected Size2d createSize2d( XmlElement xe ) {
        Size2d result = null;

        if ( xe != null )
            result = new Size2d( getMandatoryChildInt( xe, "x").intValue(),
                                 getMandatoryChildInt( xe, "y").intValue() );

        return( result );
    }

    /**
     * Shared by images and videos. It creates a fresh configuration and fills it through the same
     * path as the project default, so the same size-mode and color-name rules apply. It returns
     * null when the element is absent.
     */
    protected MorphingProjectConfigurationModel createMorphingProjectConfigurationModel(XmlElement xe, ColorsMap colorsMap) {
        MorphingProjectConfigurationModel result = null;

        if ( xe != null ) {
            result = new MorphingProjectConfigurationModel(null);
            fillMorphingProjectConfigurationModel( result, xe, colorsMap );
        }

        return( result );
    }
}
