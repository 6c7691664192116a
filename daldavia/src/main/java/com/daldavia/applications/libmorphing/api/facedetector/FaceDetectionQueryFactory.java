package com.daldavia.applications.libmorphing.api.facedetector;

import com.daldavia.applications.libmorphing.api.facedetector.constants.Landmark68constants;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetection;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.ImageFaceDetection;
import com.daldavia.libgeometry.types.Point2d;
import com.daldavia.libgeometry.types.factory.GeometryCommonFactory;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * The query to the face-detection service.
 * Request: an HTTP POST of the image file's bytes to the configured URL.
 * Reply (text/plain, status 200): one line per face, 140 whole numbers separated by blanks: the
 * bounding box (x y width height), then the 68 landmarks (x y each) in the usual 68-point order,
 * in pixels of the image. An empty reply means no face.
 */
public class FaceDetectionQueryFactory {

    protected static FaceDetectionQueryFactory INSTANCE = new FaceDetectionQueryFactory();

    public static FaceDetectionQueryFactory instance() {
        return INSTANCE;
    }

    public ImageFaceDetection query(String url, File imageFile) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofFile(imageFile.toPath()))
                .build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200)
            throw new IOException("Face-detection service answered " + response.statusCode() + ": " + response.body());

        return parseReply(response.body());
    }

    protected ImageFaceDetection parseReply(String reply) throws IOException {
        ImageFaceDetection result = new ImageFaceDetection();
        for (String line : reply.split("\\R"))
            if (!line.isBlank())
                result.getFaceDetections().add(parseFace(line.trim()));

        return result;
    }

    protected FaceDetection parseFace(String line) throws IOException {
        String[] values = line.split("\\s+");
        if (values.length != 4 + 2 * Landmark68constants.NB_POINTS_LANDMARK_68)
            throw new IOException("Bad face-detection reply line: " + line);

        int[] v = new int[values.length];
        try {
            for (int i = 0; i < values.length; i++)
                v[i] = Integer.parseInt(values[i]);
        } catch (NumberFormatException ex) {
            throw new IOException("Bad face-detection reply line: " + line, ex);
        }

        FaceDetection result = new FaceDetection();
        result.setBoundingBox(GeometryCommonFactory.instance().createDelaunayRectangle(v[0], v[1], v[2], v[3]));
        for (int i = 4; i < v.length; i += 2)
            result.addPoint(new Point2d(v[i], v[i + 1]));

        return result;
    }
}
