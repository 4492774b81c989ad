/*
 * Serves one local file over HTTP to each multi-room host. onStartCommand stores the file details
 * from the intent's extras in static fields and starts a ServerAcceptThread. For each host that
 * thread binds a port, starts a PlayRequestThread that sends the host a play URL pointing back at
 * that port, waits for the host to connect, and hands the socket to a FileStreamThread that writes
 * the file. Any other start command, or a failure while starting, calls stopAllStreams, and
 * onDestroy calls it too. The service keeps itself in the foreground with a media-style
 * notification that carries open and quit actions.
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
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Foreground service that serves one local file over HTTP to every host in app2.AppSettings.multiRoomIps,
 * one server port per host. The file details are static so the static stream threads can read
 * them, and a new play command overwrites them for any stream still running.
 */
public class MultiRoomService extends Service {
	private static String filePath;
	private static String mimeType;
	private static String fileName;
	private static int fileSize;
	/**
	 * Used as the notification id and, as the string "1", as the channel id, so each notification
	 * posted here replaces the one before it.
	 */
	int notificationId = 1;
	private MultiRoomBinder binder;
	private static Thread serverThread;
	/**
	 * Holds only the port most recently bound by ServerAcceptThread; each earlier port was closed
	 * right after its host connected.
	 */
	private ServerSocket serverSocket;
	/**
	 * Both lists are recreated at the start of every ServerAcceptThread run, so stopAllStreams
	 * reaches only the sockets and threads of the latest play command.
	 */
	private ArrayList<Socket> clientSockets;
	private ArrayList<FileStreamThread> streamThreads;
	private NotificationManager notificationManager;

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
			// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code, and
			// FLAG_IMMUTABLE keeps the system from altering the intent.
			PendingIntent pi = PendingIntent.getActivity(context, notificationId, it, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			NotificationCompat.Builder b = new NotificationCompat.Builder(this, String.valueOf(notificationId));
			b.setContentTitle(getString(R.string.app_name));
			b.setColor(getResources().getColor(R.color.black));			
			b.setSmallIcon(R.drawable.ic_icon);
			b.setContentIntent(pi);						
			Notification n = b.build(); 
			if (notificationManager != null)
				notificationManager.notify(notificationId, n);
			// Notification channels exist only from Android O; this channel id matches the one
			// given to the builder above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String channelName = getString(R.string.app_name);
				NotificationChannel nc = new NotificationChannel(String.valueOf(notificationId), channelName, NotificationManager.IMPORTANCE_DEFAULT);
		        nc.enableLights(false);
		        nc.enableVibration(false);
		        nc.setSound(null,null);
		        if (notificationManager != null)
		        	notificationManager.createNotificationChannel(nc);
			}
			// Here the foreground start is limited to Android N and later; onStartCommand starts
			// it again on O and later with the media notification.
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
		// Sends multi_stop and closes any sockets still open before the service goes away.
		stopAllStreams();
		stopForeground(true);
		stopSelf();
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A fresh binder is made on each start command, so onBind returns null until the first
		// start command has run.
		binder = new MultiRoomBinder();
		try{
			// Streaming starts only when option is "play", size is present and path is set;
			// anything else stops all streams. The mime type is read from the extra named
			// "mine_type".
			String option = intent.getStringExtra("option");			
			filePath = intent.getStringExtra("path");
			fileName = intent.getStringExtra("file_name");
			mimeType = intent.getStringExtra("mine_type");
			String size = intent.getStringExtra("size");				
			if (option == null) option = "";
			if (size == null) size = "";
			if (size.equals("") || !option.equals("play")  || filePath == null) stopAllStreams();			
			else {
				// A size that is not an integer throws here, and the catch below then stops all
				// streams instead of serving. The value is sent as Content-Length, so it has to
				// equal the file's length in bytes.
				fileSize = Integer.parseInt(size);
				serverThread = new ServerAcceptThread();
				serverThread.start();
			}			
			NotificationManager mNotifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent2 = new Intent(this, LaunchActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(
					this, notificationId, intent2, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
					);
			Notification notification2 = null;
			String channelId = String.valueOf(notificationId);
			String channelName = getString(R.string.local_file);  
			Intent intent3;	
			// The quit action opens LocalListActivity for a BPM start and LocalActivity otherwise,
			// each with option "exit".
			if (option.equals("BPM")) {
				intent3 = new Intent(this, LocalListActivity.class);
			} else {
				intent3 = new Intent(this, LocalActivity.class);
			}
			intent3.putExtra("option", "exit");
		    PendingIntent quitAppIntent = PendingIntent.getActivity(
					this, notificationId, intent3, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			NotificationCompat.Builder b2 = new NotificationCompat.Builder(this, channelId);
			b2.setContentTitle(channelName);
			b2.setColor(getResources().getColor(R.color.black));
			b2.setSmallIcon(R.drawable.ic_icon);
			b2.setContentIntent(pendingIntent);
			b2.addAction(R.drawable.ic_radio,
					getResources().getString(R.string.app_name),
					pendingIntent);	
			b2.addAction(R.drawable.ic_exit_to_app,
					getResources().getString(R.string.quit),
					quitAppIntent);
			androidx.media.app.NotificationCompat.MediaStyle style	= new androidx.media.app.NotificationCompat.MediaStyle(); 	
			MediaSessionCompat msc = new MediaSessionCompat(
					this, 
					getResources().getString(R.string.app_name), 
					new ComponentName(getApplication(), Intent.ACTION_MEDIA_BUTTON),
					null);
			style.setMediaSession(msc.getSessionToken());				
			// Indices 0 and 1 are the open and quit actions added above, so both stay visible in
			// the collapsed notification.
			style.setShowActionsInCompactView(0,1); 	
			b2.setStyle(style);
			b2.setOngoing(false);
	        notification2 = b2.build();
			if(mNotifyManager != null)
            	mNotifyManager.notify(notificationId, notification2);	  			
	  		// This media notification replaces the one from onCreate, since both use
	  		// notificationId.
	  		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForeground(notificationId, b2.build());	
			}	
		}catch(Exception e){
			stopAllStreams();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Asks a speaker to play the file served on the given local port.
	 */
	private static class PlayRequestThread extends Thread {
		private final String host;
		private final int port;
		PlayRequestThread(String host, int port) {
			this.host = host;
			this.port = port;
		}

		@Override
		public void run() {
			try {
				app2.AppSettings.isDebugMode = true;
				String fn = URLEncoder.encode(fileName, "UTF-8");
				byte[] fn_buf = fn.getBytes();
				// The URL-encoded name may be at most 64 bytes; each pass drops one more character
				// from the end of the raw name and encodes it again.
				int max = 64;
				int i = 1;
				// shorten the name until its encoded form fits into the limit
				if (fn_buf.length > max) {
					while(fn_buf.length > max) {
						fn_buf = fn.getBytes();
						fn = URLEncoder.encode(fileName.substring(0, fileName.length() - i), "UTF-8");
						i++;
					}
				}
				// The stream URL uses app2.AppSettings.lastSongTitle as its host part, with the
				// port bound for this host and the path /local. It is sent as the url query
				// parameter of the host's Playpointedurl request.
				String url = "http://" + host + "/Playpointedurl?url=http://" + app2.AppSettings.lastSongTitle + ":" + port + "/local&name=" + fn;
				new RemoteCommandSender("play", url);
			}
			catch (Exception e) {}
		}	
	}

	/**
	 * Opens one server port per speaker and streams the file to each one that connects.
	 */
	private class ServerAcceptThread extends Thread {		
		@Override
		public void run() {
			clientSockets = new ArrayList<>();	
			streamThreads = new ArrayList<>();
			try {
				for (int i = 0; i < app2.AppSettings.multiRoomIps.size(); i++) {
					String host = app2.AppSettings.multiRoomIps.get(i);
					// app2.AppSettings.uiVisibilityFlags serves as a running port number, and each
					// host gets the next value: with 8000 stored and two hosts, the ports are 8001
					// and 8002.
					app2.AppSettings.uiVisibilityFlags++;
					serverSocket = new ServerSocket();
					// Reusing the address lets the port be bound again soon after an earlier
					// socket on it was closed.
					serverSocket.setReuseAddress(true);
					serverSocket.bind(new InetSocketAddress(app2.AppSettings.uiVisibilityFlags));
					// The play request starts only after bind, so the host's connection finds the
					// port already listening.
					new PlayRequestThread(host, app2.AppSettings.uiVisibilityFlags).start();
					// accept blocks, so the next host's port is opened only after this host has
					// connected. An exception for one host ends the loop for all remaining hosts.
					// The port is closed once its host has connected, or by stopAllStreams.
					Socket client = serverSocket.accept();
					serverSocket.close();
					clientSockets.add(client);
					FileStreamThread streamThread = new FileStreamThread(client);
					streamThreads.add(streamThread);
					streamThread.start();
				}
			} catch (Exception e) {}		
		}		
	}

	/**
	 * Writes a minimal HTTP response with the local file to a connected client.
	 */
	private static class FileStreamThread extends Thread {
		private final Socket socket;
		FileStreamThread(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			FileInputStream stream;
			try {    		
				// The static file details are read when the client connects, not when the thread
				// was created.
				stream = new FileInputStream(filePath);
				DataOutputStream clientData = new DataOutputStream(socket.getOutputStream());
				// The headers are the status line, Content-Type and Content-Length. The blank line
				// after Content-Length ends them, and the file bytes follow.
				clientData.writeBytes("HTTP/1.1 200 OK\r\n");
				clientData.flush();
				clientData.writeBytes("Content-Type: " + mimeType + "\r\n");
				clientData.flush();
				clientData.writeBytes("Content-Length: " + fileSize + "\r\n\r\n");
				clientData.flush();  
				int fs = fileSize;
				// The buffer holds at most 64 KiB: a 10 MB file is read 65536 bytes per pass, and
				// a 1000-byte file gets a 1000-byte buffer.
				int buffersize = Math.min(fileSize, 65536);
				int got;
				BufferedInputStream in = new BufferedInputStream(stream);
				byte[] buffer = new byte[buffersize];
				while ((got = in.read(buffer)) != -1) {
					clientData.write(buffer, 0, got);
					clientData.flush();
				}
				// Only the file streams are closed here; the client socket stays open until
				// stopAllStreams closes it.
				in.close();
				stream.close();
			}
			catch (Exception e) {}
		} 
	}

	private static class MultiRoomBinder extends Binder {
	}

	/**
	 * Sends multi_stop first, then closes the waiting server port, which ends its accept, and the
	 * client sockets, which makes pending writes in the stream threads throw and end them.
	 */
	private void stopAllStreams(){
		try {			
			new RemoteCommandSender("multi_stop", "");
			if (serverThread != null) serverThread.interrupt();
			if (serverSocket != null) serverSocket.close();
			if (clientSockets != null) {
				for (Socket s : clientSockets) {
					s.close();
				}
			}
			if (streamThreads != null) {
				for (FileStreamThread thread : streamThreads) {
					thread.interrupt();
				}
			}
		} catch (Exception e) {}
	}

}
