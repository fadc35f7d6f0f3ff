package filefilter;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/** Accepts folders that are not hidden and files whose name ends with one of the extensions (any case). */
public class ExtensionFileFilter implements FileFilter {
    private final String[] extensions;

    public ExtensionFileFilter(String[] extensions) {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        if (file.isHidden()) {
            return false;
        }
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.US);
        for (String extension : extensions) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
