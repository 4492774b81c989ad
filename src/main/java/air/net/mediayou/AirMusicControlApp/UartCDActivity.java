/*
 * Runs the CD player screen. It starts playback of a chosen track or child folder, sends
 * transport, volume, play-mode and record commands to the device, and copies device state held in
 * AppSettings into its views. Most device steps follow one pattern: close the idle gate, cancel
 * timers, post a Runnable on a new Handler that waits for AppSettings.isSessionReady, send an HTTP
 * request, then read AppSettings.serverResponse a second later. Handling a reply usually reopens
 * the gate and restarts startCoverPolling, whose updateUi pass runs every second. Navigation ends
 * by starting ListActivity or MainActivity and finishing this screen.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app2.AppSettings;

/**
 * Player screen driving the device at AppSettings.serverAddress. Each request waits for
 * AppSettings.isSessionReady by reposting through a Handler, and the screen is redrawn from AppSettings
 * by a one-second cover poll.
 */
public class UartCDActivity extends AppCompatActivity {
    /**
     * Counts the record timer's ticks while recordStatus is 1. Whether it is even or odd decides
     * which of two button images is shown.
     */
    private static int recTick;
    /**
     * Set to this in onCreate, but only when the local address resolves. Intents, the quit dialog,
     * BlurHelper and ScreenSizeReader use it as their context.
     */
    private Activity hostActivity;
    /**
     * Size of the default cover image, read in initViews. Every decoded cover is scaled to this
     * width and height before it is displayed.
     */
    private static int coverWidth;
    private static int coverHeight;
    /**
     * Shown whenever resetState clears the cover. It is decoded again on each initViews call.
     */
    private static Bitmap defaultCover;
    // Cached album art
    private static Bitmap cover;
    // State toggles
    static boolean idle;
    /**
     * navigating marks an in-app screen change, so onStop leaves AppSettings.isAutoPlay alone. idle
     * above is a shared busy gate: it is cleared when a request starts and set again when its
     * reply is handled. An action that finds it false is dropped, not queued.
     */
    private static boolean navigating;
    /**
     * Set by a long press on rewind or forward. Releasing that button sends command 19 once and
     * clears the flag.
     */
    private static boolean holding;
    // UI-tracked state
    private static boolean coverShown;
    /**
     * Folder id from the launching intent, default "146". startFromChild opens it, and
     * goToFileList passes it back to ListActivity.
     */
    private static String childId;
    /**
     * Track id from the intent. A non-empty value makes onCreate call startPlayback instead of
     * startFromChild.
     */
    private static String trackId;
    /**
     * Name from the intent, falling back to its path extra. It is shown as the first title and
     * passed on as the playback name.
     */
    private static String trackName;
    /**
     * Last title copied from AppSettings.userEmail. updateUi compares against it to detect a new
     * title and to post the notification again.
     */
    private static String currentName;
    /**
     * Query for the setvol request, built as vol=N&mute=M by the volume buttons, icons and seek
     * bar before sendVolume runs.
     */
    private static String volumeQuery;
    /**
     * Last values written to the artist, song and songwriter views. updateUi rewrites a view only
     * when its AppSettings field differs from the value held here.
     */
    private static String artistName;
    private static String songName;
    private static String songwriterName;
    /**
     * Which seek button was touched last, "rewind" or "forward". The long-press listener picks its
     * command from it.
     */
    private static String keyAction;
    /**
     * Command for the current play mode: 9 for mode 0 and 10 to 12 for modes 1 to 3, as set by
     * setPlayMode.
     */
    private static int playModeCmd;
    private LinearLayout loadingLayout;
    private LinearLayout folderLayout;
    private LinearLayout infoLayout;
    private LinearLayout blurLayout;
    private MarqueeText titleText;
    private MarqueeText artistText;
    private MarqueeText songText;
    private MarqueeText songwriterText;
    /**
     * Main-thread Handler for the current device step. Each step stores a new Handler here, and
     * PlayOpTask and PlayOpFollowUp replace it as well. cancelTimers clears only what is queued on
     * the Handler held at that moment.
     */
    Handler handler;
    /**
     * Carries the one-second cover poll. It is replaced on every startCoverPolling call.
     */
    private Handler coverHandler;
    /**
     * Carries the one-second record timer. cancelRecTimer clears it, but cancelTimers does not.
     */
    private Handler recHandler;
    /**
     * Session whose token is attached to the media-style notification. newMediaSession releases
     * the old one before making another, and onDestroy releases the last one.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Shared by the rewind and forward buttons. A long press sets holding and sends 18 for rewind
     * or 17 for forward. Returning true consumes the press, so no click follows it.
     */
    private class LongPressListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            holding = true;
            int cmd = keyAction.equals("rewind") ? 18 : 17;
            // Nothing is sent while keyAction is empty, as it is after resetState until the next
            // touch on rewind or forward. holding is still set in that case.
            if (!keyAction.equals("")) {
                sendCommand(cmd);
            }
            return true;
        }
    }

    /**
     * Back-key handler, active only while the gate is open. It shows the loading overlay, stops
     * polling and, one second later once the session is ready, either steps back one level or goes
     * to the root menu.
     */
    private void handleBack() {
        try {
            if (idle) {
                idle = false;
                loadingLayout.setVisibility(View.VISIBLE);
                cancelTimers();

                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            // For child "171" with AppSettings.isShuffled set, the screen steps back
                            // one level with artworkUrl "Y" instead of going to the root menu.
                            if (childId.equals("171") && AppSettings.isShuffled) {
                                AppSettings.artworkUrl = "Y";
                                returnToParent();
                            } else {
                                openRootMenu();
                            }
                        } else {
                            // Session not ready yet, so the same Runnable tries again in 500 ms on
                            // the current handler.
                            handler.postDelayed(this, 500L);
                        }
                    }
                }, 1000L);
            }
        } catch (Exception e) {
            // A failure before the post reopens the gate and hides the overlay, so the controls
            // respond again.
            idle = true;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the cover poll and any step pending on the current handler, and clears the
     * AppSettings.isUpdating flag that startCoverPolling sets. The record timer keeps running.
     */
    private void cancelTimers() {
        try {
            AppSettings.isUpdating = false;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (coverHandler != null) {
                coverHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Empties the cached metadata and the AppSettings fields that updateUi compares against, so the
     * next poll redraws everything. Clearing cover and coverShown lets the next decoded image be
     * shown.
     */
    private void resetState() {
        try {
            if (blurLayout != null) {
                blurLayout.setBackground(null);
            }

            // The views are null until initViews runs, and onCreate calls this method before
            // setContentView.
            if (coverImage != null) {
                coverImage.setImageBitmap(defaultCover);
                coverImage.setBackgroundResource(0);
            }

            songwriterName = "";
            artistName = "";
            songName = "";
            currentName = "";
            keyAction = "";
            AppSettings.scopeText = "";
            AppSettings.deviceSerial = "";
            AppSettings.redirectUri = "";
            AppSettings.authCodeText = "";
            AppSettings.lastResponse = "";
            AppSettings.userEmail = "";
            // The elapsed-time and duration fields both return to the placeholder string, so
            // updateUi shows it instead of old times.
            AppSettings.clientIdText = getString(R.string.hint_time);
            AppSettings.productIdText = AppSettings.clientIdText;
            coverShown = false;
            AppSettings.isMuted = false;
            // accessToken holds the Base64 cover that the poll decodes. Nulling it stops the poll
            // from decoding the previous image again.
            AppSettings.accessToken = null;
            AppSettings.authCode = null;
            cover = null;
        } catch (Exception ignored) {
        }

    }

    /**
     * Close-icon handler for the quit dialog. It only dismisses the dialog.
     */
    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /** Polls every second for the cover image and refreshes the player UI. */
    final void startCoverPolling() {
        try {
            // isUpdating stays true while the poll runs, and cancelTimers clears it.
            AppSettings.isUpdating = true;
            // Removing callbacks from the previous coverHandler first keeps two poll loops from
            // running at once when this method is called again.
            if (coverHandler != null) {
                coverHandler.removeCallbacksAndMessages(null);
            }

            coverHandler = new Handler();
            coverHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppSettings.isSearching = false;

                    // Before the session is ready, a tick neither decodes nor redraws, but it
                    // still schedules the next tick.
                    if (AppSettings.isSessionReady) {
                        try {
                            if (AppSettings.accessToken != null) {
                                // AppSettings.accessToken is read as a Base64 image (flag 0 is
                                // Base64.DEFAULT). If decoding throws, the previous cover is kept.
                                // If the bytes are not an image, cover becomes null.
                                byte[] imgBytes = Base64.decode(AppSettings.accessToken, 0);
                                Bitmap bmp = BitmapFactory.decodeByteArray(imgBytes, 0,
                                        imgBytes.length);
                                if (bmp != null) {
                                    // createScaledBitmap is static. It scales the decoded image to
                                    // the default cover size with filtering.
                                    cover = bmp.createScaledBitmap(bmp, coverWidth, coverHeight, true);
                                } else {
                                    cover = null;
                                }
                            }
                        } catch (Exception ignored) {
                        } finally {
                            // updateUi runs on every ready tick: when decoding worked, when it
                            // threw, and when it was skipped because no token was set.
                            updateUi();
                        }
                    }

                    // The poll reposts itself on every tick. Only removeCallbacksAndMessages on
                    // coverHandler stops it.
                    coverHandler.postDelayed(this, 1000L);
                }
            }, 1000L);
        } catch (Exception e) {
            // If setting up the poll throws, the screen is still redrawn once.
            updateUi();
        }
    }

    /**
     * Yes button of the quit dialog. It closes the dialog, stops polling and passes the exit to
     * AppExitHelper.
     */
    private void onConfirmExit(Dialog dialog, View v) {
        dialog.dismiss();
        cancelTimers();
        new AppExitHelper(hostActivity);
    }

    /**
     * Moves the play mode on by one (setPlayMode wraps values above 3 to 0) and sends that mode's
     * command. Example: from mode 3 the next value is 4, which wraps to 0 and sends 9. The mode
     * and icon change even when sendCommand drops the request because the gate is closed.
     */
    private void onPlayModeClick(View v) {
        setPlayMode(AppSettings.scanStep + 1);
        sendCommand(playModeCmd);
    }

    /**
     * Folder back: clears the shown metadata so the next poll redraws it, then sends command 14.
     */
    private void onFolderPrevClick(View v) {
        resetState();
        sendCommand(14);
    }

    /**
     * Folder forward: the same reset, then command 13.
     */
    private void onFolderNextClick(View v) {
        resetState();
        sendCommand(13);
    }

    /**
     * Last step of returnToParent. It marks navigation so onStop leaves isAutoPlay alone and
     * reopens the gate. An INVALID_CMD reply restarts the app; otherwise it opens ListActivity on
     * the CD path with the current child id and finishes this screen.
     */
    private void goToFileList() {
        try {
            navigating = true;
            idle = true;
            if (AppSettings.serverResponse.contains("INVALID_CMD")) {
                AllApplication.getInstance().restartApp(hostActivity);
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("path", "CD");
                bundle.putString("child", childId);
                intent.setClass(hostActivity, ListActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The mute icon is visible while muted, so releasing it unmutes: it swaps the icons and sends
     * the current volume with mute=0. Touch down stops polling only when the gate is open. A
     * release while the gate is closed swaps the icons but sends nothing.
     */
    private boolean onMuteTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (idle) {
                cancelTimers();
            }
            return true;
        } else {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                muteIcon.setVisibility(View.GONE);
                volumeIcon.setVisibility(View.VISIBLE);
                if (idle) {
                    idle = false;
                    volumeQuery = "vol=" + AppSettings.shuffleMode  + "&mute=0";
                    sendVolume();
                }
            }
            return true;
        }
    }

    /**
     * Last step of openRootMenu, with the same INVALID_CMD check as goToFileList. Otherwise it
     * opens MainActivity and finishes. loadingLayout is checked for null because openRootMenu can
     * run from onCreate before initViews.
     */
    private void goToMain() {
        try {
            navigating = true;
            idle = true;
            if (AppSettings.serverResponse.contains("INVALID_CMD")) {
                AllApplication.getInstance().restartApp(hostActivity);
            } else {
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.VISIBLE);
                }
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Mirror of onMuteTouch. Releasing the volume icon mutes, sending the current volume with
     * mute=1.
     */
    private boolean onVolumeTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (idle) {
                cancelTimers();
            }
            return true;
        } else {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                muteIcon.setVisibility(View.VISIBLE);
                volumeIcon.setVisibility(View.GONE);
                if (idle) {
                    idle = false;
                    volumeQuery = "vol=" + AppSettings.shuffleMode + "&mute=1";
                    sendVolume();
                }
            }
            return true;
        }
    }

    /** Reads vol and mute from the device's XML response. */
    private void syncVolume() {
        try {
            // The gate is opened and the session marked ready before parsing, so later steps can
            // proceed even when the reply cannot be parsed.
            idle = true;
            AppSettings.isSessionReady = true;
            // An empty reply skips both parsing and forwarding. Polling restarts in either case.
            if (!AppSettings.serverResponse.equals("")) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(AppSettings.serverResponse));

                int eventType = parser.getEventType();
                // Holds the open start tag until its end tag, so a text event is matched to the
                // element it sits in. The value in <vol> goes to AppSettings.shuffleMode and the
                // value in <mute> to AppSettings.scanProgress.
                String tag = null;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tag = parser.getName();
                    } else if (eventType == XmlPullParser.END_TAG) {
                        tag = null;
                    } else if (eventType == XmlPullParser.TEXT && tag != null) {
                        switch (tag) {
                            case "vol":
                                String volStr = parser.getText();
                                if (volStr != null) {
                                    // A non-numeric value throws out of the loop, so any tags
                                    // after it are not read. The finally block still restarts
                                    // polling.
                                    AppSettings.shuffleMode = Integer.parseInt(volStr);
                                }
                                break;
                            case "mute":
                                String muteStr = parser.getText();
                                if (muteStr != null) {
                                    AppSettings.scanProgress = Integer.parseInt(muteStr);
                                }
                                break;
                        }
                    }

                    eventType = parser.next();
                }

                // When other rooms are listed, the same vol and mute query is handed to
                // RemoteCommandSender.
                if (AppSettings.multiRoomIps.size() > 0) {
                    new RemoteCommandSender("vol", "http://DDD/setvol?" + volumeQuery);
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Runs last whether or not parsing worked, and restores the one-second poll that
            // sendVolume stopped.
            startCoverPolling();
        }
    }

    /**
     * Previous track: clears the metadata, then sends command 4. The next-track handler below does
     * the same with 3.
     */
    private void onTrackPrevClick(View v) {
        resetState();
        sendCommand(4);
    }

    /**
     * Clears artworkUrl and the search flag, then starts playback once the session is ready. The
     * first try is after 500 ms and later retries every 1 s.
     */
    private void startPlayback() {
        try {
            cancelTimers();
            idle = false;
            AppSettings.artworkUrl = "N";
            AppSettings.isSearching = false;

            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String path;
                        // If this track is the one already recorded in albumArtPath, the device is
                        // asked for its play menu with back_play_menu instead of starting the
                        // track again. Otherwise play_stn starts it, and the id and name are
                        // recorded for next time.
                        if (trackId.equals(AppSettings.albumArtPath)) {
                            path = "http://" + AppSettings.serverAddress + "/back_play_menu";
                        } else {
                            path = "http://" + AppSettings.serverAddress + "/play_stn?id=" + trackId;
                            AppSettings.albumArtPath = trackId;
                            AppSettings.yearFilter = trackName;
                        }

                        // The URL goes to UartCDService in the url extra, together with the name.
                        // This screen sends no request of its own at this point.
                        Intent intent = new Intent();
                        intent.setClass(hostActivity, UartCDService.class);
                        intent.putExtra("name", AppSettings.yearFilter);
                        intent.putExtra("url", path);
                        // startForegroundService exists only from API 26, so older releases use
                        // startService.
                        if (Build.VERSION.SDK_INT >= 26) {
                            startForegroundService(intent);
                        } else {
                            startService(intent);
                        }
                        startCoverPolling();
                    } else {
                        handler.postDelayed(this, 1000L);
                    }
                }
            }, 500L);
        } catch (Exception e) {
            // A failure before the post falls back to the root menu.
            openRootMenu();
        }
    }

    /**
     * Touch listener for rewind. It records the key for the long-press listener and shows the
     * pressed state while the finger moves. On release it clicks and ends a held seek with command
     * 19. Returning false leaves the event to the long-press and click handling.
     */
    private boolean onRewindTouch(View v, MotionEvent event) {
        keyAction = "rewind";
        switch (event.getAction()) {
            default:
                return false;
            case MotionEvent.ACTION_MOVE:
                rewindButton.setPressed(true);
                return false;
            case MotionEvent.ACTION_UP:
                v.performClick();
                rewindButton.setPressed(false);
                if (holding) {
                    holding = false;
                    sendCommand(19);
                }
                return false;
        }
    }

    private void onTrackNextClick(View v) {
        resetState();
        sendCommand(3);
    }

    /**
     * Same as onRewindTouch but for forward, except that release does not call performClick.
     */
    private boolean onForwardTouch(View v, MotionEvent event) {
        keyAction = "forward";
        switch (event.getAction()) {
            default:
                return false;
            case MotionEvent.ACTION_MOVE:
                forwardButton.setPressed(true);
                return false;
            case MotionEvent.ACTION_UP:
                forwardButton.setPressed(false);
                if (holding) {
                    holding = false;
                    sendCommand(19);
                }
                return false;
        }
    }

    // Image views
    private ImageView coverImage;
    // Text views
    TextView statusText;

    /**
     * Sets up the screen only when NetworkAddressResolver resolves a local address and the intent
     * carries extras. Otherwise it goes straight to the root menu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            AllApplication.getInstance().addActivity(this);
            if (new NetworkAddressResolver().resolveLocalAddress(this)) {
                hostActivity = this;
                // Starts with the gate open, no held seek, and cleared metadata and cache fields.
                idle = true;
                AppSettings.artworkUrl = "N";
                holding = false;
                AppSettings.cacheKey = "";
                AppSettings.lastSyncDate = "";
                resetState();
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    navigating = false;
                    // Extras default to child "146", path "CD", an empty id, and the path as the
                    // name.
                    childId = extras.getString("child", "146");
                    String defaultTitle = extras.getString("path", "CD");
                    trackId = extras.getString("id", "");
                    trackName = extras.getString("name", defaultTitle);
                    new ScreenSizeReader(hostActivity);
                    // In the record-button drag, AppSettings.currentIndex bounds Y and
                    // AppSettings.progressSeconds bounds X. The landscape layout is picked when the
                    // first is smaller.
                    if (AppSettings.currentIndex < AppSettings.progressSeconds) {
                        setContentView(R.layout.uart_cd_land);
                    } else {
                        setContentView(R.layout.uart_cd);
                    }
                    initViews();
                    // A track id means that track is played. Without one, the child folder is
                    // opened and played from there.
                    if (!trackId.equals("")) {
                        startPlayback();
                    } else {
                        startFromChild();
                    }
                    // Posts notification id 1 on channel "1", titled with the path extra. Its app
                    // button opens LaunchActivity and its quit button opens MainActivity with
                    // option=exit. updateUi posts it again under the same id when the title
                    // changes.
                    NotificationManager notificationManager = (NotificationManager)
                            getSystemService("notification");
                    PendingIntent childIntent = PendingIntent.getActivity(
                            this, 1,
                            new Intent(this, LaunchActivity.class),
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    Intent quitIntent = new Intent(this, MainActivity.class);
                    quitIntent.putExtra("option", "exit");
                    PendingIntent quitPending = PendingIntent.getActivity(
                            this, 1, quitIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(1));
                    builder.setContentTitle(defaultTitle);
                    builder.setColor(getResources().
                            getColor(R.color.gray_blue));
                    builder.setSmallIcon(R.drawable.ic_icon);
                    builder.setContentIntent(childIntent);
                    builder.addAction(R.drawable.ic_radio,
                            getResources().getString(R.string.app_name), childIntent);
                    builder.addAction(R.drawable.ic_exit_to_app,
                            getResources().getString(R.string.quit), quitPending);
                    // The media style shows both actions in compact view and is bound to a new
                    // media session token.
                    androidx.media.app.NotificationCompat.MediaStyle style =
                            new androidx.media.app.NotificationCompat.MediaStyle();
                    MediaSessionCompat sessionCompat = newMediaSession();
                    style.setMediaSession(sessionCompat.getSessionToken());
                    style.setShowActionsInCompactView(0, 1);
                    builder.setStyle(style);
                    builder.setOngoing(false);
                    Notification notification = builder.build();
                    if (notificationManager != null) {
                        notificationManager.notify(1, notification);
                    }
                } else {
                    // No extras, so the screen leaves for the root menu.
                    openRootMenu();
                }
            } else {
                // No local address, so the screen also leaves for the root menu.
                openRootMenu();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Switches to the pause button at once and sends command 8. The next updateUi pass sets the
     * buttons from AppSettings.userName again.
     */
    private void onPlayClick(View v) {
        pauseButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
        sendCommand(8);
    }

    /**
     * Stops polling, then 200 ms later sends volumeQuery to setvol, retrying every 100 ms until
     * the session is ready. One second after sending, syncVolume reads the reply. That wait is
     * posted on an untracked Handler, so cancelTimers cannot remove it.
     */
    private void sendVolume() {
        try {
            cancelTimers();
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                private void syncVolumeLater() {
                    syncVolume();
                }

                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String path = "http://" + AppSettings.serverAddress + "/setvol?" + volumeQuery;
                        // Send command, ignore response
                        new HttpRequest(path, 3000);
                        // Read back the volume state after a short delay
                        new Handler().postDelayed(
                                () -> this.syncVolumeLater(), 1000L);
                    } else {
                        handler.postDelayed(this, 100L);
                    }
                }
            }, 200L);
        } catch (Exception e) {
            // If setup fails, syncVolume runs at once, which reopens the gate and restarts
            // polling.
            syncVolume();
        }
    }

    // Labels
    private TextView durationText;
    // Buttons / icons
    private ImageButton playModeButton;
    private ImageView trackPrevButton;
    private ImageView rewindButton;
    private ImageView trackNextButton;
    private ImageView forwardButton;
    private ImageView playButton;
    private ImageView pauseButton;
    private ImageView muteIcon;
    private ImageView volumeIcon;
    private SeekBar volumeSeekBar;
    private FloatingActionButton recButton;

    /**
     * Lowers the volume by one. Example: at volume 1, vol becomes 0, vol=0&mute=0 is sent, and the
     * bar shows 0 with the mute icon. At volume 0, vol becomes -1, nothing is sent, the gate
     * reopens, and the bar is clamped to 0 with the mute icon.
     */
    private void onVolumeDownClick(View v) {
        int vol;
        int muteFlag;
        if (idle) {
            idle = false;
            vol = AppSettings.shuffleMode - 1;
            if (vol >= 0) {
                volumeQuery = "vol=" + vol + "&mute=0";
                sendVolume();
            } else {
                idle = true;
            }

            // The icon follows the new value: 0 or below is shown as muted, even though the
            // request carries mute=0.
            muteFlag = 0;
            if (vol <= 0) {
                vol = 0;
                muteFlag = 1;
            }

            volumeSeekBar.setProgress(vol);
            if (muteFlag == 1) {
                muteIcon.setVisibility(View.VISIBLE);
                volumeIcon.setVisibility(View.GONE);
            } else {
                muteIcon.setVisibility(View.GONE);
                volumeIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called on every poll tick. It reopens the gate and copies AppSettings into the views.
     */
    private void updateUi() {
        try {
            idle = true;
            // A title change posts the notification again under id 1 with the new title. This runs
            // before currentName is updated below, and it needs currentName to be non-empty
            // already, so the first title after resetState posts nothing.
            if (!currentName.equals("") && !currentName.equals(AppSettings.userEmail)) {
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService("notification");
                PendingIntent childIntent = PendingIntent.getActivity(
                        this, 1,
                        new Intent(this, LaunchActivity.class),
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Intent quitIntent = new Intent(this, MainActivity.class);
                quitIntent.putExtra("option", "exit");
                PendingIntent quitPending = PendingIntent.getActivity(
                        this, 1, quitIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(1));
                builder.setContentTitle(AppSettings.userEmail);
                builder.setColor(getResources().
                        getColor(R.color.gray_blue));
                builder.setSmallIcon(R.drawable.ic_icon);
                builder.setContentIntent(childIntent);
                builder.addAction(R.drawable.ic_radio,
                        getResources().getString(R.string.app_name), childIntent);
                builder.addAction(R.drawable.ic_exit_to_app,
                        getResources().getString(R.string.quit), quitPending);
                androidx.media.app.NotificationCompat.MediaStyle style =
                        new androidx.media.app.NotificationCompat.MediaStyle();
                MediaSessionCompat sessionCompat = newMediaSession();
                style.setMediaSession(sessionCompat.getSessionToken());
                style.setShowActionsInCompactView(0, 1);
                builder.setStyle(style);
                builder.setOngoing(false);
                Notification notification = builder.build();
                if (notificationManager != null) {
                    notificationManager.notify(1, notification);
                }
            }

            // These AppSettings.userName codes disable all six transport buttons, and any other
            // code enables them.
            if (AppSettings.userName.equals("12") || AppSettings.userName.equals("15") ||
                    AppSettings.userName.equals("16") || AppSettings.userName.equals("17")) {
                trackPrevButton.setEnabled(false);
                trackNextButton.setEnabled(false);
                rewindButton.setEnabled(false);
                forwardButton.setEnabled(false);
                playButton.setEnabled(false);
                pauseButton.setEnabled(false);

            } else {
                trackPrevButton.setEnabled(true);
                trackNextButton.setEnabled(true);
                rewindButton.setEnabled(true);
                forwardButton.setEnabled(true);
                playButton.setEnabled(true);
                pauseButton.setEnabled(true);

            }

            // Code "9" shows the play button, and any other value shows the pause button.
            if (AppSettings.userName.equals("9")) {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);

            }

            // A new title drops the cover. It must then be decoded again with AppSettings.isMuted set
            // before it is shown.
            if (!AppSettings.userEmail.equals("") && !currentName.equals(AppSettings.userEmail)) {
                cover = null;
                coverShown = false;
                AppSettings.isMuted = false;
                AppSettings.yearFilter = (currentName = AppSettings.userEmail);
                titleText.setText(currentName);
                titleText.setSingleLine(true);
                titleText.setSelected(true);
                titleText.setFocusable(true);
            }

            // Status, elapsed time and duration are overwritten only when their field is
            // non-empty, so an empty field keeps the last text shown.
            if (!AppSettings.lastResponse.equals("")) {
                statusText.setText(AppSettings.lastResponse);
            }

            if (!AppSettings.productIdText.equals("")) {
                timePlayText.setText(AppSettings.productIdText);
            }

            if (!AppSettings.clientIdText.equals("")) {
                durationText.setText(AppSettings.clientIdText);
            }

            // The cover is dropped for a new decode only when authCodeText differs from songName
            // and redirectUri also differs from artistName. A change in only one of them keeps it.
            if (!AppSettings.authCodeText.equals(songName) && !AppSettings.redirectUri.equals(artistName)) {
                cover = null;
                coverShown = false;
                AppSettings.isMuted = false;

            }

            // Artist, song and songwriter each hide when their AppSettings field is empty. Text is
            // set only on a change, not on every one-second pass.
            if (!AppSettings.redirectUri.equals("")) {
                if (!artistName.equals(AppSettings.redirectUri)) {
                    artistText.setText(artistName = AppSettings.redirectUri);
                }

                artistText.setVisibility(View.VISIBLE);

            } else {
                artistText.setVisibility(View.GONE);

            }

            if (!AppSettings.scopeText.equals("")) {
                if (!songName.equals(AppSettings.scopeText)) {
                    songText.setText(songName = AppSettings.scopeText);
                    songText.requestFocus();
                }

                songText.setVisibility(View.VISIBLE);

            } else {
                songText.setVisibility(View.GONE);

            }

            if (!AppSettings.deviceSerial.equals("")) {
                if (!songwriterName.equals(AppSettings.deviceSerial)) {
                    songwriterText.setText((songwriterName = AppSettings.deviceSerial));
                    songwriterText.requestFocus();
                }

                songwriterText.setVisibility(View.VISIBLE);

            } else {
                songwriterText.setVisibility(View.GONE);

            }

            // The bar and the mute icon follow the last volume and mute values that syncVolume
            // parsed.
            volumeSeekBar.setProgress(AppSettings.shuffleMode);
            if (AppSettings.scanProgress == 1) {
                muteIcon.setVisibility(View.VISIBLE);
                volumeIcon.setVisibility(View.GONE);

            } else {
                muteIcon.setVisibility(View.GONE);
                volumeIcon.setVisibility(View.VISIBLE);

            }

            // Only code "6" switches the folder and info panels. With isShuffled set, the folder
            // buttons hide and the info panel shows if artist, song or songwriter is set;
            // otherwise the folder buttons show and the info panel hides. Other codes leave both
            // panels as they were.
            if (AppSettings.userName.equals("6")) {
                if (AppSettings.isShuffled) {
                    folderLayout.setVisibility(View.GONE);
                    if (!AppSettings.redirectUri.equals("") || !AppSettings.scopeText.equals("") ||
                            !AppSettings.deviceSerial.equals("")) {
                        infoLayout.setVisibility(View.VISIBLE);

                    }

                } else {
                    folderLayout.setVisibility(View.VISIBLE);
                    infoLayout.setVisibility(View.GONE);

                }

            }

            // The cover is drawn once per decode. It needs a bitmap, coverShown unset and
            // AppSettings.isMuted set. A blurred copy becomes the blurLayout background.
            if (cover != null && !coverShown && AppSettings.isMuted) {
                coverShown = true;
                coverImage.setImageBitmap(cover);
                coverImage.setBackgroundResource(R.drawable.shadow);
                Bitmap blurred = BlurHelper.blurBitmap(hostActivity, cover);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), blurred);
                blurLayout.setBackground(drawable);
            }

        } catch (Exception e) {
        }

    }

    private TextView timePlayText;

    /**
     * Capped at AppSettings.volumeLevel, which is also the seek bar maximum. Example: at level 30
     * with volume 30, nothing is sent and the bar stays at 30.
     */
    private void onVolumeUpClick(View v) {
        if (idle) {
            idle = false;
            int vol = AppSettings.shuffleMode + 1;
            int maxVol = AppSettings.volumeLevel;
            if (vol > maxVol) {
                idle = true;
                vol = maxVol;
            } else {
                volumeQuery = "vol=" + vol + "&mute=0";
                sendVolume();
            }

            // The bar and volume icon update at once, and the value the device confirms comes back
            // through syncVolume.
            volumeSeekBar.setProgress(vol);
            muteIcon.setVisibility(View.GONE);
            volumeIcon.setVisibility(View.VISIBLE);
        }
    }

    private void updateRecButton() {
        // recordStatus 2 shows the failure image. Any other value shows the normal one. The button
        // is enabled in both cases.
        if (AppSettings.recordStatus == 2) {
            recButton.setImageResource(R.drawable.btn_rec_fail);
        } else {
            recButton.setImageResource(R.drawable.btn_rec);
        }
        recButton.setEnabled(true);
    }

    /**
     * Opens the child folder with gochild once the session is ready. One second later it starts
     * UartCDService and polling, and each wait retries every second. For child "171" the played
     * path becomes "171_0" and the name becomes trackName first.
     */
    private void startFromChild() {
        try {

            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String childPath = "http://" + AppSettings.serverAddress + "/gochild?id=" + childId;
                        new HttpRequest(childPath, 30000);

                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    if (childId.equals("171")) {
                                        AppSettings.albumArtPath = "171_0";
                                        AppSettings.yearFilter = trackName;
                                    }

                                    Intent intent = new Intent();
                                    // Here the url extra is empty, and only the name is passed.
                                    String urlPath = "";
                                    intent.setClass(hostActivity, UartCDService.class);
                                    intent.putExtra("name", AppSettings.yearFilter);
                                    intent.putExtra("url", urlPath);
                                    if (Build.VERSION.SDK_INT >= 26) {
                                        startForegroundService(intent);
                                    } else {
                                        startService(intent);
                                    }
                                    startCoverPolling();
                                } else {
                                    handler.postDelayed(this, 1000L);
                                }
                            }
                        }, 1000L);
                    } else {
                        handler.postDelayed(this, 1000L);
                    }
                }
            }, 1000L);
        } catch (Exception e) {
            openRootMenu();
        }
    }

    /**
     * Works only while the gate is open. It closes the gate, stops polling, shows
     * AppSettings.sessionToken as the status, and hands the id to PlayOpTask 100 ms later.
     * PlayOpFollowUp reopens the gate and restarts polling on a valid reply.
     */
    private void sendCommand(int cmdId) {
        try {
            if (idle) {
                idle = false;
                cancelTimers();
                statusText.setText(AppSettings.sessionToken);
                handler = new Handler();
                handler.postDelayed(new PlayOpTask(this, cmdId), 100L);
            }

        } catch (Exception e) {
            // If anything throws before the post, the gate is reopened so later commands are not
            // blocked.
            idle = true;

        }

    }

    /**
     * Maps the mode to an icon and a command: 1 is all with 10, 2 is one with 11, 3 is shuffle
     * with 12, and anything else is the default icon with 9. Values above 3 wrap to 0, and the
     * result is stored in AppSettings.scanStep.
     */
    private void setPlayMode(int mode) {
        if (mode > 3) {
            mode = 0;
        }
        try {
            AppSettings.scanStep = mode;
            playModeCmd = 9;
            switch (mode) {
                case 1:
                    playModeButton.setImageResource(R.drawable.ic_pm_all);
                    playModeCmd = 10;
                    break;

                case 2:
                    playModeButton.setImageResource(R.drawable.ic_pm_one);
                    playModeCmd = 11;
                    break;

                case 3:
                    playModeButton.setImageResource(R.drawable.ic_pm_shuffle);
                    playModeCmd = 12;
                    break;

                default:
                    playModeButton.setImageResource(R.drawable.ic_pm_default);

            }

            // The click listener is set again on every call, replacing the previous one.
            playModeButton.setOnClickListener(v -> this.onPlayModeClick(v));
        } catch (Exception e) {
        }

    }

    /**
     * Ticks every second until cancelRecTimer. With recordStatus 1 the image alternates each tick
     * and recordOp becomes 0. With 0 or 2, recordOp becomes 1 and the image is refreshed.
     */
    public void startRecTimer() {
        try {
            recTick = 0;
            // Any earlier record timer is removed first, so only one loop runs.
            cancelRecTimer();
            recHandler = new Handler();
            recHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Any other status leaves recordOp and the image unchanged, but the timer
                    // keeps ticking.
                    switch (AppSettings.recordStatus) {
                        case 1:
                            AppSettings.recordOp = 0;
                            ++recTick;
                            if (recTick % 2 == 0) {
                                recButton.setImageResource(R.drawable.btn_rec);
                            } else {
                                recButton.setImageResource(R.drawable.btn_rec_dis);
                            }
                            break;

                        case 2:
                            AppSettings.recordOp = 1;
                            updateRecButton();
                            break;

                        case 0:
                            AppSettings.recordOp = 1;
                            updateRecButton();

                    }

                    recHandler.postDelayed(this, 1000L);
                }
            }, 1000L);
        } catch (Exception ignored) {
        }

    }

    /**
     * Record-button tap. It sends the current recordOp through RecordRequest, then disables the
     * button under the loading overlay until the session is ready again.
     */
    public void finishRecording() {
        // Captured before the wait because the record timer can rewrite recordOp every second
        // while the reply is pending.
        int savedBatch = AppSettings.recordOp;
        cancelTimers();
        new RecordRequest(AppSettings.recordOp);
        // Show loading overlay
        loadingLayout.setVisibility(View.VISIBLE);
        recButton.setEnabled(false);
        // Wait 1 second then check result
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    loadingLayout.setVisibility(View.GONE);
                    recButton.setEnabled(true);
                    recButton.setImageResource(R.drawable.btn_rec);
                    startCoverPolling();
                    // An OK reply refreshes the button from recordStatus only when recordOp was 0
                    // at the tap, which the timer sets while recordStatus is 1.
                    if (AppSettings.serverResponse.contains("<rt>OK</rt>")
                            && savedBatch == 0) {
                        updateRecButton();
                    }
                } else {
                    handler.postDelayed(this, 1000L);
                }
            }
        }, 1000L);
    }

    /**
     * Handles rotation in place. It reads the screen size again, inflates the layout for the new
     * orientation (2 is landscape), and rebinds every view through initViews, which ends with
     * resetState.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        new ScreenSizeReader(hostActivity);
        if (newConfig.orientation == 2) {
            setContentView(R.layout.uart_cd_land);
        } else {
            setContentView(R.layout.uart_cd);
        }
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 4 is the Back key. It is consumed and routed through handleBack instead of finishing the
        // activity.
        if (keyCode == 4) {
            handleBack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The eject item is made visible here, and selecting it clears the metadata and sends
        // command 1.
        menu.findItem(R.id.action_eject).setVisible(true);
        return true;
    }

    /**
     * Stops both timers and releases the media session. When isAutoPlay is set, it also starts
     * AppService with path quit.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            cancelTimers();
            cancelRecTimer();
            if (mediaSession != null) {
                mediaSession.release();
                mediaSession = null;
            }
            if (AppSettings.isAutoPlay) {
                Intent intent = new Intent();
                intent.putExtra("path", "quit");
                intent.setClass(hostActivity, AppService.class);
                startService(intent);
            }

        } catch (Exception ignored) {
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar up arrow steps back one level without checking the gate, while the home item
        // does check it.
        if (itemId == android.R.id.home) {
            returnToParent();
            return true;
        } else if (itemId == R.id.action_home) {
            if (idle) {
                idle = false;
                openRootMenu();
            }
            return true;
        } else if (itemId == R.id.action_eject) {
            resetState();
            sendCommand(1);
            return true;
        } else if (itemId == R.id.action_quit) {
            showQuitDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * isAutoPlay set here is what later makes onDestroy start AppService with quit.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (!navigating) {
            AppSettings.isAutoPlay = true;
        }
    }

    /**
     * Each call releases the session held in mediaSession and stores a new one, so onCreate and
     * every title change in updateUi leave a single session in the field.
     */
    private MediaSessionCompat newMediaSession() {
        if (mediaSession != null) {
            mediaSession.release();
        }
        mediaSession = new MediaSessionCompat(this,
                getResources().getString(R.string.app_name), new ComponentName(
                this.getApplication(), "android.intent.action.MEDIA_BUTTON"), null);
        return mediaSession;
    }

    /**
     * Does nothing before startRecTimer has run, because recHandler is still null then.
     */
    public void cancelRecTimer() {
        if (recHandler != null) {
            recHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Binds the views after every setContentView, from onCreate and onConfigurationChanged, so
     * every view field and listener is replaced each time. The six transport buttons start
     * disabled until updateUi enables them.
     */
    private void initViews() {
        try {
            blurLayout = findViewById(R.id.ll_blur);
            folderLayout = findViewById(R.id.ll_folder);
            infoLayout = findViewById(R.id.ll_info);
            loadingLayout = findViewById(R.id.ll_load);
            loadingLayout.setVisibility(View.GONE);
            titleText = findViewById(R.id.mt_cd);
            statusText = findViewById(R.id.tv_stu);
            timePlayText = findViewById(R.id.tv_time_play);
            durationText = findViewById(R.id.tv_duration);
            artistText = findViewById(R.id.mt_artist);
            songText = findViewById(R.id.mt_song);
            songwriterText = findViewById(R.id.mt_songwriter);
            statusText.setText(R.string.reading);
            ImageView folderPrevButton = findViewById(R.id.iv_folder_prev);
            ImageView folderNextButton = findViewById(R.id.iv_folder_next);
            coverImage = findViewById(R.id.iv_track);
            trackPrevButton = findViewById(R.id.iv_prev);
            rewindButton = findViewById(R.id.iv_rewind);
            trackNextButton = findViewById(R.id.iv_next);
            forwardButton = findViewById(R.id.iv_forward);
            playButton = findViewById(R.id.iv_play);
            pauseButton = findViewById(R.id.iv_pause);
            titleText.setText(trackName);
            titleText.setSingleLine(true);
            titleText.setSelected(true);
            titleText.setFocusable(true);
            timePlayText.setText(R.string.hint_time);
            durationText.setText(R.string.hint_time);
            folderPrevButton.setOnClickListener(v -> this.onFolderPrevClick(v));
            folderNextButton.setOnClickListener(v -> this.onFolderNextClick(v));
            // The default cover is decoded again here, and its size becomes the scaling target for
            // decoded covers.
            defaultCover = BitmapFactory.decodeResource(
                    getResources(), R.drawable.img_track);
            coverWidth = defaultCover.getWidth();
            coverHeight = defaultCover.getHeight();
            coverImage.setImageBitmap(defaultCover);
            coverImage.setBackgroundResource(0);
            blurLayout.setBackground(null);
            trackPrevButton.setEnabled(false);
            trackNextButton.setEnabled(false);
            rewindButton.setEnabled(false);
            forwardButton.setEnabled(false);
            playButton.setEnabled(false);
            pauseButton.setEnabled(false);
            trackPrevButton.setOnClickListener(
                    v -> this.onTrackPrevClick(v));
            rewindButton.setOnLongClickListener(new LongPressListener());
            rewindButton.setOnTouchListener(
                    (v, event) -> this.onRewindTouch(v, event));
            trackNextButton.setOnClickListener(
                    v -> this.onTrackNextClick(v));
            forwardButton.setOnLongClickListener(new LongPressListener());
            forwardButton.setOnTouchListener(
                    (v, event) -> this.onForwardTouch(v, event));
            playButton.setVisibility(View.GONE);
            playButton.setOnClickListener(v -> this.onPlayClick(v));
            pauseButton.setOnClickListener(
                    v -> this.onPauseClick(v));
            muteIcon = findViewById(R.id.iv_mute);
            volumeIcon = findViewById(R.id.iv_volume);
            (findViewById(R.id.iv_vol_down)).setOnClickListener(
                    v -> this.onVolumeDownClick(v));
            (findViewById(R.id.iv_vol_up)).setOnClickListener(
                    v -> this.onVolumeUpClick(v));
            (AppSettings.scanProgress == 1 ? volumeIcon : muteIcon).setVisibility(View.GONE);

            muteIcon.setOnTouchListener(
                    (v, event) -> this.onMuteTouch(v, event));
            volumeIcon.setOnTouchListener(
                    (v, event) -> this.onVolumeTouch(v, event));
            volumeSeekBar = findViewById(R.id.sb);
            // The bar range runs from 0 to AppSettings.volumeLevel, and the bar starts at the last
            // polled volume.
            volumeSeekBar.setMax(AppSettings.volumeLevel);
            volumeSeekBar.setProgress(AppSettings.shuffleMode);
            volumeSeekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        // Dragging only rebuilds volumeQuery and the icons, and the request is
                        // sent on release. Example: dragging to 0 gives vol=0&mute=1 and shows the
                        // mute icon.
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            int newVol = seekBar.getProgress();
                            int muteFlag;
                            if (newVol == 0) {
                                muteFlag = 1;
                                muteIcon.setVisibility(View.VISIBLE);
                                volumeIcon.setVisibility(View.GONE);
                            } else {
                                muteFlag = 0;
                                muteIcon.setVisibility(View.GONE);
                                volumeIcon.setVisibility(View.VISIBLE);
                            }
                            volumeQuery = "vol=" + progress + "&mute=" + muteFlag;
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // Touching the bar stops polling, so updateUi does not move the bar
                            // during the drag.
                            if (idle) {
                                cancelTimers();
                            }
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // On release, the last volumeQuery built is sent if the gate is open.
                            if (idle) {
                                idle = false;
                                sendVolume();
                            }
                        }
                    });
            playModeButton = findViewById(R.id.ib_play_mode);
            setPlayMode(AppSettings.scanStep);
            // When AppSettings.currentIndex is under 1920, the artist text may use two lines.
            if (AppSettings.currentIndex < 1920) {
                artistText.setMaxLines(2);
            }
            recButton = findViewById(R.id.fab_rec);
            // Hidden by default and shown only in the branch below.
            recButton.hide();
            // The record button is wired up only when AppSettings.connectionRetries is 1.
            if (AppSettings.connectionRetries == 1) {
                startRecTimer();
                updateRecButton();
                recButton.show();

                // Draggable record button; a tap without much movement toggles recording
                recButton.setOnTouchListener(new View.OnTouchListener() {
                    // State for one drag: the offset from finger to view at touch down, the
                    // clamped position, and the number of move events.
                    int moveCount;
                    float posX;
                    float posY;
                    float downX;
                    float downY;

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        int maskedAction = event.getActionMasked();

                        switch (maskedAction) {
                            case MotionEvent.ACTION_DOWN:
                                // The offset is stored so the button keeps the same position under
                                // the finger while it is dragged.
                                downX = view.getX() - event.getRawX();
                                downY = view.getY() - event.getRawY();
                                moveCount = 0;

                                return true;
                            case MotionEvent.ACTION_MOVE:
                                recButton.setImageResource(
                                        R.drawable.btn_rec_click);
                                posX = event.getRawX() + downX;
                                // X stays between 0 and progressSeconds - repeatMode, and Y
                                // between durationSeconds and currentIndex - durationSeconds.
                                // Example: with progressSeconds 1080 and repeatMode 150, X is
                                // capped at 930.
                                if (posX < 0) {
                                    posX = 0;
                                } else if (posX > AppSettings.progressSeconds - AppSettings.repeatMode) {
                                    posX = AppSettings.progressSeconds - AppSettings.repeatMode;
                                }

                                posY = event.getRawY() + downY;
                                if (posY < AppSettings.durationSeconds) {
                                    posY = AppSettings.durationSeconds;
                                } else if (posY > AppSettings.currentIndex - AppSettings.durationSeconds) {
                                    posY = AppSettings.currentIndex - AppSettings.durationSeconds;
                                }

                                view.setX(posX);
                                view.setY(posY);
                                ++moveCount;
                                break;
                            case MotionEvent.ACTION_UP:
                                recButton.setImageResource(
                                        R.drawable.btn_rec);
                                // Eight or fewer move events count as a tap and run
                                // finishRecording. More count as a drag and only move the button.
                                if (moveCount <= 8) {
                                    view.performClick();
                                    finishRecording();
                                }
                                break;
                            default:
                                recButton.setImageResource(
                                        R.drawable.btn_rec);
                                return false;
                        }

                        return true;
                    }
                });
            }

            // The toolbar becomes the action bar with an up arrow, which onOptionsItemSelected
            // maps to returnToParent.
            Toolbar toolbarView = (Toolbar) findViewById(R.id.tb);
            setSupportActionBar(toolbarView);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            // resetState runs last, so the cleared metadata and placeholder texts appear on the
            // newly bound views.
            resetState();
        } catch (Exception e) {
        }

    }

    /**
     * Switches to the play button and sends command 5, which PlayOpFollowUp reports with the pause
     * text.
     */
    private void onPauseClick(View v) {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        sendCommand(5);
    }

    /**
     * Steps up one level. It stops both timers, sends back once the session is ready, and a second
     * later opens the file list through goToFileList. While the session is not ready, the send
     * retries every 500 ms and the follow-up every second.
     */
    public void returnToParent() {
        try {
            cancelTimers();
            cancelRecTimer();
            AppSettings.isSearching = false;

            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String path = "http://" + AppSettings.serverAddress + "/back";
                        new HttpRequest(path, 30000);

                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    goToFileList();
                                } else {
                                    handler.postDelayed(this, 1000L);
                                }
                            }
                        }, 1000L);
                    } else {
                        handler.postDelayed(this, 500L);
                    }
                }
            }, 100L);
        } catch (Exception ignored) {
        }

    }

    /**
     * Shows the loading overlay, stops both timers, and a second later asks the device for child
     * 1. Once that reply is ready it goes to MainActivity through goToMain. It is also the
     * fallback for failed setup, INVALID_CMD replies in PlayOpFollowUp, and the home menu item.
     */
    public void openRootMenu() {
        try {
            if (loadingLayout != null) {
                loadingLayout.setVisibility(View.VISIBLE);
            }
            cancelTimers();
            cancelRecTimer();
            AppSettings.artworkUrl = "N";
            AppSettings.isSearching = false;

            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String path = "http://" + AppSettings.serverAddress + "/gochild?id=1";
                        new HttpRequest(path, 30000);

                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    goToMain();
                                } else {
                                    handler.postDelayed(this, 1000L);
                                }
                            }
                        }, 1000L);
                    } else {
                        handler.postDelayed(this, 500L);
                    }
                }
            }, 1000L);
        } catch (Exception e) {
            // A setup failure reopens the gate and hides the overlay.
            idle = true;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a titleless, non-cancelable dialog from R.layout.alert. The close icon only dismisses
     * it, and the button labelled yes exits through onConfirmExit. Because it cannot be cancelled,
     * Back does not close it.
     */
    public void showQuitDialog() {
        // Inflate the quit confirmation dialog layout
        android.view.View dialogView = View.inflate(hostActivity,
                R.layout.alert, null);
        TextView dialogTitle = dialogView.findViewById(R.id.tv_alert_title);
        TextView dialogMessage = dialogView.findViewById(R.id.tv_alert_msg);
        TextView btnCancel = dialogView.findViewById(R.id.tv_ok);
        ImageView btnClose = dialogView.findViewById(R.id.iv_close);
        dialogTitle.setText(R.string.quit);
        dialogMessage.setText(R.string.msg_exit);
        final Dialog quitDialog = new Dialog(hostActivity,
                R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        // Close dialog on X tap
        btnClose.setOnClickListener(
                v -> dismissDialog(quitDialog, v));
        btnCancel.setText(R.string.yes);
        // Exit app on confirm
        btnCancel.setOnClickListener(
                v -> this.onConfirmExit(quitDialog, v));
        quitDialog.requestWindowFeature(1);
        quitDialog.setContentView(dialogView);
        quitDialog.setCancelable(false);
        quitDialog.show();
    }
}
