/*
 * Gives callers a PdfDocumentWrapper without naming the class that implements it.
 */
package com.daldavia.libpdf.api;

public interface PdfFactory {
    PdfDocumentWrapper createPdfDocumentWrapper();
}
