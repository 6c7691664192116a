/*
 * Starts FaceDetectionService as a separate JVM on a free port, points the configuration at it,
 * and drives MorphingControllerImpl through a dynamic proxy of MorphingView. The proxy keeps the
 * listener the controller registers. The test sends a run-detection event through it, waits for
 * the faces to be shown, then sends a selection of the first detected face. It ends by checking
 * that image i0 gets an 88-point control mesh.
 */
package com.daldavia.applications.morphing.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.constants.MorphingConstants;
import com.daldavia.applications.libmorphing.view.panels.evt.FaceDetectionSelectionData;
import com.daldavia.applications.libmorphing.view.panels.evt.FaceDetectionSelectionEvent;
import com.daldavia.applications.libmorphing.view.panels.evt.RunFaceDetectionData;
import com.daldavia.applications.libmorphing.view.panels.evt.RunFaceDetectionEvent;
import com.daldavia.applications.libmorphing.view.panels.evt.enums.FaceDetectionSelectionType;
import com.daldavia.applications.morphing.configuration.ApplicationConfiguration;
import com.daldavia.applications.morphing.context.ApplicationContextImp;
import com.daldavia.applications.morphing.mvc.MorphingView;
import com.daldavia.general.view.evt.wrapper.GenericWrapperEvent;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Face detection through the controller: detect faces on an image (the stand-in of stubs/ answers), then
 * select the detected face, as the triangulation window sends both events.
 */
class FaceDetectionSelectionTest {

    @TempDir
    Path dir;

    @Test
    @SuppressWarnings("unchecked")
    void selectingTheDetectedFaceBuildsThe88PointControlMesh() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes at once so that the service
        // can bind the same port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the service's source file with this JDK's java launcher. The path is relative, so
        // the test must run from a folder whose parent holds stubs.
        Process service = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "../stubs/facedetection/FaceDetectionService.java", String.valueOf(port))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            // The service prints this line only after server.start, so reading it waits until
            // requests can be answered. null would mean the process ended first.
            assertNotNull(new BufferedReader(new InputStreamReader(service.getInputStream())).readLine());

            System.setProperty("user.home", dir.resolve("home").toString());
            ApplicationConfiguration.create(MorphingConstants.EDITOR_APPLICATION_NAME);
            ApplicationConfiguration.instance().M_openConfiguration();
            // The query URL is set before the context and controller are created.
            ApplicationConfiguration.instance().setUrlForFaceDetectionQuery("http://localhost:" + port + "/detect");
            ApplicationContextImp ctx = new ApplicationContextImp().init();

            Path image = dir.resolve("face.png");
            ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", image.toFile());
            Path project = dir.resolve("p.morph");
            // One image covering 640x480, with no vertices and no stored detection.
            Files.writeString(project, "<morphing_project><name>P</name><colors></colors><defaultconfiguration>"
                    + "</defaultconfiguration><images><image><name>i0</name><file>" + image + "</file>"
                    + "<is_master>true</is_master><bounds><x>0</x><y>0</y><width>640</width><height>480</height>"
                    + "</bounds><vertices></vertices></image></images></morphing_project>");
            ctx.loadMorphingProjectModel(project.toString());

            // the view: only what the controller registers and the arrival of the faces matter here
            Consumer<GenericWrapperEvent>[] window = new Consumer[1];
            CompletableFuture<Object> facesShown = new CompletableFuture<>();
            MorphingView view = (MorphingView) Proxy.newProxyInstance(MorphingView.class.getClassLoader(),
                    new Class<?>[] {MorphingView.class}, (proxy, method, args) -> {
                        // Only the listener registration and setAllFaces matter. args[1] of
                        // setAllFaces is the value that completes the wait.
                        if (method.getName().equals("addDelaunayTriangulatorViewListener"))
                            window[0] = (Consumer<GenericWrapperEvent>) args[0];
                        else if (method.getName().equals("setAllFaces"))
                            facesShown.complete(args[1]);
                        // Boolean calls get false and every other call gets null, which suits only
                        // void and object returns.
                        return method.getReturnType() == boolean.class ? false : null;
                    });
            // window[0] is filled only if setView registers the listener; otherwise the accept
            // below throws.
            new MorphingControllerImpl(ctx).setView(view);

            RunFaceDetectionEvent<Object> run = new RunFaceDetectionEvent<>();
            run.setEventData(new RunFaceDetectionData());
            run.getEventData().setImageName("i0");
            window[0].accept(run);
            // The wait ends when setAllFaces is called, or throws TimeoutException after 30
            // seconds.
            facesShown.get(30, TimeUnit.SECONDS);

            // The map is keyed by the image path written into the project. It holds the one face
            // the service answered, with 68 landmarks.
            FaceDetectionMeshData face = ctx.getImageFaceDetectionPersistenceModelMap().get(image.toString())
                    .getDetectedFaceMeshes().get(0);
            FaceDetectionSelectionEvent<Object> select = new FaceDetectionSelectionEvent<>();
            select.setEventData(new FaceDetectionSelectionData());
            select.getEventData().setImageName("i0");
            select.getEventData().setFaceDetectionMeshData(face);
            select.getEventData().setType(FaceDetectionSelectionType.SELECTED);
            window[0].accept(select);

            // After the selection, the control mesh for i0 lists 88 vertices.
            assertEquals(88, ctx.getVerticesManager().getControlMeshManager().createVertexList("i0").size());
        } finally {
            // Stops the service JVM even when an assertion fails.
            service.destroy();
        }
    }
}
