/*
 * Creates one shared instance when the class loads; its constructor registers the library's
 * default English texts under their labels.
 */
package com.daldavia.applications.libmorphing.language;

import com.daldavia.applications.common.configuration.imp.InternationalizedStringConfImp;

/**
 * Texts of the morphing library, with their default (English) values.
 */
public class LibMorphingInternationalTexts extends InternationalizedStringConfImp
{
    protected static LibMorphingInternationalTexts INSTANCE = new LibMorphingInternationalTexts();

    public static LibMorphingInternationalTexts instance() {
        return INSTANCE;
    }

    protected LibMorphingInternationalTexts() {
        registerInternationalString("RESET_MODIFIED_DETECTED_MESH", "Reset the modified face mesh");
        registerInternationalString("RESET_FACE_MESH_FRAME", "Reset the face frame");
        registerInternationalString("CANCEL_FACE_DETECTION_SELECTION", "Cancel the face selection");
        // The $1 is filled by createCustomInternationalString: with argument 3 the text reads "3
        // file(s) could not be added as images".
        registerInternationalString("COULD_NOT_CREATE_IMAGES", "$1 file(s) could not be added as images");
    }
}
