/*
 * Submits a web page to a channel service as a new movie entry and reports the outcome through a
 * callback. add starts a background thread. For YouTube watch links, that thread first downloads
 * the page and scrapes its og:image and duration meta tags into fields. It then builds a query URL
 * from the token, the bundle values and those fields, and issues a GET. The JSON reply is mapped
 * to an AddResult, and network or parse failures become UNKNOWN. The callback runs on that
 * background thread, so callers that touch the UI must switch threads themselves.
 */
package com.teltetix.iezvu.url.event.ezchannel;

import android.content.Context;
import android.os.Bundle;

import app.common.EzCastUrls;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class EZChannelAdd {
    private final Context context;
    /**
     * fetchPageMetadata fills these on the worker thread and buildRequestUrl reads them right
     * after; they stay empty when the link is not a YouTube page or the tags are absent.
     */
    private String imageUrl = "", duration = "";
    /**
     * Read when the request finishes; a null callback means the result is dropped.
     */
    private ResultCallback callback;

    public enum AddResult {
        SUCCESS,
        NO_TOKEN,
        NO_URL,
        URL_NOT_FOUND,
        UNKNOWN
    }

    public interface ResultCallback {
        void onResult(AddResult result);
    }

    public EZChannelAdd(Context context) {
        this.context = context;
    }

    private void performRequest(final String token, final Bundle bundle) {
        new Thread() {
            @Override
            public void run() {
                HttpResponse response;
                // Stays UNKNOWN when the request or the read throws, because both catch blocks
                // swallow the error and the callback still fires.
                AddResult result = AddResult.UNKNOWN;
                // Must run before buildRequestUrl, which reads the imageUrl and duration fields
                // this call sets.
                fetchPageMetadata(bundle.getString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.url"));
                DefaultHttpClient httpclient = new DefaultHttpClient();
                try {
                    response = httpclient.execute(new HttpGet(buildRequestUrl(token, bundle)));
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(content));
                    String line;
                    StringBuilder builder = new StringBuilder();
                    // Lines are joined without separators, which the JSON parser does not need.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    result = parseResult(builder.toString());
                } catch (ClientProtocolException e) {
                } catch (Exception e) {
                } finally {
                    // Releases the client's connections whether or not the request succeeded.
                    httpclient.getConnectionManager().shutdown();
                }
                if(callback != null) {
                    callback.onResult(result);
                }
            }
        }.start();
    }

    private String buildRequestUrl(String token, Bundle bundle) {
        // The initial capacity of 1 only sizes the list, which grows as pairs are added.
        final List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
        pairs.add(new BasicNameValuePair("token", token));
        pairs.add(new BasicNameValuePair("url", bundle.getString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.url")));
        pairs.add(new BasicNameValuePair("name", bundle.getString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.name")));
        // Empty scraped values are left out of the query entirely.
        if (!imageUrl.isEmpty()) {
            pairs.add(new BasicNameValuePair("image", imageUrl));
        }
        if (!duration.isEmpty()) {
            pairs.add(new BasicNameValuePair("duration", duration));
        }
        pairs.add(new BasicNameValuePair("source_type", bundle.getString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.type")));
        pairs.add(new BasicNameValuePair("source_from", bundle.getString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.from")));

        // The bundle's image is appended in addition to any scraped og:image, so the query can
        // carry two image pairs.
        if(bundle.getString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.image") != null && !bundle.getString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.image").isEmpty()) {
            pairs.add(new BasicNameValuePair("image", bundle.getString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.image")));
        }

        // Values are percent-encoded as UTF-8 and joined with ampersands.
        final String query = URLEncodedUtils.format(pairs, "utf-8");
        return EzCastUrls.getChannelUrl(context) + "/ez/channel/movie/create?" + query;
    }

    private String formatDuration(String duration) {
        if (duration.isEmpty()) {
            return "";
        }

        // Expects a YouTube-style ISO 8601 duration: "PT4M13S" becomes "4M13", with M at index 1,
        // so minutes is 4 and seconds is 13, giving "00:04:13".
        String formatted = duration.replace("PT", "").replace("S", "");
        int minPosition = formatted.indexOf("M");
        int minutes = 0, seconds = 0, hour = 0;
        // A leading M, as in "M45", leaves only seconds, here 45, with minutes 0.
        if (minPosition == 0) {
            seconds = Integer.parseInt(formatted.replace("M", ""));
        } else {
            String minText = formatted.substring(0, minPosition);
            String secText = formatted.substring(minPosition + 1);
            minutes = Integer.parseInt(minText);
            seconds = Integer.parseInt(secText);
        }
        // Splits total minutes into hours and leftover minutes: 75 minutes gives 75 % 60 = 15 and
        // (75 - 15) / 60 = 1, so "PT75M5S" formats as "01:15:05".
        hour = minutes % 60;
        int hourInt = (minutes - hour) / 60;
        String hourString = String.format("%02d", hourInt);
        String minString = String.format("%02d", hour);
        String secString = String.format("%02d", seconds);
        final StringBuilder sb = new StringBuilder(hourString);
        sb.append(":").append(minString).append(":").append(secString);
        return sb.toString();
    }

    /**
     * Reads "status" and then "error". An exception stops the reading but keeps whatever was
     * already set. So a reply with status true and no error field still counts as SUCCESS, while
     * unparsable text leaves status false and error 0, giving UNKNOWN.
     */
    private AddResult parseResult(String response) {
        Boolean status = false;
        int error = 0;
        try {
            JSONObject result = new JSONObject(response);
            status = result.getBoolean("status");
            error = result.getInt("error");
        } catch (Exception e) {

        }
        if(status) {
            return AddResult.SUCCESS;
        } else {
            // Error 1 maps to URL_NOT_FOUND, -1 to NO_TOKEN and -2 to NO_URL; any other code,
            // including 0, gives UNKNOWN.
            switch(error) {
                case 1:
                    return AddResult.URL_NOT_FOUND;
                case -1:
                    return AddResult.NO_TOKEN;
                case -2:
                    return AddResult.NO_URL;
                default:
                    return AddResult.UNKNOWN;
            }
        }
    }

    private void fetchPageMetadata(final String url) {
        if (url == null) {
            return;
        }
        // Only these three URL forms trigger a page download; any other URL leaves the fields
        // empty.
        if (!url.contains(".youtube.com/watch?v") && !url.contains(".youtube.com/#/watch?") && !url.contains("//youtu.be/")) {
            return;
        }

        DefaultHttpClient httpclient = new DefaultHttpClient();
        String source = "";
        try {
            HttpResponse response = httpclient.execute(new HttpGet(url));
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(content));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            source = builder.toString();
        } catch (ClientProtocolException e) {
        } catch (Exception e) {
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        // If the download failed, source is empty, Jsoup finds no meta tags, and the fields keep
        // their values.
        try {
            org.jsoup.nodes.Document doc = Jsoup.parse(source);
            for(Element meta : doc.select("meta")) {
                String content = meta.attr("property");
                // Tags are matched on the property attribute; when a tag repeats, the last one
                // wins.
                if(content.compareTo("og:image") == 0) {
                    imageUrl = meta.attr("content");
                } else if(content.compareTo("duration") == 0) {
                    duration = formatDuration(meta.attr("content"));
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns at once; the outcome arrives later through the callback, which should be set before
     * this call.
     */
    public void add(final String token, final Bundle bundle) {
        performRequest(token, bundle);
    }


    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }
}
