/*
 * Implements the PDF wrapper with Apache PDFBox. loadPdf opens a file after closing any earlier
 * document. getImagesOfPage replays one page's content through a graphics engine that records
 * where each image lands. Only drawImage does work; the path, clip and shading callbacks are
 * empty, so vector drawing is ignored. All methods share the document field, which is null before
 * a successful load and after close.
 */
package com.daldavia.libpdfbox.impl;

import com.daldavia.libpdf.api.ImageWrapper;
import com.daldavia.libpdf.api.PdfDocumentWrapper;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.util.Matrix;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PdfboxDocumentWrapper implements PdfDocumentWrapper {
    protected PDDocument _document = null;

    @Override
    public void loadPdf(String fileName) throws IOException {
        // Closing first releases the earlier document; if loading then fails, _document stays null
        // and getNumberOfPages reports 0.
        close();
        _document = Loader.loadPDF(new File(fileName));
    }

    @Override
    public int getNumberOfPages() {
        return (_document == null) ? 0 : _document.getNumberOfPages();
    }

    @Override
    public List<ImageWrapper> getImagesOfPage(int pageIndex) throws IOException {
        if (_document == null)
            throw new IllegalStateException("No document loaded");

        // pageIndex is zero-based, matching the interface.
        PDPage page = _document.getPage(pageIndex);
        ImageBoundsCollector collector = new ImageBoundsCollector(page);
        collector.processPage(page);
        // A new collector for each call, so the list holds only this page's images, in drawing
        // order.
        return collector._images;
    }

    @Override
    public void close() throws IOException {
        if (_document != null) {
            // The field is cleared before closing, so even if close throws, the wrapper holds no
            // document and a second close does nothing.
            PDDocument document = _document;
            _document = null;
            document.close();
        }
    }

    protected record PdfboxImageWrapper(Rectangle2D bounds) implements ImageWrapper {
        @Override
        public Rectangle2D getBounds() {
            return bounds;
        }
    }

    // Walks the page's content (form XObjects included) and keeps the bounds of every image drawn
    protected static class ImageBoundsCollector extends PDFGraphicsStreamEngine {
        protected final List<ImageWrapper> _images = new ArrayList<>();

        protected ImageBoundsCollector(PDPage page) {
            super(page);
        }

        @Override
        public void drawImage(PDImage pdImage) {
            // An image fills the unit square mapped by the current transformation matrix, so
            // transforming its four corners gives where it lands on the page.
            Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
            Rectangle2D bounds = null;
            for (Point2D.Float corner : new Point2D.Float[] { ctm.transformPoint(0, 0), ctm.transformPoint(1, 0),
                    ctm.transformPoint(0, 1), ctm.transformPoint(1, 1) }) {
                // The first corner seeds a zero-size rectangle and add grows it over the rest,
                // which gives the axis-aligned box even for a rotated or skewed image. Example:
                // scaling by 200 and 100 and moving by (50, 300) gives x from 50 to 250 and y from
                // 300 to 400.
                if (bounds == null)
                    bounds = new Rectangle2D.Double(corner.x, corner.y, 0, 0);
                else
                    bounds.add(corner);
            }
            _images.add(new PdfboxImageWrapper(bounds));
        }

        @Override
        public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
        }

        @Override
        public void clip(int windingRule) {
        }

        @Override
        public void moveTo(float x, float y) {
        }

        @Override
        public void lineTo(float x, float y) {
        }

        @Override
        public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        }

        @Override
        public Point2D getCurrentPoint() {
            // No path is tracked, so the current point is always the origin.
            return new Point2D.Float();
        }

        @Override
        public void closePath() {
        }

        @Override
        public void endPath() {
        }

        @Override
        public void strokePath() {
        }

        @Override
        public void fillPath(int windingRule) {
        }

        @Override
        public void fillAndStrokePath(int windingRule) {
        }

        @Override
        public void shadingFill(org.apache.pdfbox.cos.COSName shadingName) {
        }
    }
}
