/*
 * Static helpers for folder paths and for copying or deleting inside a folder tree. The recursive
 * operations first collect the whole tree through list, which reads a Files.walk stream and closes
 * it, and then act on each collected path, so the tree is read in full before any change is made.
 */
package com.daldavia.general.desktop.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Static file helpers of the desktop programs.
 */
public class FileFunctions {
    public static final String DIR_SEPARATOR = File.separator;

    /**
     * Turns both '/' and '\' into the separator of this system.
     */
    public static String convertFolderSeparator(String folder) {
        // Example: "a/b\c" becomes "a\b\c" on Windows and "a/b/c" elsewhere.
        return( folder.replace('/', File.separatorChar).replace('\\', File.separatorChar) );
    }

    public static boolean isDirectory(String folder) {
        return( new File(folder).isDirectory() );
    }

    public static void copyDirectoryRecursive(String from, String to) throws IOException {
        Path source = new File(from).toPath();
        Path target = new File(to).toPath();
        for( Path path: list(source) ) {
            // The walk yields the root first, which relativizes to an empty path and maps to the
            // target itself, so the target is created when missing; parents are visited before
            // their entries, so folders exist before files are copied into them.
            Path dest = target.resolve(source.relativize(path));
            if( Files.isDirectory(path) )
                Files.createDirectories(dest);
            else
                Files.copy(path, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes every file called fileName in the folder tree.
     */
    public static void eraseRecursive(String dir, String fileName) throws IOException {
        // Matching files anywhere in the tree, the top folder included, are deleted; directories
        // with that name are left.
        for( Path path: list(new File(dir).toPath()) )
            if( Files.isRegularFile(path) && path.getFileName().toString().equals(fileName) )
                Files.delete(path);
    }

    protected static List<Path> list(Path root) throws IOException {
        // try-with-resources closes the walk stream and the directory handles it holds once the
        // paths are collected.
        try( Stream<Path> walk = Files.walk(root) ) {
            return( walk.collect(Collectors.toList()) );
        }
    }
}
