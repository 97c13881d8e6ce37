package com.example.EmlReader.utility;

import java.io.File;

/**
 * Utility class for handling file paths, particularly for Windows long path support.
 */
public class PathUtils {
    
    /**
     * Ensures that a path is suitable for long path support on Windows.
     * On non-Windows systems, it returns the original path.
     * On Windows, if the path is absolute and exceeds a certain length,
     * it prepends the special \\?\ prefix.
     */
    public static String ensureLongPath(String path) {
        if (path == null) return null;
        
        // On Windows, relative paths and paths that already have the prefix come back unchanged.
        // Short absolute paths come back as getAbsolutePath(). An absolute path longer than 240
        // characters, such as "C:\...", becomes "\\?\C:\...". Other systems always get the input
        // back.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            // Already has the long path prefix
            if (path.startsWith("\\\\?\\")) {
                return path;
            }
            
            File file = new File(path);
            if (file.isAbsolute()) {
                String absPath = file.getAbsolutePath();
                // Only add prefix if the path is long
                if (absPath.length() > 240) {
                    // For non-UNC paths, \\?\ followed by the drive letter is used; a share path
                    // "\\server\share\..." becomes "\\?\UNC\server\share\...".
                    if (absPath.startsWith("\\\\")) return "\\\\?\\UNC\\" + absPath.substring(2);
                    return "\\\\?\\" + absPath;
                }
                return absPath;
            }
        }
        
        return path;
    }
    
    /**
     * Returns the absolute path of a file with long path handling on Windows.
     */
    public static String getLongPath(File file) {
        if (file == null) return null;
        return ensureLongPath(file.getAbsolutePath());
    }
}
