/*
 * Lets the user browse a Dropbox account folder by folder and send chosen files on. Images are
 * downloaded and opened in PhotoViewerFragment, while audio and video get a temporary link and
 * play through MediaPlayerManager's mirror window. On each resume, restoreSession takes a token
 * from preferences or from a finished OAuth flow, builds the DbxClientV2 once and lists
 * currentPath. FolderListTask results travel through LoadContentCallback to ResultHandler, which
 * filters the entries and rebuilds the list. currentPath is the shared browsing state, with ""
 * meaning root, while busy, listVisible and inPhotoViewer drive back-press handling and the
 * options menu.
 */
package com.teltetix.iezvu.fragment;

import app.auth.MimeTypes;
import app.util2.StreamingStandby;

import playlist.PlaylistJson;
import app.util.Logger;
import app.control.MediaPlayerManager;
import dropbox.FileDownloadTask;
import dropbox.FolderListTask;
import adapter.MetadataAdapter;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;
import com.teltetix.ezdisplay.activity.PhotoViewerFragment;
import com.teltetix.ezdisplay.activity.StandByImageHelper;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.WebSingleMediaItem;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DropboxListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, BackPressHandler {
    private static final String TAG = DropboxListFragment.class.toString();
    /**
     * Created in onCreate, so its messages run on the main thread and may touch listView and the
     * other views.
     */
    private class ResultHandler extends Handler {
        /**
         * Walks the list backwards so that remove(i) never shifts an entry not yet visited.
         * Folders always stay. A file stays only if its extension maps to a MIME type that is a
         * photo-viewer type or starts with video/ or audio/, so "clip.mp4" (video/mp4) is kept. A
         * name without a dot is looked up whole as its extension.
         */
        private void filterSupportedFiles(List<Metadata> entries) {
            for( int i=entries.size()-1; i>=0; --i ) {
                Metadata entry = entries.get( i );
                if ( entry instanceof FileMetadata ) {
                    FileMetadata file_metadata = (FileMetadata)entry;
                    String ext = file_metadata.getName().substring(file_metadata.getName().lastIndexOf(".") + 1);
                    String mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    if ( mime_type==null )
                        entries.remove( i );
                    else if ( MimeTypes.firstMatch(mime_type,SUPPORTED_MIME_TYPES)==null &&
                              !mime_type.startsWith("video/") && !mime_type.startsWith("audio/")) {
                        entries.remove( i );
                    }
                }
            }
        }

        @Override
        public void handleMessage( Message msg ) {
            // Only the code sent by LoadContentCallback.onSuccess rebuilds the list; busy is
            // cleared for every message.
            if ( msg.what==5566 ) {
                // The old adapter and header are dropped first, so the header is never added twice
                // when the same folder is reloaded.
                listView.setAdapter(null);
                listView.removeHeaderView(headerView);
                List<Metadata> entries = (List<Metadata>)msg.obj;
                // Below the root the header row is shown, and clicking it goes to the parent
                // folder.
                if ( currentPath.compareToIgnoreCase("")!=0 )
                    listView.addHeaderView(headerView);
                filterSupportedFiles(entries);
                listView.setAdapter(new MetadataAdapter(context, entries));
                listView.setVisibility(View.VISIBLE);
            }
            busy = false;
        }
    };

    /**
     * Filled once at class load with the photo viewer's types; filterSupportedFiles also accepts
     * video and audio types on top of these.
     */
    public static final List<String> SUPPORTED_MIME_TYPES = new ArrayList<String>();
    static {
        SUPPORTED_MIME_TYPES.addAll(PhotoViewerFragment.SUPPORTED_TYPES);
    }

    private ResultHandler resultHandler = null;
    private Context context = null;
    private DeviceInfo deviceInfo = null;
    private boolean busy = false;
    private boolean listVisible = false;
    private boolean inPhotoViewer = false;

    private String currentPath = "";
    private ListView listView = null;
    private ImageView dropboxIcon = null;
    private Button loginButton = null;
    private View headerView = null;
    private DbxClientV2 dbxClient = null;

    private final static String DROPBOX_V2_ACCESS_KEY = "DROPBOX_V2_ACCESS_KEY";
    /**
     * Writes the token to the private "prefs" file; commit blocks until the write is done, so the
     * token is stored before connect starts.
     */
    private void saveAccessToken(String accessToken) {
        SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString( DROPBOX_V2_ACCESS_KEY, accessToken );
        edit.commit();
    }

    @Override
    public boolean onBackPressed() {
        if ( inPhotoViewer ) {
            inPhotoViewer = false;
            getActivity().invalidateOptionsMenu();
            return false;
        }
        // While busy, presses are swallowed. Otherwise the press climbs one folder, and at the
        // root it is left unhandled.
        if ( busy )
            return true;
        if ( goToParentFolder() )
            return true;
        return false;
    }

    private boolean goToParentFolder() {
        MetadataAdapter adapter = null;
        // Once a header view is added, ListView wraps the adapter, so the MetadataAdapter has to
        // be unwrapped.
        if ( listView.getAdapter() instanceof WrapperListAdapter )
            adapter = ((MetadataAdapter)((WrapperListAdapter)listView.getAdapter()).getWrappedAdapter());
        else
            adapter = ((MetadataAdapter)listView.getAdapter());
        // There is nothing to climb at the root or before any listing has been loaded, so false is
        // returned.
        if ( adapter!=null && currentPath.compareToIgnoreCase("")!=0 ) {
            openFolder(parentPath());
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if ( v.equals(loginButton) )
            startLogin();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultHandler = new ResultHandler();
        context = getActivity();
        // getArguments() must be non-null here. DEVICE_INFO_KEY may be absent, which leaves
        // deviceInfo null and skips the standby image in onStart.
        deviceInfo = getArguments().getParcelable("DEVICE_INFO_KEY");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_dropbox_list_fragment, container, false);
        listView = (ListView)rootView.findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        loginButton = (Button)rootView.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        dropboxIcon = (ImageView)rootView.findViewById(R.id.dropbox_icon);
        // Kept in a field so onDestroyView can remove the same listener.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Inflated without a parent because it is attached later through addHeaderView.
        headerView = inflater.inflate(R.layout.layout_dropbox_list_header, null);
        updateViews();
        // dbxClient outlives the view, so a recreated view shows the list again when a client
        // already exists.
        setLoggedIn(dbxClient != null);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView.getViewTreeObserver().removeGlobalOnLayoutListener( layoutListener );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Logout and refresh are offered only while logged in and not covered by the photo viewer.
        if ( listVisible && !inPhotoViewer )
            inflater.inflate( R.menu.menu_dropboxl_list_fragment, menu );
    }

    private class DownloadFileListener implements FileDownloadTask.Callback {
        private DownloadCallback callback;
        private ProgressDialog dialog;
        DownloadFileListener( ProgressDialog dialog, DownloadCallback callback ) {
            this.dialog = dialog;
            this.callback = callback;
        }

        @Override
        public void onDownloaded( File result ) {
            // Once the fragment is detached the result is dropped, because getActivity() and the
            // toast need an attached activity.
            if ( !isAdded() )
                return;
            dialog.dismiss();
            // A null file only closes the dialog, without calling back.
            if ( result!=null && callback!=null )
                callback.onDownloaded(result);
        }

        @Override
        public void onError(Exception e) {
            if ( !isAdded() )
                return;
            dialog.dismiss();
            Logger.error(TAG, "Failed to download file.", e);
            Toast.makeText(getActivity(), "An error has occurred", Toast.LENGTH_SHORT).show();
        }
    };

    private interface DownloadCallback {
        void onDownloaded(File file);
    }

    private void downloadFile(FileMetadata metadata, DownloadCallback callback) {
        // Non-cancelable spinner showing the file name; DownloadFileListener dismisses it on
        // success or error.
        final ProgressDialog dialog = new ProgressDialog(this.getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.title_downloading_from_dropbox);
        dialog.setMessage(metadata.getName());
        dialog.show();
        FileDownloadTask downloadTask = new FileDownloadTask(getActivity(), dbxClient, new DownloadFileListener(dialog, callback));
        downloadTask.execute( metadata );
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When shown, the header row takes position 0; getItemAtPosition on the parent accounts
        // for it, so position maps to the right entry.
        if ( view.equals(headerView) ) {
            goToParentFolder();
        } else {
            final Metadata metadata = (Metadata) parent.getItemAtPosition(position);
            if (metadata instanceof FolderMetadata) {
                openFolder(metadata.getPathLower());
            } else {
                // mime_type is non-null here, because filterSupportedFiles already removed every
                // file whose extension has no MIME type.
                String ext = metadata.getName().substring(metadata.getName().lastIndexOf(".") + 1);
                String mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                // Photos are downloaded to a local File that showPhotoViewer opens; audio and
                // video are streamed from a temporary link instead.
                if ( MimeTypes.firstMatch(mime_type, PhotoViewerFragment.SUPPORTED_TYPES)!=null ) {
                    downloadFile((FileMetadata)metadata, new DownloadCallback() {
                        @Override
                        public void onDownloaded(File result) {
                            showPhotoViewer(result);
                        }
                    });
                } else if ( mime_type.startsWith("video/") || mime_type.startsWith("audio/") ) {
                    // The temporary link is fetched off the main thread. On DbxException it
                    // returns null and an error message is shown.
                    new AsyncTask<Void, Void, String>() {
                        private ProgressDialog dialog;
                        @Override
                        protected void onPreExecute() {
                            dialog = new ProgressDialog(getActivity());
                            dialog.setMessage(metadata.getName());
                            dialog.setIndeterminate(true);
                            dialog.setProgressNumberFormat(null);
                            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            dialog.setCancelable(false);
                            dialog.show();
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            // If the fragment was detached while the link was being fetched,
                            // nothing is shown.
                            if ( !isAdded() )
                                return;
                            dialog.dismiss();
                            if ( s!=null )
                                playDropboxVideo(s, (FileMetadata)metadata);
                            else
                                showToast("An error has occurred");
                        }

                        @Override
                        protected String doInBackground(Void... params) {
                            try {
                                return dbxClient.files().getTemporaryLink(metadata.getPathLower()).getLink();
                            } catch (DbxException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }.execute();
                } else
                    showToast("Not support this file type.");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Refresh re-lists currentPath through the same flow as opening a folder.
        if ( itemId == R.id.menu_dropbox_logout ) {
            logout();
            return true;
        }
        if ( itemId == R.id.menu_dropbox_refresh ) {
            openFolder( currentPath );
            return true;
        }
        return false;
    }

    private void updateViews() {
        if (dbxClient != null) {
            dropboxIcon.setVisibility(View.INVISIBLE);
            loginButton.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
        } else {
            dropboxIcon.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume. This is how a token from a finished OAuth login is picked up, and
        // how the folder listing is reloaded after returning to this screen.
        super.onResume();
        restoreSession();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The standby image is started only when a target device was passed in the arguments.
        if ( deviceInfo!=null )
            StreamingStandby.startStandbyImage(getActivity());
    }

    public void initClient(String accessToken) {
        // The client is built once; later tokens are ignored until logout sets dbxClient back to
        // null. The package name serves as the client identifier in the request config.
        if (dbxClient == null) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder( getActivity().getPackageName() ).build();
            dbxClient = new DbxClientV2(requestConfig, accessToken);
            updateViews();
            setLoggedIn(dbxClient != null);
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Layout passes can arrive before the view is set up or after the fragment is
            // detached.
            if ( listView==null || getActivity()==null )
                return;
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)listView.getLayoutParams();
            // When the action bar overlays the content, the list gets top and bottom margins equal
            // to the bar height, or 0 while the bar is hidden. With a 56 px bar, topMargin becomes
            // 56.
            if ( getActivity().getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY) ) {
                int h = getActivity().getActionBar().getHeight();
                if ( !getActivity().getActionBar().isShowing() || h==0 )
                    h = 0;
                // Layout params are set only when the margin changes, because setLayoutParams
                // triggers another layout pass and so another call of this listener.
                if ( h!=mlp.topMargin ) {
                    mlp.topMargin = h;
                    mlp.bottomMargin = h;
                    listView.setLayoutParams( mlp );
                }
            }
        }
    };

    private void restoreSession() {
        // A saved token wins; otherwise a token from a just-finished OAuth flow is saved and used.
        // With neither, nothing connects and the login button stays visible.
        String accessToken = getSavedAccessToken();
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                saveAccessToken(accessToken);
                connect(accessToken);
            }
        } else {
            connect(accessToken);
        }
    }

    private String getAppKey() {
        try {
            // Reads the dropbox_app_key meta-data from the host activity's manifest entry; returns
            // null when the entry or the key is missing.
            ActivityInfo ai = getActivity().getPackageManager().getActivityInfo(
                    getActivity().getComponentName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            Bundle bundle = ai.metaData;
            if ( bundle!=null )
                return bundle.getString("dropbox_app_key");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String getSavedAccessToken() {
        SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String accessToken = prefs.getString( DROPBOX_V2_ACCESS_KEY,null);
        if ( accessToken!=null )
            return accessToken;
        return null;
    }

    private String parentPath() {
        // Cuts at the last slash: "/photos/2020" gives "/photos", and "/photos" gives "", the
        // root. It is only called when currentPath is non-empty, and such paths come from
        // getPathLower or an earlier cut, so a slash is present.
        return currentPath.substring(0, currentPath.lastIndexOf("/"));
    }

    private void connect(String accessToken) {
        initClient(accessToken);
        loadFolderContents();
    }

    /**
     * Hands the entries to resultHandler instead of touching the list directly, so ResultHandler
     * does all list updates.
     */
    private class LoadContentCallback implements FolderListTask.Callback {
        private ProgressDialog dialog;

        LoadContentCallback( ProgressDialog dialog ) {
            this.dialog = dialog;
        }

        @Override
        public void onSuccess(ListFolderResult result) {
            if ( !isAdded() )
                return;
            dialog.dismiss();
            Message msg = resultHandler.obtainMessage(5566);
            msg.obj = result.getEntries();
            resultHandler.sendMessage(msg);
        }

        @Override
        public void onError(Exception e) {
            if ( !isAdded() )
                return;
            dialog.dismiss();
            Log.e(TAG, "Failed to list folder.", e);
            Toast.makeText(getActivity(), "An error has occurred", Toast.LENGTH_SHORT).show();
        }
    };

    private void loadFolderContents() {
        // Lists currentPath, where "" is the Dropbox root; the spinner blocks interaction until
        // LoadContentCallback dismisses it.
        final ProgressDialog dialog = new ProgressDialog(this.getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage("Loading");
        dialog.show();
        FolderListTask listTask = new FolderListTask(dbxClient, new LoadContentCallback(dialog));
        listTask.execute( currentPath );
    }

    private void startLogin() {
        // Starts the Dropbox OAuth flow; its token is collected in restoreSession on the next
        // onResume.
        Auth.startOAuth2Authentication(getActivity(), getAppKey());
    }

    private void logout() {
        // Dropping the client lets initClient build a new one at the next login, and currentPath
        // returns to the root.
        dbxClient = null;
        currentPath = "";
        // Clears the whole "prefs" file, not only the saved token.
        clearPreferences();
        setLoggedIn(false);
    }

    private void setLoggedIn( boolean loggedIn ) {
        // listVisible feeds onCreateOptionsMenu, so the menu is rebuilt right after.
        listVisible = loggedIn;
        if (loggedIn) {
            dropboxIcon.setVisibility(View.INVISIBLE);
            loginButton.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
        } else {
            dropboxIcon.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        }
        getActivity().invalidateOptionsMenu();
    }

    private void clearPreferences() {
        SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }

    private void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    private void openFolder(String path) {
        // currentPath changes before loading, so ResultHandler's header check and a later refresh
        // use the new folder even if the listing fails.
        currentPath = path;
        loadFolderContents();
    }

    protected void playDropboxVideo( String video_url, FileMetadata metadata) {
        // Builds the bundle for the mirror-window player. The temporary link goes in as media_url
        // and again as a one-item playlist serialized by PlaylistJson with index 0. Autoplay is
        // on, the duration is -1 and the position is 0.
        Bundle b = new Bundle();
        Bundle web_item = new Bundle();
        web_item.putString("com.teltetix.MediaPlayerWindow.title", metadata.getName());
        web_item.putString("com.teltetix.remote.webUrl", "");
        web_item.putString("com.teltetix.MediaPlayerWindow.sid", "");
        web_item.putString("com.teltetix.MediaPlayerWindow.thumbnail", "");
        b.putParcelable("com.teltetix.iezvu.urldivertinfoclass.web_video_bundle_item_key", web_item);
        b.putLong("total_duration", -1);
        b.putLong("current_time", 0);
        b.putLong("content_length", metadata.getSize());
        b.putString("media_url", video_url);
        MediaItem mi = new WebSingleMediaItem(metadata.getName(), video_url,"","","");
        List<MediaItem> l = new ArrayList<MediaItem>() {{add(mi);}};
        b.putString("com.teltetix.iezvu.urldivertinfoclass.playlist_bundle_item_key", PlaylistJson.toJson(l, 0));
        b.putBoolean("autoplay", true);
        b.putBoolean("show_open_file_menu_item", false);
        b.putString("subtitle_path", "");
        // Passes the fragment arguments and R.raw.start_dropbox to StandByImageHelper to choose
        // the starting image.
        b.putInt("starting_image_res_id", StandByImageHelper.getStandByImageResId( getArguments(), R.raw.start_dropbox ));
        b.putParcelable("com.teltetix.remote.MediaPlayerWindow.device_info", deviceInfo);
        // The activity is registered with the manager before the window is started.
        MediaPlayerManager.getInstance().setActivity(getActivity());
        MediaPlayerManager.getInstance().startMirrorWindow(getActivity(), b, 0);
    }

    protected void showPhotoViewer(File image_file) {
        // Streaming is stopped before the viewer opens. The viewer gets a copy of this fragment's
        // arguments plus the device info and a file Uri for the download.
        MediaPlayerManager.getInstance().stopStreaming(getActivity());
        Fragment viewer = new PhotoViewerFragment();
        Bundle b = new Bundle( getArguments() );
        b.putParcelable("com.teltetix.WifiDisplayFragment.device_info", deviceInfo );
        b.putParcelable("content_uri", Uri.fromFile( image_file ) );
        b.putBoolean("show_open_file_menu_item", false);
        viewer.setArguments( b );
        FragmentTransaction t = getFragmentManager().beginTransaction();
        // add rather than replace keeps this fragment and its list under the viewer, and the
        // back-stack entry lets Back remove the viewer.
        t.add(R.id.fragment_content,viewer);
        t.addToBackStack(null);
        t.commit();
        // Setting the flag and refreshing the menu hide the list menu; onBackPressed clears the
        // flag when leaving the viewer.
        inPhotoViewer = true;
        getActivity().invalidateOptionsMenu();
    }
}
