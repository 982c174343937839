/*
 * Stand-in for the file comparator of the material file picker library, which is not served by
 * any registry: folders come first, then entries by name.
 */
package com.nbsp.materialfilepicker.a;

import java.io.File;
import java.util.Comparator;

public class a_2 implements Comparator<File> {

    @Override
    public int compare(File first, File second) {
        if (first.isDirectory() != second.isDirectory()) {
            return first.isDirectory() ? -1 : 1;
        }
        return first.getName().compareToIgnoreCase(second.getName());
    }
}
