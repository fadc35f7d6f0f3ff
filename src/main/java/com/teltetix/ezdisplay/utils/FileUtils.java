package com.teltetix.ezdisplay.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.util2.AppRestarter;

/**
 * File and folder helpers: make a folder, delete a tree, read a text file.
 */
public class FileUtils {

    /** Makes the folder (and its parents) if it is missing; true when it exists afterwards. */
    public static boolean prepareDirectory(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Deletes a file, or a folder with everything in it; true when nothing is left. */
    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }

    public static boolean deleteDirectory(File dir) {
        return deleteRecursively(dir);
    }

    public static String readString(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        return AppRestarter.readString(in);
    }

    public static String readText(File file) throws IOException {
        return readString(file);
    }
}
