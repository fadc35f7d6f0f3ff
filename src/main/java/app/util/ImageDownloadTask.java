package app.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Downloads an image into the app's cache folder (cacheDir/folder) and records the file's path in the
 * preferences prefsName under key, where the screens that show it read it. A URL downloaded in this run is
 * cached: it is not fetched again while its file is there.
 */
public class ImageDownloadTask extends AsyncTask<Void, Void, File> {

    private static final Map<String, File> downloaded = new HashMap<>();
    private static final Set<String> downloading = new HashSet<>();

    private final Context context;
    private final String folder;
    private final String prefsName;
    private final String key;
    private final String url;
    private int timeout = 15000;

    public ImageDownloadTask(Context context, String folder, String prefsName, String key, URL url) {
        this(context, folder, prefsName, key, url.toString());
    }

    public ImageDownloadTask(Context context, String folder, String prefsName, String key, String url) {
        this.context = context.getApplicationContext();
        this.folder = folder;
        this.prefsName = prefsName;
        this.key = key;
        this.url = url;
    }

    public void setTimeout(int millis) {
        this.timeout = millis;
    }

    public static synchronized boolean isCached(String url) {
        File file = downloaded.get(url);
        return file != null && file.exists();
    }

    public static boolean isCached(URL url) {
        return isCached(url.toString());
    }

    public static boolean isDownloaded(String url) {
        return isCached(url);
    }

    public static synchronized boolean isDownloading(String url) {
        return downloading.contains(url);
    }

    @Override
    protected void onPreExecute() {
        synchronized (ImageDownloadTask.class) {
            downloading.add(url);
        }
    }

    @Override
    protected File doInBackground(Void... voids) {
        File dir = new File(context.getCacheDir(), folder);
        File file = new File(dir, Integer.toHexString(url.hashCode()) + "_" + System.currentTimeMillis());
        HttpURLConnection connection = null;
        try {
            dir.mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } finally {
                connection.disconnect();
            }
            return file;
        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            if (connection != null) connection.disconnect();
            file.delete();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        synchronized (ImageDownloadTask.class) {
            downloading.remove(url);
            if (file != null) downloaded.put(url, file);
        }
        if (file != null) {
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, file.getAbsolutePath()).apply();
        }
    }
}
