/*
 * Keeps a disk cache of remote files fetched through the Dropbox API, stored under the app's cache
 * directory. getFile returns an already cached file, or starts a background thread that writes the
 * file and reports progress, completion or errors to a DownloadListener on the main thread. The
 * downloading set is shared between the calling thread and the worker threads, and each access to
 * it locks on the set itself. prepareDirs passes both cache directories to FileUtils.
 */
package com.teltetix.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.ezdisplay.utils.FileUtils;
import app.util.Logger;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;

public class DropboxCacheManager {

	private HashSet<Entry> queued = new HashSet<Entry>();
	/**
	 * Holds entries whose download is in progress. An entry is removed on success or on either
	 * caught failure, so a later getFile call can retry it.
	 */
	private HashSet<Entry> downloading = new HashSet<Entry>();
	
	private static DropboxCacheManager instance = null;

	/**
	 * Creates the single shared instance lazily, on the first call.
	 */
	public static DropboxCacheManager getInstance() {
		if (instance == null) {
			instance = new DropboxCacheManager();
		}
		return instance;
	}
	
	private DropboxCacheManager(){}
	 
	/**
	 * Creates the directory when it is absent; the result of mkdir is not checked.
	 */
	private File getThumbnailDir(Context context) {
		File dir = new File(context.getCacheDir(),
				"com.teltetix.dropbox.thumbnail");
		if (!dir.exists())
			dir.mkdir();
		return dir;
	}
	
	private File getFileDir(Context context) {
		File dir = new File(context.getCacheDir(),
				"com.teltetix.dropbox.file");
		if (!dir.exists())
			dir.mkdir();
		return dir;
	}

	public void prepareDirs(Context context) {
		FileUtils.prepareDirectory(getThumbnailDir(context));
		FileUtils.prepareDirectory(getFileDir(context));
	}
	
	// Returns the cached file, or null while the file is being downloaded (a download is started if needed).
	public File getFile(Context context, final DropboxAPI<AndroidAuthSession> api, final Entry entry, final DownloadListener listener) {
		File file;
		synchronized(downloading) {
			if (downloading.contains(entry))
				return null;
			// The cache name joins entry.j and entry.a() with an underscore. Any existing file
			// with that name is treated as a complete cached copy.
			file = new File(getFileDir(context), entry.j+"_"+entry.a());
			if (!file.exists()) {
				// startDownload runs while the downloading lock is held, so the entry is marked
				// before another caller can check it. The method returns null, and the caller
				// waits for the listener.
				startDownload(api, entry, listener, file);
				file = null;
			} else {
				Logger.log("CacheManager", "File exists:"+file.getPath());
			}
		}
		return file;
	}

	
	private synchronized void startDownload(final DropboxAPI<AndroidAuthSession> api, final Entry entry, final DownloadListener listener, final File file) {
		downloading.add(entry);
		Thread thread = new Thread(new Runnable() {
			
			// Built on the main looper, so every listener callback runs on the main thread rather
			// than on this worker.
			private Handler handler = new Handler(Looper.getMainLooper());
			
			@Override
			public void run() {
				Logger.log("CacheManager", "start download file to "+file.getPath());
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
					// Blocks until the transfer ends, writing into fos. Progress arrives on this
					// worker thread and is reposted to the handler.
					api.getFile(entry.f, entry.j, fos, new ProgressListener() {
						
						@Override
						public void onProgress(final long downloaded, final long total) {
							Logger.log("CacheManager", "progress:"+downloaded+"/"+total);
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									listener.onProgress(downloaded, total);
								}
							});
						}
					});
					// The entry is removed before onDownloaded is posted, so a listener that calls
					// getFile again gets the finished file instead of null.
					synchronized(downloading) {
						downloading.remove(entry);
					}
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onDownloaded(entry, file);
						}
					});
				} catch (FileNotFoundException e) {
					synchronized(downloading) {
						downloading.remove(entry);
					}
					e.printStackTrace();
					// Wrapping the exception gives the listener one error type for both failure
					// paths.
					final DropboxException error = new DropboxIOException(e);
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(entry, error);
						}
					});
				} catch (final DropboxException ex) {
					// Deletes the partial file, because getFile would otherwise treat its
					// existence as a cached copy.
					if (file.exists()) {
						file.delete();
					}
					synchronized(downloading) {
						downloading.remove(entry);
					}
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(entry, ex);
						}
					});
				} finally {
					// The stream is closed here on the success path and on both failure paths.
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		thread.start();
	}
	
	public interface DownloadListener {
		public void onProgress(long bytesDownloaded, long bytesTotal);
		public void onDownloaded(Entry entry, File file);
		public void onError(Entry entry, DropboxException error);
	}

	
}
