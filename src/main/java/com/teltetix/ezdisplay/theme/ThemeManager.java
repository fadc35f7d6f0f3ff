/*
 * Downloads the images named in a theme JSON into the app's cache directory. downloadTheme
 * collects image URLs from fixed sections of the JSON and hands each one to a DownloadTask on a
 * pool of five threads. It then blocks until the pool drains before calling the listener. Each
 * task saves its file under the cache directory at the URL's own path, after a canonical-path
 * check keeps the file inside that directory. The pool is shut down at the end of every
 * downloadTheme call and rebuilt at the start of the next one.
 */
package com.teltetix.ezdisplay.theme;

import android.content.Context;
import android.util.Log;

import com.teltetix.ezdisplay.utils.FileUtils;
import com.teltetix.iezvu.config.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeManager {
    /**
     * Shared by every downloadTheme call, and replaced with a new pool when an earlier call has
     * shut it down.
     */
    ExecutorService executor = Executors.newFixedThreadPool(5);
    public interface DownloadListener {
        void onDownloadsFinished();
    }

    private final Context context;

    public ThemeManager(Context context) {
        this.context = context;
    }

    /**
     * Deletes the apptheme folder under the cache directory and everything in it. Does nothing
     * when that folder is absent.
     */
    public static void clearThemeCache(Context context){
        File themeDirectory = new File(context.getCacheDir(), "apptheme");
        if(themeDirectory.isDirectory()){
            FileUtils.deleteDirectory(themeDirectory);
        }
    }

    // Downloads every image referenced by the theme JSON and blocks until all downloads are done.
    public void downloadTheme(String jsonString, String baseUrl, DownloadListener downloadListener){
        ArrayList<String> downloadList = new ArrayList<>();
        long startTime = System.currentTimeMillis();

        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
            JSONObject main_background = json.getJSONObject("main_background");
            JSONObject main_background_image = main_background.getJSONObject("image");
            // Each URL is baseUrl joined directly to the JSON value with no separator added, so
            // one of the two must supply the slash.
            downloadList.add(baseUrl + main_background_image.getString("landscape"));
            downloadList.add(baseUrl + main_background_image.getString("portrait"));
            JSONObject left_background = json.getJSONObject("left_background");
            JSONObject left_background_image = left_background.getJSONObject("image");
            downloadList.add(baseUrl + left_background_image.getString("default"));
            JSONObject discovery_icon = json.getJSONObject("discovery_icon");
            // The flag chooses which device variant of discovery_icon is read, and every value
            // under that variant is downloaded whatever its key.
            String deviceString = AppConfig.isFacebookLoginEnabled() ? "ezcastpro" : "ezcast";
            JSONObject discovery_icon_device = discovery_icon.getJSONObject(deviceString);
            for(Iterator<?> iterator = discovery_icon_device.keys(); iterator.hasNext();){
                String key = (String)iterator.next();
                String value = baseUrl + discovery_icon_device.getString(key);
                downloadList.add(value);
            }

            // Each app_functions entry must be an object holding an image string; a missing one
            // throws and ends URL collection.
            JSONObject app_functions = json.getJSONObject("app_functions");
            for(Iterator<?> iterator = app_functions.keys(); iterator.hasNext();){
                String appFunctionKey = (String) iterator.next();
                JSONObject appFunction = app_functions.getJSONObject(appFunctionKey);
                String appImageName = appFunction.getString("image");
                downloadList.add(baseUrl + appImageName);
            }

        } catch (JSONException e) {
            // A JSON error stops collection at that point, but URLs already added are still
            // downloaded below.
            e.printStackTrace();
        }

        // An earlier call leaves the pool shut down, and a shut-down pool rejects new tasks, so a
        // fresh pool is made here.
        if(executor.isShutdown()) executor = Executors.newFixedThreadPool(5);
        for(String file : downloadList){
            executor.submit(new DownloadTask(file));
        }

        // shutdown lets queued tasks finish but accepts no new ones. awaitTermination then blocks
        // this thread until every task has ended, so the listener runs only after all downloads
        // have finished or failed.
        executor.shutdown();
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Log.e("ThemeManager", "InterruptedException", e);
        }
        downloadListener.onDownloadsFinished();
        Log.d("ThemeManager", "Total download eclapase time = " + (System.currentTimeMillis()-startTime));
    }

    /**
     * Compares canonical paths, so .. segments and links are resolved first. The trailing
     * separator keeps a sibling such as /data/cache2 from counting as inside /data/cache.
     */
    private static boolean isInsideDirectory(File file, File directory) throws IOException {
        String basePath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    class DownloadTask implements Runnable{
        private final String url;

        DownloadTask(String url){
            this.url = url;
        }

        @Override
        public void run(){
            try {
                long startTime = System.currentTimeMillis();
                URL u = new URL(url);

                // Example: the path /theme/icons/a.png gives dir /theme/icons/ and fileName a.png,
                // saved as cacheDir/theme/icons/a.png.
                String path = u.getPath();
                String dir = path.substring(0, path.lastIndexOf("/")+1);
                String fileName = path.substring(path.lastIndexOf("/")+1, path.length());

                File cacheDirectory = context.getCacheDir();
                File themeDirectory = new File(cacheDirectory + dir);
                // Runs before any network access, so a URL whose path climbs out of the cache
                // directory is dropped without opening a connection.
                if(!isInsideDirectory(new File(themeDirectory, fileName), cacheDirectory)) {
                    throw new IOException("Theme file path outside cache directory: " + url);
                }
                InputStream is = u.openStream();
                OutputStream os = null;
                try {
                    if(!themeDirectory.exists()) themeDirectory.mkdirs();
                    os = new FileOutputStream(themeDirectory + "/" + fileName);
                    // Each task uses a 2 MB buffer, so five pool threads can hold up to 10 MB at
                    // once.
                    byte[] b = new byte[2048 * 1024];
                    int length;
                    // read returns -1 only at end of stream, so a zero-length read writes nothing
                    // and the loop continues.
                    while ((length = is.read(b, 0, b.length)) >= 0) {
                        os.write(b, 0, length);
                    }
                } finally {
                    // The nested finally closes the input stream even if closing the output stream
                    // throws.
                    try {
                        if (os != null) os.close();
                    } finally {
                        is.close();
                    }
                }

                long endTime = System.currentTimeMillis();
                Log.d("ThemeManager", url + " download eclapase time = " + (endTime-startTime));

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
