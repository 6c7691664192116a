package com.daldavia.applications.libmorphing.model.facedetector;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The detected faces of many image files, by key (the "MAIN_MAP", kept in insertion order) and by
 * image file name. Written by query threads and read while painting.
 */
public class ImageFaceDetectionPersistenceModelMap
{
    public static final String MAIN_MAP = "MAIN_MAP";

    protected final Map<ImageFaceDetectionPersistenceModelKey, ImageFaceDetectionPersistenceModel> _mainMap =
            Collections.synchronizedMap(new LinkedHashMap<>());
    protected final Map<String, ImageFaceDetectionPersistenceModel> _mapByFileName =
            Collections.synchronizedMap(new LinkedHashMap<>());

    public ImageFaceDetectionPersistenceModelKey createKey(String fileName, long fileLength, String hexMd5) {
        return new ImageFaceDetectionPersistenceModelKey(fileName, fileLength, hexMd5);
    }

    public synchronized void put(ImageFaceDetectionPersistenceModel model) {
        _mainMap.put(model.getKey(), model);
        _mapByFileName.put(model.getKey().getFileName(), model);
    }

    /**
     * By image file name; null when there is none.
     */
    public ImageFaceDetectionPersistenceModel get(String imageFileName) {
        return (imageFileName == null) ? null : _mapByFileName.get(imageFileName);
    }

    public Map<ImageFaceDetectionPersistenceModelKey, ImageFaceDetectionPersistenceModel> getMap() {
        return _mainMap;
    }

    /**
     * Only the MAIN_MAP exists; null for any other name.
     */
    @SuppressWarnings("unchecked")
    public <K> Map<K, ImageFaceDetectionPersistenceModel> getMapByName(String name, Class<K> keyClass) {
        return MAIN_MAP.equals(name) ? (Map<K, ImageFaceDetectionPersistenceModel>) (Map<?, ?>) _mainMap : null;
    }
}
