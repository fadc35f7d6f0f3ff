/*
 * Shows a two-column grid of folders that hold videos, found by querying the MediaStore, and lets
 * the user open a folder and play a video from it. Subclasses supply the folder filter and the
 * primary and secondary path patterns. MediaLoadTask starts two asynchronous queries. Both results
 * fold folder paths into one shared list that backs the adapter, which onPostExecute installs, and
 * each completed query refreshes the grid. Opening a folder swaps in an adapter for its files and
 * remembers the clicked position; the back key restores the folder adapter and that position.
 */
package com.teltetix.iezvu.video;

import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;

import app.util2.ImageLoaderHolder;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public abstract class BaseVideoFragment extends Fragment implements BackPressHandler {

	/**
	 * Lists the files of an opened folder. The primary patterns are queried with video MIME types
	 * and the secondary patterns with a null MIME type, and each pattern becomes one LIKE
	 * argument.
	 */
	protected abstract FileFilter getFileFilter();
    protected abstract String[] getSecondaryPatterns();
    protected abstract String[] getPrimaryPatterns();

	private GridView gridView = null;
	/**
	 * Holds the folder-list adapter once loading has finished. onBackPressed compares the grid's
	 * adapter against it to tell whether a folder is open.
	 */
	private FileAdapter fileAdapter = null;
    private ProgressBar progressBar = null;
    /**
     * Holds the grid position of the last folder opened, which is restored when the user goes
     * back.
     */
    private int savedPosition = 0;
	
	private class FileAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private ArrayList<File> files = null;
		
		public FileAdapter(ArrayList<File> files) {
			super();
			// The list is kept by reference, so items that MediaLoadTask adds later appear once
			// the adapter is notified.
			this.files = files;
		}
		@Override
		public File getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return files.size();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The inflater is fetched once, from the first parent grid, and then reused.
			if (inflater == null)
				inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Recycled views are reused, and a layout is inflated only when there is none to
			// recycle.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.video_grid, null);

			}
			File file = getItem(position);
			// A folder gets a folder icon. A file hides the second image, shows a placeholder
			// icon, and then has its thumbnail loaded from the file URI.
			if (file.isDirectory()) {
				ImageView iv = (ImageView) convertView.findViewById(R.id.imageView1);
				iv.setImageResource(R.drawable.ic_videogrid_folder);
			} else {
                convertView.findViewById(R.id.imageView2).setVisibility(View.GONE);
                ImageView iv = (ImageView) convertView.findViewById(R.id.imageView1);
                iv.setImageResource(R.drawable.ic_videogrid_video);

                String thisUri = Uri.decode(Uri.fromFile(file).toString());
                ImageLoaderHolder.getImageLoader(getActivity()).displayImage(thisUri, iv);
            }
			TextView tv = (TextView) convertView.findViewById(R.id.textView1);
			tv.setText(getItem(position).getName());
			return convertView;
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back is handled only when the grid shows something other than the folder list, that is,
		// an opened folder. Returning false lets the host handle the key.
		if (fileAdapter != null && gridView != null && !fileAdapter.equals(gridView.getAdapter())) {
			gridView.setAdapter(fileAdapter);
            gridView.setSelection(savedPosition);
			return true;
		}
		return false;
	}
	
	/**
	 * listFiles returns null when the path is not a readable directory, and the grid is then left
	 * unchanged. Entries are sorted by path and subfolders are dropped. The new adapter is kept
	 * only in the grid, so the field still holds the folder list that back restores.
	 */
	private void loadDirectory(File directory) {
		File[] list = directory.listFiles(getFileFilter());
		if (list == null)
			return;
		Arrays.sort(list);
		ArrayList<File> files = new ArrayList<File>();
		for (File file : Arrays.asList(list)) {
			if (file.isFile())
				files.add(file);
		}
		FileAdapter fileAdapter = new FileAdapter(files);
		gridView.setAdapter(fileAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // progressBar was set in onCreateView, which runs before this method. The thread-pool
        // executor lets the task run alongside other AsyncTasks instead of waiting behind them.
        progressBar.setVisibility(View.VISIBLE);
        new MediaLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final int maxMemory = (int)(Runtime.getRuntime().maxMemory()/1024);
		final int cacheSize = maxMemory / 12;
		LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layoutView = inflater.inflate(R.layout.video_select_page, null);
        progressBar = (ProgressBar) layoutView.findViewById(R.id.progressbar);
		gridView = (GridView) layoutView.findViewById(R.id.primary_grid);
		// The grid shows two columns.
		gridView.setNumColumns(2);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Adapter adapter = parent.getAdapter();			
				File file = (File) adapter.getItem(position);
				if (file.isDirectory()) {
                    savedPosition = position;
					loadDirectory(file);
				} else {
					Intent intent = new Intent();
					ArrayList<String> playlist = new ArrayList<String>();
					// The playlist starts at the clicked item and wraps around. With 4 items and
					// position 2 the order is 2, 3, 0, 1. Each entry is the File's path string.
					for (int i = 0; i < adapter.getCount(); i++)
						playlist.add(adapter.getItem((position + i) % adapter.getCount()).toString());
					intent.setData(Uri.fromFile(file));
					intent.putStringArrayListExtra("com.teltetix.iezvu.urldivertinfoclass.playlist_bundle_item_key", playlist);
					((VideoSelectActivity)getActivity()).playVideo(intent);
				}				
			}
		});

		return layoutView;
	}

    /**
     * The list and adapter are built when the task is created. doInBackground only starts the
     * queries, and onQueryComplete fills the same list later on the main thread.
     */
    private class MediaLoadTask extends AsyncTask<Void, Void, FileAdapter> {
        private ArrayList<File> files = new ArrayList<File>();;
        private FileAdapter fileAdapter = new FileAdapter(files);
        private AsyncQueryHandler queryHandler;

        private final String[] projection = {MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE};
        private final String[] primaryPatterns = BaseVideoFragment.this.getPrimaryPatterns();
        private final String[] secondaryPatterns = BaseVideoFragment.this.getSecondaryPatterns();
        private final Uri filesUri = MediaStore.Files.getContentUri("external");

        /**
         * Builds one "_data like ?" term per pattern, joined with OR. For example, 3 patterns give
         * "_data like ? OR _data like ? OR _data like ?".
         */
        private String buildWhereClause(String[] patterns) {
            StringBuilder sb = new StringBuilder();
            sb.append(MediaStore.Files.FileColumns.DATA + " like ?");
            int i = 1;
            while (i < patterns.length) {
                sb.append(" OR " + MediaStore.Files.FileColumns.DATA + " like ?");
                i++;
            }
            return sb.toString();
        }

        @Override
        protected FileAdapter doInBackground(Void... params) {
            // A fragment that is no longer attached gets no queries, and onPostExecute makes the
            // same check again.
            if (!isAdded()) {
                return null;
            }

            // The primary query matches MIME types that start with "video". The secondary query
            // matches rows whose MIME type is null.
            String primarySelection = "(" + MediaStore.Files.FileColumns.MIME_TYPE + " like 'video%') AND ( "
                    + buildWhereClause(primaryPatterns) + " )";
            String secondarySelection = "(" + MediaStore.Files.FileColumns.MIME_TYPE + " IS NULL ) AND ( "
                    + buildWhereClause(secondaryPatterns) + " )";

            long time1 = System.currentTimeMillis();

            ArrayList<String> selectionArgsList = new ArrayList<String>(Arrays.asList(primaryPatterns));
            selectionArgsList.addAll(Arrays.asList(secondaryPatterns));

            // Both calls return at once with token 0 and no cookie. The results come newest first
            // by DATE_ADDED, and each pattern array fills its own query's placeholders one for
            // one. The returned adapter is therefore still empty when it is handed over.
            queryHandler.startQuery(0, null, filesUri, projection, primarySelection, primaryPatterns, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
            queryHandler.startQuery(0, null, filesUri, projection, secondarySelection, secondaryPatterns, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");

            return fileAdapter;
        }

        @Override
        protected void onPreExecute() {
            // The handler is created on the main thread here, so onQueryComplete runs on that
            // thread and can update the grid.
            queryHandler = new AsyncQueryHandler(BaseVideoFragment.this.getActivity().getContentResolver()) {

                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                    // Collects the distinct folder paths of this one query's rows.
                    ArrayList<String> folderStrings = new ArrayList<String>();
                    if (cursor != null) {
                        int pathIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                        // The loop visits num rows and moves forward after each row except the
                        // last.
                        cursor.moveToFirst();

                        int num = cursor.getCount();
                        for (int i = 0; i <num; i++) {
                            String dataString = cursor.getString(pathIndex);

                            String[] pathParts = dataString.split("/");

                            boolean isInvisibleDir = false;

                            // A row is skipped if any path segment, including the file name,
                            // starts with ".", as in "/storage/emulated/0/.thumbs/a.mp4".
                            for (int partIndex = 0; partIndex <pathParts.length; partIndex++) {
                                String partFolderName = pathParts[partIndex];
                                if (partFolderName.startsWith(".")) {
                                    isInvisibleDir = true;
                                    break;
                                }
                            }

                            if (! isInvisibleDir) {
                                String fileName = pathParts[pathParts.length - 1];
                                // Removes the file name and its slash, so "/sdcard/Movies/a.mp4"
                                // becomes "/sdcard/Movies".
                                String folderString = dataString.substring(0, dataString.length() - (fileName.length() + 1));

                                if (!folderStrings.contains(folderString)) {
                                    folderStrings.add(folderString);
                                }
                            }
                            if (!cursor.isLast())
                                cursor.moveToNext();
                        }
                        cursor.close();
                    }

                    // Folders are ordered by their last segment, compared case-sensitively with
                    // the slash included, so "/b/Zoo" comes before "/a/apple". Equal names keep
                    // their query order because the sort is stable.
                    Collections.sort(folderStrings, new Comparator<String>() {

                        @Override
                        public int compare(String lhs, String rhs) {
                            lhs=lhs.substring(lhs.lastIndexOf("/"));
                            rhs=rhs.substring(rhs.lastIndexOf("/"));
                            return lhs.compareTo(rhs);
                        };

                    });

                    // File.equals compares paths, so a folder already added by the other query is
                    // skipped. The second query's folders are appended after the first's.
                    for (String folderString : folderStrings) {
                        File folder = new File(folderString);
                        if (!files.contains(folder)) {
                            files.add(new File(folderString));
                        }
                    }

                    // Keeps the scroll position when the adapter is invalidated.
                    int firstItemIndex = gridView.getFirstVisiblePosition();
                    MediaLoadTask.this.fileAdapter.notifyDataSetInvalidated(); // the task's adapter: a query may end before onPostExecute hands it to the fragment
                    gridView.setSelection(firstItemIndex);
                }
            };
        }

        @Override
        protected void onPostExecute(FileAdapter fileAdapter) {
            if (!isAdded()) {
                return;
            }
            // This becomes the folder-list adapter that onBackPressed restores, and the progress
            // bar is then hidden.
            BaseVideoFragment.this.fileAdapter = fileAdapter;
            gridView.setAdapter(BaseVideoFragment.this.fileAdapter);
            progressBar.setVisibility(View.INVISIBLE);
        }

    }
}
