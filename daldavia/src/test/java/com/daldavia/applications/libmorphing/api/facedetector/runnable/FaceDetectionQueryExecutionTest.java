/*
 * Tests FaceDetectionQueryExecution against a face detection service. The service is launched once
 * for the whole class as a separate Java process on a free local port, next to a second URL on
 * another free port where nothing listens. Each detection builds a configuration proxy that
 * returns the chosen URL, runs the execution on the test thread, and waits on a future. That
 * future is completed either by the result callback or by the overridden error display. The tests
 * check that faces are stored in the map, reused without a new request, and kept through an XML
 * round trip, and that failures leave the map untouched.
 */
package com.daldavia.applications.libmorphing.api.facedetector.runnable;

import static org.junit.jupiter.api.Assertions.*;

import com.daldavia.applications.libmorphing.api.facedetector.FaceDetectionQueryFactory;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.ImageFaceDetection;
import com.daldavia.applications.libmorphing.configuration.MorphingApplicationConfiguration;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModelMap;
import com.daldavia.applications.libmorphing.xml.facedetector.FaceDetectionWholeFileModelBase;
import com.daldavia.applications.libmorphing.xml.facedetector.loader.FaceDetectionWholeFilePersistency;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The execution against the stand-in of stubs/, started here on a free local port. */
class FaceDetectionQueryExecutionTest {

    /**
     * Static, so both tests share one temporary folder for their images and XML; JUnit deletes it
     * after the class.
     */
    @TempDir
    static Path dir;
    static Process service;
    static String url;
    static String deadUrl;

    @BeforeAll
    static void startService() throws Exception {
        int port = freePort();
        // Runs the service's source file with the same Java installation as the test. The path is
        // relative, so it resolves against the working directory. The child's error output goes to
        // the test's console.
        service = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "../stubs/facedetection/FaceDetectionService.java", String.valueOf(port))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the service writes its first line, so no request is sent before it has
        // started; null would mean the process ended without any output.
        assertNotNull(new BufferedReader(new InputStreamReader(service.getInputStream())).readLine());
        url = "http://localhost:" + port + "/detect";
        // A second port, taken and released at once; nothing here starts a server on it, so
        // requests to it fail to connect.
        deadUrl = "http://localhost:" + freePort() + "/detect";
    }

    @AfterAll
    static void stopService() {
        // Ends the child process so it does not outlive the test run.
        service.destroy();
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. Closing the socket releases it again, so it is
        // only probably still free when used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String image(String name, int width, int height) throws Exception {
        File file = dir.resolve(name).toFile();
        // A blank image of the given size, every pixel black.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    /** The faces given to the callback, or the text of the error dialog. */
    static Object detect(String fileName, ImageFaceDetectionPersistenceModelMap map, String serviceUrl) throws Exception {
        MorphingApplicationConfiguration conf = (MorphingApplicationConfiguration) Proxy.newProxyInstance(
                MorphingApplicationConfiguration.class.getClassLoader(), new Class<?>[] {MorphingApplicationConfiguration.class},
                (proxy, method, args) -> method.getName().equals("getUrlForFaceDetectionQuery") ? serviceUrl : null);
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        // The callback and showError complete the same future, and whichever fires first decides
        // what detect returns: what the callback received on success, or a String on error.
        new FaceDetectionQueryExecution(null, fileName, map, conf, FaceDetectionQueryFactory.instance(), outcome::complete) {
            @Override
            protected void showError(String text) {
                outcome.complete(text);
            }
        }.run();
        // Throws TimeoutException if neither path completes within 30 seconds.
        return outcome.get(30, TimeUnit.SECONDS);
    }

    @Test
    void facesArriveAreStoredAndAreReusedWithoutAskingAgain() throws Exception {
        String file = image("face.png", 800, 600);
        ImageFaceDetectionPersistenceModelMap map = new ImageFaceDetectionPersistenceModelMap();

        ImageFaceDetection result = (ImageFaceDetection) detect(file, map, url);
        assertEquals(1, result.getFaceDetections().size());
        // Each face is expected to carry 68 points and a bounding box, and its stored mesh a
        // detection frame.
        assertEquals(68, result.getFaceDetections().get(0).getPoints().size());
        assertNotNull(result.getFaceDetections().get(0).getBoundingBox());
        assertEquals(1, map.get(file).getDetectedFaceMeshes().size());
        assertNotNull(map.get(file).getDetectedFaceMeshes().get(0).getFaceDetectionFrame());

        // the same file again: answered from the map, so a dead service is never asked
        ImageFaceDetection again = (ImageFaceDetection) detect(file, map, deadUrl);
        // The second call used the unreachable URL, so equal points show it was answered from the
        // map.
        assertEquals(result.getFaceDetections().get(0).getPoints(), again.getFaceDetections().get(0).getPoints());

        // written to a face-detection file and read back, the face has its frame again (selectable)
        FaceDetectionWholeFileModelBase model = new FaceDetectionWholeFileModelBase("Default");
        model.setImageFaceDetectionPersistenceModelMap(map);
        String xml = dir.resolve("faces.xml").toString();
        // Saved and loaded by separate instances, so the frame must come back from the XML file
        // itself.
        new FaceDetectionWholeFilePersistency().saveXmlConfigurationFile(model, xml);
        assertNotNull(new FaceDetectionWholeFilePersistency().loadModelFromXml(xml).getImageFaceDetectionPersistenceModelMap()
                .get(file).getDetectedFaceMeshes().get(0).getFaceDetectionFrame());
    }

    @Test
    void serviceDownOrBadReplyShowsTheError() throws Exception {
        ImageFaceDetectionPersistenceModelMap map = new ImageFaceDetectionPersistenceModelMap();
        String file = image("down.png", 640, 480);
        // An unreachable service yields an error text, and no entry is stored for the file.
        assertInstanceOf(String.class, detect(file, map, deadUrl));
        assertNull(map.get(file));

        String notAnImage = Files.writeString(dir.resolve("text.png"), "not an image").toString();
        // The file has a .png name but text content; the service rejects it, and the error text
        // must carry the 400 status.
        assertTrue(((String) detect(notAnImage, map, url)).contains("400"));
    }
}
