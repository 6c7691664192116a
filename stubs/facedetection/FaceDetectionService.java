/*
 * Stand-in for the face-detection web service (the real one is not available here). It detects
 * nothing: it reads the posted image and answers one face made by scaling a fixed 68-point face
 * template (drawn for a 640x480 image) uniformly into the image, centred.
 *
 * Start (JDK only):  java stubs/facedetection/FaceDetectionService.java PORT
 * It serves any path, e.g. http://localhost:PORT/detect
 *
 * Request: HTTP POST whose body is the image file's bytes (any format ImageIO reads).
 * Reply (text/plain, 200): one line per face, 140 whole numbers separated by blanks: the bounding
 * box (x y width height), then the 68 landmarks (x y each) in the usual 68-point order.
 * A body that is not an image gets 400 with a message.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

public class FaceDetectionService {

    static final int[] BBOX = {210, 183, 221, 178};
    static final int[] TEMPLATE = {
        210,240, 212,251, 218,267, 229,287, 242,309, 259,329, 278,345, 299,356, 320,360, 341,356,
        362,345, 381,329, 398,309, 411,287, 422,267, 428,251, 430,240, 230,195, 247,187, 264,183,
        281,187, 298,195, 342,195, 359,187, 376,183, 393,187, 410,195, 320,215, 320,229, 320,243,
        320,257, 300,275, 310,277, 320,279, 330,277, 340,275, 257,220, 267,213, 283,213, 293,220,
        283,226, 267,226, 347,220, 357,213, 373,213, 383,220, 373,226, 357,226, 282,310, 287,302,
        301,296, 320,294, 339,296, 353,302, 358,310, 353,318, 339,324, 320,326, 301,324, 287,318,
        294,310, 302,305, 320,303, 338,305, 346,310, 338,315, 320,317, 302,315 };

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", FaceDetectionService::handle);
        server.start();
        System.out.println("Face-detection stand-in listening on http://localhost:" + port + "/detect");
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
        if (image == null)
            answer(exchange, 400, "The request body is not an image");
        else {
            answer(exchange, 200, face(image.getWidth(), image.getHeight()));
            System.out.println("Answered one face for a " + image.getWidth() + "x" + image.getHeight() + " image");
        }
    }

    static String face(int width, int height) {
        double s = Math.min(width / 640d, height / 480d);
        double ox = (width - 640 * s) / 2, oy = (height - 480 * s) / 2;
        StringBuilder sb = new StringBuilder();
        sb.append(Math.round(ox + BBOX[0] * s)).append(' ').append(Math.round(oy + BBOX[1] * s)).append(' ')
          .append(Math.round(BBOX[2] * s)).append(' ').append(Math.round(BBOX[3] * s));
        for (int i = 0; i < TEMPLATE.length; i += 2)
            sb.append(' ').append(Math.round(ox + TEMPLATE[i] * s)).append(' ').append(Math.round(oy + TEMPLATE[i + 1] * s));
        return sb.append('\n').toString();
    }

    static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
