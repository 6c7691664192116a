/*
 * Value key for one image file in the face-detection persistence map: two keys are equal only when
 * the file name, file length and hex MD5 string all match, so a file that is edited or renamed
 * gets a new key. Any of the fields may be null.
 */
package com.daldavia.applications.libmorphing.model.facedetector;

import java.util.Objects;

/**
 * Identifies an image file by its name, length and MD5.
 */
public class ImageFaceDetectionPersistenceModelKey
{
    protected final String _fileName;
    protected final long _fileLength;
    protected final String _hexMd5;

    public ImageFaceDetectionPersistenceModelKey(String fileName, long fileLength, String hexMd5) {
        _fileName = fileName;
        _fileLength = fileLength;
        _hexMd5 = hexMd5;
    }

    public String getFileName() {
        return _fileName;
    }

    public long getFileLength() {
        return _fileLength;
    }

    public String getHexMd5() {
        return _hexMd5;
    }

    @Override
    public int hashCode() {
        return Objects.hash(_fileName, _fileLength, _hexMd5);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ImageFaceDetectionPersistenceModelKey other = (ImageFaceDetectionPersistenceModelKey) obj;
        // Null names or digests are equal only to null through Objects.equals, and the getClass
        // test keeps a subclass instance from ever equalling this class.
        return _fileLength == other._fileLength && Objects.equals(_fileName, other._fileName)
                && Objects.equals(_hexMd5, other._hexMd5);
    }
}
