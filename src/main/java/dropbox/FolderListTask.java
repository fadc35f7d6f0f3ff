/*
 * Fetches the first page of a folder listing and keeps asking with each page's cursor until no
 * pages remain, then reports one combined result, or the error, on the main thread.
 */
package dropbox;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

/** Lists one Dropbox folder ("" is the root) off the main thread, following the listing's pages. */
public class FolderListTask extends AsyncTask<String, Void, ListFolderResult> {
    public interface Callback {
        void onSuccess(ListFolderResult result);

        void onError(Exception e);
    }

    private final DbxClientV2 client;
    private final Callback callback;
    private Exception error;

    public FolderListTask(DbxClientV2 client, Callback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        try {
            // params[0] is the folder path.
            ListFolderResult result = client.files().listFolder(params[0]);
            java.util.ArrayList<com.dropbox.core.v2.files.Metadata> all = new java.util.ArrayList<>(result.getEntries());
            while (result.getHasMore()) {
                result = client.files().listFolderContinue(result.getCursor());
                all.addAll(result.getEntries());
            }
            // The merged result holds every entry, the last page's cursor and hasMore false, so
            // callers see a single complete page.
            return new ListFolderResult(all, result.getCursor(), false);
        } catch (Exception e) {
            // The error is kept so that onPostExecute reports it instead of the null result.
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(result);
        }
    }
}
