package com.daldavia.general;

import java.io.File;
import java.io.IOException;

public class FileFunctions {
    protected static final FileFunctions INSTANCE = new FileFunctions();

    public static FileFunctions instance() {
        return INSTANCE;
    }

    /**
     * Null for a null name (a model not saved yet).
     */
    public String getAbsoluteDirName(String fileName) {
        return (fileName == null) ? null : new File(fileName).getAbsoluteFile().getParent();
    }

    /**
     * True when both names lead to the same file (canonical paths); false if either is null.
     */
    public boolean areTheSame(String fileName1, String fileName2) {
        if ((fileName1 == null) || (fileName2 == null))
            return false;
        try {
            return new File(fileName1).getCanonicalPath().equals(new File(fileName2).getCanonicalPath());
        } catch (IOException ex) {
            return new File(fileName1).getAbsolutePath().equals(new File(fileName2).getAbsolutePath());
        }
    }

    public String convertFolderSeparator(String path) {
        return (path == null) ? null : path.replace("/", File.separator);
    }

    public boolean isFile(String fileName) {
        return (fileName != null) && new File(fileName).isFile();
    }

    public String getBaseName(String fileName) {
        return (fileName == null) ? null : new File(fileName).getName();
    }

    /**
     * "photo.jpg" gives "photo"; a name with no extension comes back unchanged.
     */
    public String cutOffExtension(String name) {
        int dot = (name == null) ? -1 : name.lastIndexOf('.');
        return ((dot < 0) || (dot < name.lastIndexOf(File.separatorChar))) ? name : name.substring(0, dot);
    }

    /**
     * Appends "." + extension when the name does not end with it already; null stays null.
     */
    public String forceExtension(String fileName, String extension) {
        if ((fileName == null) || fileName.toLowerCase().endsWith("." + extension.toLowerCase()))
            return fileName;
        return fileName + "." + extension;
    }
}
