/*
 * Stand-in for the ad SDK (see AdDownloader). It asks the ad server, over HTTP and off the UI
 * thread, for one ad for its publisher and ad space:
 *   GET http://ads.example/request?pub=<publisherId>&adspace=<adSpaceId>
 * which answers a JSON object {"type": "IMG", "image": "<image URL>", "link": "<landing page URL>"}.
 * The listeners get the ad, or an ErrorCode when the request or the answer fails, on the UI thread.
 * Here the stand-in game server in stubs/server answers for ads.example (reached through the JVM's
 * proxy setting, like every host the app calls).
 */
package com.smaato.SOMA;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SOMADownloader implements AdDownloader {
	private static final String AD_SERVER = "http://ads.example/request";
	private final List<AdListener> listeners = new ArrayList<AdListener>();
	private int publisherId;
	private int adSpaceId;

	public SOMADownloader(Context context) {
	}

	public void setPublisherId(int publisherId) { this.publisherId = publisherId; }

	public void setAdSpaceId(int adSpaceId) { this.adSpaceId = adSpaceId; }

	public void addAdListener(AdListener listener) { listeners.add(listener); }

	public void asyncLoadNewBanner() {
		new LoadTask().execute();
	}

	private class LoadTask extends AsyncTask<Void, Void, Object> {
		/** Gives the banner, or the ErrorCode of what went wrong. */
		protected Object doInBackground(Void... unused) {
			String answer;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(AD_SERVER + "?pub=" + publisherId + "&adspace=" + adSpaceId).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				if (conn.getResponseCode() != 200)
					return ErrorCode.NO_CONNECTION;
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				for (int n; (n = in.read(buf)) != -1; )
					out.write(buf, 0, n);
				in.close();
				answer = out.toString("UTF-8");
			} catch (Exception e) {
				return ErrorCode.NO_CONNECTION;
			}
			try {
				JSONObject ad = new JSONObject(answer);
				return new SOMAReceivedBanner(MediaType.valueOf(ad.getString("type")), new URL(ad.getString("image")), ad.getString("link"));
			} catch (Exception e) {
				return ErrorCode.INVALID_ANSWER;
			}
		}

		protected void onPostExecute(Object result) {
			for (AdListener listener : listeners) {
				if (result instanceof SOMAReceivedBanner)
					listener.onReceiveAd(SOMADownloader.this, (SOMAReceivedBanner) result);
				else
					listener.onFailedToReceiveAd(SOMADownloader.this, (ErrorCode) result);
			}
		}
	}
}
