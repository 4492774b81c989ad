/*
 * Polls the device's playinfo endpoint and copies the values it reports into AppSettings. A start
 * command with option "get" begins a Handler loop that ticks every second. Each tick starts a
 * PlaybackInfoPollThread when the server address is set and the polling, isSessionReady and
 * isUpdating flags are true. The thread clears polling while it works and sets it again when done,
 * so ticks skip while a request is in flight. It fetches the playinfo XML with the Authorization
 * header and maps the tags it knows onto AppSettings fields. It also downloads the album image
 * once and stores it as Base64 PNG text.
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
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app2.AppSettings;

/**
 * Foreground service that polls the device's playinfo endpoint and copies the reported values into
 * AppSettings.
 */
public class PodcastService extends Service {
	int notificationId = 1;
	private PodcastBinder binder;
	private NotificationManager notificationManager;
	private Handler handler;
	/**
	 * Shared between the main-thread tick and the poll thread, which clears it while a request
	 * runs.
	 */
	private boolean polling;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		try{
			Context context = getApplicationContext();
			notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);		
			Intent it = new Intent(context, LaunchActivity.class);
			PendingIntent pi = PendingIntent.getActivity(context, notificationId, it, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			NotificationCompat.Builder b = new NotificationCompat.Builder(this, String.valueOf(notificationId));
			b.setContentTitle(getString(R.string.app_name));
			b.setColor(getResources().getColor(R.color.black));			
			b.setSmallIcon(R.drawable.ic_icon);
			b.setContentIntent(pi);						
			Notification n = b.build(); 
			if (notificationManager != null) 
				notificationManager.notify(notificationId, n);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String channelName = getString(R.string.app_name);
				NotificationChannel nc = new NotificationChannel(String.valueOf(notificationId), channelName, NotificationManager.IMPORTANCE_DEFAULT);
		        nc.enableLights(false);
		        nc.enableVibration(false);
		        nc.setSound(null,null);
		        if (notificationManager != null)
		        	notificationManager.createNotificationChannel(nc);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				startForeground(notificationId, n);			
			}
		}catch(Exception e){}	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) notificationManager.cancel(notificationId);	
	  	// Stops the polling loop; otherwise the runnable keeps rescheduling itself.
	  	if (handler != null) handler.removeCallbacksAndMessages(null);	
		stopForeground(true);
		stopSelf();		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		binder = new PodcastBinder();
		try{
			String option = intent.getStringExtra("option");
			if (option == null) option = "";
			// Only "get" starts polling; any other option, including a missing one, marks the
			// session ready and stops the service.
			if (option.equals("get")) startPolling();
			else {
				AppSettings.isSessionReady = true;
				stopSelf();
			}
		}catch(Exception e){}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private static class PodcastBinder extends Binder {
	}

	/**
	 * Polls the device for play info every second while no request is running.
	 */
	private void startPolling() {
		try {
			polling = true;
			AppSettings.isUpdating = true;
			// Drops a loop started by an earlier "get", so repeated starts do not run two loops.
			if (handler != null) handler.removeCallbacksAndMessages(null);	
			// Created on the thread that runs onStartCommand, the main thread, so the ticks run
			// there and the network work goes to a separate thread.
			handler = new Handler();		
			handler.postDelayed(new Runnable() {				
				@Override
				public void run() {
					if (AppSettings.serverAddress != null && polling && AppSettings.isSessionReady && AppSettings.isUpdating) {
						new PlaybackInfoPollThread().start();
					}				
					// Reschedules itself every second, whether or not a request was started; the
					// first tick comes 500 ms after startPolling.
					handler.postDelayed(this, 1000);
				}
			}, 500);
		} catch (Exception e) {}
	}

	private class PlaybackInfoPollThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				// Set before the request so that ticks arriving meanwhile skip it; connect and
				// read each time out after 5000 ms.
				polling = false;
				String pollUrl = "http://" + AppSettings.serverAddress + ":3388/playinfo";
				URL url = new URL(pollUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				conn.setRequestProperty("Authorization", AppSettings.authorizationHeader);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder res = new StringBuilder();
				String sR;
				while ((sR = br.readLine()) != null) {
					res.append(sR);
				}
				br.close();
				is.close();
				// Raw ampersands and apostrophes become numeric character references so the parser
				// accepts values that contain them; readLine has already dropped the line breaks.
				String xml = res.toString().replaceAll("&", "&#38;").replaceAll("'", "&#39;").replaceAll("\n", "");
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(xml));
				// Text goes to the field of the tag that encloses it. A non-numeric vol, mute
				// or rec_sts throws in parseInt and ends the parse, leaving the later fields as
				// they were.
				String name = null;
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						name = xpp.getName();
					} else if (eventType == XmlPullParser.END_TAG) {
						name = null;
					} else if (eventType == XmlPullParser.TEXT) {						
						if (name != null) {
							switch(name){
							case "vol":	
								sR = xpp.getText();
								// vol goes to AppSettings.shuffleMode and mute to
								// AppSettings.scanProgress, both as integers.
								if (sR != null) AppSettings.shuffleMode = Integer.parseInt(sR);
								break;
							case "mute":	
								sR = xpp.getText();
								if (sR != null) AppSettings.scanProgress = Integer.parseInt(sR);
								break;
							case "status":	
								sR = xpp.getText();	
								if (sR != null)  AppSettings.lastResponse = sR;
								break;
							case "title":
								sR = xpp.getText();
								if (sR != null)  AppSettings.yearFilter = sR;
								break;
							case "album_img":
								sR = xpp.getText();
								// isMuted is set before the download, so later polls don't fetch
								// the image again while the flag stays set, even if this download
								// fails.
								if (sR != null && !AppSettings.isMuted) {
									AppSettings.isMuted = true;
									URL URL_img = new URL(sR);
									HttpURLConnection conn_img = (HttpURLConnection) URL_img.openConnection();  
									// The Authorization header goes with the image request only
									// when the image host equals the playinfo host.
									if (url.getHost().equalsIgnoreCase(URL_img.getHost())) {
										conn_img.setRequestProperty("Authorization", AppSettings.authorizationHeader);
									}
									conn_img.setDoInput(true);
									conn_img.connect();
									InputStream is_stream = conn_img.getInputStream();
									Bitmap bmp = BitmapFactory.decodeStream(is_stream);
									if (bmp != null) {
										ByteArrayOutputStream bos = new ByteArrayOutputStream();
										// The decoded image is stored as Base64 PNG text in
										// AppSettings.accessToken; a stream that does not decode
										// leaves the old value in place.
										bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
										byte[] img = bos.toByteArray();
										String Res = Base64.encodeToString(img, Base64.DEFAULT);
										AppSettings.accessToken = Res;
									}
									conn_img.disconnect();
								}
								break;
							case "file_time":	
								sR = xpp.getText();
								if (sR != null) AppSettings.clientIdText = sR;
								break;
							case "playtime_left":
								sR = xpp.getText();
								if (sR != null) AppSettings.productIdText = sR;
								break;
							case "sid":
								sR = xpp.getText();
								if (sR != null)  AppSettings.userName = sR;
								break;
							case "rec_sts":	
								sR = xpp.getText();
								if (sR != null) AppSettings.recordStatus = Integer.parseInt(sR);
								break;
							case "epi_date": 
								sR = xpp.getText();
								if (sR != null) AppSettings.cacheDirName = sR;
								break;
							case "pub_date_ms":
								sR = xpp.getText();
								if (sR != null) AppSettings.backupName = sR;
								break;					
							default:
								break;
							}
						}			
					}
					eventType = xpp.next();
				}					
			}catch(Exception e){}
			finally {
				// Runs on success and on any failure, so a timeout or a parse error does not stop
				// later ticks from polling.
				polling = true;
			}
		}
	}


}
