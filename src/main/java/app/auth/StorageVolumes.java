/*
 * Lists secondary storage by reading /proc/mounts and keeping each FUSE-backed mount point that is
 * neither the primary external storage path nor on a line mentioning "emulated". Each kept path
 * appears once, is marked non-removable and gets a sequence number from 1. After the scan, the
 * primary external storage is put at the front when its state is mounted or mounted read-only.
 * Read errors are printed, and the list gathered so far is returned.
 */
package app.auth;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class StorageVolumes {

    public static class Volume {
        public final String path;
        public final boolean removable;

        Volume(String path, boolean removable, boolean readOnly, int volumeId) {
            this.path = path;
            this.removable = removable;
        }
    }

    public static List<Volume> listExternalVolumes() {
        List<Volume> result = new ArrayList<>();
        final String primaryStoragePath = Environment.getExternalStorageDirectory().getPath();
        final boolean primaryRemovable = Environment.isExternalStorageRemovable();
        final String storageState = Environment.getExternalStorageState();
        final boolean primaryMounted =
                storageState.equals(Environment.MEDIA_MOUNTED) ||
                        storageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        final boolean primaryReadOnly =
                Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        BufferedReader bufReader = null;
        try {
            int vidCount = 1;
            final Set<String> paths = new HashSet<String>();
            bufReader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = bufReader.readLine()) != null) {
                if (line.contains("/dev/fuse")) {
                    // A /proc/mounts line holds, split by spaces, the device, mount point,
                    // filesystem type and options. The skipped tokens are the device and type, and
                    // the fourth token is the comma-separated option list. For example,
                    // "rw,nosuid,nodev" gives readOnly false.
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    tokens.nextToken();
                    String storagePath = tokens.nextToken();
                    // A mount point already seen on an earlier line is skipped, so a path mounted
                    // several times yields one Volume.
                    if (paths.contains(storagePath)) continue;
                    tokens.nextToken();
                    List<String> flags = Arrays.asList(tokens.nextToken().split(","));
                    boolean readOnly = flags.contains("ro");
                    // The filter runs before the path is recorded, so skipped lines never enter
                    // paths. "emulated" is matched anywhere in the line, in the device or the
                    // path.
                    if (storagePath.equals(primaryStoragePath) || line.contains("emulated"))
                        continue;
                    paths.add(storagePath);
                    // vidCount advances only for added volumes, so two kept mounts get 1 and 2,
                    // while the primary entry uses -1.
                    result.add(new Volume(storagePath, false/*removable*/, readOnly, vidCount++));
                }
            }
            if (!paths.contains(primaryStoragePath) && primaryMounted) {
                result.add(0, new Volume(primaryStoragePath, primaryRemovable, primaryReadOnly, -1));
            }
        } catch (FileNotFoundException e) {
            // If /proc/mounts cannot be opened, the primary insertion inside the try is also
            // skipped, so an empty list is returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // A failure while closing is ignored, and the list is still returned.
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }
}
