/*
 * Runs a started service that, once the shared session is ready, shows a media-style notification
 * for one station and then keeps AppSettings in step with the device's playinfo page.
 * onStartCommand stores the station name and stream URL and waits for AppSettings.isSessionReady.
 * showForegroundNotification then builds the notification and waits for a non-empty serverResponse
 * before parseStatus reads it. parseStatus ends by starting a once-a-second poll, and each tick
 * may launch a PlayInfoFetcher thread that writes the parsed fields back into AppSettings. The
 * static playReady flag and AppSettings.isSessionReady gate these steps, while the destroyed flag
 * and the handler cleanup in onDestroy stop the main-thread loops.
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
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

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

/**
 * Foreground service that shows a notification for the station named in the start intent, then
 * polls the device's playinfo page and copies its fields into AppSettings. stationName and streamUrl
 * are static, so each new start overwrites them for every instance.
 */
public class DABService extends Service {
    /**
     * False from the start of a PlayInfoFetcher run until its finally block, so a poll tick does
     * not launch another fetch while one is running. It is static because the fetcher is a static
     * nested class.
     */
    private static boolean playReady;
    /**
     * Assigned only in onStartCommand, so onBind returns null if it is called before the first
     * start.
     */
    private LocalBinder binder;
    /**
     * Handler of the playinfo poll loop. schedulePoll replaces it and onDestroy clears its queue.
     */
    private Handler handler;
    private NotificationManager notificationManager;
    private static String stationName;
    private static String streamUrl;
    /**
     * Serves as the notification id and the PendingIntent request code, and as the string "1" it
     * is the channel id. The notifications from onCreate and showForegroundNotification therefore
     * replace each other and share one channel.
     */
    int notificationId = 1;
    /**
     * Set by onDestroy. The start and confirm runnables check it first and stop rescheduling once
     * it is true.
     */
    private volatile boolean destroyed;

    /**
     * Starts or restarts the playinfo poll. It opens the playReady gate, turns isUpdating on and
     * clears userRegion until the first fetch fills it again.
     */
    private void schedulePoll() {
        try
        {
            playReady = true;
            AppSettings.isUpdating = true;
            AppSettings.userRegion = "";
            // Clearing the old handler's queue first keeps only one poll loop alive when this runs
            // again, as it does after each new start through parseStatus.
            if(handler != null){
                handler.removeCallbacksAndMessages(null);
            }
            // The no-argument Handler binds to the calling thread's Looper. Here that is the main
            // thread, because the call comes from the confirm runnable.
            handler = new Handler();
            handler.postDelayed((new Runnable() {
                public void run() {
                    // A fetch needs a known address and no fetch in progress. After that it needs
                    // either a ready session with updates on, or a firmwareVersion of at least
                    // 20191224, which does not need isSessionReady.
                    if((AppSettings.serverAddress != null) && playReady){
                        if((AppSettings.isSessionReady && AppSettings.isUpdating) || (AppSettings.firmwareVersion >= 20191224)){
                            // A new thread is started per qualifying tick. playReady goes false
                            // once that thread begins running, so later ticks skip the fetch until
                            // it finishes.
                            PlayInfoFetcher mPI = new PlayInfoFetcher();
                            mPI.start();
                        }
                    }
                    // Rescheduled on every tick, whether or not a fetch started. The first tick
                    // comes after 500 ms, then one every 1000 ms until onDestroy removes the
                    // callbacks.
                    handler.postDelayed(this, 1000);
                }
            }), 500);
        }
        catch(Exception ignored){
        }
    }

    /**
     * Parses the reply to the stream URL request held in AppSettings.serverResponse. An INVALID_CMD
     * reply skips parsing. isSessionReady is false while parsing, and the finally block always
     * sets it back and starts the poll loop, even after a parse error.
     */
    private void parseStatus() {
        try
        {
            // bufferCount stays 0 when the reply has no isfav element.
            AppSettings.bufferCount = 0;
            AppSettings.isSessionReady = false;
            String strStatus = AppSettings.serverResponse;
            // An INVALID_CMD reply only constructs a StopRequestScheduler. bufferCount stays 0
            // unless the hotkey rule in finally applies.
            if(strStatus.contains("INVALID_CMD")){
                StopRequestScheduler mSR = new StopRequestScheduler();
            }
            else{
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader( strStatus));
                int eventType = xpp.getEventType();
                String currentTag = null;
                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    if(eventType == XmlPullParser.START_TAG)
                    {
                        // currentTag changes only at the next start tag and is never cleared at an
                        // end tag, so every text event is credited to the most recently opened
                        // element.
                        currentTag = xpp.getName();
                    }
                    else if(eventType == XmlPullParser.TEXT)
                    {
                        if(currentTag == null){}
                        else if(currentTag.equals("isfav"))
                        {
                            String curValue = xpp.getText();
                            if(curValue != null){
                                // A non-numeric isfav value throws NumberFormatException, which
                                // ends parsing. The catch ignores it and the finally block still
                                // runs.
                                AppSettings.bufferCount = Integer.parseInt(curValue);
                            }
                        }
                    }
                    eventType = xpp.next (); //move to next element
                }
            }
        }
        catch(Exception ignored)
        {
        }
        finally
        {
            // This runs after a parse or any failure: a stream URL containing playDABhotkey always
            // ends with bufferCount 1, whatever isfav said.
            if(streamUrl.contains("playDABhotkey")){
                AppSettings.bufferCount = 1;
            }
            AppSettings.isSessionReady = true;
            //Start the regular play info updates
            schedulePoll();
        }
    }

    /**
     * One-shot thread that GETs /playinfo and maps each known element's text onto an AppSettings
     * field. Every failure is swallowed; the finally block restores the flags.
     */
    private static class PlayInfoFetcher extends Thread {
        private static boolean isDeviceUrl(URL url) {
            if (AppSettings.serverAddress == null) return false;
            String device = String.valueOf(AppSettings.serverAddress);
            String host = url.getHost();
            String authority = url.getAuthority();
            return (host != null && host.equalsIgnoreCase(device))
                    || (authority != null && authority.equalsIgnoreCase(device));
        }

        public void run() {
            super.run();
            try
            {
                // Closes the poll gate for the whole run. The finally block reopens it, even after
                // a network or parse failure.
                playReady= false;
                String strURL;
                // Firmware at or above 20191224 is queried on port 3388 and leaves isSessionReady
                // alone. Older firmware uses the default port and holds isSessionReady false
                // during the fetch, which also keeps runnables such as PlayUrlSender rescheduling
                // until the fetch ends.
                if (AppSettings.firmwareVersion >= 20191224) {
                    strURL = "http://" + AppSettings.serverAddress + ":3388/playinfo";
                } else {
                    AppSettings.isSessionReady = false;
                    strURL = "http://" + AppSettings.serverAddress + "/playinfo";
                }
                URL url = new URL(strURL);
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                // A stalled connect or read fails after 10 s. The exception lands in the catch and
                // playReady reopens in finally.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                // The authorizationHeader value is sent as the Authorization header.
                urlConnection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                urlConnection.connect();

                //Process inputstream
                InputStream stream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder total = new StringBuilder();
                String line;
                // readLine strips the line breaks, so the lines are joined with no separator
                // between them.
                while ((line = reader.readLine()) != null) {
                    total.append(line);
                }
                reader.close();
                stream.close();

                String infoString = total.toString();
                // Every & becomes &#38;, including one that already starts an entity. This must
                // run before the title step, or its &#60; and &#62; would be escaped a second
                // time.
                infoString = infoString.replaceAll("&", "&#38;");
                // Apostrophes become &#39;, and the parser turns the reference back into a plain
                // apostrophe in the text it returns.
                infoString = infoString.replaceAll("'", "&#39;");
                infoString = infoString.replaceAll("\n", "");
                //Escape angle brackets inside title elements
                if (infoString.indexOf("<title>") > 0) {
                    StringBuilder fixedStr = new StringBuilder();
                    String[] arrLines;
                    String strLine;
                    String titleString;
                    int ind;
                    String Delimiter = "<title>";
                    // Splitting on <title> leaves each title's text at the start of its piece. For
                    // "<a><title>A<B</title>" the pieces are "<a>" and "A<B</title>". In the
                    // second piece </title> sits at index 3, so its prefix becomes "A&#60;B" and
                    // the piece is rebuilt as "<title>A&#60;B</title>". Pieces without </title>,
                    // such as the first, are appended unchanged.
                    arrLines = infoString.split(Delimiter);
                    for (String arrLine : arrLines) {
                        strLine = arrLine;
                        ind = strLine.indexOf("</title>");
                        if (ind >= 0) {
                            titleString = strLine.substring(0, ind);
                            titleString = titleString.replace("<", "&#60;");
                            titleString = titleString.replace(">", "&#62;");
                            strLine = "<title>" + strLine.replace(strLine.substring(0, ind), titleString);
                        }
                        fixedStr.append(strLine);
                    }
                    infoString = fixedStr.toString();
                }

                //Process playinfo xml
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(infoString ));
                int eventType = xpp.getEventType();
                String currentTag = null;
                // volumeText is cleared before parsing, so a reply without a text element leaves
                // it empty. Every other field keeps its last value when its element is missing.
                AppSettings.volumeText = "";
                // station_info and stream_format are only collected inside the loop and are
                // combined into userRegion after it.
                String sInfo = "";
                String sFormat = "";

                while (eventType != XmlPullParser.END_DOCUMENT){
                    if(eventType == XmlPullParser.START_TAG) {
                        currentTag = xpp.getName ();
                    }
                    else if(eventType == XmlPullParser.TEXT)
                    {
                        if(currentTag == null){}
                        else{
                            switch (currentTag)
                            {
                                case "title":
                                    String cTitle = xpp.getText();
                                    if (cTitle != null)
                                    {
                                        // The title goes to userEmail only when the last sid seen
                                        // is neither 7 nor 14. sid is read into userName in this
                                        // same loop, so it counts only if it comes earlier in the
                                        // reply; otherwise the previous poll's sid decides.
                                        if (!AppSettings.userName.equals("7")){
                                            if (!AppSettings.userName.equals("14")) {
                                                AppSettings.userEmail = cTitle.trim();
                                            }
                                        }
                                    }
                                    break;
                                case "sid":
                                    String cID = xpp.getText();
                                    if (cID != null)
                                    {
                                        AppSettings.userName = cID;
                                        // A sid of 7 or 14 sets isSessionReady during the parse,
                                        // before the finally block would.
                                        if (cID.equals("7")) AppSettings.isSessionReady = true;
                                        if (cID.equals("14")) AppSettings.isSessionReady = true;
                                    }
                                    break;
                                case "artist":
                                    String artistText = xpp.getText();
                                    if (artistText != null)
                                    {
                                        // Text the GBK encoder cannot encode is dropped, and
                                        // redirectUri keeps its previous value. song, lyricist and
                                        // composer follow the same rule, but only artist and song
                                        // are trimmed.
                                        if (Charset.forName("GBK").newEncoder().canEncode(artistText)) {
                                            AppSettings.redirectUri = artistText.trim();
                                        }
                                    }
                                    break;
                                case "song":
                                    String songText = xpp.getText();
                                    if (songText != null)
                                    {
                                        if (Charset.forName("GBK").newEncoder().canEncode(songText)) {
                                            AppSettings.authCodeText = songText.trim();
                                        }
                                    }
                                    break;
                                case "lyricist":
                                    String lyricistText = xpp.getText();
                                    if (lyricistText != null)
                                    {
                                        if (Charset.forName("GBK").newEncoder().canEncode(lyricistText))
                                            AppSettings.deviceSerial = lyricistText;
                                    }
                                    break;
                                case "composer":
                                    String composerText = xpp.getText();
                                    if (composerText != null)
                                    {
                                        if (Charset.forName("GBK").newEncoder().canEncode(composerText))
                                            AppSettings.scopeText = composerText;
                                    }
                                    break;
                                case "SF_Exist":
                                    String cExist = xpp.getText();
                                    if (cExist != null)
                                    {
                                        // isListening is true only for the exact text "1". Any
                                        // other value, including "0", sets it false.
                                        AppSettings.isListening = cExist.equals("1");
                                    }
                                    break;
                                case "station_id":
                                    String stationIdText = xpp.getText();
                                    if (stationIdText != null)
                                    {
                                        AppSettings.durationText = stationIdText;
                                    }
                                    break;
                                case "station_name":
                                    String stationNameText = xpp.getText();
                                    if (stationNameText != null)
                                    {
                                        AppSettings.positionText = stationNameText;
                                    }
                                    break;
                                case "logo_img":
                                    String logoUrlText = xpp.getText();
                                    if (logoUrlText != null)
                                    {
                                        // While isPaused is false, the logo is downloaded again on
                                        // every poll that carries logo_img.
                                        if(!AppSettings.isPaused){
                                            //GET logo image
                                            URL logoUrl = new URL(logoUrlText);
                                            HttpURLConnection connAuth = (HttpURLConnection) logoUrl.openConnection();
                                            // The Authorization header goes only to URLs that
                                            // isDeviceUrl matches, so other hosts never receive
                                            // it.
                                            if (isDeviceUrl(logoUrl)) {
                                                connAuth.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                                            }
                                            connAuth.setDoInput(true);
                                            connAuth.connect();
                                            InputStream imgAuth = connAuth.getInputStream();
                                            Bitmap authImage = BitmapFactory.decodeStream(imgAuth);
                                            // The decoded bitmap is re-encoded as PNG at quality
                                            // 100 and stored in authCode as Base64. If decoding
                                            // returns null, authCode keeps its old value.
                                            if (authImage != null) {
                                                ByteArrayOutputStream baos =new  ByteArrayOutputStream();
                                                authImage.compress(Bitmap.CompressFormat.PNG,100, baos);
                                                String imgBase64= Base64.encodeToString( baos .toByteArray(),Base64.DEFAULT);
                                                AppSettings.authCode = imgBase64;
                                            }
                                            connAuth.disconnect();
                                        }
                                    }
                                    break;
                                case "album_img":
                                    String cArt = xpp.getText();
                                    if (cArt != null)
                                    {
                                        // album_img is fetched only while isMuted is false.
                                        // Setting it true before the request makes later polls
                                        // skip the download until isMuted is cleared, even if this
                                        // download fails.
                                        if(!AppSettings.isMuted){
                                            AppSettings.isMuted = true;
                                            //GET album image
                                            URL artURL = new URL(cArt);
                                            HttpURLConnection connArt = (HttpURLConnection) artURL.openConnection();
                                            if (isDeviceUrl(artURL)) {
                                                connArt.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                                            }
                                            connArt.setDoInput(true);
                                            connArt.connect();
                                            InputStream img = connArt.getInputStream();
                                            Bitmap cover = BitmapFactory.decodeStream(img);
                                            // This uses the same PNG and Base64 step as the logo,
                                            // with the result stored in accessToken.
                                            if (cover != null) {
                                                ByteArrayOutputStream baos =new  ByteArrayOutputStream();
                                                cover.compress(Bitmap.CompressFormat.PNG,100, baos);
                                                String imgBase64= Base64.encodeToString( baos .toByteArray(),Base64.DEFAULT);
                                                AppSettings.accessToken = imgBase64;
                                            }
                                            connArt.disconnect();
                                        }
                                    }
                                    break;
                                case "Signal":
                                    String signal = xpp.getText();
                                    if (signal != null)
                                    {
                                        AppSettings.timeText = signal;
                                    }
                                    break;
                                case "text":
                                    String cText = xpp.getText();
                                    if (cText != null)
                                    {
                                        AppSettings.volumeText = cText;
                                    }
                                    break;
                                case "station_info":
                                    sInfo = xpp.getText();
                                    break;
                                case "stream_format":
                                    sFormat = xpp.getText();
                                    break;
                                case "mute":
                                    String cMute = xpp.getText();
                                    if (cMute != null)
                                    {
                                        // mute, vol and rec_sts are parsed as integers. A
                                        // non-numeric value throws, the catch ends this poll's
                                        // parse, and fields later in the reply wait for the next
                                        // fetch.
                                        AppSettings.scanProgress = Integer.parseInt(cMute);
                                    }
                                    break;
                                case "vol":
                                    String cVol = xpp.getText();
                                    if (cVol != null)
                                    {
                                        AppSettings.shuffleMode = Integer.parseInt(cVol);
                                    }
                                    break;
                                case "status":
                                    String sStatus = xpp.getText();
                                    if (sStatus != null)
                                    {
                                        AppSettings.lastResponse = sStatus;
                                    }
                                    break;
                                case "rec_sts":
                                    String cRec = xpp.getText();
                                    if (cRec != null)
                                    {
                                        // Recording as the radio reports it: 0 idle, 1 on, 2 failed.
                                        AppSettings.recordStatus = Integer.parseInt(cRec);
                                    }
                                    break;
                            }
                        }
                    }
                    eventType = xpp.next (); //move to next element
                }
                // A non-empty station_info wins over stream_format. For example, station_info ""
                // with stream_format " AAC " gives userRegion "AAC", while station_info "News"
                // gives "News".
                if(!sInfo.equals("")) sFormat= sInfo;
                AppSettings.userRegion = sFormat.trim();
            }
            catch(Exception ignored){
            }
            finally{
                playReady= true;
                // Older firmware gets isSessionReady back here, so the gate cleared at the start
                // of the run reopens even after a failure.
                if(AppSettings.firmwareVersion < 20191224) AppSettings.isSessionReady = true;
            }
        }
    }

    /**
     * Shows the station notification right away. Parsing of the stream URL reply waits: 1 s first,
     * then every 500 ms until the session is ready and serverResponse is non-empty. That wait
     * only ends when the service is destroyed.
     */
    public void showForegroundNotification(){
        try
        {
            //Request the stream URL
            HttpRequest urlTask = new HttpRequest(streamUrl, 60000);
            //Start a new handler for server poll
            final Handler confirmHandler = new Handler();
            // The confirm loop waits for the inputs parseStatus needs: a ready session and a
            // non-empty serverResponse. Once parseStatus runs, the loop is not rescheduled.
            confirmHandler.postDelayed((new Runnable() {
                public void run() {
                    if (destroyed) return;
                    if(AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")){
                        parseStatus();
                    }
                    else{
                        confirmHandler.postDelayed(this, 500);
                    }
                }
            }), 1000);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent startIntent = new Intent(this, LaunchActivity.class);
            // Both PendingIntents share the request code notificationId but target different
            // activities, so they stay separate. FLAG_CANCEL_CURRENT replaces an earlier
            // PendingIntent for the same intent on each call.
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, startIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intent exitIntent = new Intent(this, MainActivity.class);
            exitIntent.putExtra("option", "exit");
            final PendingIntent pendingExit = PendingIntent.getActivity(this, notificationId, exitIntent,  PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The channel id is notificationId as a string, which is the channel created in
            // onCreate.
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
            nBuilder.setContentTitle(stationName);
            nBuilder.setColor(getResources().getColor(R.color.black));
            nBuilder.setSmallIcon(R.drawable.ic_icon);
            nBuilder.setContentIntent(pendingIntent);
            nBuilder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), pendingIntent);
            nBuilder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), pendingExit);
            MediaStyle style = new MediaStyle();
            // MediaStyle needs a session token, and a new MediaSessionCompat is built here to
            // supply one.
            style.setMediaSession(new android.support.v4.media.session.MediaSessionCompat(this,
                    getResources().getString(R.string.app_name),
                    new ComponentName(getApplication(), android.content.Intent.ACTION_MEDIA_BUTTON), null).getSessionToken());
            // Indexes 0 and 1 are the app and quit actions added above, so both appear in the
            // collapsed notification.
            style.setShowActionsInCompactView(0, 1);
            nBuilder.setStyle(style);
            nBuilder.setOngoing(false);

            //show notification
            Notification notification = nBuilder.build();
            if (manager != null) {
                manager.notify(notificationId, notification);
            }
            //Run in the foreground
            if (Build.VERSION.SDK_INT >= 26) {
                // Here startForeground runs only from API 26, while onCreate already calls it from
                // API 24. Both use notificationId, so this replaces the placeholder notification.
                startForeground(notificationId,nBuilder.build());
            }
        }
        catch(Exception ignored)
        {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Shows a placeholder notification titled with the app name before any station is known. On
     * Android O and up it creates the shared channel with lights, vibration and sound off, and
     * from API 24 it enters the foreground with that notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try{
            Context context = getApplicationContext();
            notificationId = 1;
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent startIntent = new Intent(context, LaunchActivity.class);
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, startIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
            nBuilder.setContentTitle(getString(R.string.app_name));
            nBuilder.setColor(getResources().getColor(R.color.black));
            nBuilder.setSmallIcon(R.drawable.ic_icon);
            nBuilder.setContentIntent(pendingIntent);
            Notification notification = nBuilder.build();
            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel (
                        String.valueOf(notificationId),
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                if (notificationManager != null) notificationManager.createNotificationChannel(channel);
            }
            if (Build.VERSION.SDK_INT >= 24) {
                startForeground(notificationId, notification);
            }
        }
        catch(Exception ignored)
        {
        }
    }

    /**
     * Cancels the notification and stops the loops. destroyed ends the start and confirm runnables
     * at their next tick, and clearing handler's queue ends the poll. A PlayInfoFetcher thread
     * that is already running still finishes and writes AppSettings.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) notificationManager.cancel(notificationId);
        destroyed = true;
        //Stop play info polling
        if(handler != null) handler.removeCallbacksAndMessages(null);
        stopForeground(true);
        this.stopSelf();
    }

    /**
     * Each start overwrites the static station name and URL and begins a new wait for
     * isSessionReady, checked every 500 ms, before showForegroundNotification runs. A start
     * missing either extra stops the service. A null intent throws inside the try, so nothing is
     * scheduled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // binder is replaced on every start, so onBind returns the instance from the latest start.
        binder = new LocalBinder();
        try {
            stationName = intent.getStringExtra("name");
            streamUrl = intent.getStringExtra("url");
            if(stationName != null && streamUrl != null){
                //Wait for the session before showing the notification
                final Handler startHandler = new Handler();
                startHandler.postDelayed((new Runnable() {
                    public void run() {
                        if (destroyed) return;
                        if(AppSettings.isSessionReady){
                            showForegroundNotification();
                        }
                        else{
                            startHandler.postDelayed(this, 500);
                        }
                    }
                }), 500);
            }
            else{
                stopSelf();
            }
        }
        catch(Exception ignored){
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The Binder has no members, so a client that binds gets no way to reach the service object.
     */
    private static class LocalBinder extends Binder {
    }
}
