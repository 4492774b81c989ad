/*
 * Starts playback of a chosen item on a networked player over HTTP, then polls the player's
 * /playinfo XML and copies each field into the shared static AppSettings. onStartCommand waits for
 * AppSettings.isSessionReady, then calls startPlayback, which shows a media notification and sends
 * the play request from a "PlayMusic" thread; when that request ends, restartPlayback either
 * resolves neighbouring playlist items first or goes straight to startPolling. startPolling ticks
 * every second and posts pollPlayInfo to a "PlayInfo" thread, whose finally reports a changed or
 * finished track to handleInfoResult, and that leads to waitAndPlayStation (which calls
 * startPlayback again) or to showForegroundNotification. isSessionReady works as a shared gate:
 * code closes it when a request starts and reopens it when the request finishes, and each deferred
 * step re-checks it every 500 ms. onDestroy stops the timers, quits the info thread and may send
 * multi_stop.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import app2.AppSettings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The static fields outlive any one service instance and are read by the static announceMultiPlay,
 * while the handlers and flags belong to one instance.
 */
public class USBCDUPnPService extends Service {
	/**
	 * Id of the item last passed to startPlayback; waitAndPlayStation replays it when
	 * AppSettings.scanStep is 2.
	 */
	private static String stationId;
	/**
	 * Holds the "from" extra: "BPM" makes startPlayback request /back_play_menu and stops
	 * fetchRemoteCommand from forwarding multi_play, while waitAndPlayStation sets "D" so the
	 * play_stn URL is used.
	 */
	private static String sourceTag;
	/**
	 * Latest play_url text read from the player; the poll's finally compares it with
	 * AppSettings.currentPlayUrl to detect a track change.
	 */
	private static String playUrl;
	private static String requestUrl;
	private boolean destroyed;
	private boolean infoReady;
	private int pollCount;
	private LocalBinder binder;
	private NotificationManager notificationManager;
	int notificationId = 1;
	/**
	 * Counts ticks that found a poll still in flight; only startPolling resets it.
	 */
	int staleCount;
	private Handler commandHandler;
	private Handler timerHandler;
	private Handler infoHandler;
	/**
	 * Holds the latest deferred step of selectAdjacentTracks or waitAndPlayStation; each step
	 * assigns a new Handler here on the calling thread.
	 */
	private Handler delayHandler;
	private MediaSessionCompat mediaSessionCompat;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mediaSessionCompat != null) {
			mediaSessionCompat.release();
			mediaSessionCompat = null;
		}

		// Stop the status polling of this service instance.

		AppSettings.isUpdating = false;
		destroyed = true;

		// Remove the notification of this service.

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		if (notificationManager != null) {
			notificationManager.cancel(notificationId);
		}

		// Clear any remaining handler messages.

		if (timerHandler != null) {
			timerHandler.removeCallbacksAndMessages(null);
		}

		if (infoHandler != null) {
			infoHandler.removeCallbacksAndMessages(null);
			// quitSafely still handles messages already due, drops later ones, and lets the
			// "PlayInfo" thread end.
			infoHandler.getLooper().quitSafely();
		}

		if (delayHandler != null) {
			delayHandler.removeCallbacksAndMessages(null);
		}

		// Send the multi_stop command.

		if (AppSettings.multiRoomIps.size() > 0 && AppSettings.loginState.equals("N") &&
			(AppSettings.lastCommand.equals("N") || AppSettings.artworkUrl.equals("N"))) {

			// Sent only for multi-room sessions with loginState "N"; fetchRemoteCommand sets
			// artworkUrl to "Y" when a play request finishes, so after that only lastCommand "N"
			// leads here.
			new RemoteCommandSender("multi_stop", "");
		}

		// Exit foreground mode and terminate this service instance.

		stopForeground(true);
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns the binder made in onStartCommand, so a bind before the first start receives
		// null.
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Context context = getApplicationContext();
		// Id 1 also serves as the channel id "1" and as the notification id reused by
		// startPlayback and showForegroundNotification, so their notifications replace this one.
		notificationId = 1;
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, LaunchActivity.class);

		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same intent and request
		// code; Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
		builder.setContentTitle(getString(R.string.app_name));
		builder.setColor(getResources().getColor(R.color.black));
		builder.setSmallIcon(R.drawable.ic_icon);
		builder.setContentIntent(pendingIntent);
		Notification notification = builder.build();

		if (notificationManager != null) {
			notificationManager.notify(notificationId, notification);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8 and later show notifications only on a channel; lights, vibration and
			// sound are turned off so frequent updates stay silent.
			NotificationChannel channel = new NotificationChannel(String.valueOf(notificationId), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableLights(false);
			channel.enableVibration(false);
			channel.setSound(null, null);

			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Here the service enters the foreground only on Android 7 and later; startPlayback
			// repeats this on Android 8 and later with the playback notification.
			startForeground(notificationId, notification);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command replaces the binder handed out before.
		binder = new LocalBinder();

		try {

			// Get transaction parameters from the intent that was used to start the service.
			
			sourceTag = intent.getStringExtra("from");
			String id = intent.getStringExtra("id");
			String name = intent.getStringExtra("name");
			String url = intent.getStringExtra("url");

			// With no name or URL there is nothing to play; if the system restarts the service
			// with a null intent, the first getStringExtra throws and the catch leaves the service
			// running with only the onCreate notification.
			if (name == null || url == null) {
				stopSelf();
			}
			else {
				destroyed = false;

				// Start the playback once the session is ready.

				final Handler handler = new Handler();

				// Runs on the main thread every 500 ms until the gate opens; startPlayback closes
				// it at once, so a second start waiting at the same time plays only after the
				// first play request has finished.
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						if (AppSettings.isSessionReady) {
							startPlayback(id, name, url);
						}
						else {
							handler.postDelayed(this, 500);
						}
					}
				};

				handler.postDelayed(runnable, 500);
			}
		}
		catch (Exception ex) {
			// ignore
		}

		// Returns the base class's default start mode, under which the system may recreate the
		// service with a null intent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called from onStartCommand and waitAndPlayStation; it records the item in shared state,
	 * shows the media notification, then runs fetchRemoteCommand on a new "PlayMusic" thread.
	 */
	public void startPlayback(String id, String name, String url) {

		// Add the playback instruction to the notification bar in order to be able to
		// run this service in the foreground.

		try {
			// Closing the gate first holds back every other waiter until fetchRemoteCommand's
			// finally reopens it.
			AppSettings.isSessionReady = false;
			USBCDUPnPService.stationId = id;
			// albumArtPath and yearFilter keep the id and name for restartPlayback, the multi_play
			// name, and the replay fallback in pollPlayInfo.
			AppSettings.albumArtPath = id;
			AppSettings.yearFilter = name;
			// nextPlayName is emptied so selectAdjacentTracks or the end-of-track fallback fills
			// it anew; accessToken, where pollPlayInfo stores the base64 album art, is cleared for
			// the new item.
			AppSettings.nextPlayName = "";
			AppSettings.serviceFilter = "";
			AppSettings.accessToken = null;
			AppSettings.isLinkingInProgress = false;

			notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

			// Prepare a notification controlled by the user.

			Intent intent = new Intent(this, LaunchActivity.class);

			PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			Intent exitIntent = new Intent(this, MainActivity.class);
			exitIntent.putExtra("option", "exit");

			// Both PendingIntents use request code 1 but target different activities, so
			// FLAG_CANCEL_CURRENT on one does not cancel the other.
			PendingIntent exitPendingIntent = PendingIntent.getActivity(this, 1, exitIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(1));
			builder.setContentTitle(name);
			builder.setColor(getResources().getColor(R.color.black));
			builder.setSmallIcon(R.drawable.ic_icon);
			builder.setContentIntent(pendingIntent);
			builder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), pendingIntent);
			builder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), exitPendingIntent);

			// The session is made once per instance, shared with showForegroundNotification, and
			// released in onDestroy.
			if (mediaSessionCompat == null)
				mediaSessionCompat = new MediaSessionCompat(this, getResources().getString(R.string.app_name),
					new ComponentName(getApplication(), Intent.ACTION_MEDIA_BUTTON), null);

			androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
			style.setMediaSession(mediaSessionCompat.getSessionToken());
			// Keeps the two actions added above, open and quit, visible in the collapsed view.
			style.setShowActionsInCompactView(0, 1);
			builder.setStyle(style);
			builder.setOngoing(false);

			// Put the notification in the notification bar.

			Notification notification = builder.build();

			if (notificationManager != null) {
				notificationManager.notify(1, notification);
			}

			// Keep the service in the foreground.

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Re-promotes the service under id 1, so the playback notification replaces the
				// one from onCreate.
				startForeground(1, builder.build());
			}
		}

		catch (Exception ex) {
			// ignore
		}

		// Determine the URL for the device to interrogate.

		if (sourceTag.equals("BPM")) {
			// BPM requests go to the player's /back_play_menu instead of the URL from the intent.
			USBCDUPnPService.requestUrl = "http://" + AppSettings.serverAddress + "/back_play_menu";
		}
		else {
			USBCDUPnPService.requestUrl = url;
		}

		// Launch a worker thread with a queue for all playback and control tasks.

		HandlerThread thread = new HandlerThread("PlayMusic");
		// Each call starts a new looper thread; the message fetchRemoteCommand sends at the end
		// reaches restartPlayback on this same thread, so Handlers made later in that chain bind
		// to this looper.
		thread.start();
		commandHandler = new Handler(thread.getLooper(), this::restartPlayback);
		commandHandler.post(fetchRemoteCommand);
	}

	/**
	 * Sends the play request and, in multi-room sessions, forwards the item to the other rooms;
	 * whatever happens, the finally reopens the gate and triggers restartPlayback.
	 */
	private final Runnable fetchRemoteCommand = new Runnable() {
		@Override
		public void run() {

			// Send the play request to the device.

			HttpURLConnection urlConnection = null;

			try {
				URL url = new URL(requestUrl);
				urlConnection = (HttpURLConnection)url.openConnection();
				urlConnection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
				urlConnection.connect();

				InputStream in = urlConnection.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(in));
				StringBuilder response = new StringBuilder();
				String line;

				while ((line = rd.readLine()) != null) {
					response.append(line);
				}

				rd.close();
				in.close();

				// A body containing INVALID_CMD, or a BPM request, is not forwarded to the other
				// rooms.
				if (!response.toString().replaceAll("\n", "").contains("INVALID_CMD") &&
					!sourceTag.equals("BPM")) {

					if (AppSettings.multiRoomIps.size() > 0 && AppSettings.loginState.equals("N")) {

						// Pass the played item on as a multi_play command; the name is shortened
						// until its encoded form fits into 64 bytes.

						String name = URLEncoder.encode(AppSettings.yearFilter, "UTF-8");
						// URL-encoded text is ASCII, so the byte count equals its length; a name
						// of 70 ASCII letters encodes to 70 bytes and is cut.
						byte[] bytes = name.getBytes();

						if (bytes.length > 64) {
							int index = 1;

							while (bytes.length > 64) {
								bytes = name.getBytes();
								name = URLEncoder.encode(AppSettings.yearFilter.substring(0, AppSettings.yearFilter.
									length() - index++), "UTF-8");
							}
						}

						// Only the name is URL-encoded; currentPlayUrl is appended as it stands
						// and the host text DDD is sent as written.
						String cmd = "http://DDD/Playpointedurl?name=" + name + "&url=" + AppSettings.currentPlayUrl;
						new RemoteCommandSender("multi_play", cmd);
					}
				}
			}
			catch (Exception ex) {
				// ignore
			}

			finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}

				// Reopening the gate even after a failed request lets the waiters in
				// onStartCommand, selectAdjacentTracks and waitAndPlayStation go on.
				AppSettings.isSessionReady = true;
				AppSettings.artworkUrl = "Y";
				AppSettings.shareUrl = "N";
				AppSettings.cacheKey = "";
				Message message = new Message();
				// The empty message only wakes restartPlayback on this thread; its content is not
				// read.
				commandHandler.sendMessage(message);
			}
		}
	};

	/**
	 * Callback of commandHandler: when firmwareVersion is below 20200717 and retryCount is not 1,
	 * neighbouring playlist items are resolved first, and that chain ends in startPolling;
	 * otherwise polling starts at once. Returning true marks the message handled.
	 */
	private boolean restartPlayback(Message msg) {

		// Prepare the neighbouring tracks or start monitoring the playback status.

		if (AppSettings.firmwareVersion < 20200717 && AppSettings.retryCount != 1) {
			selectAdjacentTracks(AppSettings.albumArtPath);
		}
		else {
			startPolling();
		}

		return true;
	}

	/**
	 * The tick Handler is made on the calling thread, which must have a looper; every caller in
	 * this class runs on the "PlayMusic" thread.
	 */
	private void startPolling() {

		// Initiate a periodic timer to monitor the status of the audio transport.

		try {
			// waitAndPlayStation sets isAuthorized back to true when it moves to the next item.
			AppSettings.isAuthorized = false;
			AppSettings.isUpdating = true;
			infoReady = true;
			pollCount = 0;
			staleCount = 0;

			if (timerHandler != null) {
				// Removing the old tick's callbacks keeps repeated calls from running two tick
				// loops.
				timerHandler.removeCallbacksAndMessages(null);
			}

			timerHandler = new Handler();

			timerHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// On the second tick that finds a poll still running while the gate is open
					// and updates are on, infoReady is forced true; since staleCount is not reset,
					// every later such tick does the same.
					if (!infoReady && AppSettings.isSessionReady && AppSettings.isUpdating && ++staleCount > 1) {
						infoReady = true;
					}

					// Posts a poll only while none is running, and either when the gate is open
					// with updates on, or when firmwareVersion is at least 20191224 with
					// retryCount 0, even with the gate closed.
					if (AppSettings.serverAddress != null && infoReady && ((AppSettings.isSessionReady && AppSettings.isUpdating) ||
						(AppSettings.firmwareVersion >= 20191224 && AppSettings.retryCount == 0))) {

						// The "PlayInfo" thread is made on the first tick and kept for later
						// startPolling calls.
						if (infoHandler == null) {
							HandlerThread handlerThread = new HandlerThread("PlayInfo");
							handlerThread.start();
							infoHandler = new Handler(handlerThread.getLooper(), this::handleInfoResult);
						}
						// Dropping a queued poll before posting keeps at most one waiting.
						infoHandler.removeCallbacks(pollPlayInfo);
						infoHandler.post(pollPlayInfo);
					}

					// Reschedules itself every second until a timer reset or onDestroy removes it.
					timerHandler.postDelayed(this, 1000);
				}

				// Runs on the "PlayInfo" thread when pollPlayInfo reports a change; older firmware
				// (below 20200717, retryCount not 1) goes on to the next item, newer firmware only
				// refreshes the notification.
				private boolean handleInfoResult(Message msg) {
					if (AppSettings.firmwareVersion < 20200717 && AppSettings.retryCount != 1) {
						waitAndPlayStation();
					}
					else {
						showForegroundNotification();
					}

					return true;
				}
			}, 500);
		}
		catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * Downloads /playinfo, makes the text parseable, copies each field into AppSettings, and in
	 * the finally decides whether the track changed or ended.
	 */
	private final Runnable pollPlayInfo = new Runnable() {
		@Override
		public void run() {

			// Retrieve the playback status information in XML format from the playback source.

			try {
				String url;

				pollCount++;
				// Marks a poll in flight; the finally clears the mark even after errors.
				infoReady = false;

				// Port 3388 serves firmwareVersion at or above 20191224 with retryCount 0;
				// otherwise the gate is closed for this poll, and the finally or a sid of 7 or 14
				// decides when it reopens.
				if (AppSettings.firmwareVersion >= 20191224 && AppSettings.retryCount == 0) {
					url = "http://" + AppSettings.serverAddress + ":3388/playinfo";
				}
				else {
					AppSettings.isSessionReady = false;
					url = "http://" + AppSettings.serverAddress + "/playinfo";
				}

				URL urlObject = new URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection)urlObject.openConnection();
				// Ten-second limits bound how long one poll can hold the single "PlayInfo" thread.
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(10000);
				urlConnection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
				urlConnection.connect();

				InputStream in = urlConnection.getInputStream();
				BufferedReader input = new BufferedReader(new InputStreamReader(in));
				StringBuilder buff = new StringBuilder();
				String line;

				while ((line = input.readLine()) != null) {
					buff.append(line);
				}

				input.close();
				in.close();

				// Raw ampersands and apostrophes become numeric character references so the pull
				// parser accepts them in free text.
				String string = buff.toString().replaceAll("&", "&#38;").replaceAll("'", "&#39;").replaceAll("\n", "");

				// Angle brackets inside titles are escaped, e.g. <title>A<B></title> becomes
				// <title>A&#60;B&#62;</title>, so a song title cannot open a new element; this
				// runs only when <title> appears after the first character.
				if (string.indexOf("<title>") > 0) {
					String[] lines = string.split("<title>");
					StringBuilder escaped = new StringBuilder();

					for (String item : lines) {
						int index = item.indexOf("</title>");

						if (index >= 0) {
							String original = item.substring(0, index);
							// replace swaps every copy of the title text in this piece and
							// restores the <title> the split removed; a piece with no </title>,
							// such as the text before the first title, is kept unchanged.
							item = "<title>" + item.replace(original, original.replace("<", "&#60;").replace(">", "&#62;"));
						}

						escaped.append(item);
					}

					string = escaped.toString();
				}

				XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
				parserFactory.setNamespaceAware(true);
				XmlPullParser pp = parserFactory.newPullParser();
				pp.setInput(new StringReader(string));
				String tag = null;
				String stationTag = "";
				String streamTag = "";
				int event = pp.getEventType();

				// A service destroyed during the download skips parsing, but the finally below
				// still runs.
				if (destroyed) {
					return;
				}

				// tag is not cleared at end tags, so each text event is credited to the most
				// recent start tag.
				while (true) {
					if (event == XmlPullParser.END_DOCUMENT) {
						// station_info wins over stream_format when it is non-empty; both are
						// trimmed.
						AppSettings.userRegion = !stationTag.equals("") ? stationTag.trim() : streamTag.trim();
						break;
					}

					else if (event == XmlPullParser.START_TAG) {
						tag = pp.getName();
					}

					else if (event == XmlPullParser.TEXT && tag != null) {
						switch (tag) {
							case "vol":
								string = pp.getText();

								if (string != null) {
									// A non-numeric value throws and abandons the rest of the
									// document; fields already read keep their new values and the
									// finally still runs.
									AppSettings.shuffleMode = Integer.parseInt(string);
								}

								break;

							case "mute":
								string = pp.getText();

								if (string != null) {
									AppSettings.scanProgress = Integer.parseInt(string);
								}

								break;

							case "status":
								string = pp.getText();

								if (string != null) {
									AppSettings.lastResponse = string;
								}

								break;

							case "title":
								string = pp.getText();

								// Titles are ignored while sid is "7" or "14", whether read in an
								// earlier poll or earlier in this document.
								if (string != null && !AppSettings.userName.equals("7") && !AppSettings.userName.equals("14")) {
									AppSettings.userEmail = string.trim();
								}

								break;

							case "stream_format":
								streamTag = pp.getText();
								break;

							case "station_info":
								stationTag = pp.getText();
								break;

							case "text":
								string = pp.getText();

								if (string != null) {
									AppSettings.volumeText = string;
								}

								break;

							case "album_img":
								string = pp.getText();

								// isMuted is set before the download, so the art is fetched once
								// even when that fails. waitAndPlayStation and
								// showForegroundNotification clear it, so art is fetched once per
								// track.
								if (string != null && !AppSettings.isMuted) {
									AppSettings.isMuted = true;
									URL httpUrl = new URL(string);
									HttpURLConnection connection = (HttpURLConnection)httpUrl.openConnection();
									connection.setConnectTimeout(10000);
									connection.setReadTimeout(10000);

									// The player's Authorization header is attached only when the
									// art comes from the same host as AppSettings.serverAddress.
									if (isDeviceHost(httpUrl)) {
										connection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
									}
									connection.setDoInput(true);
									connection.connect();
									InputStream stream = connection.getInputStream();
									// The image is re-encoded as PNG and stored base64 in
									// accessToken; a stream that does not decode leaves
									// accessToken unchanged.
									Bitmap bitmap = BitmapFactory.decodeStream(stream);

									if (bitmap != null) {
										ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
										bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
										byte[] byteArray = byteArrayOutputStream.toByteArray();
										String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
										AppSettings.accessToken = encoded;
									}

									connection.disconnect();
								}

								break;

							case "artist":
								string = pp.getText();

								// artist, song, lyricist and composer are kept only if every
								// character can be encoded in GBK; other text leaves the previous
								// value.
								if (string != null && Charset.forName("GBK").newEncoder().canEncode(string)) {
									AppSettings.redirectUri = string.trim();
								}

								break;

							case "song":
								string = pp.getText();

								if (string != null && Charset.forName("GBK").newEncoder().canEncode(string)) {
									AppSettings.authCodeText = string.trim();
								}

								break;

							case "file_time":
								string = pp.getText();

								if (string != null) {
									AppSettings.clientIdText = string;
								}

								break;

							case "playtime_left":
								string = pp.getText();

								if (string != null) {
									AppSettings.productIdText = string;
								}

								break;

							case "isAudioCD":
								string = pp.getText();

								if (string != null) {
									// Any value other than "1" gives false.
									AppSettings.isShuffled = string.equals("1");
								}

								break;

							case "sid":
								string = pp.getText();

								if (string != null) {
									AppSettings.userName = string;

									// sid 7 or 14 reopens the gate at once and, on older firmware,
									// makes the finally treat the track as ended.
									if (string.equals("7") || string.equals("14")) {
										AppSettings.isSessionReady = true;
									}
								}

								break;

							case "lyricist":
								string = pp.getText();

								if (string != null && Charset.forName("GBK").newEncoder().canEncode(string)) {
									AppSettings.deviceSerial = string;
								}

								break;

							case "composer":
								string = pp.getText();

								if (string != null && Charset.forName("GBK").newEncoder().canEncode(string)) {
									AppSettings.scopeText = string;
								}

								break;

							case "rec_sts":
								string = pp.getText();

								if (string != null) {
									AppSettings.recordStatus = Integer.parseInt(string);
								}

								break;

							case "play_url":
								string = pp.getText();

								if (string != null) {
									// Only the last play_url in the document is kept.
									playUrl = string;
								}

								break;
						}
					}

					event = pp.next();
				}
			}
			catch (Exception ex) {
				// ignore
			}

			finally {
				// Lets the next tick post another poll.
				infoReady = true;

				// For firmwareVersion at or above 20200717, or retryCount 1, a changed play_url is
				// the only signal, and handleInfoResult answers it with
				// showForegroundNotification.
				if (AppSettings.firmwareVersion >= 20200717 || AppSettings.retryCount == 1) {
					if (AppSettings.retryCount == 1) {
						AppSettings.isSessionReady = true;
					}

					// currentPlayUrl is updated before the message so the next poll does not
					// report the same change; a missing play_url changes nothing.
					if (!AppSettings.currentPlayUrl.equals(playUrl) && playUrl != null) {
						AppSettings.currentPlayUrl = playUrl;
						Message message = new Message();
						infoHandler.sendMessage(message);
					}
				}
				else {
					if (AppSettings.firmwareVersion < 20191224) {
						AppSettings.isSessionReady = true;
					}

					// The track counts as ended when sid is "7" or "14", or when sid is not "6"
					// and playtime_left reads 00:00:00 from the ninth poll on, which is at least
					// about 8.5 seconds after startPolling at one poll per second.
					if (AppSettings.userName.equals("7") || AppSettings.userName.equals("14") || (!AppSettings.userName.equals("6") &&
						AppSettings.productIdText.equals("00:00:00") && pollCount > 8)) {
						if (timerHandler != null) {
							// Polling stops here until the next startPolling.
							timerHandler.removeCallbacksAndMessages(null);
						}

						// When no next item is known, the current item is queued again.
						if (AppSettings.nextPlayName.equals("") && AppSettings.nextPlayUrl.equals("")) {
							AppSettings.nextPlayId = AppSettings.albumArtPath;
							AppSettings.nextPlayName = AppSettings.yearFilter;
							AppSettings.nextPlayUrl = AppSettings.currentPlayUrl;
						}

						// waitAndPlayStation runs only when nextPlayId is set; otherwise polling
						// has stopped and nothing moves on.
						if (!AppSettings.nextPlayId.equals("")) {
							AppSettings.isSessionReady = true;
							Message message = new Message();
							infoHandler.sendMessage(message);
						}
					}
				}
			}
		}
	};

	/**
	 * Compares host names case-insensitively; any exception while building the URLs yields false.
	 */
	private static boolean isDeviceHost(URL url) {
		try {
			String host = new URL("http://" + AppSettings.serverAddress).getHost();
			return host != null && host.equalsIgnoreCase(url.getHost());
		}
		catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Reads the text of url elements from AppSettings.serverResponse, keeping the last one; "prev"
	 * stores it in lastCommandSent, any other caller in nextPlayUrl. A parse error keeps what was
	 * stored so far.
	 */
	private void loadNeighbourUrl(String caller) {
		try {
			XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			XmlPullParser pp = parserFactory.newPullParser();
			pp.setInput(new StringReader(AppSettings.serverResponse));
			String tag = null;
			int event = pp.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					tag = pp.getName();
				}
				else if (event == XmlPullParser.TEXT && tag != null && tag.equals("url")) {
					String string = pp.getText();

					if (caller.equals("prev")) {
						AppSettings.lastCommandSent = string;
					}
					else {
						AppSettings.nextPlayUrl = string;
					}
				}

				event = pp.next();
			}
		}
		catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * Finds the given id in AppSettings.playlistItems and picks the nearest "file" entries before
	 * and after it, wrapping at both ends; an id that is not found counts as index 0, and an empty
	 * playlist throws on the first lookup and falls back to startPolling.
	 */
	private void selectAdjacentTracks(String id) {
		try {

			// Obtain the IDs of the previous and next files in the playlist.

			int index = 0;
			int playlistLength = AppSettings.playlistItems.length();

			for (int i = 0; i < playlistLength; i++) {
				JSONObject entry = AppSettings.playlistItems.getJSONObject(i);
				String key = entry.getString("id");

				if (key.equals(id)) {
					index = i;
					break;
				}
			}

			int prev = index - 1;

			// With 5 items and the id at index 0, prev wraps to 4.
			if (prev < 0) {
				prev = playlistLength - 1;
			}

			JSONObject item = AppSettings.playlistItems.getJSONObject(prev);
			String status = item.getString("status");
			boolean found = status.equals("file");

			if (found) {
				AppSettings.deviceFilter = item.getString("id");
			}
			else {
				// Searches back from prev - 1 down to index 1 for a "file" entry.
				for (int i = prev - 1; i > 0; i--) {
					item = AppSettings.playlistItems.getJSONObject(i);
					status = item.getString("status");

					if (status.equals("file")) {
						AppSettings.deviceFilter = item.getString("id");
						found = true;
						break;
					}
				}
			}

			if (found) {
				// item is the matched entry here, so serviceFilter gets the previous file's name.
				AppSettings.serviceFilter = item.getString("name");
			}

			// Both sides change: playlistLength becomes the last index and index moves to the next
			// item; with 5 items and the id at index 4, index becomes 5, exceeds 4 and wraps to 0.
			if (++index > --playlistLength) {
				index = 0;
			}

			// minItems is 0 only after this wrap, including every one-item list, and with scanStep
			// 0 that makes waitAndPlayStation stop instead of playing on.
			AppSettings.minItems = index;
			int next = index;
			item = AppSettings.playlistItems.getJSONObject(next);
			status = item.getString("status");

			if (status.equals("file")) {
				AppSettings.nextPlayId = item.getString("id");
				AppSettings.nextPlayName = item.getString("name");
			}
			else {
				// Searches forward from next + 1 while i stays below the decremented
				// playlistLength.
				for (int i = next + 1; i < playlistLength; i++) {
					item = AppSettings.playlistItems.getJSONObject(i);
					status = item.getString("status");

					if (status.equals("file")) {
						AppSettings.nextPlayId = item.getString("id");
						AppSettings.nextPlayName = item.getString("name");
						break;
					}
				}
			}

			// Initialise the neighbouring playlist items.

			if ((AppSettings.lastCommand.equals("Y") || AppSettings.macAddress.equals("Y")) &&
				AppSettings.loginState.equals("N") && AppSettings.deviceFilter != null && AppSettings.nextPlayId != null) {

				// Each step re-checks every 500 ms until the gate opens: request play_url for the
				// previous file; after 500 ms read its URL and request the next one; after another
				// 1000 ms read that URL and start polling.
				delayHandler = new Handler();

				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						if (AppSettings.isSessionReady) {
							String url = "http://" + AppSettings.serverAddress + "/play_url?id=" + AppSettings.deviceFilter;
							new HttpRequest(url, 30000);
							delayHandler = new Handler();

							delayHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (AppSettings.isSessionReady) {
										loadNeighbourUrl("prev");
										String url = "http://" + AppSettings.serverAddress + "/play_url?id=" + AppSettings.nextPlayId;
										new HttpRequest(url, 30000);
										delayHandler = new Handler();

										delayHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												if (AppSettings.isSessionReady) {
													loadNeighbourUrl("next");
													startPolling();
												}
												else {
													delayHandler.postDelayed(this, 500);
												}
											}
										}, 1000);
									}
									else {
										delayHandler.postDelayed(this, 500);
									}
								}
							}, 500);
						}
						else {
							delayHandler.postDelayed(this, 500);
						}
					}
				};

				delayHandler.postDelayed(runnable, 500);
			}
			else {
				// Without the flags or both neighbour ids, polling starts directly.
				startPolling();
			}
		}
		catch (Exception ex) {
			// Any JSON error, such as a missing id, status or name key, also falls back to
			// polling.
			startPolling();
		}
	}

	/**
	 * Runs on the "PlayInfo" thread when an older-firmware track ends; it clears the shown track
	 * fields, then after 1000 ms, re-checking every 500 ms until the gate opens, plays the same
	 * station or the next item.
	 */
	private void waitAndPlayStation() {
		try {

			// Reset the track information and play the selected station once the session is ready.

			AppSettings.isAuthorized = true;
			// Clearing isMuted lets pollPlayInfo fetch album art again for the next track.
			AppSettings.isMuted = false;
			// Placeholder times replace the ended track's values, so the next end test needs a
			// fresh 00:00:00 from the player.
			AppSettings.productIdText = "--:--:--";
			AppSettings.clientIdText = "--:--:--";
			AppSettings.scopeText = "";
			AppSettings.deviceSerial = "";
			AppSettings.redirectUri = "";
			AppSettings.authCodeText = "";
			AppSettings.userEmail = "";

			new StopRequestScheduler();
			// Made on the calling thread's looper, here the "PlayInfo" thread.
			delayHandler = new Handler();

			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if (AppSettings.isSessionReady) {
						String id;
						String name;

						// scanStep 2 replays the item last started; other values take the
						// neighbour chosen by selectAdjacentTracks or by the fallback in
						// pollPlayInfo.
						if (AppSettings.scanStep == 2) {
							id = stationId;
							name = AppSettings.yearFilter;
						}
						else {
							id = AppSettings.nextPlayId;
							name = AppSettings.nextPlayName;
						}

						String url = "http://" + AppSettings.serverAddress + "/play_stn?id=" + id;
						// sourceTag "D" makes startPlayback use this play_stn URL instead of
						// /back_play_menu.
						sourceTag = "D";

						// minItems 0 with scanStep 0 means the next index wrapped to the start, so
						// nothing more plays and isLinkingInProgress is set.
						if (AppSettings.minItems == 0 && AppSettings.scanStep == 0) {
							AppSettings.isLinkingInProgress = true;
						}
						else {
							// Starts a new cycle that closes the gate again and starts another
							// "PlayMusic" thread.
							startPlayback(id, name, url);
						}
					}
					else {
						delayHandler.postDelayed(this, 500);
					}
				}
			};

			delayHandler.postDelayed(runnable, 1000);
		}
		catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * Called from handleInfoResult when play_url changes on newer firmware; it reposts
	 * notification 1 with the parsed title and, in multi-room sessions, announces the new URL on a
	 * separate thread.
	 */
	public void showForegroundNotification() {
		try {
			// Allows one album-art download for the new track.
			AppSettings.isMuted = false;

			// Prepare an in-line notification allowing the user to control playback.

			notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

			Intent intent = new Intent(this, LaunchActivity.class);

			PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			Intent exitIntent = new Intent(this, MainActivity.class);
			exitIntent.putExtra("option", "exit");

			PendingIntent exitPendingIntent = PendingIntent.getActivity(this, 1, exitIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(1));
			builder.setContentTitle(AppSettings.userEmail);
			builder.setColor(getResources().getColor(R.color.black));
			builder.setSmallIcon(R.drawable.ic_icon);
			builder.setContentIntent(pendingIntent);
			builder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), pendingIntent);
			builder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), exitPendingIntent);

			if (mediaSessionCompat == null)
				mediaSessionCompat = new MediaSessionCompat(this, getResources().getString(R.string.app_name),
					new ComponentName(getApplication(), Intent.ACTION_MEDIA_BUTTON), null);

			androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
			style.setMediaSession(mediaSessionCompat.getSessionToken());
			style.setShowActionsInCompactView(0, 1);
			builder.setStyle(style);
			builder.setOngoing(false);

			// Put the notification in the notification bar.

			Notification notification = builder.build();

			if (notificationManager != null) {
				notificationManager.notify(1, notification);
			}

			// Keep the service in the foreground.

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForeground(1, builder.build());
			}
		}
		catch (Exception ex) {
			// ignore
		}

		// Send the multi_play command on a separate thread.

		if (AppSettings.multiRoomIps.size() > 0 && AppSettings.loginState.equals("N")) {
			Runnable runnable = USBCDUPnPService::announceMultiPlay;
			new Thread(runnable).start();
		}
	}

	/**
	 * Applies the same 64-byte name limit as fetchRemoteCommand to the title in userEmail and
	 * sends currentPlayUrl, which pollPlayInfo set just before.
	 */
	private static void announceMultiPlay() {
		try {
			String name = URLEncoder.encode(AppSettings.userEmail, "UTF-8");
			// A title of 30 Greek letters encodes to 180 bytes, six per letter, and is cut down.
			byte[] bytes = name.getBytes();

			if (bytes.length > 64) {
				int index = 1;

				while (bytes.length > 64) {
					bytes = name.getBytes();
					name = URLEncoder.encode(AppSettings.userEmail.
						substring(0, AppSettings.userEmail.length() - index++), "UTF-8");
				}
			}

			String playUrl = "http://DDD/Playpointedurl?name=" + name + "&url=" + AppSettings.currentPlayUrl;
			new RemoteCommandSender("multi_play", playUrl);
		}
		catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * Binder with no methods, so bound clients cannot reach the service instance through it.
	 */
	private static class LocalBinder extends Binder {
	}
}
