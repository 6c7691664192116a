/*
 * Runs one face detection for an image file on a new thread. The file's name, length and MD5 form
 * a key into the persistence map. A stored entry yields the original detections of its faces;
 * otherwise the service is queried, and a new entry built from its reply is put in the map. The
 * callback gets the result on that worker thread. Any exception is logged and shown in a Swing
 * dialog, and then the callback is not called.
 */
package com.daldavia.applications.libmorphing.api.facedetector.runnable;

import com.daldavia.applications.libmorphing.api.facedetector.FaceDetectionQueryFactory;
import com.daldavia.applications.libmorphing.api.facedetector.helpers.FaceDetectionMeshDataBuilderAndUpdater;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.ImageFaceDetection;
import com.daldavia.applications.libmorphing.configuration.MorphingApplicationConfiguration;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModel;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModelKey;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModelMap;
import com.daldavia.general.view.ViewComponent;
import com.daldavia.generic.GenericFunctions;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects the faces of one image file off the calling thread. A detection already stored in the
 * map for the same file (name, length and MD5) is reused; otherwise the face-detection service is
 * asked and its result is stored in the map. The callback is called once with the result; a
 * failure is shown in an error dialog instead.
 */
public class FaceDetectionQueryExecution implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(FaceDetectionQueryExecution.class);

    protected ViewComponent _parent;
    protected String _imageFileName;
    protected ImageFaceDetectionPersistenceModelMap _persistenceMap;
    protected MorphingApplicationConfiguration _configuration;
    protected FaceDetectionQueryFactory _factory;
    protected Consumer<ImageFaceDetection> _callback;

    public FaceDetectionQueryExecution(ViewComponent parent, String imageFileName,
                                       ImageFaceDetectionPersistenceModelMap persistenceMap,
                                       MorphingApplicationConfiguration configuration,
                                       FaceDetectionQueryFactory factory,
                                       Consumer<ImageFaceDetection> callback) {
        _parent = parent;
        _imageFileName = imageFileName;
        _persistenceMap = persistenceMap;
        _configuration = configuration;
        _factory = factory;
        _callback = callback;
    }

    @Override
    public void run() {
        // Each call starts a separate thread and returns at once; the work itself happens in
        // execute.
        new Thread(this::execute, "face-detection-query").start();
    }

    protected void execute() {
        ImageFaceDetection result;
        try {
            result = detect();
        } catch (Exception ex) {
            LOGGER.warn("Face detection failed for {}", _imageFileName, ex);
            showError("Face detection failed for " + _imageFileName + ": " + ex);
            return;
        }
        // Runs on the worker thread, not on the Swing event thread, and only after detect has
        // succeeded.
        _callback.accept(result);
    }

    protected ImageFaceDetection detect() throws Exception {
        File file = new File(_imageFileName);
        // A missing or unreadable file fails in hexMd5 and ends in the error dialog. A file that
        // has changed has a different length or digest, so it misses the stored entry.
        ImageFaceDetectionPersistenceModelKey key =
                _persistenceMap.createKey(_imageFileName, file.length(), hexMd5(file));

        ImageFaceDetectionPersistenceModel stored = _persistenceMap.getMap().get(key);
        ImageFaceDetection result = new ImageFaceDetection();
        // A stored entry with no faces still counts as a hit: the result is empty and the service
        // is not asked again. Faces come back in the stored list order.
        if (stored != null) {
            for (FaceDetectionMeshData mesh : stored.getDetectedFaceMeshes())
                result.getFaceDetections().add(mesh.getOriginalFaceDetection());
        } else {
            result = _factory.query(_configuration.getUrlForFaceDetectionQuery(), file);

            ImageFaceDetectionPersistenceModel model = new ImageFaceDetectionPersistenceModel(key);
            // The mesh data is built from the reply before it is stored, and the same reply object
            // is then returned to the callback.
            model.setDetectedFaceMeshes(FaceDetectionMeshDataBuilderAndUpdater.instance().createFaceDetectionMeshDataList(result));
            _persistenceMap.put(model);
        }
        return result;
    }

    protected String hexMd5(File file) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[65536];
            // Reads in 64 KiB chunks, so the whole file is never held in memory at once; read
            // returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; )
                md5.update(buffer, 0, n);
        }
        return HexFormat.of().formatHex(md5.digest());
    }

    protected void showError(String text) {
        SwingUtilities.invokeLater(() -> GenericFunctions.instance().getDialogsWrapper().showError(_parent, text));
    }
}
