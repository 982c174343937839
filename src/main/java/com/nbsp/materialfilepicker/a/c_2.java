/*
 * File-picker listing helpers. One strips the last path segment. The other lists a directory's
 * children, filtered by a name pattern and the hidden flag, and sorts the result with a_2.
 */
package com.nbsp.materialfilepicker.a;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class c_2 {
    public static String a(String path) {
        // For example, "/sdcard/Music/a.mp3" gives "/sdcard/Music". Without a slash, lastIndexOf
        // returns -1 and substring throws.
        return path.substring(0, path.lastIndexOf("/"));
    }

    public static List<File> a(String path, Pattern fileMask, boolean dirChooser, boolean passHidden) {
        File directory = new File(path);

        List<File> result = new ArrayList<>();

        File[] children = directory.listFiles();
        // listFiles returns null for a non-directory or unreadable path, so the list is then
        // returned empty and unsorted.
        if (children != null && children.length > 0) {
            for (File child : children) {
                // Directories skip the mask unless dirChooser is set; then they are matched like
                // files. Hidden entries pass only when passHidden is true.
                if (child.isDirectory() && !dirChooser) {
                    if (!child.isHidden() || (child.isHidden() && passHidden)) {
                        result.add(child);
                    }
                } else {
                    if (fileMask != null) {
                        if (fileMask.matcher(child.getName()).matches() && (!child.isHidden() || (child.isHidden() && passHidden))) {
                            result.add(child);
                        }
                    } else if (!child.isHidden() || (child.isHidden() && passHidden)) {
                        result.add(child);
                    }
                }
            }

            Collections.sort(result, new a_2());
        }
        return result;
    }
}
