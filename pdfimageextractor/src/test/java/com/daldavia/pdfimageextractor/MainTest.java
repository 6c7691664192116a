/*
 * Runs the extractor's Main on PDFs built with PDFBox in a temporary folder and checks what it
 * prints. run() captures standard output and error around Main.main, and makePdf() lets each test
 * fill a new document before it is saved and closed.
 */
package com.daldavia.pdfimageextractor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

class MainTest {

    /**
     * The real streams are restored in finally, so an exception from main cannot leave later
     * output captured. The result is {stdout, stderr}.
     */
    static String[] run(String... args) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] { o.toString(), e.toString() };
    }

    /**
     * try-with-resources closes the document even when fill throws. fill must wrap checked
     * exceptions, as the test's lambda does.
     */
    static void makePdf(Path file, Consumer<PDDocument> fill) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            fill.accept(doc);
            doc.save(file.toFile());
        }
    }

    @Test
    void listsEachImageOfEachPageWithItsBounds(@TempDir Path dir) throws Exception {
        Path pdf = dir.resolve("images.pdf");
        makePdf(pdf, doc -> {
            try {
                // One 4x3 image object is drawn twice on page 1, and page 2 gets nothing.
                PDImageXObject img = LosslessFactory.createFromImage(doc, new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB));
                PDPage page1 = new PDPage(), page2 = new PDPage();
                doc.addPage(page1);
                doc.addPage(page2);
                // the same image drawn twice counts twice
                try (PDPageContentStream cs = new PDPageContentStream(doc, page1)) {
                    cs.drawImage(img, 10, 20, 100, 50);
                    cs.drawImage(img, 200, 300, 40, 30);
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });

        String[] printed = run(pdf.toString());

        String out = printed[0];
        assertTrue(out.contains("Processing page: 1"), out);
        assertTrue(out.contains("Processing page: 2"), out);
        // The bounds are the x, y, width and height given to drawImage, printed by
        // Rectangle2D.Double's toString, and images are numbered from 1 within each page.
        assertTrue(out.contains("Page[1]. Image[1] -> bounds: java.awt.geom.Rectangle2D$Double[x=10.0,y=20.0,w=100.0,h=50.0]"), out);
        assertTrue(out.contains("Page[1]. Image[2] -> bounds: java.awt.geom.Rectangle2D$Double[x=200.0,y=300.0,w=40.0,h=30.0]"), out);
        // Page 2 is processed but lists no image.
        assertFalse(out.contains("Page[2]."), out);
        assertEquals("", printed[1]);
    }

    @Test
    void missingFilePrintsItsStackTraceAndEndsNormally(@TempDir Path dir) {
        String[] printed = run(dir.resolve("missing.pdf").toString());

        // Main prints the failure's stack trace to standard error instead of throwing, so run
        // returns normally and no page is ever processed.
        assertTrue(printed[1].contains("NoSuchFileException") && printed[1].contains("at com.daldavia.pdfimageextractor.Main.main"), printed[1]);
        assertFalse(printed[0].contains("Processing page"));
    }
}
