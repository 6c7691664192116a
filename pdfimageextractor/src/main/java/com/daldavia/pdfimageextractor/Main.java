/*
 * Loads a PDF through a factory-made document wrapper, then prints the bounds of each image on
 * each page. The path comes from the first argument, or test.pdf when there is none; any failure
 * is printed, and the document is closed when it was created.
 */
package com.daldavia.pdfimageextractor;

import com.daldavia.libpdf.api.ImageWrapper;
import com.daldavia.libpdf.api.PdfDocumentWrapper;
import com.daldavia.libpdfbox.impl.PdfboxFactory;

import java.util.List;

public class Main {

    public static void main(String[] args) {
        String fileName = null;

        if( args.length == 0 )
        {
            fileName = "test.pdf";
        }
        else
            fileName = args[ 0 ];

        PdfDocumentWrapper doc = null;
        try {
            PdfboxFactory factory = new PdfboxFactory();

            doc = factory.createPdfDocumentWrapper();
            doc.loadPdf(fileName);

            // getImagesOfPage takes a zero-based index, and pageNum is only for display, so index
            // 0 prints as page 1.
            for (int pageIndex = 0; pageIndex < doc.getNumberOfPages(); pageIndex++) {
                int pageNum = pageIndex + 1;

                System.out.println("\n\nProcessing page: " + pageNum + "\n"
                        + "---------------------------------");

                List<ImageWrapper> imageList = doc.getImagesOfPage(pageIndex);

                // The count restarts on every page, so images are numbered within their page.
                int imageNum = 0;
                for (ImageWrapper image : imageList) {
                    imageNum++;
                    System.out.println(String.format("  Page[%d]. Image[%d] -> bounds: %s",
                                                     pageNum, imageNum, image.getBounds().toString()));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // doc stays null if creating it throws, so close is skipped then.
            if( doc != null )
            {
                try {
                    doc.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }



}
