/*
 * Implements PdfFactory by returning a new PdfboxDocumentWrapper, built with its no-argument
 * constructor, on every call.
 */
package com.daldavia.libpdfbox.impl;

import com.daldavia.libpdf.api.PdfDocumentWrapper;
import com.daldavia.libpdf.api.PdfFactory;

public class PdfboxFactory implements PdfFactory {
    @Override
    public PdfDocumentWrapper createPdfDocumentWrapper() {
        return new PdfboxDocumentWrapper();
    }
}
