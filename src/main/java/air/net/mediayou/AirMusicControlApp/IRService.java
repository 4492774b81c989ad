/*
 * Polls a device's playinfo endpoint over HTTP about once a second while the service runs, and
 * copies fields from the returned XML into static AppSettings fields. onCreate posts a
 * notification and, from API 24 on, makes the service foreground. onStartCommand with option "get"
 * starts a Handler loop on the main thread, and each tick may launch a PlayInfoFetcher thread. The
 * loop and the fetcher share the running flag: the fetcher clears it when it starts and sets it
 * again in finally, which keeps the loop from starting more fetches while that flag is false.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app2.AppSettings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class IRService extends Service {

	/**
	 * Created only in onStartCommand, so onBind returns null if a client binds before the first
	 * start command.
	 */
	private LocalBinder binder;
	private Handler handler;
	private NotificationManager notificationManager;
	/**
	 * Used as the notification id, the foreground id, the PendingIntent request code and, as the
	 * string "1", the channel id, so all four stay in step.
	 */
	int notificationId = 1;
	private boolean running;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Any exception during setup is swallowed, leaving the service running with no
		// notification and not in the foreground.
		try {
			Context context = getApplicationContext();
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Intent notifyIntent = new Intent(context, LaunchActivity.class);
			// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code
			// before this one is made.
			PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			NotificationCompat.Builder mBuilder =  new NotificationCompat.Builder(this, String.valueOf(notificationId))
		        		.setContentTitle(getString(R.string.app_name))
		                .setColor(getResources().getColor(R.color.black))
		                .setSmallIcon(R.drawable.ic_icon)
		                .setContentIntent(contentIntent);
			
			Notification notification = mBuilder.build();
			if (notificationManager != null)
				notificationManager.notify(notificationId, notification);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// The channel id "1" matches the id given to the builder above, and lights,
				// vibration and sound are turned off for it.
				NotificationChannel mChannel = new NotificationChannel(String.valueOf(notificationId), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
				mChannel.enableLights(false);
				mChannel.enableVibration(false);
				mChannel.setSound(null, null);
				
				// initialize and create notification channel
				if (notificationManager != null)
					notificationManager.createNotificationChannel(mChannel);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				startForeground(notificationId, notification);

		} catch (Exception e) {}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cancelling the notification and removing every queued Runnable ends the poll loop,
		// because nothing else stops the self-rescheduling task.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
			notificationManager.cancel(notificationId);
		
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		
		stopForeground(true);
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		binder = new LocalBinder();
		
		try {
			// A null intent throws here, the catch swallows it, and the call falls through to the
			// default return.
			String option = intent.getStringExtra("option");
			if (option == null) option = "";
			
			// Only the exact value "get" starts polling; any other value, including a missing
			// extra, marks the session ready and stops the service.
			if (option.equals("get")) {
				startPolling();
			}
			else {
				AppSettings.isSessionReady = true;
				
				stopSelf();
			}
		} catch (Exception e) {}

		return super.onStartCommand(intent, flags, startId);
	}

	private void startPolling() {
		
		try {
			running = true;
			AppSettings.isUpdating = true;
	
			// Clears the previous loop so that a repeated "get" command leaves one loop running
			// rather than two.
			if (handler != null) handler.removeCallbacksAndMessages(null);
			handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Fetches when an address is set and no fetch has cleared running, and either
					// both session flags are true or firmwareVersion is at least 20191224 with
					// retryCount 0. For example, firmwareVersion 20200101 with retryCount 0
					// fetches on every tick whatever isSessionReady holds.
					if (AppSettings.serverAddress != null && running && 
							((AppSettings.isSessionReady && AppSettings.isUpdating) || 
							(AppSettings.firmwareVersion >= 20191224 && AppSettings.retryCount == 0))) {
						PlayInfoFetcher fetcher = new PlayInfoFetcher();
						fetcher.start();
					}
					// Reschedules itself every 1000 ms whether or not a fetch started; the first
					// tick comes 500 ms after startPolling.
					handler.postDelayed(this, 1000);
				}
			}, 500);
		} catch (Exception e) {}
	}

	private static class LocalBinder extends Binder {}
	
	private class PlayInfoFetcher extends Thread {

		URL url;
		HttpURLConnection connection;
		InputStream is;
		BufferedReader br;
		String line;
		StringBuilder sb;
		String result;
		int i;
		int eventType;

		/**
		 * Attaches the Authorization header only to image URLs whose host matches the playinfo
		 * host, ignoring case; images on any other host are requested without it.
		 */
		private boolean isDeviceHost(URL u) {
			return url != null && u.getHost() != null && u.getHost().equalsIgnoreCase(url.getHost());
		}
		
		@Override
		public void run() {
			super.run();
			
			try {
				// Cleared before the network work so that loop ticks during this fetch skip
				// starting another one.
				running = false;
				
				String address;
				// This branch uses port 3388. The other branch uses the default port and clears
				// isSessionReady until the finally block.
				if (AppSettings.firmwareVersion >= 20191224 && AppSettings.retryCount == 0)
					address = "http://" + AppSettings.serverAddress + ":3388/playinfo";
				else {
					AppSettings.isSessionReady = false;
					
					// set playinfo action
					address = "http://" + AppSettings.serverAddress + "/playinfo";
				}

				url = new URL(address);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
				connection.connect();

				// get inputstream from server
				is = connection.getInputStream();

				// read inputstream
				br = new BufferedReader(new InputStreamReader(is));
				sb = new StringBuilder();
				
				// readLine drops line terminators, so the lines are joined with no separator.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();
				is.close();
				
				result = sb.toString();
				// Escapes every ampersand, so "a&b" becomes "a&#38;b" and parses back as "a&b".
				// Apostrophes are escaped the same way on the next line.
				result = result.replaceAll("&", "&#38;");
				result = result.replaceAll("'", "&#39;");
				result = result.replaceAll("\n", "");

				// Angle brackets inside title text are escaped so markup there parses as text. For
				// example, "<title>A<b></title>" becomes "<title>A&#60;b&#62;</title>". Split
				// drops each "<title>", which is put back only on pieces that contain a closing
				// tag.
				i = result.indexOf("<title>");
				// The escaping runs only when "<title>" appears after the first character of the
				// text.
				if (i > 0) {
					StringBuilder newresult = new StringBuilder();
					
					String[] titles = result.split("<title>");
					for (String title : titles) {
						i = title.indexOf("</title>");
						if (i >= 0) {
							String t = title.substring(0, i);
							t = t.replace("<", "&#60;").replace(">", "&#62;");
							// String.replace swaps every occurrence of the title text in the
							// piece, not only the first. Pieces with no "</title>", such as the
							// text before the first title, are appended unchanged.
							title = "<title>" + title.replace(title.substring(0, i), t);
						}
						newresult.append(title);
					}
					result = newresult.toString();
				}

				// set result to xml pull parser
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(result));
				eventType = xpp.getEventType();
				
				// Holds the name of the last opened element. Because it is not reset on END_TAG,
				// text that comes after a closing tag is still credited to that element.
				String tag = null;
				String station_info = "";
				String station_region = "";
				
				// read xml info
				while (eventType != XmlPullParser.END_DOCUMENT) {
					
					if (eventType == XmlPullParser.START_TAG) {
						tag = xpp.getName();
					}
					else if (eventType == XmlPullParser.TEXT) {
						if (tag != null) {
							String text;
		
							// Element names not listed here are ignored.
							switch (tag) {
		
							case "station_info":
									station_info = xpp.getText();
								break;
								
							case "stream_format":
								station_region = xpp.getText();
								break;
							
							case "title":
								text = xpp.getText();
								if (text != null) {
									// userName comes from the "sid" element, so this check sees
									// the value from an earlier pass, or from earlier in this
									// document if "sid" comes first.
									if (!AppSettings.userName.equals("7") && !AppSettings.userName.equals("14")) {
										AppSettings.userEmail = text.trim();
									}
								}
								break;
		
							case "album_img":
								text = xpp.getText();
								// isMuted is set before the download, so the album image is
								// fetched once until some other code clears the flag. The decoded
								// image is re-encoded as PNG and stored as Base64.
								if (text != null && !AppSettings.isMuted) {
									
									AppSettings.isMuted = true;
									
									URL u = new URL(text);
									HttpURLConnection c = (HttpURLConnection) u.openConnection();
							        if (isDeviceHost(u))
							        	c.setRequestProperty("Authorization", AppSettings.authorizationHeader);
							        c.setDoInput(true);
							        c.connect();
							        InputStream input = c.getInputStream();
							        Bitmap bmp = BitmapFactory.decodeStream(input);
							        if (bmp != null) {
							        	ByteArrayOutputStream bs = new ByteArrayOutputStream();
							        	bmp.compress(Bitmap.CompressFormat.PNG, 100, bs);
							        	AppSettings.accessToken = android.util.Base64.encodeToString(bs.toByteArray(), android.util.Base64.DEFAULT);
							        }
							        c.disconnect();
								}
								break;
		
							case "logo_img":
								text = xpp.getText();
								// Unlike the album image, the logo is downloaded on every pass
								// while isPaused is false.
								if (text != null && !AppSettings.isPaused) {
									URL u = new URL(text);
									HttpURLConnection c = (HttpURLConnection) u.openConnection();
							        if (isDeviceHost(u))
							        	c.setRequestProperty("Authorization", AppSettings.authorizationHeader);
							        c.setDoInput(true);
							        c.connect();
							        InputStream input = c.getInputStream();
							        Bitmap bmp = BitmapFactory.decodeStream(input);
							        if (bmp != null) {
							        	ByteArrayOutputStream bs = new ByteArrayOutputStream();
							        	bmp.compress(Bitmap.CompressFormat.PNG, 100, bs);
							        	AppSettings.authCode = android.util.Base64.encodeToString(bs.toByteArray(), android.util.Base64.DEFAULT);
							        }
							        c.disconnect();
								}
								break;
		
							case "Signal":
								text = xpp.getText();
								if (text != null) {
									AppSettings.timeText = text;
								}
								break;
		
							case "song":
								text = xpp.getText();
								if (text != null) {
									// Text that GBK cannot encode clears the field to "". The
									// lyricist and composer cases below instead keep their
									// previous value.
									if (Charset.forName("GBK").newEncoder().canEncode(text)) {
										AppSettings.authCodeText = text.trim();
									}
									else {
										AppSettings.authCodeText = "";
									}
								}
								break;
		
							case "artist":
								text = xpp.getText();
								if (text != null) {
									if (Charset.forName("GBK").newEncoder().canEncode(text)) {
										AppSettings.redirectUri = text.trim();
									}
									else {
										AppSettings.redirectUri = "";
									}
								}
								break;
		
							case "playtime_left":
								text = xpp.getText();
								if (text != null) {
									AppSettings.productIdText = text;
								}
								break;
		
							case "vol":
								text = xpp.getText();
								if (text != null) {
									// A non-numeric value throws NumberFormatException, and the
									// outer catch ends the pass, which skips the remaining
									// elements and the userRegion update.
									AppSettings.shuffleMode = Integer.parseInt(text);
								}
								break;
		
							case "mute":
								text = xpp.getText();
								if (text != null) {
									AppSettings.scanProgress = Integer.parseInt(text);
								}
								break;
		
							case "file_time":
								text = xpp.getText();
								if (text != null) {
									AppSettings.clientIdText = text;
								}
								break;
		
							case "isAudioCD":
								text = xpp.getText();
								if (text != null) {
									AppSettings.isShuffled = text.equals("1");
								}
								break;
		
							case "sid":
								text = xpp.getText();
								if (text != null) {
									AppSettings.userName = text;
								}
								break;
		
							case "text":
								text = xpp.getText();
								if (text != null) {
									AppSettings.volumeText = text;
								}
								break;
		
							case "status":
								text = xpp.getText();
								if (text != null) {
									AppSettings.statusText = text;
								}
								break;
		
							case "rec_sts":
								text = xpp.getText();
								if (text != null) {
									AppSettings.recordStatus = Integer.parseInt(text);
								}
								break;
		
							case "StnUnavailable":
								text = xpp.getText();
								if (text != null) {
									AppSettings.errorCode = Integer.parseInt(text);
								}
								break;
		
							case "lyricist":
								text = xpp.getText();
								if (text != null && Charset.forName("GBK").newEncoder().canEncode(text)) {
									AppSettings.deviceSerial = text;
								}
								break;
		
							case "composer":
								text = xpp.getText();
								if (text != null && Charset.forName("GBK").newEncoder().canEncode(text)) {
									AppSettings.scopeText = text;
								}
								break;
		
							case "SF_Exist":
								text = xpp.getText();
								if (text != null) {
									AppSettings.isListening = text.equals("1");
								}
								break;
								
							case "station_id":
								text = xpp.getText();
								if (text != null) {
									AppSettings.durationText = text;
								}
								break;
								
							case "station_name":
								text = xpp.getText();
								if (text != null) {
									AppSettings.positionText = text;
								}
								break;
							}
						}
					}
					
					eventType = xpp.next();
				}
				
				// station_info is preferred; the stream_format text is used only when station_info
				// is empty.
				AppSettings.userRegion = !station_info.equals("") ? station_info.trim() : station_region.trim();
				
			} catch (Exception e) {}
			finally {
				
				// Restoring the flag lets the next loop tick start a fetch, even after a failed
				// pass.
				running = true;
				// Session readiness comes back after every pass, even a failed one, unless
				// firmwareVersion is at least 20191224 and retryCount is anything but 1.
				if (AppSettings.firmwareVersion >= 20191224 && AppSettings.retryCount != 1) {}
				else
					AppSettings.isSessionReady = true;
			}
		}
	}
}
