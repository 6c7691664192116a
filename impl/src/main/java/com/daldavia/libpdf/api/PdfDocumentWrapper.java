package com.daldavia.libpdf.api;

import java.io.IOException;
import java.util.List;

public interface PdfDocumentWrapper {
    void loadPdf(String fileName) throws IOException;

    int getNumberOfPages();

    // pageIndex is zero-based; one entry per image placed on the page
    List<ImageWrapper> getImagesOfPage(int pageIndex) throws IOException;

    // Works also when loadPdf failed or was never called
    void close() throws IOException;
}
