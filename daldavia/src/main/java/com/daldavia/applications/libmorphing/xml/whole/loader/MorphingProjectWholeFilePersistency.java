/*
 * Connects the morphing project's writer and reader to the generic XML file persistency. The base
 * class asks the two factory methods for translators, and the reader is built with the application
 * context given to the constructor. Loading needs no extra step, and the international-string
 * methods reject every call.
 */
package com.daldavia.applications.libmorphing.xml.whole.loader;

import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.xml.whole.MorphingProjectWholeFileModel;
import com.daldavia.general.xml.persistency.XmlSimpleFilePersistency;
import com.daldavia.general.xml.persistency.loader.ModelToXml;
import com.daldavia.general.xml.persistency.loader.XmlToModel;

/**
 * Ties the XML file persistency to the project's writer and reader.
 */
public class MorphingProjectWholeFilePersistency extends XmlSimpleFilePersistency<MorphingProjectWholeFileModel>
{
    /**
     * Kept only to hand to the reader; the writer does not take it.
     */
    protected MorphingEditorApplicationContext appliCtx;

    public MorphingProjectWholeFilePersistency(MorphingEditorApplicationContext appliCtx) {
        this.appliCtx = appliCtx;
    }

    /**
     * Returns a fresh writer on each call; the writer needs no context.
     */
    @Override
    protected ModelToXml<MorphingProjectWholeFileModel> createModelToXmlTranslator() {
        return new MorphingProjectWholeFileModelToXml();
    }

    @Override
    protected XmlToModel<MorphingProjectWholeFileModel> createXmlToModelTranslator() {
        return new XmlToMorphingProjectWholeFileModel(appliCtx);
    }

    /**
     * Nothing to do after loading; the file name is recorded by the base class.
     */
    @Override
    protected void postProcess(MorphingProjectWholeFileModel result) {
    }

    /**
     * International strings are not supported here, as in FaceDetectionWholeFilePersistency.
     */
    @Override
    public void registerInternationalString(String label, String value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Throws UnsupportedOperationException whatever the label, so callers must not look strings up
     * here.
     */
    @Override
    public String getInternationalString(String label) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Throws for every label and argument list as well.
     */
    @Override
    public String createCustomInternationalString(String label, Object... args) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
