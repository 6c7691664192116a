/*
 * Runs MorphingFrameSequencer.doMorphing over projects written on the fly. Each test writes PNG
 * images and a project XML pointing at them into a temporary folder, loads the project through a
 * freshly initialised ApplicationContextImp, and collects every frame the sequencer hands out.
 * simulate captures the frame-consumption pace by overriding its factory method. It then waits for
 * that pace to end and for the run's pool threads to stop, and it fails on any reported error. The
 * tests check the frame count and order, early cancellation and the one-image case.
 */
package com.daldavia.applications.libmorphing.frames;

import static org.junit.jupiter.api.Assertions.*;

import com.daldavia.applications.libmorphing.constants.MorphingConstants;
import com.daldavia.applications.libmorphing.frames.context.FrameSequenceContext;
import com.daldavia.applications.libmorphing.frames.runnable.MorphingFramesConsumtionPace;
import com.daldavia.applications.morphing.configuration.ApplicationConfiguration;
import com.daldavia.applications.morphing.context.ApplicationContextImp;
import com.daldavia.libgeometry.types.GeometricRectangle;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Simulating the morphing without the window: MorphingFrameSequencer.doMorphing as MainWindow
 * calls it, over a project loaded through the program's context, with a pool of one thread.
 */
class MorphingFrameSequencerTest {
    /**
     * Image size in pixels, shared by the images written, the boundary given to doMorphing and the
     * pixel checks.
     */
    static final int W = 64, H = 48;

    @TempDir
    Path dir;
    ApplicationContextImp ctx;
    /**
     * Copy-on-write lists, because frames and errors arrive from the sequencer's threads while the
     * test thread reads them.
     */
    List<BufferedImage> frames = new CopyOnWriteArrayList<>();
    List<Exception> errors = new CopyOnWriteArrayList<>();
    /**
     * cancel is the flag handed to doMorphing. released turns true when the callback passed fourth
     * to doMorphing runs; the tests expect this after a cancel and not after a full run.
     */
    AtomicBoolean cancel = new AtomicBoolean(), released = new AtomicBoolean();
    MorphingFrameSequencer seq;

    @BeforeEach
    void setUp() throws Exception {
        // Moving user.home into the temporary folder makes the configuration created next be read
        // and written there, not in the real home.
        System.setProperty("user.home", dir.resolve("home").toString());
        ApplicationConfiguration.create(MorphingConstants.EDITOR_APPLICATION_NAME);
        ApplicationConfiguration.instance().M_openConfiguration();
        // Set before init() and before any sequencer exists.
        ApplicationConfiguration.instance().setNumThreads(1);
        ctx = new ApplicationContextImp().init();
    }

    // image 0: red 200 with a green/blue gradient; image 1: no red, the gradient swapped
    static int rgb(int image, int x, int y) {
        // Worked example for pixel (10, 5): image 0 gives 0xC81E14 (red 200, green 30, blue 20)
        // and image 1 gives 0x00141E (green 20, blue 30). x*3 reaches at most 189 and y*4 at most
        // 188, so no channel spills into the next; multiplication binds tighter than the shift.
        return image == 0 ? (200 << 16) | (x * 3 << 8) | y * 4 : (y * 4 << 8) | x * 3;
    }

    /** A project of the given number of images (normal transitions), each with one inner vertex. */
    void loadProject(int numImages) throws Exception {
        // The project XML is built by hand; the colors and defaultconfiguration elements are
        // written empty.
        StringBuilder xml = new StringBuilder("<morphing_project><name>P</name><colors></colors>"
                + "<defaultconfiguration></defaultconfiguration><images>");
        for (int ii = 0; ii < numImages; ii++) {
            BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < W; x++)
                for (int y = 0; y < H; y++)
                    img.setRGB(x, y, rgb(ii, x, y));
            Path file = dir.resolve(ii + ".png");
            ImageIO.write(img, "png", file.toFile());
            // Image ii is named "i"+ii, and only image 0 is master. Its one vertex sits at (30,
            // 20) on image 0 and at (20, 25) on image 1, so the vertex moves between the images.
            xml.append("<image><name>i").append(ii).append("</name><file>").append(file).append("</file><is_master>")
               .append(ii == 0).append("</is_master><following_transition>NORMAL</following_transition><bounds><x>0</x>")
               .append("<y>0</y><width>").append(W).append("</width><height>").append(H).append("</height></bounds>")
               .append("<vertices><vertex><coordinates><x>").append(30 - 10 * ii).append("</x><y>").append(20 + 5 * ii)
               .append("</y></coordinates></vertex></vertices></image>");
        }
        Path project = dir.resolve("p.morph");
        Files.writeString(project, xml.append("</images></morphing_project>"));
        // Loaded through the context, as the program loads a project.
        ctx.loadMorphingProjectModel(project.toString());
    }

    /** Runs the simulation and waits until its pace has ended. */
    void simulate(int cancelAfterFrames) {
        // Completed from inside the sequencer when it creates its pace, so the test waits on the
        // same pace object the run uses.
        CompletableFuture<MorphingFramesConsumtionPace> pace = new CompletableFuture<>();
        seq = new MorphingFrameSequencer(ctx) {
            @Override
            protected MorphingFramesConsumtionPace createMorphingFramesConsumtionPace(FrameSequenceContext c, int n) {
                // super builds the real pace; the override only records it.
                MorphingFramesConsumtionPace result = super.createMorphingFramesConsumtionPace(c, n);
                pace.complete(result);
                return result;
            }
        };
        // The consumer sets cancel when the frame count reaches cancelAfterFrames. A value of -1
        // never matches, so the run goes to its end.
        seq.doMorphing(img -> {
                frames.add(img);
                if (frames.size() == cancelAfterFrames)
                    cancel.set(true);
            }, errors::add, cancel, () -> released.set(true), () -> new GeometricRectangle(0, 0, W, H), 1);
        // The timeout is preemptive, so a hung run fails after 30 seconds instead of blocking the
        // suite. The block runs on another thread.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            pace.get().awaitEnd();
            // then the run's pool is stopped: its threads end
            while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Morphing simulation")))
                Thread.sleep(10);
        });
        // The message supplier reads only the first error and is evaluated only on failure.
        assertTrue(errors.isEmpty(), () -> errors.get(0).toString());
    }

    /**
     * Compares each of the three 8-bit channels with a tolerance of 8, and skips a border two
     * pixels wide on every side.
     */
    static void assertLooksLike(int image, BufferedImage frame) {
        for (int x = 2; x < W - 2; x++)
            for (int y = 2; y < H - 2; y++)
                for (int shift = 0; shift < 24; shift += 8)
                    assertEquals(rgb(image, x, y) >> shift & 0xFF, frame.getRGB(x, y) >> shift & 0xFF, 8,
                                 "pixel " + x + "," + y);
    }

    @Test
    void framesArriveInOrderFromFirstToSecondImage() throws Exception {
        loadProject(2);
        simulate(-1);
        assertEquals(seq.getNumTotalFrames(), frames.size());
        // The count is checked both against the sequencer's own total and against a fixed value,
        // so a change in either shows up.
        assertEquals(121, frames.size());
        assertLooksLike(0, frames.get(0));
        assertLooksLike(1, frames.get(frames.size() - 1));
        // the red of image 0 fades out frame after frame
        for (int ii = 1; ii < frames.size(); ii++)
            assertTrue((frames.get(ii).getRGB(W / 2, H / 2) >> 16 & 0xFF) <= (frames.get(ii - 1).getRGB(W / 2, H / 2) >> 16 & 0xFF));
        // After a full run the release callback is not called.
        assertFalse(released.get());
    }

    @Test
    void cancelStopsTheRunEarly() throws Exception {
        loadProject(2);
        simulate(5);
        // Exactly 5: the consumer sets cancel on the fifth frame, and no later frame reaches it.
        assertEquals(5, frames.size());
        assertTrue(released.get());
    }

    @Test
    void oneImageProjectEndsAtOnce() throws Exception {
        loadProject(1);
        simulate(-1);
        // One image has no transition, so there are zero frames, yet the pace still ends and
        // simulate returns.
        assertEquals(0, seq.getNumTotalFrames());
        assertEquals(List.of(), frames);
    }
}
