/*
 * Streams one local audio file from this device to a network player and moves through a song list
 * as each track ends. startPlayback launches a single-connection HTTP server on port 8888 that
 * sends the file. It also tells the player, over HTTP, to fetch that URL, and then polls the
 * player's /playinfo every second. The poll records the player's state and an elapsed-time counter
 * into AppSettings. When the state or the counter marks the end of the track, playNext looks up
 * the next MediaStore entry and calls startPlayback again. Each step hands off to the next through
 * Handler messages on separate HandlerThreads, and the steps share static fields and AppSettings,
 * so they must run in that order.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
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
import java.net.URLEncoder;
import java.util.Objects;
import java.util.Random;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Job service that keeps the playback chain running; onStartJob returns true, so the job stays
 * active until jobFinished or onStopJob.
 */
public class LocalJobService extends JobService {
    private static final int NOTIFICATION_ID = 1;
    /**
     * Job extras and MediaStore values are static so the static FileStreamThread and
     * startFileServer can read the path, type and size of the song currently playing.
     */
    private static String playOption;
    private static String filePath;
    private static String mimeType;
    private static String fileSize;
    /**
     * Byte count sent as Content-Length, parsed from fileSize in startPlayback.
     */
    private static int contentLength;
    /**
     * Track length: milliseconds as read from the job or MediaStore, turned into seconds in place
     * by startPlayback and compared with elapsedSeconds in fetchPlayInfo.
     */
    private static int duration;
    /**
     * Number of polls that saw state "6"; with polls about a second apart, this works as the
     * played time in seconds.
     */
    private static int elapsedSeconds;
    private static Thread workerThread;
    /**
     * Set by the FileStreamThread constructor and closed by stopPlayback to end an ongoing
     * transfer.
     */
    private static Socket clientSocket;
    private static ServerSocket serverSocket;
    private static NotificationManager notificationManager;
    private static Notification notification;
    private NotificationCompat.Builder notificationBuilder;
    private Handler pollHandler;
    private Handler playInfoHandler;
    /**
     * Gate that keeps the poll loop from posting a new /playinfo request while one is still in
     * flight.
     */
    private boolean playInfoReady;
    private Handler musicInfoHandler;
    private Handler playHandler;
    /**
     * Kept so playNext can call jobFinished when the list ends.
     */
    private JobParameters runningJob;

    /**
     * Sends GET /stop with the authorization header, reads and discards the reply, and ignores any
     * failure.
     */
    private static void requestStop() {
        try {
            URL playUrl = new URL("http://" + AppSettings.serverAddress + "/stop");
            HttpURLConnection httpURLConnection = (HttpURLConnection) playUrl.openConnection();
            httpURLConnection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
            httpURLConnection.connect();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            while (bufferedReader.readLine() != null) {
            }
            bufferedReader.close();
        } catch (Exception e) {
            return;
        }
    }

    //Conditions for playback termination
    private final Runnable playInfoTask = this::fetchPlayInfo;
    /**
     * Runs on the PlayLocal thread and asks the player to fetch this device's stream, passing the
     * URL-encoded song name as the display name.
     */
    private final Runnable playRequestTask = new Runnable() {
        @Override
        public void run() {
            //Start playback
            try {
                String yearFilter = AppSettings.yearFilter;
                String encode = URLEncoder.encode(yearFilter, "UTF-8");
                byte[] bytes = encode.getBytes();
                //Shorten the song name until its encoded form fits in 64 bytes
                if (bytes.length > 64) {
                    int i = 1;
                    while (bytes.length > 64) {
                        bytes = encode.getBytes();
                        encode = URLEncoder.encode(AppSettings.yearFilter.substring(0, AppSettings.yearFilter.length() - i), "UTF-8");
                        i++;
                    }
                }
                // The player is pointed at host AppSettings.lastSongTitle on port 8888, the port
                // startFileServer binds.
                String url = "http://" + AppSettings.serverAddress + "/LocalPlay?url=http://" + AppSettings.lastSongTitle + ":8888/local&name=";
                URL playUrl = new URL(url + encode);
                HttpURLConnection httpURLConnection = (HttpURLConnection) playUrl.openConnection();
                httpURLConnection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                httpURLConnection.connect();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String inputLine;
                StringBuilder pageContents = new StringBuilder();
                while ((inputLine = bufferedReader.readLine()) != null)
                    pageContents.append(inputLine);
                //结果
                String result = pageContents.toString();
                bufferedReader.close();
                // The reply text is only checked for INVALID_CMD, which creates a
                // StopRequestScheduler.
                if (result.contains("INVALID_CMD")) {
                    new StopRequestScheduler();
                }

            } catch (Exception e) {
            } finally {
                // This runs whether or not the request succeeded: the session flag is released and
                // the message makes handlePollMessage start the poll loop on this thread.
                AppSettings.isSessionReady = true;
                playHandler.sendMessage(new Message());
            }
        }
    };
    /**
     * Runs on a GetMusic thread and loads the MediaStore audio row whose _ID equals
     * AppSettings.albumArtPath into the shared static fields and AppSettings.
     */
    private final Runnable musicInfoTask = new Runnable() {
        @Override
        public void run() {
            Cursor cursor = null;
            try {
                String[] columns = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.MIME_TYPE,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media._ID,};
                String selection = MediaStore.Audio.Media._ID
                        + "=?";
                String[] selectionArgs = {
                        AppSettings.albumArtPath
                };
                Uri albumArtUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                cursor = getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                        selection, selectionArgs, null);
                // An empty cursor is already after-last after moveToFirst, so the loop body is
                // skipped and the previous song's fields stay in place.
                if (cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Artist and album go to AppSettings.redirectUri and
                        // AppSettings.authCodeText, which playNext clears before each new song.
                        AppSettings.redirectUri = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                        AppSettings.authCodeText = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                        duration = cursor.getInt(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                        filePath = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        mimeType = cursor
                                .getString(cursor
                                        .getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
                        fileSize = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                        // Fallback art location: the images collection with this audio row's _ID
                        // appended, tried only when the albumart path gives no bitmap.
                        Uri RingtoneUri = ContentUris.withAppendedId(
                                albumArtUri,
                                cursor.getLong(cursor
                                        .getColumnIndex(MediaStore.Audio.Media._ID)));
                        Bitmap bitmap = null;

                        try {
                            final Uri sArtworkUri = Uri
                                    .parse("content://media/external/audio/media/" + AppSettings.albumArtPath + "/albumart");
                            if (sArtworkUri != null) {
                                ParcelFileDescriptor pfd = getContentResolver()
                                        .openFileDescriptor(sArtworkUri, "r");
                                if (pfd != null) {
                                    bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
                                }
                            }
                        } catch (Exception e) {

                        }
                        if (bitmap == null) {
                            try {
                                ParcelFileDescriptor pfd = getContentResolver()
                                        .openFileDescriptor(RingtoneUri, "r");
                                if (pfd != null) {
                                    bitmap = BitmapFactory.decodeFileDescriptor(pfd
                                            .getFileDescriptor());
                                }
                            } catch (Exception e) {

                            }
                        }
                        // The bitmap is stored even when null, so a song without art clears the
                        // earlier image.
                        AppSettings.avatarBitmap = bitmap;
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }

            } catch (Exception e) {
            } finally {
                // Signals handlePlayMessage on the GetMusic thread, so playback starts even when
                // the query failed. The cursor is closed after the message is sent.
                musicInfoHandler.sendMessage(new Message());
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
    };
    /**
     * Sends one HTTP/1.1 200 response, holding the file at filePath, to the socket that
     * startFileServer accepted.
     */
    private static class FileStreamThread extends Thread {
        FileStreamThread(Socket aClientSocket) {
            clientSocket = aClientSocket;
        }

        @Override
        public void run() {
            try {
                FileInputStream fileInputStream = new FileInputStream(filePath);
                DataOutputStream outToClient = new DataOutputStream(clientSocket.getOutputStream());
                outToClient.writeBytes("HTTP/1.1 200 OK\r\n");
                outToClient.flush();
                outToClient.writeBytes("Content-Type: " + mimeType + "\r\n");
                outToClient.flush();
                // The blank line after Content-Length ends the header block; the raw file bytes
                // follow.
                outToClient.writeBytes("Content-Length: " + contentLength + "\r\n\r\n");
                outToClient.flush();
                int totalBufferSize = contentLength;
                // Copy buffer is the file size capped at 64 KiB: for example, 3,000,000 bytes
                // gives 65536, and 10,000 bytes gives 10,000.
                int packageSize = Math.min(contentLength, 65536);
                BufferedInputStream fileIn = new BufferedInputStream(fileInputStream);
                byte[] buffer = new byte[packageSize];
                int readByteCount;
                while ((readByteCount = fileIn.read(buffer)) != -1) {
                    outToClient.write(buffer, 0, readByteCount);
                    outToClient.flush();
                }
                fileIn.close();
                fileInputStream.close();
            } catch (Exception e) {

            }
        }
    }
    /**
     * playHandler callback: it runs on the PlayLocal thread once playRequestTask finishes, so the
     * poll loop's Handler is bound to that thread's looper. Returning true marks the message as
     * handled.
     */
    @SuppressWarnings("deprecation")

    private boolean handlePollMessage (Message message) {
        startPolling();
        return true;
    }
    //Serve the local file over HTTP on port 8888 to the first incoming connection
    private static void  startFileServer() {
        // Runs on its own thread because accept blocks. Only one connection is served, and closing
        // serverSocket in stopPlayback makes accept throw, which is ignored here.
        try {
            serverSocket = new ServerSocket();
            // Address reuse lets port 8888 be bound again for the next song right after the
            // previous socket was closed.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(8888));
            Socket socket = serverSocket.accept();
            new FileStreamThread(socket).start();
        }
        catch(Exception e) {
        }
    }


    /**
     * musicInfoHandler callback: it starts playback with the fields musicInfoTask loaded, then
     * quits the GetMusic looper so that thread ends. playNext creates a fresh one for each song.
     */
    private boolean handlePlayMessage(Message message) {
        startPlayback();
        Looper.myLooper().quitSafely();
        return true;
    }

    /**
     * Runs on the PlayInfo thread and reads /playinfo. It stores status, mute, vol and sid in
     * AppSettings, counts state "6" polls, formats elapsedSeconds, and triggers playNext at the
     * end of the track.
     */
    @SuppressWarnings("deprecation")

    //Monitor playback progress
    private void fetchPlayInfo() {
        try {
            playInfoReady = false;
            String playUrl;
            // At or above this firmware value the status port 3388 is used. Older firmware uses
            // the main port and also clears isSessionReady, so the poll loop waits until the
            // finally block sets it again.
            if (AppSettings.firmwareVersion >= 20191224) {
                playUrl = "http://" + AppSettings.serverAddress + ":3388/playinfo";
            } else //老版本
            {
                AppSettings.isSessionReady = false;
                playUrl = "http://" + AppSettings.serverAddress + "/playinfo";
            }
            URL url = new URL(playUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
            connection.connect();
            InputStream input = connection.getInputStream();
            BufferedReader read = new BufferedReader(new InputStreamReader(input));
            String line;
            StringBuilder responseBuilder = new StringBuilder();
            while ((line = read.readLine()) != null) {
                responseBuilder.append(line);
            }
            read.close();
            input.close();
            String result = responseBuilder.toString();
            // Escaping bare ampersands and apostrophes and joining the lines lets the pull parser
            // read player text that is not well-formed XML.
            result = result.replaceAll("&", "&#38;").replaceAll("'", "&#39;").replaceAll("\n", "");
            // The text inside each title element gets its angle brackets escaped. For example,
            // "<x><title>a<b</title>" splits into "<x>" and "a<b</title>", and the second piece
            // becomes "<title>a&#60;b</title>".
            if (result.indexOf("<title>") > 0) {
                StringBuilder replaceStrBuffer = new StringBuilder();
                String[] titleSplit = result.split("<title>");
                for (String title : titleSplit) {
                    String tag;
                    int index = title.indexOf("</title>");
                    if (index >= 0) {
                        tag = title.substring(0, index);
                        String replaceStr = tag.replace("<", "&#60;").replace(">", "&#62;");
                        title = title.replace(tag, replaceStr);
                        title = "<title>" + title;
                    }
                    replaceStrBuffer.append(title);
                }
                result = replaceStrBuffer.toString();
            }
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParserFactory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
            xmlPullParser.setInput(new StringReader(result));
            int type = xmlPullParser.getEventType();
            String startTag = null;
            // Text events are assigned to the most recent start tag; only status, mute, vol and
            // sid are used.
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    startTag = xmlPullParser.getName();
                } else if (type == XmlPullParser.TEXT) {
                    if (startTag != null) {
                        switch (startTag) {
                            case "status": {
                                result = xmlPullParser.getText();
                                if (result != null) {
                                    AppSettings.lastResponse = result;
                                }
                                break;
                            }
                            case "mute": {
                                result = xmlPullParser.getText();
                                if (result != null) {
                                    AppSettings.scanProgress = Integer.parseInt(result);
                                }
                                break;
                            }
                            case "vol": {
                                result = xmlPullParser.getText();
                                if (result != null) {
                                    AppSettings.shuffleMode = Integer.parseInt(result);
                                }
                                break;
                            }
                            case "sid": {
                                result = xmlPullParser.getText();
                                if (result != null) {
                                    AppSettings.userName = result;
                                    if (result.equals("6")) {
                                        //Count the seconds while the state is "6"
                                        elapsedSeconds++;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                type = xmlPullParser.next();
            }
            // Seconds become HH:MM:SS. For example, 3725 gives 62 minutes and 5 seconds, so hour
            // 01 and minute 02 give "01:02:05"; 0 gives "00:00:00".
            if (elapsedSeconds > 0) {
                int timeCount = elapsedSeconds / 60;
                int timeSecond = elapsedSeconds % 60;
                String hour;
                String minute;
                String second;
                if (timeCount >= 60) {
                    int tempHour = timeCount / 60;
                    int tempMinute = timeCount % 60;
                    if (tempHour < 10) {
                        hour = "0" + tempHour;
                    } else {
                        hour = String.valueOf(tempHour);
                    }
                    if (tempMinute < 10) {
                        minute = "0" + tempMinute;
                    } else {
                        minute = String.valueOf(tempMinute);
                    }
                } else {
                    hour = "00";
                    minute = timeCount < 10 ? "0" + timeCount : String.valueOf(timeCount);
                }
                second = timeSecond < 10 ? "0" + timeSecond : String.valueOf(timeSecond);
                result = hour + ":" + minute + ":" + second;
            } else {
                result = "00:00:00";
            }
            AppSettings.productIdText = result;
        } catch (Exception e) {
        } finally {
            // Always frees the gates. State "7" or "14", or an elapsed count at or past duration
            // in seconds, sends the message that makes handleInfoMessage call playNext.
            playInfoReady = true;
            AppSettings.isSessionReady = true;
            if (AppSettings.userName.equals("7") || AppSettings.userName.equals("14") || elapsedSeconds >= duration) {
                playInfoHandler.sendMessage(new Message());
            }
        }
    }
    //Monitor playback progress
    private void startPolling() {
        // The Handler uses the calling thread's looper, which is PlayLocal when reached from
        // handlePollMessage. Earlier callbacks are removed first, so only one poll loop runs.
        try {
            playInfoReady = true;
            AppSettings.isUpdating = true;
            if (pollHandler != null) {
                pollHandler.removeCallbacksAndMessages(null);
            }
            pollHandler = new Handler();
            Runnable pollTask = new Runnable() {
                // playInfoHandler callback: it runs playNext on the PlayInfo thread once
                // fetchPlayInfo reports the end of the track.
                @SuppressWarnings("deprecation")


                private boolean handleInfoMessage (Message message) {
                    playNext();
                    return true;
                }

                @Override
                public void run() {
                    // The request is posted only when an address is set and no earlier poll is
                    // pending; on older firmware the session and updating flags must both be set
                    // too.
                    if (AppSettings.serverAddress != null && playInfoReady && ((AppSettings.isSessionReady && AppSettings.isUpdating) || AppSettings.firmwareVersion >= 20191224)) {
                        // The PlayInfo thread is created once and reused by every later song.
                        if (playInfoHandler == null) {
                            HandlerThread handlerThread = new HandlerThread("PlayInfo");
                            handlerThread.start();
                            playInfoHandler = new Handler(handlerThread.getLooper(), message -> handleInfoMessage(message));
                        }
                        playInfoHandler.post(playInfoTask);
                    }
                    // Reschedules itself every second whether or not a request was posted; the
                    // first run comes 500 ms after start.
                    pollHandler.postDelayed(this, 1000);
                }
            };
            pollHandler.postDelayed(pollTask, 500);
        } catch (Exception e) {
        }
    }

    /**
     * Tears down the current song: it sends /stop on a separate thread so the caller does not
     * wait, closes the sockets to end the accept and the transfer, stops the poll loop and removes
     * the notification.
     */
    public void stopPlayback() {
        try {
            Runnable stopTask = () -> requestStop();
            Thread stopThread = new Thread(stopTask);
            stopThread.start();
            //Interrupt the thread
            if (workerThread != null) {
                workerThread.interrupt();
            }
            if (clientSocket != null) {
                clientSocket.close();
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (pollHandler != null) {
                //Prevent unfinished tasks from continuing to run
                pollHandler.removeCallbacksAndMessages(null);
            }
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        } catch (Exception e) {
        } finally {
            // The static fields are cleared even if a close failed, so the next startPlayback
            // binds a new server.
            workerThread = null;
            clientSocket = null;
            serverSocket = null;
            stopSelf();
        }
    }

    //Start playback
    public void startPlayback() {
        // Needs notificationBuilder from onStartJob and duration in milliseconds. For example,
        // 245000 becomes 245 s and "00:04:05"; 3725000 becomes "01:02:05". The total goes to
        // AppSettings.clientIdText and elapsedSeconds restarts at 0.
        try {
            AppSettings.isLinkingInProgress = false;
            elapsedSeconds = 0;
            duration /= 1000;
            int timeMinute = duration / 60;
            int timeSecond = duration % 60;
            String hour = "00";
            String minute;
            if (timeMinute >= 60) {
                int tempHour = timeMinute / 60;
                int tempMinute = timeMinute % 60;
                if (tempHour < 10) {
                    hour = "0" + tempHour;
                } else {
                    hour = String.valueOf(tempHour);
                }
                if (tempMinute < 10) {
                    minute = "0" + tempMinute;
                } else {
                    minute = String.valueOf(tempMinute);
                }
            } else {
                minute = timeMinute < 10 ? "0" + timeMinute : String.valueOf(timeMinute);
            }
            String second = timeSecond < 10 ? "0" + timeSecond : String.valueOf(timeSecond);
            String result = "00:00:00";
            if (duration > 0) {
                result = hour + ":" + minute + ":" + second;
            }
            AppSettings.clientIdText = result;
            notificationBuilder.setContentTitle(AppSettings.yearFilter);
            notification = notificationBuilder.build();
            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }

            // A fileSize that is not a number throws here and skips the foreground start, the play
            // request and the file server.
            contentLength = Integer.parseInt(fileSize);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(NOTIFICATION_ID, notificationBuilder.build());
            }
            AppSettings.artworkUrl = "Y";
            HandlerThread handlerThread = new HandlerThread("PlayLocal");
            handlerThread.start();


            // playRequestTask runs on this new PlayLocal thread, and its finishing message starts
            // the poll loop on the same thread.
            playHandler = new Handler(handlerThread.getLooper(), message -> handlePollMessage(message));
            playHandler.post(playRequestTask);
            //Host the local file ourselves so the device can fetch it
            Runnable startFileServerTask = () -> startFileServer();
            Thread startFileServerThread = new Thread(startFileServerTask);
            startFileServerThread.start();
            //Pass the playback on to MultiRoomService
            if (AppSettings.multiRoomIps.size() > 0) {
                Intent stopIntent = new Intent();
                stopIntent.setClass(this, MultiRoomService.class);
                stopIntent.putExtra("option", "play");
                stopIntent.putExtra("path", filePath);
                stopIntent.putExtra("file_name", AppSettings.yearFilter);
                stopIntent.putExtra("mine_type", mimeType);
                stopIntent.putExtra("size", fileSize);
                startService(stopIntent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ends the current song and resets the displayed fields. It then loads the song chosen last
     * time (AppSettings.maxItems) or replays the same file, depending on scanStep, and finally
     * picks the index to play after that.
     */
    public void playNext() {
        try {
            // stopPlayback stops the poll loop and closes the server before the next song binds
            // port 8888 again.
            stopPlayback();
            if (AppSettings.multiRoomIps.size() > 0) {
                Intent stopIntent = new Intent();
                stopIntent.setClass(this, MultiRoomService.class);
                stopIntent.putExtra("option", "stop");
                startService(stopIntent);
            }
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
                    //Mode 0 stops once the next song is the first one of the list
                    boolean isStopAfterPlaying = AppSettings.scanStep == 0 && 0 == AppSettings.maxItems;
                    if (isStopAfterPlaying) {
                        AppSettings.isLinkingInProgress = true;
                        AppSettings.artworkUrl = "N";
                        AppSettings.userName = "7";
                        stopPlayback();
                        //The list has ended: let the job go, so no later onStopJob stops the radio
                        jobFinished(runningJob, false);
                    } else {
                        // maxItems holds the index picked at the end of the previous playNext; it
                        // becomes the current index, and its id and name feed musicInfoTask.
                        AppSettings.eventCount = AppSettings.maxItems;
                        JSONObject jsonObject = AppSettings.searchResults.getJSONObject(AppSettings.eventCount);
                        AppSettings.albumArtPath = jsonObject.getString("id");
                        AppSettings.yearFilter = jsonObject.getString("song");

                        HandlerThread handlerThread = new HandlerThread("GetMusic");
                        handlerThread.start();
                        musicInfoHandler = new Handler(handlerThread.getLooper(), message -> handlePlayMessage(message));
                        musicInfoHandler.post(musicInfoTask);
                    }
                    break;
                case 2:
                    // Case 2 replays the same file with its fields unchanged, so the length goes
                    // back to milliseconds because startPlayback divides it again.
                    duration *= 1000; // startPlayback takes the length in milliseconds
                    startPlayback();
                    break;
            }
            int position = 0;
            int length = AppSettings.searchResults.length();
            // Mode 3 makes up to 10 random picks to avoid the current index; with a one-item list
            // it stays at 0. The other modes take the next index and wrap to 0 after the last
            // item. For example, with 5 items and current index 4, the next index is 0, which ends
            // mode 0 on the following call.
            if (AppSettings.scanStep == 3) {
                //随机播放
                Random random = new Random();
                for (int i = 0; i < 10; i++) {
                    position = random.nextInt(length);
                    if (position != AppSettings.eventCount) {
                        break;
                    }
                }
            } else if (AppSettings.eventCount < length - 1) {
                position = AppSettings.eventCount + 1;
            }
            JSONObject jsonObject = AppSettings.searchResults.getJSONObject(position);
            AppSettings.maxItems = position;
            //Name of the song that plays next
            AppSettings.nextPlayName = jsonObject.getString("song");
        } catch (Exception e) {
        }
    }

    /**
     * Reads the extras; a missing extra throws inside the try and the method still returns true.
     * "stop" tears down at once. Any other option builds the notification and starts playback
     * after isSessionReady is free.
     */
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        try {
            runningJob = jobParameters;
            playOption = Objects.requireNonNull(jobParameters.getExtras().get("option")).toString();
            filePath = Objects.requireNonNull(jobParameters.getExtras().get("path")).toString();
            AppSettings.yearFilter = Objects.requireNonNull(jobParameters.getExtras().get("file_name")).toString();
            mimeType = Objects.requireNonNull(jobParameters.getExtras().get("mine_type")).toString();
            fileSize = Objects.requireNonNull(jobParameters.getExtras().get("size")).toString();
            duration = Integer.parseInt(Objects.requireNonNull(jobParameters.getExtras().get("duration")).toString());
            if (null == playOption) {
                playOption = "stop";
            }
            if (playOption.equals("stop")) {
                stopPlayback();
            } else {
                // The check repeats every 100 ms on the main looper until the session flag is
                // free, then claims it. Because the first run comes after onStartJob returns,
                // notificationBuilder is already built when startPlayback uses it.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            AppSettings.isSessionReady = false;
                            // Only the "play" option with a size and a path starts playback; other
                            // options such as "BPM" fall into stopPlayback once the session is
                            // free.
                            if (!fileSize.equals("") && null != filePath && playOption.equals("play")) {
                                startPlayback();
                            } else {
                                stopPlayback();
                            }
                        } else {
                            // check again after 100 ms
                            handler.postDelayed(this, 100);
                        }
                    }
                }, 100);
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Intent startIntent = new Intent(this, LaunchActivity.class);
                // Both pending intents use NOTIFICATION_ID as their request code, but they point
                // to different activities, so they stay separate.
                PendingIntent startPendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, startIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                //return to the activity
                Intent newActivityintent;
                // The quit action returns to LocalListActivity for the "BPM" option and to
                // LocalActivity otherwise, passing option=exit.
                if (playOption.equals("BPM")) {
                    newActivityintent = new Intent(this, LocalListActivity.class);
                } else {
                    newActivityintent = new Intent(this, LocalActivity.class);
                }
                newActivityintent.putExtra("option", "exit");
                PendingIntent backActivityPendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, newActivityintent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The string form of NOTIFICATION_ID serves as the channel id.
                notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(NOTIFICATION_ID));
                String notifyTitle = getString(R.string.local_file);
                //Notification title
                notificationBuilder.setContentTitle(notifyTitle);
                notificationBuilder.setColor(getResources().getColor(R.color.black));
                notificationBuilder.setSmallIcon(R.drawable.ic_icon);
                notificationBuilder.setContentIntent(startPendingIntent);
                //Action that opens the app
                notificationBuilder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), startPendingIntent);
                //Action that quits through the activity
                notificationBuilder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), backActivityPendingIntent);
                //Media style bound to a media session
                androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
                MediaSessionCompat mediaSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name), new ComponentName(getApplication(), Intent.ACTION_MEDIA_BUTTON), null);
                mediaStyle.setMediaSession(mediaSession.getSessionToken());
                // The compact view shows the two actions added above: open app and quit.
                mediaStyle.setShowActionsInCompactView(0, 1);
                notificationBuilder.setStyle(mediaStyle);
                notificationBuilder.setOngoing(false);
                notification = notificationBuilder.build();
                if (notificationManager != null) {
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForeground(NOTIFICATION_ID, notificationBuilder.build());
                }
            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Frees the session flag so a later onStartJob is not left waiting, tears down playback, and
     * returns false so the job is not rescheduled.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        AppSettings.isSessionReady = true;
        stopPlayback();
        stopSelf();
        return false;
    }

}
