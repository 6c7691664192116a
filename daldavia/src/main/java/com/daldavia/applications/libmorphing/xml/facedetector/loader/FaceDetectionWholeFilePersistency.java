/*
 * Binds the face-detection document type to the generic single-file XML persistence by supplying
 * the writer and reader translators. The base class presumably calls the two factory methods when
 * it saves or loads. The international-string operations are not supported here: they throw
 * UnsupportedOperationException. Post-processing after a load is a no-op.
 */
package com.daldavia.applications.libmorphing.xml.facedetector.loader;

import com.daldavia.applications.libmorphing.xml.facedetector.FaceDetectionWholeFileModel;
import com.daldavia.general.xml.persistency.XmlSimpleFilePersistency;
import com.daldavia.general.xml.persistency.loader.ModelToXml;
import com.daldavia.general.xml.persistency.loader.XmlToModel;

public class FaceDetectionWholeFilePersistency extends XmlSimpleFilePersistency<FaceDetectionWholeFileModel> {
    /**
     * A new translator is created on each call, so no writer state is shared between calls.
     */
    @Override
    protected ModelToXml<FaceDetectionWholeFileModel> createModelToXmlTranslator() {
        return new FaceDetectionWholeFileModelToXml();
    }

    @Override
    protected XmlToModel<FaceDetectionWholeFileModel> createXmlToModelTranslator() {
        return new XmlToFaceDetectionWholeFileModel();
    }

    /**
     * The three international-string operations always throw UnsupportedOperationException, so
     * this persistence must not be used where those strings are needed.
     */
    @Override
    public void registerInternationalString(String label, String value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getInternationalString(String label) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String createCustomInternationalString(String label, Object... args) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Empty: the model from the reader is used exactly as built.
     */
    @Override
    protected void postProcess(FaceDetectionWholeFileModel result) {
    }
}
