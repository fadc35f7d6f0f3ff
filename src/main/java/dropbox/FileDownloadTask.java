/*
 * Writes the download straight into a file named after the Dropbox entry, replacing any file of
 * that name, and reports on the main thread whether it worked.
 */
package dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Downloads a Dropbox file into the app's cache folder "dropbox" off the main thread. */
public class FileDownloadTask extends AsyncTask<FileMetadata, Void, File> {
    public interface Callback {
        void onDownloaded(File result);

        void onError(Exception e);
    }

    private final Context context;
    private final DbxClientV2 client;
    private final Callback callback;
    private Exception error;

    public FileDownloadTask(Context context, DbxClientV2 client, Callback callback) {
        // The application context is kept so that the task does not hold an activity while it
        // runs.
        this.context = context.getApplicationContext();
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        FileMetadata metadata = params[0];
        try {
            File dir = new File(context.getCacheDir(), "dropbox");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new java.io.IOException("no cache folder " + dir);
            }
            File file = new File(dir, metadata.getName());
            try (OutputStream out = new FileOutputStream(file)) {
                // The download asks for the entry's exact revision by its lower-case path.
                client.files().download(metadata.getPathLower(), metadata.getRev()).download(out);
            }
            return file;
        } catch (Exception e) {
            // The error is kept for onPostExecute, which AsyncTask runs on the main thread after
            // this returns.
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(File result) {
        // A set error wins; otherwise the file is handed over.
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onDownloaded(result);
        }
    }
}
