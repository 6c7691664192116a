/*
 * Builds sample project XML around two blank 640x480 PNG images, loads it through
 * ApplicationContextImp, and checks what the load keeps, produces or refuses. setUp points the
 * home directory into the temporary folder and opens the configuration, and only then creates the
 * context, so every context in a test reads and writes its stored face detections there. project()
 * assembles the XML from points() and vertices(). describe() reduces a loaded model to strings, so
 * two loads can be compared.
 */
package com.daldavia.applications.morphing.context;

import static org.junit.jupiter.api.Assertions.*;

import com.daldavia.applications.libmorphing.constants.MorphingConstants;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.applications.libmorphing.xml.whole.MorphingProjectWholeFileModel;
import com.daldavia.applications.morphing.configuration.ApplicationConfiguration;
import com.daldavia.libgeometry.types.Point2d;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening and saving a project, and exporting and importing face detections, through the context the
 * program uses, and the rules the load rests on.
 */
class ApplicationContextImpTest {

    // a synthetic face for a 640x480 image: bbox, 68 landmarks, 88 control points
    static final int[] FACE = { 210,240, 212,251, 218,267, 229,287, 242,309, 259,329, 278,345, 299,356, 320,360,
        341,356, 362,345, 381,329, 398,309, 411,287, 422,267, 428,251, 430,240, 230,195, 247,187, 264,183, 281,187,
        298,195, 342,195, 359,187, 376,183, 393,187, 410,195, 320,215, 320,229, 320,243, 320,257, 300,275, 310,277,
        320,279, 330,277, 340,275, 257,220, 267,213, 283,213, 293,220, 283,226, 267,226, 347,220, 357,213, 373,213,
        383,220, 373,226, 357,226, 282,310, 287,302, 301,296, 320,294, 339,296, 353,302, 358,310, 353,318, 339,324,
        320,326, 301,324, 287,318, 294,310, 302,305, 320,303, 338,305, 346,310, 338,315, 320,317, 302,315 };
    /**
     * FRAME holds 20 points: twelve on a rectangle from (174,154) to (466,389) and eight on the
     * edges of the 640x480 image. Added to the 68 points of FACE, they make the 88 points written
     * into image a's face_detection.
     */
    static final int[] FRAME = { 174,154, 174,232, 174,311, 174,389, 271,389, 369,389, 466,389, 466,311, 466,232,
        466,154, 369,154, 271,154, 0,0, 0,239, 0,479, 319,479, 639,479, 639,239, 639,0, 319,0 };

    /**
     * JUnit gives each test a new folder, so home directories and project files never carry over
     * between tests.
     */
    @TempDir
    Path dir;
    ApplicationContextImp ctx;
    /**
     * Absolute paths of the images written in setUp; they go into the project XML, and fileA is
     * also the key of the face-detection map.
     */
    String fileA, fileB;

    @BeforeEach
    void setUp() throws Exception {
        // The home directory moves before the configuration is created; the test with home2 shows
        // that the stored detections follow user.home.
        System.setProperty("user.home", dir.resolve("home").toString());
        ApplicationConfiguration.create(MorphingConstants.EDITOR_APPLICATION_NAME);
        ApplicationConfiguration.instance().M_openConfiguration();
        fileA = png("a.png");
        fileB = png("b.png");
        // Both images must exist before any project() call, because project() writes fileA's real
        // length into the XML.
        ctx = new ApplicationContextImp().init();
    }

    /**
     * Writes an all-zero, black TYPE_INT_RGB image and returns its absolute path, the form used in
     * the file and filename elements.
     */
    String png(String name) throws Exception {
        File file = dir.resolve(name).toFile();
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getAbsolutePath();
    }

    /**
     * Writes one point element per x,y pair, from index from up to but not including to, stepping
     * by two. For example, points(FRAME, 0, 4) gives (174,154) and (174,232). from must start a
     * pair and to must not exceed xy.length.
     */
    static String points(int[] xy, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i += 2)
            sb.append("<point><x>").append(xy[i]).append("</x><y>").append(xy[i + 1]).append("</y></point>");
        return sb.toString();
    }

    /**
     * The values are doubles, so vertices(320, 240) writes 320.0 and 240.0. An odd number of
     * arguments would read past the end of xy.
     */
    static String vertices(double... xy) {
        StringBuilder sb = new StringBuilder("<vertices>");
        for (int i = 0; i < xy.length; i += 2)
            sb.append("<vertex><coordinates><x>").append(xy[i]).append("</x><y>").append(xy[i + 1]).append("</y></coordinates></vertex>");
        return sb.append("</vertices>").toString();
    }

    /** A sample project, with a face on image a and a colour used by the default configuration, written to a file. */
    String project(String verticesA, String verticesB, String boundsB) throws Exception {
        // Image a gets detection index 0 and all 88 points, FACE first and then FRAME.
        String face = "<face_detection><image_face_index>0</image_face_index><points>" + points(FACE, 0, FACE.length)
                + points(FRAME, 0, FRAME.length) + "</points></face_detection>";
        // The face_detector entry for fileA stores its length, a bbox and FACE's 68 points as both
        // detected and modified points. Image b has no following transition and only the boundsB
        // text, which may be empty to leave out its bounds.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><morphing_project><name>Sample</name><version>v1.1</version>"
            + "<colors><color><name>red</name><red>255</red><green>0</green><blue>0</blue></color></colors>"
            + "<defaultconfiguration><transitiontime_ms>2000</transitiontime_ms><colors><background>red</background></colors><mesh><vertexradius>5.0</vertexradius>"
            + "<showmesh>true</showmesh></mesh></defaultconfiguration><images>"
            + "<image><name>a</name><file>" + fileA + "</file><is_master>true</is_master>"
            + "<following_transition>NORMAL</following_transition>"
            + "<bounds><x>0</x><y>0</y><width>640</width><height>480</height></bounds>" + verticesA + face + "</image>"
            + "<image><name>b</name><file>" + fileB + "</file><is_master>false</is_master>" + boundsB + verticesB + "</image>"
            + "</images><transitions><transition><imagefromname>a</imagefromname><imagetoname>b</imagetoname>"
            + "<transitiontime_ms>2000</transitiontime_ms></transition></transitions>"
            + "<face_detector><images><image><filename>" + fileA + "</filename><length>" + new File(fileA).length()
            + "</length><md5>0</md5><face_detections><face_detection><bbox><x>210</x><y>183</y><width>221</width>"
            + "<height>178</height></bbox><points>" + points(FACE, 0, FACE.length) + "</points><modified_points>"
            + points(FACE, 0, FACE.length) + "</modified_points></face_detection></face_detections></image></images></face_detector>"
            + "</morphing_project>";
        // createTempFile picks a new name on each call, so one test can write several projects
        // into the same folder.
        Path file = Files.createTempFile(dir, "project", ".morph");
        Files.writeString(file, xml);
        return file.toString();
    }

    /**
     * Both images get two vertices and full 640x480 bounds, a shape the load accepts.
     */
    String sampleProject() throws Exception {
        return project(vertices(320, 240, 100, 100), vertices(300, 250, 120, 90),
                       "<bounds><x>0</x><y>0</y><width>640</width><height>480</height></bounds>");
    }

    static List<String> describe(MorphingProjectWholeFileModel model) {
        // Joins, per image in list order, the name, file, master flag, transition, bounds, vertex
        // points, detection index and control points. Equality then rests on each value's
        // toString.
        return model.getImagesListWrapper().getList().stream().map(im -> im.getName() + "|" + im.getFileName() + "|"
                + im.isMaster() + "|" + im.getFollowingTransition() + "|" + im.getBounds() + "|"
                + im.getVertices().stream().map(vm -> vm.getPoint().toString()).collect(Collectors.joining(","))
                + "|" + im.getImageFaceDetectionIndex() + "|" + im.getFaceDetection88Points()).collect(Collectors.toList());
    }

    @Test
    void savedProjectLoadsBackEqual() throws Exception {
        String sample = sampleProject();
        MorphingProjectWholeFileModel loaded = ctx.loadMorphingProjectModel(sample);
        // Loading records the path it came from as the model's file name.
        assertEquals(sample, loaded.getFileName());
        assertEquals(88, loaded.getImageModel("a").getFaceDetection88Points().size());

        String saved = dir.resolve("saved.morph").toString();
        ctx.saveMorphingProjectModelAs(saved);
        // Save-as moves the current model to the new path.
        assertEquals(saved, ctx.getMorphingProjectModel().getFileName());

        // A second context shows that the saved file alone carries the project.
        ApplicationContextImp other = new ApplicationContextImp().init();
        MorphingProjectWholeFileModel reloaded = other.loadMorphingProjectModel(saved);
        assertEquals("Sample", reloaded.getName());
        assertEquals(describe(loaded), describe(reloaded));
        // The face_detector section of the saved file refills the detection map for fileA.
        assertNotNull(other.getImageFaceDetectionPersistenceModelMap().get(fileA));
        // saving the reloaded project writes the same file again
        String savedAgain = dir.resolve("savedAgain.morph").toString();
        other.saveMorphingProjectModelAs(savedAgain);
        assertEquals(Files.readString(Path.of(saved)), Files.readString(Path.of(savedAgain)));
    }

    @Test
    void controlPointsLoadWhenTheStoredDetectionIsMissing() throws Exception {
        Path noDetection = Path.of(sampleProject());
        // The pattern has no DOTALL flag, so it removes the whole section only because project()
        // writes the XML on a single line. The 88 points then come from the image's own
        // face_detection.
        Files.writeString(noDetection, Files.readString(noDetection).replaceAll("<face_detector>.*</face_detector>", ""));
        assertEquals(88, ctx.loadMorphingProjectModel(noDetection.toString()).getImageModel("a").getFaceDetection88Points().size());
    }

    @Test
    void brokenProjectIsRefusedWithItsMessage() throws Exception {
        // An empty boundsB leaves image b without bounds, and the load fails on that.
        String broken = project(vertices(320, 240), vertices(300, 250), "");
        MorphingProjectWholeFileModel before = ctx.getMorphingProjectModel();
        Exception ex = assertThrows(Exception.class, () -> ctx.loadMorphingProjectModel(broken));
        assertTrue(ex.getMessage().contains("bounds"), ex.getMessage());
        // A failed load leaves the earlier current model in place.
        assertSame(before, ctx.getMorphingProjectModel());
    }

    @Test
    void faceDetectionsExportedAndImportedIntoAFreshContext() throws Exception {
        ctx.loadMorphingProjectModel(sampleProject());
        String exported = dir.resolve("faces.xml").toString();
        ctx.exportFaceDetections(exported);
        // kept in faceDetections.xml and read back by the next start
        ctx.saveFaceDetections();
        assertNotNull(new ApplicationContextImp().init().getImageFaceDetectionPersistenceModelMap().get(fileA));

        // A new home directory gives the next context an empty map.
        System.setProperty("user.home", dir.resolve("home2").toString());
        ApplicationContextImp fresh = new ApplicationContextImp().init();
        assertNull(fresh.getImageFaceDetectionPersistenceModelMap().get(fileA));
        // The import returns how many images it added: one, for fileA.
        assertEquals(1, fresh.importFaceDetections(exported));
        // These are the 68 FACE landmarks, stored as modified points in the face_detector section.
        assertEquals(68, fresh.getImageFaceDetectionPersistenceModelMap().get(fileA).getDetectedFaceMeshes().get(0)
                .getModifiedFaceDetection().getPoints().size());
        // existing images are kept: nothing more to import
        assertEquals(0, fresh.importFaceDetections(exported));
    }

    @Test
    void everyImageMustHaveTheSameNumberOfVertices() throws Exception {
        // Image a has two vertices and b has one, so the count check fails. String.valueOf keeps
        // the assertion working if the message is null.
        String unequal = project(vertices(320, 240, 100, 100), vertices(300, 250),
                "<bounds><x>0</x><y>0</y><width>640</width><height>480</height></bounds>");
        Exception ex = assertThrows(Exception.class, () -> ctx.loadMorphingProjectModel(unequal));
        assertTrue(String.valueOf(ex.getMessage()).contains("Different number of elements"), ex.getMessage());
    }

    @Test
    void boundsCornersAreAddedAndPointsNormalisedAgainstTheBounds() throws Exception {
        // Image b's bounds start at (10,20) and are 100 wide and 50 high.
        ctx.loadMorphingProjectModel(project(vertices(320, 240), vertices(60, 45),
                "<bounds><x>10</x><y>20</y><width>100</width><height>50</height></bounds>"));
        MorphingImageModel b = ctx.getImageModel("b");
        List<Point2d> points = b.getVertices().stream().map(VertexModel::getPoint).collect(Collectors.toList());
        // The corners run from x to x+width-1 and from y to y+height-1: that is 10 and 109, and 20
        // and 69.
        assertTrue(points.containsAll(List.of(new Point2d(10, 20), new Point2d(109, 20), new Point2d(10, 69),
                new Point2d(109, 69))), points.toString());
        // Image a's list grows by the same amount, so both images keep the same vertex count.
        assertEquals(ctx.getImageModel("a").getVertices().size(), b.getVertices().size());
        VertexModel vm = b.getVertices().stream().filter(v -> v.getPoint().equals(new Point2d(60, 45))).findFirst().get();
        // The offset from the bounds origin is divided by width and height: (60-10)/100 = 0.5 and
        // (45-20)/50 = 0.5.
        assertEquals(new Point2d(0.5, 0.5), vm.getNormalizedPoint());
    }
}
