/*
 * Plays a local audio file on a networked device. It serves the file over HTTP on port 8888 and
 * asks the device, through its /LocalPlay endpoint, to fetch it. A start intent fills the shared
 * static fields (path, MIME type, size, duration) and, once AppSettings.isSessionReady allows it,
 * calls startPlayback. startPlayback starts the server thread and the PlayLocal request thread,
 * and that request's completion starts a one-second poll of /playinfo on a PlayInfo thread. When a
 * poll reply meets the end condition, playNext picks the next AppSettings.searchResults entry,
 * loads its MediaStore metadata and artwork on a GetMusic thread, and calls startPlayback again.
 * stopPlayback tears down the sockets, the polling and the notification, and stops the service
 * unless playNext is switching tracks.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import app2.AppSettings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LocalService extends Service {
    private LocalBinder binder;
	/**
	 * Used as the notification id, the foreground id and the PendingIntent request code.
	 * startPlayback passes the literal 1, which matches it, so every update replaces the same
	 * notification.
	 */
	int notificationId = 1;
	/**
	 * Cleared while a /playinfo request runs and set again when it ends, so the poll loop in
	 * startPolling skips posting during a request.
	 */
	private boolean playing;
	// Set while playNext stops the ended track, so the service is not stopped with it.
	private boolean playingNext;
	private Handler pollHandler;
    private NotificationCompat.Builder notificationBuilder;
    private Handler playHandler;
    /**
     * These fields are static so the static nested StreamThread can read them. onStartCommand or
     * artworkRunnable fill them before startPlayback runs.
     */
    private static Thread streamThread;
    private static Socket streamSocket = null;
    private static ServerSocket serverSocket;
    private static String filePath = null;
    private static String fileSize = null;
    private static String mimeType = null;
    private static String option = null;
    private static int contentLength = 0;
    /**
     * Holds milliseconds when filled from the intent or from MediaStore. startPlayback turns it
     * into seconds, and fetchPlayInfo then compares it with elapsedSeconds.
     */
    private static int duration = 0;
    /**
     * Reset by startPlayback and incremented by fetchPlayInfo once for each reply whose sid text
     * is "6".
     */
    private static int elapsedSeconds = 0;
    private Handler artworkHandler;
    private Handler playInfoHandler;
    private static NotificationManager mNotificationManager = null;
    private static Notification notification = null;
    /**
     * Runs on the PlayLocal thread and asks the device to fetch this service's HTTP stream.
     * Whatever the outcome, it reopens the session gate and triggers polling through playHandler.
     */
    private final Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String url_enc = java.net.URLEncoder.encode(AppSettings.yearFilter,"UTF-8");
                byte[] bytes = url_enc.getBytes();

                // shorten the name until its encoded form fits in 64 bytes
                if(bytes.length>64){
                    // Each pass trims one more character from the end of the original name and
                    // re-encodes it. Trimming by characters keeps the encoding valid even though
                    // one multibyte character can expand to several %XX triplets; a Korean
                    // syllable, for example, becomes 9 bytes.
                    int i=1;
                    while(bytes.length>64){
                        bytes = url_enc.getBytes();
                        StringBuilder decoded_str = new StringBuilder(AppSettings.yearFilter);
                        decoded_str.setLength(decoded_str.length() - i);
                        url_enc = java.net.URLEncoder.encode(decoded_str.toString(),"UTF-8");
                        i++;
                    }
                }

                // Points the device at port 8888 on the host held in AppSettings.lastSongTitle,
                // which is the port the server thread in startPlayback binds. The name parameter
                // carries the trimmed, encoded title.
                String urlStr = "http://" + AppSettings.serverAddress + "/LocalPlay?url=http://" + AppSettings.lastSongTitle + ":8888/local&name=" + url_enc;
                URL url = new URL(urlStr);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                urlConnection.connect();

                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                String rspStr = sb.toString();
                reader.close();

                // This reply text is the only one acted on. Any other reply, or an exception,
                // falls through to the finally block.
                if (rspStr.contains("INVALID_CMD")) {
                    new StopRequestScheduler();
                }
            } catch (Exception e) {
            } finally {
                // The finally block runs on success and on failure, so the gate checked by
                // onStartCommand and by the poll loop is always reopened and polling always
                // starts.
                AppSettings.isSessionReady = true;
                playHandler.sendMessage(new Message());
            }
        }
    };
    /**
     * Handles playHandler's message on the PlayLocal thread. The Handler that startPolling creates
     * binds to this thread's looper, so the poll loop runs here rather than on the main thread.
     */
    private boolean onPlayMessage(Message message)
    {
        // re-schedule
        startPolling();

        return true;
    }
    /**
     * Posted to the PlayInfo thread on every poll tick; keeping one instance lets it be posted
     * again and again.
     */
    private final Runnable playInfoRunnable = () -> fetchPlayInfo();
    /**
     * Runs on the GetMusic thread that playNext starts. It finds the MediaStore audio row whose
     * _ID equals AppSettings.albumArtPath, copies its metadata into the static and AppSettings
     * fields that startPlayback reads, and loads the artwork. It then signals artworkHandler to
     * start playback.
     */
    private final Runnable artworkRunnable = new Runnable() {
        @Override
        public void run() {
            try
            {
                Bitmap artworkBitmap = null;

                Uri uriUse;

                String[] columns = {MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.MIME_TYPE,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media._ID};

                // The selection matches a single _ID, so the loop below normally sees one row; if
                // there are several, the last row's values win.
                String where = MediaStore.Audio.Media._ID + "=?";
                String[] whereVal = {AppSettings.albumArtPath};

                final Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        columns, where, whereVal, null);

                Uri artworkUri;

                if (cursor != null)
                {
                    cursor.moveToFirst();
                    do
                    {
                        AppSettings.redirectUri = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));

                        AppSettings.authCodeText = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));

                        // MediaStore DURATION is in milliseconds, which is what startPlayback
                        // expects before it divides by 1000.
                        duration = cursor.getInt(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                        filePath = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                        mimeType = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
                        fileSize = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                        // Fallback artwork URI: the same _ID appended to the images collection. It
                        // is tried only when the album-art path yields no bitmap.
                        uriUse = ContentUris.withAppendedId(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));

                        artworkBitmap = null;
                        // First choice is the audio item's albumart sub-path. A missing art entry
                        // throws, the exception is ignored, and artworkBitmap stays null.
                        artworkUri = Uri.parse("content://media/external/audio/media/"+AppSettings.albumArtPath+"/albumart");
                        try
                        {
                            if (artworkUri != null) {
                                final ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(artworkUri, "r");

                                if (fd != null)
                                    artworkBitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
                            }
                        } catch (Exception ignored) {
                        }
                        if (artworkBitmap == null)
                        {
                            try
                            {
                                final ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uriUse, "r");

                                if (fd != null)
                                    artworkBitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
                            } catch (Exception ignored)
                            {

                            }
                        }
                        // Stores null when neither source decodes, so readers of avatarBitmap must
                        // handle null.
                        AppSettings.avatarBitmap = artworkBitmap;
                    } while (cursor.moveToNext());

                    cursor.close();
                }
            }
            catch (Exception e)
            {
            } finally
            {
                // Sent from the finally block so playback starts even when the lookup failed; in
                // that case the fields keep their previous values.
                artworkHandler.sendMessage(new Message());
            }

        }
    };
    /**
     * Runs on the GetMusic thread. quitSafely lets the looper finish messages already due and then
     * ends the thread, since each playNext creates a new one.
     */
    private boolean onArtworkMessage(Message message) {
        startPlayback();
        Looper.myLooper().quitSafely();
        return true;
    }

    /**
     * Stops the current stream without stopping the service and clears the display fields. It then
     * starts the entry at AppSettings.maxItems, which the previous call chose, or replays the
     * current file. Finally it picks the index for the following call.
     */
    public void playNext()
    {
        try
        {
            // stopPlayback calls stopSelf in its finally block unless this flag is set. The flag
            // is cleared right after, so a later stopPlayback does stop the service.
            playingNext = true;
            stopPlayback();
            playingNext = false;

            if (AppSettings.multiRoomIps.size() > 0)
            {
                Intent streamService = new Intent();
                streamService.setClass(this, MultiRoomService.class);
                streamService.putExtra("option", "stop");
                startService(streamService);
            }

            // Resets the shown track data. "--:--:--" is the placeholder for the duration and
            // elapsed-time strings that startPlayback and fetchPlayInfo later fill.
            AppSettings.deviceSerial = "";
            AppSettings.scopeText = "";
            AppSettings.authCodeText = "";
            AppSettings.redirectUri = "";
            AppSettings.clientIdText = "--:--:--";
            AppSettings.productIdText = "--:--:--";
            AppSettings.avatarBitmap = null;

            switch (AppSettings.scanStep) {
                case 0:
                case 1:
                case 3:
                    // With scanStep 0 and maxItems 0 no new track starts. The flags are set, and
                    // this stopPlayback, called while playingNext is false, stops the service.
                    if (AppSettings.scanStep == 0 && AppSettings.maxItems == 0){
                        AppSettings.isLinkingInProgress = true;
                        AppSettings.artworkUrl = "N";
                        AppSettings.userName = "7";
                        stopPlayback();
                    }
                    else{
                        // maxItems holds the index picked at the end of the previous playNext, so
                        // here it becomes the current index. The entry's id and song feed the
                        // MediaStore lookup and the notification title.
                        AppSettings.eventCount = AppSettings.maxItems;
                        JSONObject radioSection = AppSettings.searchResults.getJSONObject(AppSettings.eventCount);
                        AppSettings.albumArtPath = radioSection.getString("id");
                        AppSettings.yearFilter = radioSection.getString("song");
                        // Metadata and artwork load off the caller's thread. startPlayback follows
                        // from onArtworkMessage once artworkRunnable finishes.
                        HandlerThread thread = new HandlerThread("GetMusic");
                        thread.start();
                        artworkHandler = new Handler(thread.getLooper(), message -> onArtworkMessage(message));
                        artworkHandler.post(artworkRunnable);
                    }
                    break;
                case 2:
                    // After the last startPlayback, duration holds seconds. For example, 185
                    // becomes 185000 here and startPlayback turns it back into 185, so the same
                    // file restarts with the same length.
                    duration *= 1000; // startPlayback takes the length in milliseconds
                    startPlayback();
                    break;
            }

            // If searchResults is empty, nextInt or getJSONObject throws and the catch ends the
            // method, leaving maxItems unchanged.
            int radioLength = AppSettings.searchResults.length();
            int nextIdx = 0;

            // Shuffle picks a random index and retries up to 10 times to avoid the current one.
            // With a single entry every try gives 0, so the same track is chosen again.
            if (AppSettings.scanStep == 3)
            {
                int tmpIdx = 0;
                Random random = new Random();
                for(int i=0;i<10;i++){
                    tmpIdx = random.nextInt(radioLength);
                    if(tmpIdx != AppSettings.eventCount){
                        break;
                    }
                }
                nextIdx = tmpIdx;
            }
            else {
                // Sequential order wraps around: with 5 entries and eventCount 4, the next index
                // is 0.
                if (AppSettings.eventCount < radioLength - 1)
                    nextIdx = AppSettings.eventCount + 1;
                else
                    nextIdx = 0;
            }

            JSONObject radioSection = AppSettings.searchResults.getJSONObject(nextIdx);
            // Stored for the next playNext call, which reads it back into eventCount.
            AppSettings.maxItems = nextIdx;
            AppSettings.nextPlayName = radioSection.getString("song");
        }
        catch(Exception ignored){

        }


    }


    @Override
    public IBinder onBind(Intent intent) {
        // binder is created only in onStartCommand, so a bind before any start receives null.
        return binder;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reopens the session gate so nothing stays waiting on it, then releases the stream and
        // the polling. Quitting the PlayInfo looper ends that thread.
        AppSettings.isSessionReady = true;
        stopPlayback();
        if (playInfoHandler != null) playInfoHandler.getLooper().quit();
        stopForeground(true);
        stopSelf();
     };
    /**
     * Reads the request from the intent extras into the shared static fields. Any option other
     * than "stop" builds the media notification and, after waiting for the session gate, plays or
     * stops.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        binder = new LocalBinder();

		try
		{
            option = intent.getStringExtra("option");
            filePath = intent.getStringExtra("path");
            AppSettings.yearFilter = intent.getStringExtra("file_name");
            mimeType = intent.getStringExtra("mine_type");
            fileSize = intent.getStringExtra("size");
            duration = intent.getIntExtra("duration", 0);

            // A missing option is treated as stop.
            if(option == null)
                option = "stop";

            if(option.equals("stop"))
                stopPlayback();
            else{
                // This Handler is bound to the main thread. Its runnable checks the gate every 100
                // ms and claims it by clearing isSessionReady before acting, so two pending starts
                // never act at the same time.
                final Handler optionHandler = new Handler();
                optionHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            AppSettings.isSessionReady = false;

                            // An empty size or a missing path cancels playback instead of serving
                            // a file.
                            if (fileSize.equals("") || filePath == null) {
                                stopPlayback();
                            } else {
                                contentLength = Integer.parseInt(fileSize);

                                if (option.equals("play"))
                                    startPlayback();
                                else
                                    stopPlayback();
                            }


                        } else {
                            // Re-run it after the update interval
                            optionHandler.postDelayed(this, 100);
                        }

                    }
                }, 100);

                // The notification is built here, before the delayed runnable fires, because
                // startPlayback updates and reuses notificationBuilder.
                mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                Intent notificationIntent = new Intent(this, LaunchActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // The quit action opens LocalListActivity for option "BPM" and LocalActivity
                // otherwise; both receive option "exit".
                Intent exit;
                if(option.equals("BPM"))
                {
                    exit = new Intent(this, LocalListActivity.class);
                }
                else {
                    exit = new Intent(this, LocalActivity.class);
                }
                exit.putExtra("option", "exit");
                PendingIntent intent1 = PendingIntent.getActivity(this, notificationId, exit,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
                notificationBuilder.setContentTitle(getString(R.string.local_file));
                notificationBuilder.setColor(getResources().getColor(R.color.black));
                notificationBuilder.setSmallIcon(R.drawable.ic_icon);
                notificationBuilder.setContentIntent(pendingIntent);

                notificationBuilder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), pendingIntent);
                notificationBuilder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), intent1);
                androidx.media.app.NotificationCompat.MediaStyle notificationStyle = new androidx.media.app.NotificationCompat.MediaStyle();
                MediaSessionCompat mediaSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name),
                        new ComponentName(getApplication(), Intent.ACTION_MEDIA_BUTTON), null);
                notificationStyle.setMediaSession(mediaSession.getSessionToken());
                // Shows both actions, indexes 0 and 1, in the compact view.
                notificationStyle.setShowActionsInCompactView(0, 1);
                notificationBuilder.setStyle(notificationStyle);
                notificationBuilder.setOngoing(false);
                notification = notificationBuilder.build();
                if(mNotificationManager != null)
                    mNotificationManager.notify(notificationId, notification);

                // From API 26 the service also calls startForeground with the same id, which shows
                // the same notification.
                if (Build.VERSION.SDK_INT >= 26) {
                    startForeground(notificationId, notificationBuilder.build());
                }
            }

		}
		catch (Exception e)
		{
		}
					
		return super.onStartCommand(intent, flags, startId);
	} 

	/**
	 * Converts duration to seconds and shows it as HH:MM:SS, then updates the notification. It
	 * starts the PlayLocal request thread and a one-connection HTTP server on port 8888, and
	 * mirrors the play request to MultiRoomService when room addresses exist. Callers must set
	 * filePath, fileSize, mimeType and duration (in ms) first, and notificationBuilder must
	 * already exist, or the catch swallows the failure.
	 */
	public void startPlayback()
	{
        try {

            AppSettings.isLinkingInProgress = false;
            elapsedSeconds = 0;
            // Example: 3725000 ms gives 3725 s, which is 62 minutes and 5 seconds, then 1 hour and
            // 2 minutes, shown as "01:02:05". Each part is zero-padded to two digits.
            duration = duration / 1000;
            int nTemp1, nTemp2, nTemp3;
            nTemp1 = duration / 60;
            nTemp2 = duration % 60;

            nTemp3 = nTemp1 % 60; // 분을 60으로 나눈 나머지가 분
            nTemp1 = nTemp1 / 60; // 시간을 구한다.
            String hmsT = "00:00:00";

            // A duration under one second keeps "00:00:00".
            if (duration > 0)
                hmsT = ((nTemp1) < 10 ? "0" + nTemp1 : String.valueOf(nTemp1)) + ":" + (nTemp3 < 10 ? "0" + nTemp3 : String.valueOf(nTemp3)) + ":" + (nTemp2 < 10 ? "0" + nTemp2 : String.valueOf(nTemp2));

            AppSettings.clientIdText = hmsT;

            notificationBuilder.setContentTitle(AppSettings.yearFilter);
            notification = notificationBuilder.build();
            if(mNotificationManager != null)
                mNotificationManager.notify(1, notification);

            contentLength = Integer.parseInt(fileSize);

            if (Build.VERSION.SDK_INT >= 26) {
                startForeground(1, notificationBuilder.build());
            }

            AppSettings.artworkUrl = "Y";

            // A new HandlerThread starts on every call, and its looper also hosts the poll Handler
            // that startPolling creates.
            HandlerThread thread = new HandlerThread("PlayLocal");

            thread.start();
            playHandler = new Handler(thread.getLooper(), message -> onPlayMessage(message));
            playHandler.post(playRunnable);

            // serve the local file to the device over HTTP on port 8888
            Runnable task = () -> {
                try {
                    // A fresh server socket is made on every call. SO_REUSEADDR lets port 8888 be
                    // bound again soon after the previous socket was closed.
                    serverSocket = new ServerSocket();

                    serverSocket.setReuseAddress(true);
                    serverSocket.bind(new InetSocketAddress(8888));

                    // Blocks until one client connects, serves it on a StreamThread, and then this
                    // thread ends. When stopPlayback closes serverSocket, accept throws and the
                    // exception is swallowed.
                    Socket socket = serverSocket.accept();

                    StreamThread streamThread = new StreamThread(socket);
                    streamThread.start();
                } catch (Exception ignored) {
                }
            };

            new Thread(task).start();

            // MultiRoomService receives the same file parameters this service uses.
            if (AppSettings.multiRoomIps.size() > 0) {
                Intent streamService = new Intent();
                streamService.setClass(this, MultiRoomService.class);
                streamService.putExtra("option", "play");
                streamService.putExtra("path", filePath);
                streamService.putExtra("file_name", AppSettings.yearFilter);
                streamService.putExtra("mine_type", mimeType);
                streamService.putExtra("size", fileSize);
                startService(streamService);
            }
        }catch (Exception ignored){

        }
	}
	
	
	/**
	 * Sends /stop on its own thread, closes the sockets, and cancels the polling callbacks and the
	 * notification. It then clears the socket fields and stops the service unless playNext is
	 * running.
	 */
	public void stopPlayback()
	{              
		try {
				// Runs on a separate thread because Android forbids network calls on the main
				// thread, where onStartCommand may call this method.
				Runnable myRunnable = () -> stopStream();

                Thread stopThread = new Thread(myRunnable);
				stopThread.start();


                if (streamThread != null) streamThread.interrupt();
                if (streamSocket != null) streamSocket.close();
                // Closing serverSocket unblocks a pending accept in the server thread. Closing
                // streamSocket makes an active StreamThread write fail.
                if (serverSocket != null) serverSocket.close();

                // Removing the callbacks stops the one-second poll loop and any queued /playinfo
                // request, since each of them runs again only when reposted.
                if ( pollHandler != null) {
                    pollHandler.removeCallbacksAndMessages(null);
                }
                if(playInfoHandler != null){
                    playInfoHandler.removeCallbacksAndMessages(null);
                }

                mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                if(mNotificationManager != null)
                    mNotificationManager.cancel(notificationId);
		} 
		catch (Exception ignored) 
		{

		} finally
		{
		    // Done in finally so the fields are cleared even if a close throws.
		    streamThread = null;
		    streamSocket = null;
		    serverSocket = null;
			if (!playingNext) stopSelf();
		}
	}

    /**
     * Fire-and-forget GET /stop with the stored Authorization header. The body is read and
     * discarded, and any failure is ignored.
     */
    private static void stopStream()
    {
        try{
            String urlStr = "http://" + AppSettings.serverAddress + "/stop" ;

            URL url = new URL( urlStr );
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
            urlConnection.connect();

            BufferedReader reader = new BufferedReader( new InputStreamReader(urlConnection.getInputStream()) );

            while(reader.readLine() != null) { }
            reader.close();

        } catch( Exception ignored ){}
    }

    /**
     * Runs on the PlayInfo thread. It fetches /playinfo, escapes the reply so it parses as XML,
     * copies vol, mute, status and sid into AppSettings, and counts elapsed seconds. It asks for
     * the next track when the end condition holds.
     */
    private void fetchPlayInfo()
    {
        try
        {
            String uri;
            String line;
            // get current play status
            playing = false;
            // Below this firmware value, the request goes to the default port and closes the
            // session gate, which the finally block reopens. From this value on, port 3388 is used
            // and the gate is left open.
            if (AppSettings.firmwareVersion < 20191224) {
                AppSettings.isSessionReady = false;
                uri = "http://" + AppSettings.serverAddress + "/playinfo";
            }
            else{
                uri = "http://" + AppSettings.serverAddress + ":3388/playinfo";
            }

            URL url = new URL(uri);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestProperty("Authorization", AppSettings.authorizationHeader);

            urlConnection.connect();

            InputStream in = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            reader.close();
            in.close();

            String rspStr = sb.toString();

            // & is escaped before ' so the &#39; added next is not escaped a second time.
            rspStr = rspStr.replaceAll("&","&#38;");
            rspStr = rspStr.replaceAll("'","&#39;");
            rspStr = rspStr.replaceAll("\n","");

            // escape angle brackets inside <title> so the XML stays parseable
            if(rspStr.indexOf("<title>") > 0){
                // Runs only when <title> appears after position 0. Example:
                // "<r><title>a<b</title></r>" splits into "<r>" and "a<b</title></r>". The first
                // part has no </title> and is copied as is; the second becomes
                // "<title>a&#60;b</title></r>". A part that starts with </title>, meaning an empty
                // title, gets its <title> back unchanged.
                String titleParts[] = rspStr.split("<title>");
                StringBuilder escaped = new StringBuilder();
                for(String tt : titleParts){
                    String titleText = "";
                    sb = new StringBuilder();
                    int i = tt.indexOf("</title>");
                    if(i > 0)
                        titleText = tt.substring(0, i);
                    if(!titleText.equals("")) {
                        String original = titleText;
                        titleText = titleText.replace("<", "&#60;");
                        titleText = titleText.replace(">", "&#62;");
                        sb.append("<title>").append(tt.replace(original, titleText));
                        escaped.append(sb);
                    }
                    else if(i == 0)
                        escaped.append("<title>").append(tt);
                    else
                        escaped.append(tt);
                }
                rspStr = escaped.toString();
            }
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xml = factory.newPullParser();

            xml.setInput(new StringReader(rspStr));
            int intCurEvent = xml.getEventType();
            String strCurTag = null;
            final String TAG_NAME = "vol";
            final String TAG_MUTE = "mute";
            final String TAG_STATUS = "status";
            final String TAG_SOURCE = "sid";

            String rsResult;

            // The event codes are the XmlPullParser constants named in the inline comments.
            while (intCurEvent != /*XmlPullParser.END_DOCUMENT*/ 1)
            {
                switch (intCurEvent)
                {
                    case /*XmlPullParser.START_DOCUMENT*/0:
                        break;
                    case /*XmlPullParser.START_TAG*/ 2:
                        // strCurTag is not cleared at end tags, so any text after a closing tag is
                        // matched against the last opened tag.
                        strCurTag = xml.getName();
                        break;
                    case /*XmlPullParser.TEXT*/4:
                        if (strCurTag == null)
                            break;
                        switch (strCurTag) {

                            case TAG_NAME:
                                rsResult = xml.getText();
                                if (rsResult != null)
                                    AppSettings.shuffleMode = Integer.parseInt(xml.getText());
                                break;
                            case TAG_MUTE:

                                rsResult = xml.getText();
                                if (rsResult != null)
                                    AppSettings.scanProgress = Integer.parseInt(xml.getText());
                                break;
                            case TAG_STATUS:

                                rsResult = xml.getText();
                                if(rsResult != null)
                                    AppSettings.lastResponse = xml.getText();
                                break;
                            case TAG_SOURCE:

                                rsResult = xml.getText();
                                if(rsResult != null){
                                    AppSettings.userName = xml.getText();
                                    // Counts one for each answered poll whose sid is "6", so with
                                    // the one-second poll interval it approximates the seconds
                                    // played.
                                    if(xml.getText().equals("6")){
                                        ++elapsedSeconds;
                                    }
                                }
                                break;
                        }
                        break;

                    default:
                        break;
                }

                intCurEvent = xml.next();
            }

            String hms = "00:00:00";
            // Same HH:MM:SS formatting as in startPlayback; for example, 65 counted replies give
            // "00:01:05".
            if(elapsedSeconds > 0){
                int nTemp1, nTemp2, nTemp3;
                nTemp1 = elapsedSeconds / 60;
                nTemp2 = elapsedSeconds % 60;

                nTemp3 = nTemp1 % 60; // 분을 60으로 나눈 나머지가 분
                nTemp1 = nTemp1 / 60; // 시간을 구한다.

                hms = ((nTemp1) < 10 ? "0" + nTemp1 : String.valueOf(nTemp1)) + ":" + (nTemp3 < 10 ? "0" + nTemp3 : String.valueOf(nTemp3)) + ":" + (nTemp2 < 10 ? "0" + nTemp2 : String.valueOf(nTemp2));

            }
            AppSettings.productIdText = hms;

        }
        catch (Exception e)
        {
        }
        finally{
            // Always runs, so after a failed request polling resumes and the gate reopens.
            playing = true;
            AppSettings.isSessionReady = true;
            // The message goes to handleTick on this thread, which calls playNext. duration is in
            // seconds here; with a duration of 0, the last test holds on the first reply.
            if(AppSettings.userName.equals("7") || AppSettings.userName.equals("14") || elapsedSeconds >= duration){
                Message message = new Message();
                playInfoHandler.sendMessage(message);
            }
        }

    };

    /**
     * Starts a one-second loop on a Handler bound to the calling thread, with the first tick after
     * 500 ms. Each tick queues a /playinfo fetch on the PlayInfo thread when allowed and always
     * reschedules itself until stopPlayback removes it.
     */
    private void startPolling()
	{
        try {
            playing = true;
            AppSettings.isUpdating = true;

            // Cancelling the previous loop first means repeated calls do not leave earlier loops
            // running.
            if (pollHandler != null) {
                pollHandler.removeCallbacksAndMessages(null);
            }

            pollHandler = new Handler();

            pollHandler.postDelayed(new Runnable() {
                // Callback of the PlayInfo Handler. It runs on that thread when fetchPlayInfo
                // reports the end of a track.
                private boolean handleTick(Message message) {
                    // the track has ended, move on to the next one
                    playNext();

                    // return true if message was handled
                    return true;
                }

                public void run() {
                    // schedule a new play status request when the previous one has answered,
                    // or always on newer device versions
                    if (AppSettings.serverAddress != null
                            && playing
                            && (AppSettings.isSessionReady && AppSettings.isUpdating || AppSettings.firmwareVersion >= 20191224))
                    {     // Create worker thread with its message queue
                        // The PlayInfo thread is created once and reused across tracks; onDestroy
                        // quits its looper.
                        if (playInfoHandler == null) {
                            HandlerThread workerThread = new HandlerThread("PlayInfo");
                            workerThread.start();
                            playInfoHandler = new Handler(workerThread.getLooper(), message -> handleTick(message));
                        }

                        // put http-request task on the queue
                        playInfoHandler.post(playInfoRunnable);
                    }
                    // Re-run it after the update interval
                    pollHandler.postDelayed(this, 1000);
                }
            }, 500);
        }catch (Exception ignored){

        }
	}

    /**
     * Writes a bare HTTP 200 reply to one client: the status line, Content-Type and
     * Content-Length, then the whole file; the request itself is never read. The constructor
     * publishes the socket to the static streamSocket so stopPlayback can close it.
     */
    private static class StreamThread extends Thread
    {
        StreamThread( Socket clientSocket ) {
            streamSocket = clientSocket;
        }

        public void run()
        {
            try
            {
                FileInputStream inputStream = new FileInputStream( filePath );
                DataOutputStream outputStream = new DataOutputStream( streamSocket.getOutputStream() );

                outputStream.writeBytes( "HTTP/1.1 200 OK\r\n" );
                outputStream.flush();

                outputStream.writeBytes( "Content-Type: " + mimeType + "\r\n" );
                outputStream.flush();

                // The length comes from the size string parsed in startPlayback, not from the file
                // itself.
                outputStream.writeBytes("Content-Length: " + contentLength + "\r\n\r\n");
                outputStream.flush();

                int len = contentLength;

                try( BufferedInputStream stream = new BufferedInputStream(inputStream) )
                {
                    // The buffer is the smaller of the content length and 64 KiB; a 1000-byte file
                    // uses 1000 bytes and a 3 MB file uses 65536.
                    byte[] buf = new byte[Math.min(len, 64*1024) ]; //65536
                    int count;
                    while( (count = stream.read(buf)) != -1 )
                    {
                        outputStream.write(buf, 0, count);
                        outputStream.flush( );
                    }
                }

                inputStream.close();
            }
            catch( Exception ignored ) {}
        }
    }

    /**
     * Empty binder, so bound clients get no methods from it.
     */
    private static class LocalBinder extends Binder {
    }

}
