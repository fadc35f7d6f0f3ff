/*
 * Posts a JSON body over HTTP on a background thread and returns the first line of the reply.
 * Subclasses supply the endpoint, payload, context and a title. send asks for the endpoint first
 * and gives up with null if there is none. It then builds the request from the payload and records
 * the endpoint, request and response in the debug history under the title. Any exception is logged
 * and leaves the result as it stood.
 */
package com.teltetix.iezvu.notification;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.teltetix.ezdisplay.helper.NotificationHelper;
import com.teltetix.iezvu.debug.DebugInfo;
import app.common.DebugHistory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public abstract class AbstractJsonSender extends AsyncTask<Void, Void, Object> {
	private static final String TAG = "a";

	@Override
	protected Object doInBackground(Void... params) {
		return send(params);
	}
	
	protected abstract URI getEndpoint();
	protected abstract JSONObject getPayload();
	protected abstract Context getContext();
	protected abstract String getTitle();
	
	/**
	 * Runs on the AsyncTask worker thread; its return value is what onPostExecute receives in
	 * subclasses.
	 */
	protected Object send(Void... params) {
		Object obj = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost();
            URI uri = getEndpoint();
            // A null endpoint ends the task before any logging or network work, so onPostExecute
            // gets null.
            if(uri == null) return null;
            DebugInfo debuginfo1 = new DebugInfo(getTitle()+" endpoint" ,getEndpoint().toString());
            DebugHistory.saveAndShow(getContext(), debuginfo1, NotificationHelper.NotificationId.NOTIFICATION_TOKEN_INFO);
			httppost.setURI(uri);
			// If the subclass returns a null payload, toString throws here; the catch below turns
			// that into a null result with nothing sent.
			String payload = getPayload().toString();
			DebugInfo debuginfo = new DebugInfo(getTitle()+" http request Log For QA" ,"[Endpoint] "+getEndpoint().toString()+" ,[Json] "+payload);
            DebugHistory.saveAndShow(getContext(), debuginfo, NotificationHelper.NotificationId.NOTIFICATION_TOKEN_INFO);
			httppost.setHeader("Accept","application/json");
			httppost.setHeader("Content-type","application/json");
			httppost.setEntity(new StringEntity(payload));			
			try {
				HttpResponse httpresponse = httpclient.execute(httppost);
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpresponse.getEntity().getContent()));
				try {
					// Only the first line of the body is kept, so a multi-line reply is cut to its
					// first line; an empty body gives null.
					obj = reader.readLine();
				} finally {
					reader.close();
				}
			} finally {
				// Runs whether execute or the read succeeded or threw, so the client's connections
				// are released in every case.
				httpclient.getConnectionManager().shutdown();
			}
            DebugInfo debuginfo2 = new DebugInfo(getTitle() + " response from API Log For QA" ,"[Endpoint] "+getEndpoint().toString()+" ,[send response] : "+obj);
            DebugHistory.saveAndShow(getContext(), debuginfo2, NotificationHelper.NotificationId.NOTIFICATION_TOKEN_INFO);
		} catch (Exception e) {
			// Exceptions from logging or the network all land here; obj is still null unless the
			// reply line had already been read.
			Log.e(TAG, "Exception in AbsJsonSender " + e.toString());
		}		
		return obj;
	}
}
