/*
 * Registers the keys of the editor's messages with their default English texts, once per process,
 * through the static INSTANCE built when the class loads. Callers reach these texts through
 * instance(). Texts that hold $1 take one argument, such as a file path or a count of images.
 */
package com.daldavia.applications.morphing.language;

import com.daldavia.applications.common.configuration.imp.InternationalizedStringConfImp;

/**
 * Texts of the morphing editor's controller and main window, with their default (English) values.
 */
public class MorphingApplicationInternationalTexts extends InternationalizedStringConfImp
{
    /**
     * The single shared instance. It is protected and not final, so a subclass can replace it.
     */
    protected static MorphingApplicationInternationalTexts INSTANCE = new MorphingApplicationInternationalTexts();

    public static MorphingApplicationInternationalTexts instance() {
        return INSTANCE;
    }

    protected MorphingApplicationInternationalTexts() {
        // Keys are plain strings, so the compiler does not catch a caller that spells one
        // differently.
        registerInternationalString("ERROR_WHEN_LOADING_MORPHING_PROJECT", "Error when loading the morphing project");
        registerInternationalString("ERROR_WHEN_SAVING_MORPHING_PROJECT", "Error when saving the morphing project");
        registerInternationalString("SUCCESS_EXPORTING_FILE", "Face detections exported to: $1");
        registerInternationalString("SUCCESS_IMPORTING_FILE", "Face detections of $1 image(s) imported");
        registerInternationalString("ERROR_EXPORTING_FILE", "Error exporting the face detections: $1");
        registerInternationalString("ERROR_IMPORTING_FILE", "Error importing the face detections: $1");
        registerInternationalString("ERROR_WHEN_ERASING_IMAGES", "Error when erasing the images");
        registerInternationalString("DEFAULT_PROJECT_NAME", "New project");
        registerInternationalString("PROJECT_SAVED_SUCCESSFULLY", "Project saved successfully");
        registerInternationalString("CONFIRM_RECALCULATION_OF_ALL_MESHES", "Recalculate the meshes of all the images?");
    }
}
