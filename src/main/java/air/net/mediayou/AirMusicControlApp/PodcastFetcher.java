/*
 * Fetches the podcast list for one id and date on a fresh HandlerThread and publishes the raw
 * reply in AppSettings.nextSyncToken, which the constructor first clears to "". When lastSyncTime
 * is empty it first calls the login endpoint and keeps the returned Set-Cookie value there, then
 * POSTs the query with that cookie. An exception or an "NG^" reply switches to the first backup
 * server, then to the second, each time on a new thread. Once the second backup has also failed,
 * or on any success, r is stored, which after an exception is "".
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app2.AppSettings;

public class PodcastFetcher {

	String tag = "##GetPodcast";
	String loginUrl = "http://primary.podcast.example/podcast/login.php";
	String apiUrl = "http://primary.podcast.example/podcast/api_json.php";
	String podcastId, date;
	/**
	 * Still false during the first retry, so that retry uses the first backup; true afterwards, so
	 * the next failure selects the second backup.
	 */
	boolean useBackup = false;

	/**
	 * The same Runnable is posted on every attempt and reads whichever loginUrl and apiUrl the
	 * previous attempt left.
	 */
	Runnable backgroundTask = new Runnable() {
		public void run() {
			String r = "";
			boolean received = false;

			try {
				// Log in for a session cookie when none is stored.
				if (AppSettings.lastSyncTime.equals("")) {
					URL url = new URL(loginUrl);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.setRequestMethod("GET");
					urlConnection.setUseCaches(false);
					urlConnection.setConnectTimeout(3000);
					urlConnection.setReadTimeout(3000);
					urlConnection.connect();

					DataOutputStream outStream = new DataOutputStream(urlConnection.getOutputStream());
					String postUrl = "prodid=YOUR_PRODUCT_ID&MAC=YOUR_DEVICE_MAC";
					outStream.write(postUrl.getBytes());
					outStream.flush();
					outStream.close();

					// On an OK reply keep the session cookie.
					String respCode = new BufferedReader(new InputStreamReader(urlConnection.getInputStream())).readLine();
					if (respCode.contains("OK")) {
						AppSettings.lastSyncTime = urlConnection.getHeaderField("Set-Cookie");
					}

					urlConnection.disconnect();
				}

				// Request the podcasts with the session cookie.
				URL url = new URL(apiUrl);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.setUseCaches(false);
				urlConnection.setRequestProperty("Cookie", AppSettings.lastSyncTime);
				urlConnection.setConnectTimeout(30000);
				urlConnection.setReadTimeout(30000);
				urlConnection.connect();

				// The query is sent as raw form fields in the request body.
				String responseApi = "op=podcasts&id=" + podcastId + "&date=" + date;
				DataOutputStream outStream = new DataOutputStream(urlConnection.getOutputStream());
				outStream.write(responseApi.getBytes());
				outStream.flush();
				outStream.close();

				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				StringBuilder sb = new StringBuilder();

				// Lines are joined without separators, so the reply's line breaks are dropped.
				while (true) {
					String line = reader.readLine();
					if (line == null) {
						break;
					}
					sb.append(line);
				}

				r = sb.toString();
				received = !r.contains("NG^"); // an expired session: signed in again on the next server below
				if (r.contains("NG^")) {
					// Clearing the cookie makes the next attempt log in again before querying.
					AppSettings.lastSyncTime = "";
				}

				urlConnection.disconnect();
			} catch (Exception eat) {
				// Any exception drops both the pending result and the cookie.
				AppSettings.nextSyncToken = "";
				AppSettings.lastSyncTime = "";
			} finally {
				// On failure, retry with the next backup server.
				if (!loginUrl.contains("http://backup2.podcast.example") && !received) {
					loginUrl = "http://backup.podcast.example/podcast/login.php";
					apiUrl = "http://backup.podcast.example/podcast/api_json.php";
					if (PodcastFetcher.this.useBackup) {
						loginUrl = "http://backup2.podcast.example/podcast/login.php";
						apiUrl = "http://backup2.podcast.example/podcast/api_json.php";
					}

					// Example: the primary fails, so the backup is chosen because useBackup is
					// false; if the backup then fails, useBackup is true and the second backup is
					// chosen; a failure there takes the else branch.
					startFetch();
					PodcastFetcher.this.useBackup = true;
				} else {
					AppSettings.nextSyncToken = r;
				}
			}
		}
	};

	PodcastFetcher(String id, String date) {
		podcastId = id;
		this.date = date;
		// Cleared so pollers see "" until an attempt stores a result.
		AppSettings.nextSyncToken = "";

		startFetch();
	}

	private void startFetch() {
		HandlerThread fetchThread = new HandlerThread("GetJSON");
		fetchThread.start();
		Handler fetchHandler = new Handler(fetchThread.getLooper(), PodcastFetcher::onMessage);
		fetchHandler.post(backgroundTask);
		// Posted after the task, so this attempt's looper ends when the task finishes; a retry
		// runs on its own new thread.
		fetchHandler.post(fetchThread::quit);
	}

	/**
	 * Consumes any message; none is sent in the shown code.
	 */
	private static boolean onMessage(Message msg) {
		return true;
	}
}
