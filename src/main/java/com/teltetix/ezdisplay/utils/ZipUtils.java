/*
 * Writes a zip of every regular file under a folder. zip opens the output stream and passes the
 * root folder to add. add walks the tree depth first, recursing into each folder and writing each
 * file as one entry named by its path relative to the root.
 */
package com.teltetix.ezdisplay.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a folder into a zip file; entries are named relative to the folder.
 */
public class ZipUtils {

    public static void zip(String sourceDir, String zipFile) throws IOException {
        File root = new File(sourceDir);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            add(out, root, root);
        }
    }

    private static void add(ZipOutputStream out, File root, File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                add(out, root, child);
            }
            // A folder gets no entry of its own, so an empty folder does not appear in the zip.
            return;
        }
        // When the root is a plain file, it is skipped here, and the zip is written empty.
        if (file.equals(root)) return;
        // Example: root /data/src and file /data/src/img/a.png give the entry name "img/a.png".
        out.putNextEntry(new ZipEntry(root.toURI().relativize(file.toURI()).getPath()));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        out.closeEntry();
    }
}
