package com.daldavia.general;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Static file helpers.
 */
public class GenericFileFunctions {

    /**
     * Deletes the folder with all its content. A folder that does not exist is not an error.
     */
    public static void eraseDirCompletely(String dir) throws IOException {
        Path root = new File(dir).toPath();
        if( !Files.exists(root) )
            return;

        List<Path> paths;
        try( Stream<Path> walk = Files.walk(root) ) {
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for( Path path: paths )
            Files.delete(path);
    }
}
