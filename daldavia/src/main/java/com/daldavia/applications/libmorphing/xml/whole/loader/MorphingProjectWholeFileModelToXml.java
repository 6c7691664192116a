/*
 * Builds the XmlElement tree for a whole project, rooted at morphing_project, starting from build
 * and working down. Each helper creates or fills one element and returns it, so calls nest
 * directly inside addChild. fillConfiguration serves three places: the default configuration, each
 * image's configuration and each video's configuration, under whatever element name its caller
 * chooses. Parts the model may lack are skipped when null. The face-detector section goes to a
 * separate writer, obtained through an overridable factory method.
 */
package com.daldavia.applications.libmorphing.xml.whole.loader;

import com.daldavia.applications.libmorphing.model.images.color.ColorModel;
import com.daldavia.applications.libmorphing.model.images.color.ColorsMap;
import com.daldavia.applications.libmorphing.model.images.configuration.MeshAspectConfigurationModel;
import com.daldavia.applications.libmorphing.model.images.configuration.MorphingProjectConfigurationModel;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.model.images.transitions.TransitionConfigurationModel;
import com.daldavia.applications.libmorphing.model.images.transitions.TransitionConfigurationModelMap;
import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.applications.libmorphing.model.images.video.MorphingVideoConfigurationModel;
import com.daldavia.applications.libmorphing.model.images.video.MorphingVideoConfigurationModelMapWrapper;
import com.daldavia.applications.libmorphing.xml.facedetector.loader.FaceDetectionWholeFileModelToXml;
import com.daldavia.applications.libmorphing.xml.whole.MorphingProjectWholeFileModel;
import com.daldavia.general.xml.XmlElement;
import com.daldavia.general.xml.persistency.loader.impl.ModelToXmlBase;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.awt.Color;
import java.util.Map;

/**
 * Writes a morphing project: the exact inverse of XmlToMorphingProjectWholeFileModel, element by
 * element. Face-detection points are written as whole numbers, because the reader takes ints.
 */
public class MorphingProjectWholeFileModelToXml extends ModelToXmlBase<MorphingProjectWholeFileModel>
{
    /**
     * Written verbatim into the version element of every project built here.
     */
    protected static final String VERSION = "v1.1";

    /**
     * Children come in a fixed order: name, version, colors, default configuration and images are
     * always written, and the colors and defaultconfiguration elements are written even when
     * empty. Transitions, video configurations and the face-detector section follow only when
     * their model parts are non-null.
     */
    @Override
    public XmlElement build(MorphingProjectWholeFileModel model) {
        XmlElement result = createElement("morphing_project");
        result.addChild(createStringElement("name", model.getName()));
        result.addChild(createStringElement("version", VERSION));
        result.addChild(createColors(model.getColorsMap()));
        result.addChild(fillConfiguration(createElement("defaultconfiguration"), model.getDefaultConfiguration()));
        XmlElement images = createElement("images");
        // The images list is read with no null check, so the model must supply one, though it may
        // be empty.
        for (MorphingImageModel imageModel : model.getImagesListWrapper().getList())
            images.addChild(createImage(imageModel));
        result.addChild(images);
        if (model.getTransitionConfigurationMap() != null)
            result.addChild(createTransitions(model.getTransitionConfigurationMap()));
        if (model.getVideoConfigurationMap() != null)
            result.addChild(createVideoConfigurations(model.getVideoConfigurationMap()));
        if (model.getFaceDetectionForXml() != null) {
            // The separate writer fills this new element, and only then is the element added to
            // the root.
            XmlElement faceDetector = createElement("face_detector");
            createFaceDetectionWholeFileModelToXml().fillFaceDetections(faceDetector, model.getFaceDetectionForXml());
            result.addChild(faceDetector);
        }
        return result;
    }

    /**
     * Subclasses can override this to supply a different face-detection writer. build calls it
     * anew each time it writes that section.
     */
    protected FaceDetectionWholeFileModelToXml createFaceDetectionWholeFileModelToXml() {
        return new FaceDetectionWholeFileModelToXml();
    }

    /**
     * Each item is a "color" element, as the reader expects.
     */
    protected XmlElement createColors(ColorsMap colorsMap) {
        // A null map still yields an empty colors element, so the root always has one.
        XmlElement result = createElement("colors");
        if (colorsMap != null) {
            for (ColorModel cm : colorsMap.getColorModels()) {
                XmlElement item = createElement("color");
                // Only the red, green and blue channels are written; the alpha channel is not.
                Color color = cm.getColor();
                item.addChild(createStringElement("name", cm.getName()));
                item.addChild(createStringElement("red", color.getRed()));
                item.addChild(createStringElement("green", color.getGreen()));
                item.addChild(createStringElement("blue", color.getBlue()));
                result.addChild(item);
            }
        }
        return result;
    }

    /**
     * Fills the element it is given and returns it, so the caller picks the element name and can
     * nest the call. A null configuration leaves the element empty but still returns it.
     */
    protected XmlElement fillConfiguration(XmlElement result, MorphingProjectConfigurationModel conf) {
        if (conf != null) {
            if (conf.getSizeMode() != null)
                result.addChild(createStringElement("sizemode", conf.getSizeMode().name()));
            if (conf.getTransitionTimeMs() != null)
                result.addChild(createStringElement("transitiontime_ms", conf.getTransitionTimeMs().longValue()));
            // For each role only the name of its color is written, as the text of an element named
            // after the role, so roles refer to colors by name. The roles follow the map's
            // iteration order, and the map is read without a null check.
            Map<String, ColorModel> roles = conf.getColorsConfigurationInternal().getMap();
            if (!roles.isEmpty()) {
                XmlElement colors = createElement("colors");
                roles.forEach((role, cm) -> colors.addChild(createStringElement(role, cm.getName())));
                result.addChild(colors);
            }
            if (conf.getMeshAspectConfiguration() != null)
                result.addChild(createMesh(conf.getMeshAspectConfiguration()));
        }
        return result;
    }

    /**
     * Each of the five settings is written only when set, so an unset value is absent from the
     * file rather than written out.
     */
    protected XmlElement createMesh(MeshAspectConfigurationModel mesh) {
        XmlElement result = createElement("mesh");
        addOptional(result, "vertexradius", mesh.getVertexRadius());
        addOptional(result, "edgewidth", mesh.getEdgeWidth());
        addOptional(result, "showmesh", mesh.getShowMesh());
        addOptional(result, "showvertices", mesh.getShowVertices());
        addOptional(result, "showcontents", mesh.getShowContents());
        return result;
    }

    /**
     * Null values are skipped before String.valueOf runs, and String.valueOf gives the usual text
     * for numbers and booleans, such as 2.5 or true.
     */
    protected void addOptional(XmlElement xe, String name, Object value) {
        if (value != null)
            xe.addChild(createStringElement(name, String.valueOf(value)));
    }

    /**
     * Writes name, file and is_master every time. It then adds the following transition by enum
     * name if set, the bounds, the configuration if set, and every vertex in list order.
     */
    protected XmlElement createImage(MorphingImageModel imageModel) {
        XmlElement result = createElement("image");
        result.addChild(createStringElement("name", imageModel.getName()));
        result.addChild(createStringElement("file", imageModel.getFileName()));
        result.addChild(createStringElement("is_master", String.valueOf(imageModel.isMaster())));
        if (imageModel.getFollowingTransition() != null)
            result.addChild(createStringElement("following_transition", imageModel.getFollowingTransition().name()));
        result.addChild(createBounds(imageModel.getBounds()));
        if (imageModel.getConfigurationModel() != null)
            result.addChild(fillConfiguration(createElement("configuration"), imageModel.getConfigurationModel()));
        XmlElement vertices = createElement("vertices");
        for (VertexModel vm : imageModel.getVertices()) {
            XmlElement vertex = createElement("vertex");
            // Vertex coordinates keep full precision, unlike face-detection points.
            vertex.addChild(fillPoint(createElement("coordinates"), vm.getPoint()));
            vertices.addChild(vertex);
        }
        result.addChild(vertices);
        // The section is written when an index is set or points exist. Index -1 with no points
        // omits the section; index 0 with no points writes an empty points list; index -1 with
        // points still writes image_face_index as -1.
        if (imageModel.getImageFaceDetectionIndex() > -1 || !imageModel.getFaceDetection88Points().isEmpty()) {
            XmlElement faceDetection = createElement("face_detection");
            faceDetection.addChild(createStringElement("image_face_index", imageModel.getImageFaceDetectionIndex()));
            XmlElement points = createElement("points");
            for (Point2d pt : imageModel.getFaceDetection88Points())
                points.addChild(fillIntPoint(createElement("point"), pt));
            faceDetection.addChild(points);
            result.addChild(faceDetection);
        }
        return result;
    }

    /**
     * The bounds are dereferenced without a null check, so every image must have them.
     */
    protected XmlElement createBounds(GeometricRectangle bounds) {
        XmlElement result = createElement("bounds");
        result.addChild(createStringElement("x", bounds.x));
        result.addChild(createStringElement("y", bounds.y));
        result.addChild(createStringElement("width", bounds.width));
        result.addChild(createStringElement("height", bounds.height));
        return result;
    }

    protected XmlElement fillPoint(XmlElement result, Point2d pt) {
        result.addChild(createStringElement("x", pt.x));
        result.addChild(createStringElement("y", pt.y));
        return result;
    }

    /**
     * Math.round goes to the nearest integer and rounds halves upward: 12.5 gives 13, -12.5 gives
     * -12 and 7.4 gives 7.
     */
    protected XmlElement fillIntPoint(XmlElement result, Point2d pt) {
        result.addChild(createStringElement("x", Math.round(pt.x)));
        result.addChild(createStringElement("y", Math.round(pt.y)));
        return result;
    }

    /**
     * Writes one transition element per entry, naming both images and the time. build calls this
     * only with a non-null map.
     */
    protected XmlElement createTransitions(TransitionConfigurationModelMap map) {
        XmlElement result = createElement("transitions");
        for (TransitionConfigurationModel tcm : map.getTransitions()) {
            XmlElement transition = createElement("transition");
            transition.addChild(createStringElement("imagefromname", tcm.getKey().getFromImageName()));
            transition.addChild(createStringElement("imagetoname", tcm.getKey().getToImageName()));
            transition.addChild(createStringElement("transitiontime_ms", String.valueOf(tcm.getTransitionTimeMs())));
            result.addChild(transition);
        }
        return result;
    }

    /**
     * The map key is not written; each video's own name goes into its name element. The resolution
     * becomes size x and y, and the configuration block reuses fillConfiguration.
     */
    protected XmlElement createVideoConfigurations(MorphingVideoConfigurationModelMapWrapper map) {
        XmlElement result = createElement("video_configurations");
        for (Map.Entry<String, MorphingVideoConfigurationModel> entry : map.entrySet()) {
            MorphingVideoConfigurationModel video = entry.getValue();
            XmlElement videoXe = createElement("video");
            videoXe.addChild(createStringElement("name", video.getName()));
            videoXe.addChild(createStringElement("format", video.getFormatName()));
            videoXe.addChild(createStringElement("file", video.getFileName()));
            XmlElement size = createElement("size");
            size.addChild(createStringElement("x", video.getResolution().x));
            size.addChild(createStringElement("y", video.getResolution().y));
            videoXe.addChild(size);
            if (video.getMorphingConfiguration() != null)
                videoXe.addChild(fillConfiguration(createElement("configuration"), video.getMorphingConfiguration()));
            result.addChild(videoXe);
        }
        return result;
    }
}
