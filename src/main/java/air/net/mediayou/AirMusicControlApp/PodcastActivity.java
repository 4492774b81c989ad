/*
 * Controls playback of one item on a networked player and mirrors the player state that other
 * components keep in AppSettings onto the screen. Each user action (play/pause, seek, skip,
 * volume, presets, record, back, home, quit) builds an HTTP URL on AppSettings.serverAddress,
 * constructs an HttpRequest with it and then chains Handler callbacks that repeat until
 * AppSettings.isSessionReady is true before reading AppSettings.serverResponse. Most actions take
 * the static idle lock on entry, and the end of their chain or a dialog's close icon releases it.
 * Request chains post on mainHandler, the one-second view refresh on refreshHandler and the
 * record-icon blink on blinkHandler, so cancelPendingTasks runs before a new chain to drop
 * callbacks still queued. The back, home, preset and list transitions send the stop option to
 * PodcastService before another activity is started or the app is restarted.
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
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app2.AppSettings;

public class PodcastActivity extends AppCompatActivity {

    /**
     * Copied from the launching intent's "from" extra and set to "HotKey" after a preset is
     * stored; openList then adds the preset label as the path of the next list.
     */
    private static String sourceTag;
    /**
     * First "_"-separated part of the incoming id, "1" by default; handleBackResult opens this
     * list when the back reply carries no id tag.
     */
    private static String listId;
    /**
     * pub_date_ms of the episode whose text is shown; refreshUi calls parseEpisodeInfo on every
     * tick while it differs from AppSettings.backupName.
     */
    private static String episodeDate;
    /**
     * HTML description of the current episode, falling back to the podcast description; it is
     * rendered with Html.fromHtml into descriptionText.
     */
    private static String episodeDescription;
    /**
     * Pending setvol URL with the DDD placeholder, rebuilt by the volume bar, the mute and volume
     * icons and the step buttons, and sent by sendVolumeCommand.
     */
    private static String volumeCommand;
    /**
     * Labels of the five preset slots, shown in the add-favorite dialog and passed as the list
     * title when a preset button opens its list.
     */
    private static String preset1Name;
    private static String preset2Name;
    private static String preset3Name;
    private static String preset4Name;
    private static String preset5Name;
    /**
     * Both come from AppSettings.dateText split at "_", e.g. "195_2" gives type "195" and slot
     * "2"; they are package-visible because FavSetTask builds the setfav URL from them.
     */
    static String presetListType;
    static String presetSlot;
    /**
     * Busy lock shared by the user actions: an action runs only while it is true and clears it,
     * and the end of its request chain or a dialog's close icon sets it back; while it is false,
     * taps and back presses are ignored.
     */
    private static boolean idle;
    /**
     * Keeps refreshUi from starting a second PodcastFetcher while the episode info it asked for
     * has not yet arrived in AppSettings.nextSyncToken.
     */
    private static boolean infoRequested;
    /**
     * True while the user drags the seek bar; only then does the bar's listener turn the progress
     * into the hh:mm:ss time text.
     */
    private static boolean seeking;
    /**
     * Set when this screen hands over to another activity or a restart; onStop stores its inverse
     * in AppSettings.isAutoPlay, which onDestroy reads.
     */
    private static boolean leaving;
    /**
     * Whether each slot holds a stored item, i.e. a status other than "emptyfile"; selectPreset
     * asks for confirmation before overwriting a slot whose flag is true.
     */
    private static boolean hasPreset1;
    private static boolean hasPreset2;
    private static boolean hasPreset3;
    private static boolean hasPreset4;
    private static boolean hasPreset5;
    /**
     * Pixel size of the img_track drawable, read in onCreate; artwork decoded from
     * AppSettings.accessToken is scaled to this size.
     */
    private static int artWidth;
    private static int artHeight;
    /**
     * Tick counter of the record blink loop; its parity picks between the two record icons.
     */
    private static int blinkCount;
    /**
     * Playback position in seconds, parsed from AppSettings.productIdText or taken from the seek
     * bar.
     */
    private static int seekPosition;
    /**
     * Length in seconds parsed from AppSettings.clientIdText; zero or less keeps the seek bar and
     * the rewind and forward buttons disabled.
     */
    private static int durationSeconds;
    /**
     * Artwork decoded from AppSettings.accessToken while it is null; static, so it survives
     * re-binding of the views, and cleared by onCreate and startPlayback.
     */
    private static Bitmap artBitmap;
    private Activity activity;
    private LinearLayout blurLayout;
    private LinearLayout loadingLayout;
    private MarqueeText titleView;
    private TextView timeLeftText;
    private TextView statusText;
    private TextView durationText;
    private TextView descriptionText;
    private SeekBar seekBar;
    private SeekBar volumeSeekBar;
    private ImageView rewindButton;
    private ImageView forwardButton;
    private ImageView playButton;
    private ImageView pauseButton;
    private ImageView preset1Button;
    private ImageView preset2Button;
    private ImageView preset3Button;
    private ImageView preset4Button;
    private ImageView preset5Button;
    private ImageView addButton;
    private ImageView trackImage;
    private ImageView muteButton;
    private ImageView volumeButton;
    private FloatingActionButton recordButton;
    /**
     * Package-visible because FavSetTask and FavCheckTask post on it; every request chain replaces
     * it with a new Handler at each step, and cancelPendingTasks clears only the instance held at
     * that moment.
     */
    Handler mainHandler;
    /**
     * Main-thread handler that receives the playback result forwarded from playHandler and passes
     * it to onPlayResult.
     */
    private Handler resultHandler;
    /**
     * Bound to the "StartPlay" HandlerThread, so requestPlayback's network call runs off the main
     * thread.
     */
    private Handler playHandler;
    /**
     * Runs the one-second refreshUi loop started by scheduleRefresh.
     */
    private Handler refreshHandler;
    /**
     * Runs the one-second record-icon loop started by startBlinking.
     */
    private Handler blinkHandler;

    /**
     * Opens the preset list after telling the device to go there: under the idle lock it sends
     * stop to PodcastService, waits one second and then for AppSettings.isSessionReady, sends
     * gochild?id=192, waits another second and for the flag again, and only then calls
     * openPresets.
     */
    private void showFavoritePresets() {
        try {
            if (idle) {
                idle = false;

                loadingLayout.setVisibility(View.VISIBLE);
                statusText.setText("");

                cancelPendingTasks();
                stopService();
                removeRefreshCallbacks();

                // goHome uses the same lastCommand check but additionally starts
                // StopRequestScheduler when artworkUrl is "N".
                if (!AppSettings.lastCommand.equals("Y")) {
                    new StopRequestScheduler();
                }

                // Each wait step posts on a fresh mainHandler and re-posts itself every 500 ms
                // until AppSettings.isSessionReady is true, so the request goes out only while the
                // flag is set.
                mainHandler = new Handler();
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            String preUrl = "http://" + AppSettings.serverAddress + "/gochild?id=192";
                            new HttpRequest(preUrl, 3000);

                            mainHandler = new Handler();
                            mainHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (AppSettings.isSessionReady) {
                                        openPresets();
                                    } else {
                                        mainHandler.postDelayed(this, 500);
                                    }
                                }
                            }, 1000);
                        } else {
                            mainHandler.postDelayed(this, 500);
                        }
                    }
                }, 1000);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds AppSettings.deviceList from the XML in AppSettings.serverResponse. The pull parser
     * remembers the last start-tag name in tmp and files each text event under it; each closing
     * item tag ends the current JSONObject, which is kept only if it received a name, and a fresh
     * one starts. Once five items are stored no further fields are put, so later items have no
     * name and are dropped, which caps the list at five.
     */
    private void parseItemList() {
        String sRet = AppSettings.serverResponse;

        try {
            // Cleared before parsing, so a parse error or a non-numeric value ends the loop with
            // only the items read so far.
            AppSettings.deviceList = new JSONArray();
            JSONObject item = new JSONObject();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(sRet));
            int type = xpp.getEventType();
            String tmp = null;
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    tmp = xpp.getName();
                }
                else if (type == XmlPullParser.TEXT && tmp != null) {
                    String text = xpp.getText();
                    switch (tmp) {
                        case "item_return":
                            // Capped to match the five preset buttons, e.g. an item_return of 8
                            // gives presetCount 5; a non-numeric value throws and ends parsing.
                            AppSettings.presetCount = Integer.parseInt(text);
                            if (AppSettings.presetCount >  5) {
                                AppSettings.presetCount = 5;
                            }
                            break;
                        case "name":
                            // A missing name becomes the "empty" string resource and a missing
                            // status "emptyfile", the marker that loadPresets and
                            // applyPresetResult treat as an unused slot.
                            if (text == null) {
                                text = getString(R.string.empty);
                            }
                            if (AppSettings.deviceList.length() < 5) {
                                item.put("name", text);
                            }
                            break;
                        case "status":
                            if (text == null) {
                                text = "emptyfile";
                            }
                            if (AppSettings.deviceList.length() < 5) {
                                item.put("status", text);
                            }
                            break;
                        case "id":
                        case "podcast_id":
                            // loadPresets and the preset row open a slot by its id and podcast_id
                            if (text != null && AppSettings.deviceList.length() < 5) {
                                item.put(tmp, text);
                            }
                            break;
                    }
                }
                else if (type == XmlPullParser.END_TAG && xpp.getName().equals("item")) {
                    // isNull is true both for a missing key and for JSONObject.NULL, so items
                    // without a name never reach the list.
                    if (!item.isNull("name")) {
                        AppSettings.deviceList.put(item);
                    }
                    item = new JSONObject();
                }

                type = xpp.next();
            }

        } catch(Exception ignored) {
        }
    }

    /**
     * Reached from FavCheckTask with the slot passed to sendFavRequest, 0 for the add row. It
     * reduces the setfav reply to the text of its rt or reson tag, e.g. "<r><rt>EXIST</rt></r>"
     * becomes "EXIST"; without such a tag sRet stays the whole reply. On "OK" for a non-zero slot
     * with AppSettings.userToken "1" it first refetches PodHotKeyList and parses the preset list;
     * otherwise, and on any exception, it goes straight to applyPresetResult.
     */
    final void handleFavResponse(int position) {
        String sRet = AppSettings.serverResponse;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(sRet));
            int type = xpp.getEventType();
            String tmp = null;
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    tmp = xpp.getName();
                }
                else if (type == XmlPullParser.TEXT && tmp != null) {
                    if (tmp.equals("rt") || tmp.equals("reson")) {
                        String text = xpp.getText();

                        if (text != null) {
                            // Later rt or reson tags overwrite earlier ones, so the last one in
                            // the reply decides the result.
                            sRet = text;
                        }
                    }
                }

                type = xpp.next();
            }

            if (AppSettings.userToken.equals("1") && (sRet.equals("OK") || sRet.contains("<rt>OK</rt>")) && position != 0) {
                String preUrl = "http://" + AppSettings.serverAddress + "/PodHotKeyList";
                new HttpRequest(preUrl, 60000);

                // Copied into a final local because sRet is reassigned above and the Runnable
                // needs an effectively final value.
                final String result = sRet;
                mainHandler = new Handler();
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            // An "Error" reply leaves deviceList as it was, and applyPresetResult
                            // still runs with the original setfav result.
                            if (!AppSettings.serverResponse.equals("Error")) {
                                parseItemList();
                            }

                            applyPresetResult(result, position);
                        } else {
                            mainHandler.postDelayed(this, 500);
                        }
                    }
                }, 100);
            } else {
                applyPresetResult(sRet, position);
            }
        } catch(Exception ignored) {
            applyPresetResult(sRet, position);
        }
    }

    /**
     * Marks the screen as leaving so onStop leaves AppSettings.isAutoPlay false, sends stop to
     * PodcastService, stops the loops, then replaces this activity with ListActivity on list "192"
     * titled with the preset label.
     */
    private void openPresets() {
        try {
            leaving = true;
            cancelPendingTasks();
            stopService();
            removeRefreshCallbacks();

            Intent intent;
            intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("list", "192");
            bundle.putString("path", getResources().getString(R.string.preset));
            intent.setClass(PodcastActivity.this,  ListActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } catch(Exception ignored) {
        }
    }

    /**
     * Close icon of the overwrite confirmation: releases the idle lock that showAddFavorite or
     * onAddClick took, since no request follows.
     */
    private static void dismissAndUnlock(final Dialog dialog, View view) {
        idle = true;
        dialog.dismiss();
    }

    /**
     * Ends every volume chain: it releases the idle lock, sets AppSettings.isSessionReady, reads
     * vol into AppSettings.shuffleMode and mute into AppSettings.scanProgress from the setvol
     * reply, and in finally always restarts the refresh loop that cancelPendingTasks stopped. An
     * empty reply skips parsing and keeps the previous values; a bad number stops parsing but
     * still reaches the refresh.
     */
    private void readVolumeState() {
        try {
            idle = true;
            AppSettings.isSessionReady = true;

            if (!AppSettings.serverResponse.equals("")) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(AppSettings.serverResponse));
                int type = xpp.getEventType();
                String tmp = null;
                while (type != XmlPullParser.END_DOCUMENT) {
                    if (type == XmlPullParser.START_TAG) {
                        tmp = xpp.getName();
                    }
                    else if (type == XmlPullParser.TEXT && tmp != null) {
                        String text = xpp.getText();
                        switch (tmp) {
                            case "vol":
                                if (text != null) {
                                    AppSettings.shuffleMode = Integer.parseInt(text);
                                }
                                break;
                            case "mute":
                                if (text != null) {
                                    AppSettings.scanProgress = Integer.parseInt(text);
                                }
                                break;
                        }
                    }

                    type = xpp.next();
                }

                // When multiRoomIps has entries, the same volume template is also passed to
                // RemoteCommandSender.
                if (AppSettings.multiRoomIps.size() > 0) {
                    new RemoteCommandSender("vol", volumeCommand);
                }
            }
        } catch (Exception ignored) {
        } finally {
            scheduleRefresh();
        }
    }

    /**
     * OK button of the overwrite confirmation: shows the spinner and sends the setfav request for
     * the chosen slot; idle stays false until applyPresetResult.
     */
    private void confirmPresetAdd(int position, Dialog dialog, View view) {
        loadingLayout.setVisibility(View.VISIBLE);
        statusText.setText(AppSettings.lastResponse);

        sendFavRequest(position);

        dialog.dismiss();
    }

    /**
     * Swaps the play and pause icons at once, then after 500 ms and a wait for
     * AppSettings.isSessionReady sends PlayOP?cmd=PlayPause; "play" and "pause" send this same
     * command and differ only in the icon shown. When the flag is set again, checked every 100 ms,
     * it releases the idle lock and restarts the refresh loop, whose next tick sets the icons from
     * AppSettings.userName.
     */
    private void sendPlayPause(final String queryStr) {
        try {
            cancelPendingTasks();
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText(AppSettings.lastResponse);

            if (queryStr.equals("pause")) {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            }

            // With AppSettings.isDebugMode and at least one multi-room address, the same command
            // is also handed to RemoteCommandSender with DDD in place of the host.
            if (AppSettings.isDebugMode && AppSettings.multiRoomIps.size() > 0) {
                new RemoteCommandSender("multi_play", "http://DDD/PlayOP?cmd=PlayPause");
            }

            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String preUrl = "http://" + AppSettings.serverAddress + "/PlayOP?cmd=PlayPause";
                        new HttpRequest(preUrl, 30000);

                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    idle = true;
                                    scheduleRefresh();
                                } else {
                                    mainHandler.postDelayed(this, 100);
                                }
                            }
                        }, 100);
                    } else {
                        mainHandler.postDelayed(this, 500);
                    }
                }
            }, 500);
        } catch(Exception ignored) {
            scheduleRefresh();
        }
    }

    /**
     * Close icon of the quit dialog; showQuitDialog does not take the idle lock, so there is
     * nothing to release.
     */
    private static void dismissDialog(final Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * sec is a second count and ab the abs value of UARTCD_PlayOP: the seek bar passes its
     * position with "1", rewind and forward pass -15 or 30 with "0". After 500 ms and the session
     * flag it sends the request; one second later, then every 100 ms, it hides the spinner and
     * releases the lock, and it resumes the refresh loop only 3 s after that.
     */
    private void sendSeek(final String sec, final String ab) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String preUrl = "http://" + AppSettings.serverAddress + "/UARTCD_PlayOP?seek=" + sec + "&abs=" + ab;
                        new HttpRequest(preUrl, 30000);

                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    idle = true;
                                    loadingLayout.setVisibility(View.GONE);

                                    mainHandler = new Handler();
                                    mainHandler.postDelayed(()->scheduleRefresh(), 3000);
                                } else {
                                    mainHandler.postDelayed(this, 100);
                                }
                            }
                        }, 1000);
                    } else {
                        mainHandler.postDelayed(this, 500);
                    }
                }
            }, 500);
        } catch(Exception ignored) {
            scheduleRefresh();
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Yes button of the quit dialog: shows the spinner, constructs AppExitHelper for this
     * activity, marks the screen as leaving and starts AppService with path "quit".
     */
    private void confirmQuit(final Dialog dialog, final View view) {
        dialog.dismiss();
        loadingLayout.setVisibility(View.VISIBLE);

        new AppExitHelper(activity);
        leaving = true;

        Intent intent = new Intent();
        intent.putExtra("path","quit");
        intent.setClass(activity, AppService.class);
        startService(intent);
    }

    /**
     * Used by prev ("4") and next ("3"): it clears the artwork token, mute flag and both time
     * texts and zeroes durationSeconds, then calls refreshUi at once so the seek bar is disabled
     * and the times read 00:00:00 before the device answers. After 500 ms and the session flag it
     * sends UARTCD_PlayOP?cmd=code, and one second later, then every 500 ms, it releases the lock
     * and restarts the refresh loop.
     */
    private void sendTrackCommand(final String code) {
        try {
            cancelPendingTasks();
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText(AppSettings.lastResponse);

            AppSettings.accessToken = null;
            AppSettings.isMuted = false;
            AppSettings.clientIdText = "00:00:00";
            AppSettings.productIdText = "00:00:00";

            durationSeconds = 0;
            refreshUi();

            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String preUrl = "http://" + AppSettings.serverAddress + "/UARTCD_PlayOP?cmd=" + code;
                        new HttpRequest(preUrl, 30000);

                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    idle = true;
                                    scheduleRefresh();
                                } else {
                                    mainHandler.postDelayed(this, 500);
                                }
                            }
                        }, 1000);
                    } else {
                        mainHandler.postDelayed(this, 500);
                    }
                }
            }, 500);
        } catch(Exception ignored) {
            scheduleRefresh();
        }
    }

    /**
     * Close icon of the add-favorite dialog; releases the idle lock taken by showAddFavorite.
     */
    private static void unlockAndDismiss(final Dialog dialog, View view) {
        idle = true;
        dialog.dismiss();
    }

    /**
     * The rows of the add-favorite dialog map one to one onto slot numbers 1 to 5 for
     * selectPreset.
     */
    private void selectPreset1(final Dialog dialog, View v) {
        selectPreset(1);
        dialog.dismiss();
    }

    private void selectPreset2(final Dialog dialog, View v) {
        selectPreset(2);
        dialog.dismiss();
    }

    /**
     * When presetListType is "195", presetSlot "0" to "4" picks preset button 1 to 5 to enable and
     * press, e.g. slot "2" presses the third button, and the add button stays disabled; any other
     * slot text presses nothing. For any other type the add button is enabled and opens the
     * add-favorite dialog.
     */
    private void updatePresetButtons() {
        if (presetListType.equals("195")) {
            addButton.setEnabled(false);

            switch(presetSlot) {
                case "0":
                    preset1Button.setEnabled(true);
                    preset1Button.setPressed(true);
                    break;
                case "1":
                    preset2Button.setEnabled(true);
                    preset2Button.setPressed(true);
                    break;
                case "2":
                    preset3Button.setEnabled(true);
                    preset3Button.setPressed(true);
                    break;
                case "3":
                    preset4Button.setEnabled(true);
                    preset4Button.setPressed(true);
                    break;
                case "4":
                    preset5Button.setEnabled(true);
                    preset5Button.setPressed(true);
                    break;
            }
        } else {
            addButton.setEnabled(true);
            addButton.setOnClickListener(view -> showAddFavorite(view));
        }
    }

    private void selectPreset3(final Dialog dialog, View view) {
        selectPreset(3);
        dialog.dismiss();
    }

    /**
     * Looks up every view of the current layout and wires its listeners; onCreate and
     * onConfigurationChanged call it after setContentView, so every view field is re-read here.
     * Initial states come from AppSettings and the static fields, which persist across the layout
     * swap. Any exception stops the binding at that point and is dropped.
     */
    private void bindViews() {
        try {
            blurLayout = findViewById(R.id.ll_blur);
            loadingLayout = findViewById(R.id.ll_load);
            loadingLayout.setVisibility(View.VISIBLE);
            titleView = findViewById(R.id.mt_playing);
            trackImage = findViewById(R.id.iv_track);
            timeLeftText = findViewById(R.id.tv_time_left);
            statusText = findViewById(R.id.tv_stu);
            durationText = findViewById(R.id.tv_duration);
            seekBar = findViewById(R.id.sb_seek);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags update the time, e.g. 3725 s gives h = 1, m = (3725 - 3600) / 60
                    // = 2 and s = 3725 - 3600 - 120 = 5, shown as "01:02:05".
                    if (seeking) {
                        seekPosition = seekBar.getProgress();
                        int h = seekPosition / 60 / 60;
                        int m = (seekPosition - 60 * 60 * h) / 60;
                        int s = seekPosition - 60 * 60 * h - m * 60;
                        String sH = h < 10 ? "0" + h : String.valueOf(h);
                        String sM = m < 10 ? "0" + m : String.valueOf(m);
                        String sS = s < 10 ? "0" + s : String.valueOf(s);
                        AppSettings.productIdText = sH + ":" + sM + ":" + sS;

                        timeLeftText.setText(AppSettings.productIdText);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Stops the refresh loop so its ticks do not move the bar while the user drags
                    // it.
                    cancelPendingTasks();
                    seeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Without the idle lock the drop is ignored and no seek is sent.
                    if (idle) {
                        idle = false;
                        seeking = false;
                        seekPosition = seekBar.getProgress();
                        String sID = String.valueOf(seekPosition);
                        sendSeek(sID, "1");
                    }
                }
            });

            titleView.setText(AppSettings.yearFilter);
            titleView.setSingleLine(true);
            titleView.setFocusable(true);
            statusText.setText(AppSettings.lastResponse);
            descriptionText = findViewById(R.id.tv_desc);
            descriptionText.setText(Html.fromHtml(episodeDescription));
            descriptionText.setMovementMethod(new ScrollingMovementMethod());
            descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
            descriptionText.setLinksClickable(true);
            ImageView buttonStop = findViewById(R.id.iv_stop);
            ImageView buttonPrev = findViewById(R.id.iv_prev);
            ImageView buttonNext = findViewById(R.id.iv_next);
            buttonStop.setOnClickListener(view -> onStopClick(view));
            rewindButton = findViewById(R.id.iv_rewind);
            rewindButton.setOnClickListener(view -> onRewindClick(view));
            forwardButton = findViewById(R.id.iv_forward);
            forwardButton.setOnClickListener(view -> onForwardClick(view));
            // The seek bar and the rewind and forward buttons work only with a positive duration
            // and AppSettings.userName "6" or "9"; refreshUi applies the same rule on every tick.
            if (durationSeconds <= 0 || (!AppSettings.userName.equals("6") && !AppSettings.userName.equals("9"))) {
                seekBar.setEnabled(false);
                seekBar.setAlpha(0.5f);
                rewindButton.setEnabled(false);
                forwardButton.setEnabled(false);
            } else {
                seekBar.setMax(durationSeconds);
                seekBar.setEnabled(true);
                seekBar.setAlpha(1.0f);
                rewindButton.setEnabled(true);
                forwardButton.setEnabled(true);
            }
            playButton = findViewById(R.id.iv_play);
            pauseButton = findViewById(R.id.iv_pause);
            // userName "9" shows the play icon, any other value the pause icon.
            if (AppSettings.userName.equals("9")) {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
            playButton.setOnTouchListener((view, motionEvent) -> onPlayTouch(view, motionEvent));
            pauseButton.setOnTouchListener((view, motionEvent) -> onPauseTouch(view, motionEvent));
            // Prev and next stay clickable but are drawn at alpha 75 out of 255.
            buttonPrev.setImageAlpha(75);
            buttonPrev.setOnClickListener(view -> onPrevClick(view));
            buttonNext.setImageAlpha(75);
            buttonNext.setOnClickListener(view -> onNextClick(view));
            ImageView buttonVolDown = findViewById(R.id.iv_vol_down);
            ImageView buttonVolUp = findViewById(R.id.iv_vol_up);
            buttonVolDown.setOnClickListener(view -> onVolumeDown(view));
            buttonVolUp.setOnClickListener(view -> onVolumeUp(view));
            muteButton = findViewById(R.id.iv_mute);
            volumeButton = findViewById(R.id.iv_volume);
            // scanProgress holds the last mute value read by readVolumeState; 1 shows the mute
            // icon, anything else the volume icon.
            if (AppSettings.scanProgress  == 1) {
                volumeButton.setVisibility(View.GONE);
            } else {
                muteButton.setVisibility(View.GONE);
            }
            muteButton.setOnTouchListener((view, motionEvent) -> onMuteTouch(view, motionEvent));
            volumeButton.setOnTouchListener((view, motionEvent) -> onVolumeTouch(view, motionEvent));
            volumeSeekBar = findViewById(R.id.sb);
            volumeSeekBar.setMax(AppSettings.volumeLevel);
            volumeSeekBar.setProgress(AppSettings.shuffleMode);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int vol = seekBar.getProgress();
                    int mute;

                    if (vol == 0) {
                        mute = 1;
                        muteButton.setVisibility(View.VISIBLE);
                        volumeButton.setVisibility(View.GONE);
                    } else {
                        mute = 0;
                        muteButton.setVisibility(View.GONE);
                        volumeButton.setVisibility(View.VISIBLE);
                    }

                    volumeCommand = "http://DDD/setvol?vol=" + progress + "&mute=" + mute;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (idle) {
                        cancelPendingTasks();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // A drag that ends while another action holds the lock sends nothing;
                    // volumeCommand still holds the new value.
                    if (idle) {
                        idle = false;
                        sendVolumeCommand();
                    }
                }
            });

            // The placeholder bitmap wins over the cached artwork, and whichever is shown also
            // becomes the blurred background of blurLayout.
            Bitmap blurredBitmap = null;
            if (AppSettings.placeholderBitmap != null) {
                trackImage.setImageBitmap(AppSettings.placeholderBitmap);
                blurredBitmap = BlurHelper.blurBitmap(activity, AppSettings.placeholderBitmap);
            } else if (artBitmap != null) {
                trackImage.setImageBitmap(artBitmap);
                blurredBitmap = BlurHelper.blurBitmap(activity, artBitmap);
            }
            if (blurredBitmap != null) {
                trackImage.setBackgroundResource(R.drawable.shadow);
                BitmapDrawable ob = new BitmapDrawable(getResources(), blurredBitmap);
                blurLayout.setBackground(ob);
            }

            LinearLayout presetLayout = findViewById(R.id.ll_presets);
            preset1Button = findViewById(R.id.iv_p1);
            preset2Button = findViewById(R.id.iv_p2);
            preset3Button = findViewById(R.id.iv_p3);
            preset4Button = findViewById(R.id.iv_p4);
            preset5Button = findViewById(R.id.iv_p5);
            addButton = findViewById(R.id.iv_add);
            addButton.setVisibility(View.VISIBLE);

            // Both are reset first; dateText "A_B" supplies list type A and slot B, and without
            // "_" the add button is hidden and both stay empty.
            presetSlot = "";
            presetListType = "";
            if (AppSettings.dateText.contains("_")) {
                String[] parts = AppSettings.dateText.split("_");
                presetListType = parts[0];
                presetSlot = parts[1];
            } else {
                addButton.setVisibility(View.GONE);
            }
            if (presetListType.equals("192") || presetListType.equals("195")) {
                addButton.setEnabled(false);
            }

            Toolbar toolbar = findViewById(R.id.tb);
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            // With userToken "1" the preset row is shown and loadPresets wires the add button
            // through updatePresetButtons; otherwise the add button goes straight to onAddClick
            // without the slot dialog.
            if (AppSettings.userToken.equals("1")) {
                presetLayout.setVisibility(View.VISIBLE);
                loadPresets();
            } else {
                enableAddButton();
            }

            recordButton = findViewById(R.id.fab_rec);
            recordButton.hide();

            // The record button and its blink loop exist only when AppSettings.connectionRetries
            // is 1; the button can be dragged, and a short touch starts recording.
            if (AppSettings.connectionRetries == 1) {
                startBlinking();
                updateRecordButton();
                recordButton.show();
                recordButton.setOnTouchListener(new View.OnTouchListener() {
                    float lastX, lastY;
                    int moveCount;
                    float touchX, touchY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                // Offset between the view's position and the finger, so the button
                                // keeps its grip point while it follows the drag.
                                lastX = v.getX() - event.getRawX();
                                lastY = v.getY() - event.getRawY();
                                moveCount = 0;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                recordButton.setImageResource(R.drawable.btn_rec_click);
                                // x is clamped to 0 .. progressSeconds - repeatMode and y to
                                // durationSeconds .. currentIndex - durationSeconds, taking those
                                // AppSettings values as bounds.
                                touchX = event.getRawX() + lastX;
                                if (touchX < 0) touchX = 0;
                                else if (touchX > AppSettings.progressSeconds - AppSettings.repeatMode) {
                                    touchX = AppSettings.progressSeconds - AppSettings.repeatMode;
                                }

                                touchY = event.getRawY() + lastY;
                                if (touchY < AppSettings.durationSeconds)
                                    touchY = AppSettings.durationSeconds;
                                else if (touchY > AppSettings.currentIndex - AppSettings.durationSeconds) {
                                    touchY = AppSettings.currentIndex - AppSettings.durationSeconds;
                                }

                                v.setX(touchX);
                                v.setY(touchY);
                                moveCount++;
                                break;
                            case MotionEvent.ACTION_UP:
                                recordButton.setImageResource(R.drawable.btn_rec);
                                // a short touch without dragging counts as a click
                                if (moveCount <= 8) {
                                    v.performClick();

                                    startRecording();
                                }
                                break;
                            // Other actions, such as cancel, restore the normal icon and return
                            // false so the event is not consumed.
                            default:
                                recordButton.setImageResource(R.drawable.btn_rec);

                                return false;
                        }

                        return true;
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    private void selectPreset4(final Dialog dialog, View v) {
        selectPreset(4);
        dialog.dismiss();
    }

    /**
     * Sends the current volumeCommand: after 200 ms and a wait for AppSettings.isSessionReady,
     * checked every 100 ms, it fires the request and calls readVolumeState one second later. That
     * last post uses its own Handler, so cancelPendingTasks does not cancel it; readVolumeState is
     * what releases the idle lock and restarts refreshing. An exception goes straight to
     * readVolumeState.
     */
    private void sendVolumeCommand() {
        try {
            cancelPendingTasks();

            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppSettings.isSessionReady) {
                        // "DDD" is replaced by the device address
                        String preUrl = volumeCommand.replace("DDD", AppSettings.serverAddress);
                        new HttpRequest(preUrl, 3000);

                        new Handler().postDelayed(() -> readVolumeState(), 1000);
                    } else {
                        mainHandler.postDelayed(this, 100);
                    }
                }
            }, 200);
        } catch (Exception e) {
            readVolumeState();
        }
    }

    private void selectPreset5(final Dialog dialog, View v) {
        selectPreset(5);
        dialog.dismiss();
    }

    /**
     * Used when userToken is not "1": the add button skips the slot dialog and asks for slot 0.
     */
    private void enableAddButton() {
        addButton.setEnabled(true);
        addButton.setOnClickListener(view -> onAddClick(view));
    }

    /**
     * The dialog's add row passes slot 0, which applyPresetResult maps to no preset button and
     * handleFavResponse treats as not needing a preset-list refetch.
     */
    private void addToPresets(final Dialog dialog, View v) {
        selectPreset(0);
        dialog.dismiss();
    }

    /**
     * Resets all five preset buttons to disabled and unpressed, hides buttons 4 and 5 when
     * presetCount is below 4 or 5, and sets every label to the "empty" string. Entry i of
     * deviceList then drives button i + 1: a status other than "emptyfile" stores its name, sets
     * its flag, enables it and makes a tap open the entry's id as a child list. Entries 3 and 4
     * show buttons 4 and 5 again. With presetCount 0 the list is ignored and every button stays
     * disabled.
     */
    private void loadPresets() {
        try {
            preset1Button.setEnabled(false);
            preset2Button.setEnabled(false);
            preset3Button.setEnabled(false);
            preset4Button.setEnabled(false);
            preset5Button.setEnabled(false);

            preset1Button.setPressed(false);
            preset2Button.setPressed(false);
            preset3Button.setPressed(false);
            preset4Button.setPressed(false);
            preset5Button.setPressed(false);

            if (AppSettings.presetCount < 4) {
                preset4Button.setVisibility(View.GONE);
            }
            if (AppSettings.presetCount < 5) {
                preset5Button.setVisibility(View.GONE);
            }
            String name = activity.getResources().getString(R.string.empty);
            hasPreset1 = hasPreset2 = hasPreset3 = hasPreset4 = hasPreset5 = false;
            preset1Name = preset2Name = preset3Name = preset4Name = preset5Name = name;
            int size = AppSettings.deviceList.length();
            String podcastId = "";
            if (AppSettings.presetCount > 0) {
                // A missing id, name or status throws JSONException, which skips the remaining
                // entries and updatePresetButtons.
                for (int i = 0; i < size; i++) {
                    JSONObject p1 = AppSettings.deviceList.getJSONObject(i);
                    String id = p1.getString("id");
                    name = p1.getString("name");
                    String status = p1.getString("status");
                    if (p1.has("podcast_id")) {
                        podcastId = p1.getString("podcast_id");
                    }
                    // Copied into a final local because podcastId changes between iterations and
                    // the click lambda needs an effectively final value; an entry without
                    // podcast_id keeps the value of the entry before it.
                    String presetPodcastId = podcastId;

                    switch(i) {
                        case 0:
                            if (!status.equals("emptyfile")) {
                                preset1Name = name;
                                hasPreset1 = true;
                                preset1Button.setEnabled(true);
                                preset1Button.setOnClickListener(view -> onPreset1Click(id, presetPodcastId, view));
                            }
                            break;
                        case 1:
                            if (!status.equals("emptyfile")) {
                                preset2Name = name;
                                hasPreset2 = true;
                                preset2Button.setEnabled(true);
                                preset2Button.setOnClickListener(view -> onPreset2Click(id, presetPodcastId, view));
                            }
                            break;
                        case 2:
                            if (!status.equals("emptyfile")) {
                                preset3Name = name;
                                hasPreset3 = true;
                                preset3Button.setEnabled(true);
                                preset3Button.setOnClickListener(view -> onPreset3Click(id, presetPodcastId, view));
                            }
                            break;
                        case 3:
                            preset4Button.setVisibility(View.VISIBLE);
                            if (!status.equals("emptyfile")) {
                                preset4Name = name;
                                hasPreset4 = true;
                                preset4Button.setEnabled(true);
                                preset4Button.setOnClickListener(view -> onPreset4Click(id, presetPodcastId, view));
                            }
                            break;
                        case 4:
                            preset5Button.setVisibility(View.VISIBLE);
                            if (!status.equals("emptyfile")) {
                                preset5Name = name;
                                hasPreset5 = true;
                                preset5Button.setEnabled(true);
                                preset5Button.setOnClickListener(view -> onPreset5Click(id, presetPodcastId, view));
                            }
                            break;
                    }
                }
            }

            updatePresetButtons();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the add-favorite dialog under the idle lock: one row per slot with its current label
     * and an add row for slot 0. The dialog cannot be cancelled, so it ends only through a row,
     * which hands over to selectPreset with the lock still held, or through the close icon, which
     * releases it.
     */
    private void showAddFavorite(View v) {
        if (idle) {
            idle = false;

            View view = View.inflate(activity, R.layout.add_fav, null);
            TextView titleTextView = view.findViewById(R.id.tv_title);
            TextView preset1 = view.findViewById(R.id.tv_p1);
            TextView preset2 = view.findViewById(R.id.tv_p2);
            TextView preset3 = view.findViewById(R.id.tv_p3);
            TextView preset4 = view.findViewById(R.id.tv_p4);
            TextView preset5 = view.findViewById(R.id.tv_p5);
            TextView tvAdd = view.findViewById(R.id.tv_add);
            ImageView imageView = view.findViewById(R.id.iv_close);

            final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            imageView.setOnClickListener(view1 -> unlockAndDismiss(dialog, view1));
            titleTextView.setText(R.string.preset);
            preset1.setText(preset1Name);
            preset2.setText(preset2Name);
            preset3.setText(preset3Name);
            preset1.setOnClickListener(view1 -> selectPreset1(dialog, view1));
            preset2.setOnClickListener(view1 -> selectPreset2(dialog, view1));
            preset3.setOnClickListener(view1 -> selectPreset3(dialog, view1));
            // Rows 4 and 5 stay hidden unless presetCount reaches 4 or 5, matching the preset
            // buttons loadPresets shows.
            if (AppSettings.presetCount >= 4) {
                preset4.setText(preset4Name);
                preset4.setVisibility(View.VISIBLE);
                preset4.setOnClickListener(view1 -> selectPreset4(dialog, view1));
            }
            if (AppSettings.presetCount >= 5) {
                preset5.setVisibility(View.VISIBLE);
                preset5.setText(preset5Name);
                preset5.setOnClickListener(view1 -> selectPreset5(dialog, view1));
            }
            tvAdd.setOnClickListener(view1 -> addToPresets(dialog, view1));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Marks artworkUrl "N" before stopAndReturn so that, when lastCommand is "Y", the back request
     * becomes back_stop; stopAndReturn sends the stop option to PodcastService once more.
     */
    private void onStopClick(View v) {
        try {
            AppSettings.artworkUrl = "N";

            cancelPendingTasks();
            stopService();
            stopAndReturn();
        } catch (Exception e) {
        }
    }

    /**
     * Runs after a successful play request: an isfav value of 1, stored by requestPlayback in
     * AppSettings.bufferCount, disables the add button. It starts PodcastService with option
     * "get", through startForegroundService from Android 8.0 on, and starts the refresh loop.
     */
    private void startServiceGet() {
        try {
            if (AppSettings.bufferCount == 1) {
                addButton.setEnabled(false);
            }

            AppSettings.isUpdating = true;
            Intent intent = new Intent();
            intent.setClass(this, PodcastService.class);
            intent.putExtra("option", "get");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

            scheduleRefresh();
        } catch (Exception ignored) {
        }
    }

    /**
     * The mute icon unmutes: a press stops pending work if idle, and a release swaps to the volume
     * icon and, under the lock, sends setvol with the current AppSettings.shuffleMode and mute=0.
     * The icons swap even when the lock is held and nothing is sent; every event is consumed.
     */
    private boolean onMuteTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (idle) {
                cancelPendingTasks();
            }
            return true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            muteButton.setVisibility(View.GONE);
            volumeButton.setVisibility(View.VISIBLE);

            if (idle) {
                idle = false;
                volumeCommand = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=0";

                sendVolumeCommand();
            }
            return true;
        }
        return true;
    }

    /**
     * Sends option "stop" to PodcastService, through startForegroundService on Android 8.0 and
     * later.
     */
    private void stopService() {
        Intent intent = new Intent();
        intent.setClass(this, PodcastService.class);
        intent.putExtra("option", "stop");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Counterpart of onMuteTouch: releasing the volume icon shows the mute icon and, under the
     * lock, sends the current volume with mute=1.
     */
    private boolean onVolumeTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (idle) {
                cancelPendingTasks();
            }
            return true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            muteButton.setVisibility(View.VISIBLE);
            volumeButton.setVisibility(View.GONE);

            if (idle) {
                idle = false;
                volumeCommand = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=1";

                sendVolumeCommand();
            }
            return true;
        }
        return true;
    }

    private void updateRecordButton() {
        // An recordStatus of 2 shows the failure icon. Any other value shows the normal icon.
        if (AppSettings.recordStatus == 2) {
            recordButton.setImageResource(R.drawable.btn_rec_fail);
        } else {
            recordButton.setImageResource(R.drawable.btn_rec);
        }

        recordButton.setEnabled(true);
    }

    /**
     * Relative seek with abs=0: rewind sends -15 and forward 30; sendSeek releases the lock when
     * its chain ends.
     */
    private void onRewindClick(View v) {
        if (idle) {
            idle = false;
            String sID = "-15";

            sendSeek(sID, "0");
        }
    }

    private void onForwardClick(View v) {
        if (idle) {
            idle = false;
            String sID = "30";

            sendSeek(sID, "0");
        }
    }

    /**
     * One tick of the refresh loop: copies the player state other components keep in AppSettings
     * into the views. The title and the description are rewritten only when their text changed.
     * Any exception ends the tick early, and the loop goes on because scheduleRefresh reposts
     * after this returns.
     */
    private void refreshUi() {
        try {
            // The spinner is hidden only when no action holds the lock.
            if (idle) {
                loadingLayout.setVisibility(View.GONE);
            }

            volumeSeekBar.setProgress(AppSettings.shuffleMode);

            try {
                // Episode info is fetched once: PodcastFetcher is started with lastSyncDate and
                // cacheDirName, and a separate Handler polls every 500 ms until nextSyncToken is
                // filled, then parses it; cancelPendingTasks does not clear that Handler.
                if (AppSettings.nextSyncToken.equals("") && !infoRequested) {
                    infoRequested = true;
                    new PodcastFetcher(AppSettings.lastSyncDate, AppSettings.cacheDirName);

                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            if (!AppSettings.nextSyncToken.equals("")) {
                                infoRequested = false;
                                parseEpisodeInfo();
                            } else {
                                h.postDelayed(this, 500);
                            }
                        }
                    }, 1000);
                }
            } catch (Exception e) {
            }

            if (!AppSettings.yearFilter.equals("") && !AppSettings.yearFilter.equals(titleView.getText().toString())) {
                titleView.setText(AppSettings.yearFilter);
                titleView.setSingleLine(true);
                titleView.setFocusable(true);
            }

            try {
                // accessToken carries the artwork as Base64; it is decoded only while artBitmap is
                // null and scaled to the img_track size. A failed decode leaves artBitmap null so
                // the next tick tries again, and a malformed string throws and skips the artwork
                // step.
                String s = AppSettings.accessToken;
                if (s != null && artBitmap == null) {
                    byte[] bytes = Base64.decode(s, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap != null) {
                        artBitmap = Bitmap.createScaledBitmap(bitmap, artWidth, artHeight, true);
                    }
                }

                // Throws when the current drawable is not a BitmapDrawable, which skips the
                // artwork step for this tick.
                Bitmap currentBitmap = ((BitmapDrawable) trackImage.getDrawable()).getBitmap();
                if (artBitmap != null && !artBitmap.equals(currentBitmap)) {
                    trackImage.setImageBitmap(artBitmap);
                    trackImage.setBackgroundResource(R.drawable.shadow);
                    Bitmap blurredBitmap = BlurHelper.blurBitmap(activity, artBitmap);
                    BitmapDrawable ob = new BitmapDrawable(getResources(), blurredBitmap);
                    blurLayout.setBackground(ob);
                }
            } catch (Exception e) {}

            // productIdText "hh:mm:ss" becomes seconds, e.g. "01:02:05" gives 3600 + 120 + 5 =
            // 3725; a part that is not a number ends the tick.
            if (!AppSettings.productIdText.equals("")) {
                timeLeftText.setText(AppSettings.productIdText);
                String[] parts = AppSettings.productIdText.split(":");
                seekPosition = Integer.parseInt(parts[0]) * 60 * 60 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
                seekBar.setProgress(seekPosition);
            } else {
                timeLeftText.setText(R.string.hint_time);
            }
            if (!AppSettings.lastResponse.equals("")) {
                statusText.setText(AppSettings.lastResponse);
            }

            // clientIdText uses the same format and sets durationSeconds, e.g. "00:45:00" gives
            // 2700, which then becomes the seek bar's maximum.
            if (!AppSettings.clientIdText.equals("") && !durationText.getText().equals(AppSettings.clientIdText)) {
                String[] parms = AppSettings.clientIdText.split(":");
                durationText.setText(AppSettings.clientIdText);
                durationSeconds = Integer.parseInt(parms[0]) * 60 * 60 + Integer.parseInt(parms[1]) * 60 + Integer.parseInt(parms[2]);
            }
            if (durationSeconds <= 0 || (!AppSettings.userName.equals("6") && !AppSettings.userName.equals("9"))) {
                seekBar.setEnabled(false);
                seekBar.setAlpha(0.5f);
                rewindButton.setEnabled(false);
                forwardButton.setEnabled(false);
            } else {
                seekBar.setMax(durationSeconds);
                seekBar.setEnabled(true);
                seekBar.setAlpha(1.0f);
                rewindButton.setEnabled(true);
                forwardButton.setEnabled(true);
            }
            if (AppSettings.userName.equals("9")) {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }

            // While no episode matches AppSettings.backupName, episodeDate keeps differing and
            // parseEpisodeInfo runs again on every tick.
            if (!episodeDate.equals(AppSettings.backupName)) { parseEpisodeInfo(); }
            // Compared as plain text of the rendered HTML, so the view is reset only when the
            // description changed.
            if (!episodeDescription.equals("") && !descriptionText.getText().toString().equals(Html.fromHtml(episodeDescription).toString())) {
                descriptionText.setText(Html.fromHtml(episodeDescription));
                descriptionText.setMovementMethod(new ScrollingMovementMethod());
                descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
                descriptionText.setLinksClickable(true);
            }

            if (AppSettings.scanProgress  == 1) {
                muteButton.setVisibility(View.VISIBLE);
                volumeButton.setVisibility(View.GONE);
            } else {
                muteButton.setVisibility(View.GONE);
                volumeButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A press stops pending work when idle; a release under the lock sends the toggle with "play",
     * which shows the pause icon.
     */
    private boolean onPlayTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (idle) {
                cancelPendingTasks();
            }
            return true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (idle) {
                idle = false;
                sendPlayPause("play");
            }
            return true;
        }
        return true;
    }

    /**
     * Same flow with "pause", which shows the play icon.
     */
    private boolean onPauseTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (idle) {
                cancelPendingTasks();
            }
            return true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (idle) {
                idle = false;
                sendPlayPause("pause");
            }
            return true;
        }
        return true;
    }

    /**
     * Track commands: prev sends code "4" and next "3"; sendTrackCommand releases the lock.
     */
    private void onPrevClick(View v) {
        if (idle) {
            idle = false;
            sendTrackCommand("4");
        }
    }

    private void onNextClick(View v) {
        if (idle) {
            idle = false;
            sendTrackCommand("3");
        }
    }

    /**
     * Steps the volume down by one: shuffleMode 3 sends vol=2&mute=0 and shows the volume icon,
     * shuffleMode 1 sends vol=0 and shows the mute icon, and shuffleMode 0 sends nothing and
     * releases the lock at once. The send is delayed 200 ms and volumeSeekBar.setProgress runs
     * first, so when the bar's value changes its listener rebuilds volumeCommand before it goes
     * out, with mute=1 for 0.
     */
    private void onVolumeDown(View v) {
        if (idle) {
            idle = false;

            int v1 = AppSettings.shuffleMode - 1;
            int mute;

            if (v1 < 0) {
                idle = true;
            } else {
                volumeCommand = "http://DDD/setvol?vol=" + v1 + "&mute=0";

                sendVolumeCommand();
            }
            if (v1 == 0 || v1 < 0) {
                mute = 1;
                v1 = 0;
            } else {
                mute = 0;
            }

            volumeSeekBar.setProgress(v1);

            if (mute == 1) {
                muteButton.setVisibility(View.VISIBLE);
                volumeButton.setVisibility(View.GONE);
            } else {
                muteButton.setVisibility(View.GONE);
                volumeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Steps up by one up to AppSettings.volumeLevel, e.g. with level 20 and shuffleMode 19 it
     * sends vol=20&mute=0; at 20 the step is capped, nothing is sent and the lock is released.
     * Either way the bar and the volume icon are updated.
     */
    private void onVolumeUp(View v) {
        if (idle) {
            idle = false;

            int v1 = AppSettings.shuffleMode + 1;
            int max = AppSettings.volumeLevel;

            if (v1 > max) {
                idle = true;
                v1 = max;
            } else {
                volumeCommand = "http://DDD/setvol?vol=" + v1 + "&mute=0";

                sendVolumeCommand();
            }

            volumeSeekBar.setProgress(v1);

            muteButton.setVisibility(View.GONE);
            volumeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Add button without the slot dialog: under the lock it asks selectPreset for slot 0, which
     * sends the request directly.
     */
    private void onAddClick(View v) {
        if (idle) {
            idle = false;

            selectPreset(0);
        }
    }

    /**
     * Preset buttons open their stored list, titled with the slot's label and carrying the entry's
     * podcast_id.
     */
    private void onPreset1Click(String id, String bPId, View v) {
        openChildList(id, preset1Name, bPId);
    }

    private void onPreset2Click(String id, String bPId, View v) {
        openChildList(id, preset2Name, bPId);
    }

    private void onPreset3Click(String id, String bPId, View v) {
        openChildList(id, preset3Name, bPId);
    }

    private void onPreset4Click(String id, String bPId, View v) {
        openChildList(id, preset4Name, bPId);
    }

    private void onPreset5Click(String id, String bPId, View v) {
        openChildList(id, preset5Name, bPId);
    }

    /**
     * Runs on the StartPlay thread: a GET to the play URL with AppSettings.authorizationHeader,
     * reading the whole body. Unless the body contains INVALID_CMD, the isfav tag is stored in
     * AppSettings.bufferCount. Only exceptions, such as a failed connection, an I/O error or a
     * non-numeric isfav, count as failure; an INVALID_CMD reply does not.
     */
    private void requestPlayback(String authName) {
        HttpURLConnection connection = null;
        InputStream inputStream;
        String startTag = null;
        boolean failed = false;
        try {
            URL url = new URL(authName);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
            connection.connect();
            inputStream = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder response = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();
            inputStream.close();

            String s = response.toString().replaceAll("\n", "");
            if (!s.contains("INVALID_CMD")) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(s));
                int type = xpp.getEventType();
                while (type != XmlPullParser.END_DOCUMENT) {
                    if (type == XmlPullParser.START_TAG) {
                        startTag = xpp.getName();
                    } else if (type == XmlPullParser.TEXT && startTag != null) {
                        if (startTag.equals("isfav")) {
                            String tmp = xpp.getText();

                            if (tmp != null) {
                                AppSettings.bufferCount = Integer.parseInt(tmp);
                            }
                        }
                    }

                    type = xpp.next();
                }
            }
        } catch (Exception e) {
            failed = true;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            AppSettings.isSessionReady = true;
            AppSettings.artworkUrl = "Y";
            AppSettings.shareUrl = "N";
            Bundle b = new Bundle();
            b.putString("result", failed ? "NG" : "");
            Message msg = new Message();
            msg.setData(b);
            // playHandler lives on the StartPlay thread, so its callback forwardResult receives
            // this message there.
            playHandler.sendMessage(msg);
        }
    }

    /**
     * playHandler's callback, running on the StartPlay thread: it re-sends the result bundle with
     * what = -1 to resultHandler so onPlayResult runs on the main thread, where views may be
     * touched. Returning true marks the message handled.
     */
    private boolean forwardResult(Message msg) {
        try {
            Bundle b = msg.getData();
            Message m = playHandler.obtainMessage();
            m.what = -1;
            m.setData(b);
            resultHandler.sendMessage(m);
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * "NG" marks artworkUrl "N" and leaves through stopAndReturn; anything else, including a
     * missing bundle, continues with startServiceGet.
     */
    private boolean onPlayResult(Message msg) {
        String res = "";

        Bundle b = msg.getData();
        if (b != null) {
            res = b.getString("result", "");
        }

        if (res.equals("NG")) {
            AppSettings.artworkUrl = "N";
            stopAndReturn();
        } else {
            startServiceGet();
        }

        return true;
    }

    /**
     * Starts the favorite chain: FavSetTask sends setfav after 100 ms, FavCheckTask reads the
     * reply, handleFavResponse interprets it and applyPresetResult updates the screen and releases
     * the lock. An exception skips the request and reports failure through applyPresetResult with
     * an empty result.
     */
    private void sendFavRequest(final int id) {
        try {
            cancelPendingTasks();

            mainHandler = new Handler();
            mainHandler.postDelayed(new FavSetTask(PodcastActivity.this, id), 100);
        } catch (Exception ignored) {
            applyPresetResult("", id);
        }
    }

    /**
     * End of every favorite chain: hides the spinner, releases the idle lock and restarts
     * refreshing. With userToken "1" it reloads the labels and slot flags from deviceList, which
     * handleFavResponse may have refetched; button listeners are left as loadPresets set them.
     */
    private void applyPresetResult(String qryString, int id) {
        try {
            loadingLayout.setVisibility(View.GONE);
            idle = true;
            scheduleRefresh();

            if (AppSettings.userToken.equals("1")) {
                hasPreset1 = hasPreset2 = hasPreset3 = hasPreset4 = hasPreset5 = false;
                for (int i = 0; i < AppSettings.deviceList.length(); i++) {
                    JSONObject p1 = AppSettings.deviceList.getJSONObject(i);
                    String name = p1.getString("name");
                    String status = p1.getString("status");

                    switch (i) {
                        case 0:
                            preset1Name = name;
                            if (!status.equals("emptyfile")) {
                                hasPreset1 = true;
                            }
                            break;
                        case 1:
                            preset2Name = name;
                            if (!status.equals("emptyfile")) {
                                hasPreset2 = true;
                            }
                            break;
                        case 2:
                            preset3Name = name;
                            if (!status.equals("emptyfile")) {
                                hasPreset3 = true;
                            }
                            break;
                        case 3:
                            preset4Name = name;
                            if (!status.equals("emptyfile")) {
                                hasPreset4 = true;
                            }
                            break;
                        case 4:
                            preset5Name = name;
                            if (!status.equals("emptyfile")) {
                                hasPreset5 = true;
                            }
                            break;
                    }
                }
            }

            Toast toast;
            // "OK" stores the slot in albumArtPath, sets sourceTag to "HotKey" and presses that
            // slot's button, none for slot 0; "EXIST" and "NO_SUCH_STATION" also disable the add
            // button; any other text, including a raw reply or "", shows the add_fail toast.
            switch (qryString) {
                case "OK":
                    addButton.setEnabled(false);
                    AppSettings.albumArtPath = String.valueOf(id);
                    sourceTag = "HotKey";
                    switch (id) {
                        case 1:
                            preset1Button.setEnabled(true);
                            preset1Button.setPressed(true);
                            break;
                        case 2:
                            preset2Button.setEnabled(true);
                            preset2Button.setPressed(true);
                            break;
                        case 3:
                            preset3Button.setEnabled(true);
                            preset3Button.setPressed(true);
                            break;
                        case 4:
                            preset4Button.setEnabled(true);
                            preset4Button.setPressed(true);
                            break;
                        case 5:
                            preset5Button.setEnabled(true);
                            preset5Button.setPressed(true);
                            break;
                    }

                    toast = Toast.makeText(activity, R.string.preset_add, Toast.LENGTH_SHORT);
                    break;
                case "EXIST":
                    addButton.setEnabled(false);
                    toast = Toast.makeText(activity, R.string.preset_exist, Toast.LENGTH_SHORT);
                    break;
                case "NO_SUCH_STATION":
                    addButton.setEnabled(false);
                    toast = Toast.makeText(activity, R.string.no_station_data, Toast.LENGTH_SHORT);
                    break;
                default:
                    toast = Toast.makeText(activity, R.string.add_fail, Toast.LENGTH_SHORT);
                    break;
            }

            toast.show();
        } catch (Exception e) {
        }
    }

    /**
     * Slot 1 to 5 with a stored item opens a confirmation before overwriting; its OK continues in
     * confirmPresetAdd and its close icon releases the lock. An empty slot or slot 0 sends the
     * request at once, e.g. slot 3 with hasPreset3 false. An exception releases the lock.
     */
    private void selectPreset(final int id) {
        try {
            if ((hasPreset1 && id == 1) || (hasPreset2 && id == 2) || (hasPreset3 && id == 3) || (hasPreset4 && id == 4) || (hasPreset5 && id == 5)) {
                View view = View.inflate(activity, R.layout.alert, null);
                TextView title = view.findViewById(R.id.tv_alert_title);
                TextView message = view.findViewById(R.id.tv_alert_msg);
                TextView ok = view.findViewById(R.id.tv_ok);
                ImageView imageView = view.findViewById(R.id.iv_close);

                title.setText(R.string.preset);
                message.setText(R.string.preset_add_msg);

                final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                imageView.setOnClickListener(view1 -> dismissAndUnlock(dialog, view1));
                ok.setText(R.string.ok);
                ok.setOnClickListener(view1 -> confirmPresetAdd(id, dialog, view1));
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(view);
                dialog.setCancelable(false);
                dialog.show();
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
                statusText.setText(AppSettings.lastResponse);

                sendFavRequest(id);
            }
        } catch (Exception e) {
            idle = true;
        }
    }

    /**
     * Leaves for another list after the back reply: "1" opens MainActivity, any other id opens
     * ListActivity on that list with the current podcast, and after a preset add sourceTag
     * "HotKey" titles it with the preset label.
     */
    private void openList(final String id) {
        try {
            leaving = true;

            cancelPendingTasks();
            stopService();
            removeRefreshCallbacks();

            Intent intent = new Intent();

            if (id.equals("1")) {
                intent.setClass(this, MainActivity.class);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("from", "episode");
                bundle.putString("podcast", AppSettings.lastSyncDate);
                bundle.putString("list", id);

                if (sourceTag != null && sourceTag.equals("HotKey")) {
                    bundle.putString("path", getResources().getString(R.string.preset));
                }

                intent.setClass(this,  ListActivity.class);
                intent.putExtras(bundle);
            }

            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } catch(Exception ignored) {
        }
    }

    /**
     * Stops the request chain, the refresh loop and the blink loop and clears
     * AppSettings.isUpdating. removeCallbacksAndMessages(null) only clears what was posted through
     * that Handler instance, so it reaches only the handlers currently held in these fields.
     */
    private void cancelPendingTasks() {
        AppSettings.isUpdating = false;

        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }

        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }

        if (blinkHandler != null) {
            blinkHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Under the lock, sends stop to PodcastService, stops the loops and replaces this screen with
     * ListActivity on the child id, using name as its title and updateId as the podcast.
     */
    private void openChildList(final String id, final String name, final String updateId) {
        if (idle) {
            idle = false;
            loadingLayout.setVisibility(View.VISIBLE);

            leaving = true;

            cancelPendingTasks();
            stopService();

            removeRefreshCallbacks();

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("child", id);
            bundle.putString("path", name);
            bundle.putString("from", "episode");
            bundle.putString("podcast", updateId);

            intent.setClass(this,  ListActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    }

    /**
     * Used when the home request fails: sends stop to PodcastService, marks the screen as leaving
     * and restarts the app through AllApplication.
     */
    private void exitApp() {
        Intent intent = new Intent();
        intent.setClass(activity, PodcastService.class);
        intent.putExtra("option", "stop");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        leaving = true;

        AllApplication.getInstance().restartApp(activity);
    }

    /**
     * Reads the JSON in AppSettings.nextSyncToken, finds the episode whose pub_date_ms equals
     * AppSettings.backupName and takes its description and its title, which goes to yearFilter and
     * is shown as the screen title. If the description is blank after trimming, the podcast's
     * description is used. Without a match episodeDate stays unchanged; a missing key throws and
     * keeps what was set so far.
     */
    private void parseEpisodeInfo() {
        try {
            JSONObject jsonObj = new JSONObject(AppSettings.nextSyncToken);
            String desc = jsonObj.getString("description");
            String episodes = jsonObj.getString("episodes");
            JSONArray episodeArray = new JSONArray(episodes);
            for (int i = 0; i < episodeArray.length(); i++) {
                JSONObject episode = episodeArray.optJSONObject(i);
                String d = episode.getString("pub_date_ms");
                if (d.equals(AppSettings.backupName)) {
                    episodeDate = AppSettings.backupName;
                    episodeDescription = episode.getString("description");
                    AppSettings.yearFilter = episode.getString("title");
                }
            }
            episodeDescription = episodeDescription.trim();
            if (episodeDescription.equals("")) {
                episodeDescription = desc;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces any running refresh loop with a new one whose first tick is one second away and
     * which then ticks every second; AppSettings.isUpdating is set until cancelPendingTasks clears
     * it.
     */
    private void scheduleRefresh() {
        try {
            AppSettings.isUpdating = true;
            if (refreshHandler != null) {
                refreshHandler.removeCallbacksAndMessages(null);
            }

            refreshHandler = new Handler();
            refreshHandler.postDelayed(new Runnable() {
                public void run() {
                    refreshUi();

                    refreshHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception e) {
        }
    }

    /**
     * Under the lock, sends stop to PodcastService and starts StopRequestScheduler unless
     * lastCommand is "Y" while artworkUrl is not "N". After 2 s and the session flag, checked
     * every 500 ms, it sends gochild?id=1, and one second later, then every second, checkSwUpdate
     * reads the reply.
     */
    public void goHome() {
        if (idle) {
            idle = false;
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText("");

            cancelPendingTasks();

            Intent intent = new Intent();
            intent.setClass(this, PodcastService.class);
            intent.putExtra("option", "stop");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

            if (!AppSettings.lastCommand.equals("Y") || AppSettings.artworkUrl.equals("N")) {
                new StopRequestScheduler();
            }

            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String preUrl = "http://" + AppSettings.serverAddress + "/gochild?id=1";
                        new HttpRequest(preUrl, 3000);

                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    checkSwUpdate();
                                } else {
                                    mainHandler.postDelayed(this, 1000);
                                }
                            }
                        }, 1000);
                    } else {
                        mainHandler.postDelayed(this, 500);
                    }
                }
            }, 2000);
        }
    }

    /**
     * Reads the back reply: the text of an id tag replaces listId as the list to open, and
     * AppSettings.alexaLinked is reset to "N". A parse error, INVALID_CMD or "Error" falls back to
     * goHome, otherwise openList opens the list. The lock is released first because goHome only
     * runs while idle.
     */
    public void handleBackResult() {
        String sRet = AppSettings.serverResponse;
        String id = listId;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(sRet));
            int type = xpp.getEventType();
            String tmp = null;
            AppSettings.alexaLinked = "N";
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    tmp = xpp.getName();
                } else if (type == XmlPullParser.TEXT && tmp != null) {
                    if (tmp.equals("id")) {
                        String text = xpp.getText();

                        if (text != null) {
                            id = text;
                        }
                    }
                }

                type = xpp.next();
            }
        } catch(Exception ignored) {
            idle = true;
            goHome();
            return;
        }

        // Checked on the raw reply, so INVALID_CMD anywhere in it or a plain "Error" goes home
        // even if an id was parsed.
        if (sRet.contains("INVALID_CMD") || sRet.equals("Error")) {
            idle = true;
            goHome();
        } else {
            idle = true;
            openList(id);
        }
    }

    /**
     * Reads the gochild reply and stores the SWUpdate text in AppSettings.currentYear; a parse
     * error, INVALID_CMD or "Error" restarts the app through exitApp, otherwise openList("1")
     * opens MainActivity.
     */
    public void checkSwUpdate() {
        String sRet = AppSettings.serverResponse;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(sRet));
            int type = xpp.getEventType();
            String tmp = null;
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    tmp = xpp.getName();
                }
                else if (type == XmlPullParser.TEXT && tmp != null) {
                    if (tmp.equals("SWUpdate")) {
                        AppSettings.currentYear = xpp.getText();
                    }
                }

                type = xpp.next();
            }
        } catch(Exception ignored) {
            exitApp();
            return;
        }

        if (sRet.contains("INVALID_CMD") || sRet.equals("Error")) {
            exitApp();
        } else {
            idle = true;
            openList("1");
        }
    }

    /**
     * Non-cancellable quit confirmation: the close icon only dismisses it and yes continues in
     * confirmQuit. It neither checks nor takes the idle lock.
     */
    public void showQuitDialog() {
        View view = View.inflate(activity, R.layout.alert, null);
        TextView title = view.findViewById(R.id.tv_alert_title);
        TextView message = view.findViewById(R.id.tv_alert_msg);
        TextView ok = view.findViewById(R.id.tv_ok);
        ImageView imageView = view.findViewById(R.id.iv_close);

        title.setText(R.string.quit);
        message.setText(R.string.msg_exit);

        final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        imageView.setOnClickListener(view1 -> dismissDialog(dialog, view1));
        ok.setText(R.string.yes);
        ok.setOnClickListener(view1 -> confirmQuit(dialog, view1));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * recordOp is read before RecordRequest runs. The button is redrawn only if it was 0 and
     * the reply contains <rt>OK</rt>.
     */
    public void startRecording() {
        final int recordOp = AppSettings.recordOp;
        // cancelPendingTasks also stops the refresh and blink loops, so the reply callback
        // restarts both.
        cancelPendingTasks();
        new RecordRequest(AppSettings.recordOp);
        loadingLayout.setVisibility(View.VISIBLE);
        recordButton.setEnabled(false);

        mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                if (AppSettings.isSessionReady) {
                    loadingLayout.setVisibility(View.GONE);
                    recordButton.setEnabled(true);
                    recordButton.setImageResource(R.drawable.btn_rec);
                    scheduleRefresh();
                    startBlinking();

                    if (AppSettings.serverResponse.contains("<rt>OK</rt>")) {
                        if (recordOp == 0) {
                            updateRecordButton();
                        }
                    }
                } else {
                    mainHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Starts a 1-second loop driven by recordStatus. Values 0 and 2 set recordOp to 1 and a static
     * icon. Value 1 sets recordOp to 0 and alternates the icon each tick, so one blink cycle
     * takes 2 s.
     */
    public void startBlinking() {
        try {
            blinkCount = 0;
            // removeRefreshCallbacks only clears blinkHandler, so repeated calls never leave two
            // blink loops running; a recordStatus outside 0 to 2 changes nothing but the loop
            // keeps ticking.
            removeRefreshCallbacks();
            blinkHandler = new Handler();
            blinkHandler.postDelayed(new Runnable() {
                public void run() {
                    switch (AppSettings.recordStatus) {
                        case 0:
                            AppSettings.recordOp = 1;
                            updateRecordButton();
                            break;
                        case 1:
                            AppSettings.recordOp = 0;
                            blinkCount +=1;
                            if (blinkCount % 2 == 0) {
                                recordButton.setImageResource(R.drawable.btn_rec);
                            } else {
                                recordButton.setImageResource(R.drawable.btn_rec_dis);
                            }
                            break;
                        case 2:
                            AppSettings.recordOp = 1;
                            updateRecordButton();
                            break;
                    }

                    blinkHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception e) {
        }
    }

    /**
     * Resets the per-item state, shows the title and "connecting", posts the media notification
     * and then sends the play request on a new StartPlay HandlerThread. A from of "BPM" requests
     * back_play_menu instead of play_stn with the id. The result comes back through forwardResult
     * and onPlayResult.
     */
    public void startPlayback(String id, String name, String from) {
        try {
            AppSettings.albumArtPath = id;
            AppSettings.yearFilter = name;
            AppSettings.nextPlayName = "";
            AppSettings.nextPlayUrl = "";
            AppSettings.bufferCount = 0;
            AppSettings.isMuted = false;
            artBitmap = null;
            AppSettings.artworkUrl = "Y";
            AppSettings.shareUrl = "N";

            if (AppSettings.userToken.equals("1")) {
                loadPresets();
            }
            titleView.setText(name);
            titleView.setSingleLine(true);
            titleView.setFocusable(true);
            statusText.setText(R.string.connecting);

            String preUrl = !from.equals("BPM") ? "http://" + AppSettings.serverAddress + "/play_stn?id=" + id : "http://" + AppSettings.serverAddress + "/back_play_menu";

            if (AppSettings.placeholderBitmap != null) {
                trackImage.setImageBitmap(AppSettings.placeholderBitmap);
                trackImage.setBackgroundResource(R.drawable.shadow);
                Bitmap blurredBitmap = BlurHelper.blurBitmap(activity, AppSettings.placeholderBitmap);
                BitmapDrawable ob = new BitmapDrawable(getResources(), blurredBitmap);
                blurLayout.setBackground(ob);
            }

            // Notification 1 on channel "1": tapping it opens LaunchActivity, the second action
            // opens MainActivity with option "exit", and both actions appear in the compact view.
            // FLAG_IMMUTABLE is set because Android 12 and later require each PendingIntent to
            // state its mutability.
            NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, new Intent(this, LaunchActivity.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intent intentAction = new Intent(this, MainActivity.class);
            intentAction.putExtra("option","exit");
            PendingIntent pIntentBack = PendingIntent.getActivity(this,1, intentAction, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(1));
            Notification notification;
            notificationBuilder.setContentTitle(name);
            notificationBuilder.setColor(getResources().getColor(R.color.black));
            notificationBuilder.setSmallIcon(R.drawable.ic_icon);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), pendingIntent);
            notificationBuilder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), pIntentBack);

            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            MediaSessionCompat mediaSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name), new ComponentName(getApplication(), Intent.ACTION_MEDIA_BUTTON), null);
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
            mediaStyle.setShowActionsInCompactView(0,1);
            notificationBuilder.setStyle(mediaStyle);
            notificationBuilder.setOngoing(false);
            notification = notificationBuilder.build();

            if (notificationManager != null) {
                notificationManager.notify(1, notification);
            }

            // The HandlerThread's looper backs playHandler, so both requestPlayback and
            // forwardResult run on it rather than on the main thread.
            Runnable runnable = () -> requestPlayback(preUrl);
            HandlerThread callBackHandlerThread = new HandlerThread("StartPlay");
            callBackHandlerThread.start();
            Handler.Callback callback = msg -> forwardResult(msg);
            playHandler = new Handler(callBackHandlerThread.getLooper(), callback);
            playHandler.post(runnable);
        } catch (Exception e) {
        }
    }

    /**
     * Clears only blinkHandler; the refresh loop on refreshHandler keeps running.
     */
    public void removeRefreshCallbacks() {
        if (blinkHandler != null) {
            blinkHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Back goes through stopAndReturn instead of finishing at once, so the device gets its back
     * request; presses while the lock is held are ignored.
     */
    @Override
    public void onBackPressed() {
        stopAndReturn();
    }

    /**
     * The activity instance is kept, so the static state and the running loops carry over; only
     * the layout is swapped for the orientation's variant and every view is re-bound.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        new ScreenSizeReader(activity);

        setContentView(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.podcast_landscape : R.layout.podcast);
        bindViews();
    }

    /**
     * Restarts the app when no local address resolves or the intent has no extras. Otherwise it
     * registers with AllApplication, resets static state, reads the item from the id, title and
     * from extras, chooses the layout by comparing AppSettings.currentIndex with progressSeconds,
     * binds the views and starts playback. resultHandler is created last, on the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.left_in, R.anim.left_out);

        boolean isReachable = new NetworkAddressResolver().resolveLocalAddress(this);
        if (!isReachable) {
            leaving = true;
            AllApplication.getInstance().restartApp(this);
        } else {
            AllApplication.getInstance().addActivity(this);

            activity = this;
            idle = true;
            seeking = false;
            listId = "1";
            AppSettings.nextPlayId = "";
            AppSettings.nextPlayName = "";
            AppSettings.genreFilter = "";

            artBitmap = null;
            Bitmap initBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_track);
            artWidth = initBitmap.getWidth();
            artHeight = initBitmap.getHeight();

            AppSettings.isSearching = false;

            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                leaving = true;
                AllApplication.getInstance().restartApp(activity);
            } else {
                leaving = false;
                String id = extras.getString("id", "");
                String name = extras.getString("title", "");
                sourceTag = extras.getString("from", "");

                // Only the part before the first "_" is kept, e.g. "12_3" gives listId "12"; the
                // whole id still goes to albumArtPath.
                if (!id.equals("")) {
                    String[] tmp = id.split("_");
                    listId = tmp[0];
                }

                AppSettings.albumArtPath = id;
                AppSettings.yearFilter = name;
                episodeDescription = episodeDate = "";
                infoRequested = false;
                AppSettings.isMuted = false;
                // From "BPM" the time texts and artwork token are kept and the status reads
                // "playing"; other sources reset both times to 00:00:00, clear the token and show
                // "connecting".
                if (sourceTag.equals("BPM")) {
                    AppSettings.lastResponse = getResources().getString(R.string.playing);
                } else {
                    AppSettings.clientIdText = "00:00:00";
                    AppSettings.productIdText = "00:00:00";
                    AppSettings.accessToken = "";
                    AppSettings.lastResponse = getResources().getString(R.string.connecting);
                }

                if (!AppSettings.nextSyncToken.equals("")) {
                    parseEpisodeInfo();
                }

                new ScreenSizeReader(activity);

                setContentView(AppSettings.currentIndex < AppSettings.progressSeconds ? R.layout.podcast_landscape : R.layout.podcast);

                bindViews();
                startPlayback(id, name, sourceTag);

                // Created after startPlayback has posted the request; forwardResult sends to this
                // handler from the StartPlay thread.
                resultHandler = new Handler(msg -> onPlayResult(msg));
            }
        }
    }

    /**
     * Hides the info item and shows the favorite item of the shared main menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.action_info).setVisible(false);
        menu.findItem(R.id.action_fav).setVisible(true);
        return true;
    }

    /**
     * Stops the blink loop; if onStop left isAutoPlay set, because the screen went away without
     * one of its own transitions, it starts AppService with path "quit".
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            removeRefreshCallbacks();
            if (AppSettings.isAutoPlay) {
                Intent intent = new Intent();
                intent.putExtra("path", "quit");
                intent.setClass(this, AppService.class);
                startService(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Toolbar up and back share stopAndReturn; the favorite item opens the preset list, home goes
     * home and quit asks first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            stopAndReturn();
        } else if (id == R.id.action_fav) {
            showFavoritePresets();
        } else if (id == R.id.action_home) {
            goHome();
        } else if (id == R.id.action_quit) {
            showQuitDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Records whether this screen was left through one of its own transitions, which set leaving;
     * onDestroy acts on the stored value.
     */
    @Override
    public void onStop(){
        super.onStop();

        AppSettings.isAutoPlay = !leaving;
    }

    /**
     * Under the lock, sends stop to PodcastService, then after 200 ms and the session flag,
     * checked every 200 ms, sends the back request. 500 ms later, then every 200 ms,
     * handleBackResult reads the reply. userName "9" forces artworkUrl "N" first.
     */
    public void stopAndReturn() {
        if (idle) {
            idle = false;
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText("");

            cancelPendingTasks();

            if (AppSettings.userName.equals("9")) {
                AppSettings.artworkUrl = "N";
            }

            Intent intent = new Intent();
            intent.setClass(activity, PodcastService.class);
            intent.putExtra("option", "stop");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppSettings.isSessionReady) {
                        // back_stop is chosen only when lastCommand is "Y" and artworkUrl is "N",
                        // as set by onStopClick, onPlayResult or userName "9"; otherwise back is
                        // sent.
                        String preUrl = AppSettings.lastCommand.equals("Y") && AppSettings.artworkUrl.equals("N")
                                ? "http://" + AppSettings.serverAddress + "/back_stop"
                                : "http://" + AppSettings.serverAddress + "/back";
                        new HttpRequest(preUrl, 30000);

                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    handleBackResult();
                                } else {
                                    mainHandler.postDelayed(this, 200);
                                }
                            }
                        }, 500);
                    } else {
                        mainHandler.postDelayed(this, 200);
                    }
                }
            }, 200);
        }
    }
}
