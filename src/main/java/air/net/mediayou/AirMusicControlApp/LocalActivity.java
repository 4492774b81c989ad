/*
 * Runs the playback screen for one local audio file on a device reached over HTTP at
 * AppSettings.serverAddress. musicTask reads the track on a worker thread, startPlayback starts a
 * service or job, and a one-second polling loop copies AppSettings values into the views.
 * Transport, volume, record, play-mode and multi-room actions share the static idle flag as a busy
 * guard. They also share uiHandler as a timer chain that waits for isSessionReady around each
 * request. Changing track finishes this activity and starts a new LocalActivity, so static fields
 * carry state across instances.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app2.AppSettings;

import org.jsoup.Jsoup;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LocalActivity extends AppCompatActivity {

	/**
	 * The multi-room dialog built by showDeviceDialog; each call dismisses the previous one and
	 * builds a new one.
	 */
	private AlertDialog deviceDialog;
	private ViewGroup container = null;
	/**
	 * List view of deviceDialog, kept so onDeviceChecked can tick or untick rows on screen as well
	 * as in deviceChecked.
	 */
	private ListView deviceList = null;

	/**
	 * Static, so the values survive when restartWithTrack starts a new LocalActivity. songCount is
	 * the size of searchResults, duration is in milliseconds, scanCounter counts one-second rescan
	 * ticks, and blinkCounter toggles the record icon.
	 */
	private static int songCount, duration, scanCounter, blinkCounter;
	/**
	 * idle is the busy guard: an action proceeds only when it is true and clears it, and its last
	 * step or the next polling tick sets it back. stopped follows onStart and onStop. toMain picks
	 * the main screen over the file list when leaving.
	 */
	private static boolean stopped, pendingUpdate, idle, toMain;
	/**
	 * Set when this instance is on its way out; onStop turns its opposite into
	 * AppSettings.isAutoPlay.
	 */
	static boolean exiting;
	/**
	 * deviceNames, deviceIps and deviceChecked are parallel arrays for the multi-room dialog,
	 * where index 0 is the "all" row with an empty IP.
	 */
	private static String[] deviceNames;
	private static String[] deviceIps;
	private static boolean[] deviceChecked;
	private static String folder, folderId, localName, background;
	/**
	 * volumeUrl uses the literal host DDD, which sendVolume replaces with serverAddress. command
	 * is "next", "prev", "current" or "stop" and tells playTrack which track to pick.
	 */
	private static String localId, path, mimeType, volumeUrl, command;
	/**
	 * geniusUrl is written by the lyrics search thread and read by updateUi to show or hide
	 * geniusText.
	 */
	private static String totalTime, size, geniusUrl;
	/**
	 * The cleaned copies feed the first lyrics search. The plain artist and album are cut at more
	 * markers and serve as the retry query.
	 */
	private static String artistCleaned, albumCleaned, artist, album;

	/**
	 * Set to this in onCreate; GoChildCheck reaches the activity's context through it.
	 */
	Activity context;
	/**
	 * cancelTimers clears uiHandler, refreshHandler and scanHandler but not recHandler, so the
	 * record icon keeps blinking during other requests. musicHandler runs on the GetMusic thread;
	 * messageHandler runs on the main thread.
	 */
	private Handler refreshHandler, messageHandler, musicHandler, scanHandler, recHandler;
	/**
	 * Timer chain of the current request; each step assigns a new Handler here, and retries
	 * re-post on it so cancelTimers stops them.
	 */
	Handler uiHandler;
	private FloatingActionButton recButton;
	// Reads the selected track from the media store and reports the result to the message handler
	private final Runnable musicTask = new Runnable() {
		public void run() {
			Bundle b = new Bundle();
			// This local songCount shadows the static field. It stays "Error" unless a row's file
			// exists, and the finally block writes it over the "ok" put below, so onPlaybackResult
			// sees only "OK" or "Error".
			String songCount = "Error";
			try
			{
				String[] cols = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
						MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE,
						MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media._ID};
				// Selects the media-store row whose _ID equals localId from the launching intent.
				String sel = MediaStore.Audio.Media._ID + "=?";
				String[] selArg = {localId};
				Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, sel, selArg, null);
				if (c!=null)
				{
					c.moveToFirst();
					do {
						// Artist and album go into AppSettings.redirectUri and authCodeText, which
						// updateUi shows in artistText and songText.
						AppSettings.redirectUri = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
						AppSettings.authCodeText = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
						duration = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
						path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
						mimeType = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
						String size = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
						// A quicktime type is replaced by one taken from the extension in
						// localName; a file named song.flac becomes audio/flac. Without a listed
						// extension it stays audio/quicktime.
						if (mimeType.equals("audio/quicktime")) {
							if (localName.contains(".mp3")) mimeType = "audio/mpeg";
							if (localName.contains(".aac")) mimeType = "audio/aac";
							if (localName.contains(".m4a")) mimeType = "audio/mp4";
							if (localName.contains(".flac")) mimeType = "audio/flac";
							if (localName.contains(".wma")) mimeType = "audio/wav";
						}
						// Runs after the quicktime check, so any name containing .m4a ends up as
						// audio/mp4.
						if (mimeType.equals("audio/m4a") || localName.contains(".m4a")) {
							mimeType = "audio/mp4";
						}
						Uri curUri = ContentUris.withAppendedId(imageUri, c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID)));
						File f = new File(path);
						// Only a file that exists on disk marks the result OK and supplies size
						// and the image URI; otherwise startPlayback is never called.
						if (f.exists())
						{
							songCount = "OK";
							b.putString("result", "ok");
							b.putString("size", size);
							b.putString("img_uri", curUri.toString());
						}
					} while (c.moveToNext());
					c.close();
				}
			}
			catch (Exception ignored) {}
			finally {
				// Posts exactly one message, even after an exception or a null cursor, so
				// forwardMessage runs and the GetMusic thread quits.
				Message myMessage=new Message();
				b.putString("result", songCount);
				myMessage.setData(b);
				musicHandler.sendMessage(myMessage);
			}
		}
	};

	private ImageView trackImage, prevButton, nextButton, playButton, pauseButton, muteButton, volumeButton, stopButton;
	private MarqueeText artistText, localText, songText, albumText, songwriterText, nextText;
	private SeekBar volumeBar;
	private ImageButton playModeButton;
	private TextView geniusText, timeText, durationText, statusText, scanText;
	private LinearLayout loadLayout, nextLayout, blurLayout;
	private Bitmap defaultCover, currentCover;
	private static int trackWidth, trackHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		AllApplication.getInstance().addActivity(this);
		// If the local address cannot be resolved, the screen is left for MainActivity, and
		// exiting is set so onStop clears isAutoPlay.
		if (!new NetworkAddressResolver().resolveLocalAddress(this))
		{
			exiting = true;
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		else
		{
			context = this;
			// Resets state that an earlier LocalActivity left in static fields and AppSettings
			// before the new track loads.
			idle = true;
			toMain = false;
			pendingUpdate = false;
			this.totalTime = "00:00:00";
			AppSettings.minItems = 0;
			this.duration = 0;
			AppSettings.deviceSerial = "";
			AppSettings.scopeText = "";
			AppSettings.authCodeText = "";
			AppSettings.redirectUri = "";
			// clientIdText later holds the formatted duration from updateTrackInfo, and
			// productIdText is the text shown in timeText; both start as placeholders.
			AppSettings.clientIdText = "--:--:--";
			AppSettings.productIdText = "--:--:--";
			AppSettings.nextPlayId = "";
			AppSettings.nextPlayUrl = "";
			AppSettings.nextPlayName = "";
			AppSettings.cacheKey = "";
			AppSettings.lastSyncDate = "";

			// The default cover fixes trackWidth and trackHeight; all album art is scaled to this
			// size before it is shown or blurred.
			this.defaultCover = BitmapFactory.decodeResource(getResources(), R.drawable.img_track);
			trackWidth = defaultCover.getWidth();
			trackHeight = defaultCover.getHeight();

			AppSettings.isSearching = false;
			AppSettings.isLinkingInProgress = false;
			Bundle intent = getIntent().getExtras();
			// Without extras, the app is restarted. Otherwise the track id, name and folder come
			// from the launching intent.
			if (intent == null)
			{
				AllApplication.getInstance().restartApp(context);
			}
			else
			{
				folder = intent.getString("folder","");
				folderId = intent.getString("folder_id","");
				localId = intent.getString("local_id","");
				localName = intent.getString("local_name","");
				// background defaults to "N"; any other value makes startPlayback treat the track
				// as already playing instead of starting it.
				background = intent.getString("background","N");
			}

			AppSettings.isDebugMode = false;
			new ScreenSizeReader(context);
			setContentView(AppSettings.currentIndex >= AppSettings.progressSeconds ? R.layout.local : R.layout.local_landscape);
			initViews();
			// messageHandler is bound to the main thread before the worker starts, so musicTask's
			// result reaches onPlaybackResult on the UI thread.
			messageHandler =new Handler(this::onPlaybackResult);
			this.startMusicThread();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		new ScreenSizeReader(context);
		// Inflating a layout replaces every view, so initViews must run again to rebind listeners
		// and redraw from static fields and AppSettings.
		setContentView(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.local_landscape : R.layout.local);
		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		// The multi-room item appears only when macAddress is "Y", alexaLinked is "N" and foundDevices
		// has more than one entry.
		if (AppSettings.macAddress.equals("Y") && AppSettings.alexaLinked.equals("N") && AppSettings.foundDevices.length() >1)
		{
			MenuItem item = menu.findItem(R.id.action_multi);
			item.setVisible(true);
		}
		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// isAutoPlay was set in onStop as the opposite of exiting, so an instance destroyed
		// without one of the paths that set exiting still runs exitLocal(true).
		if (AppSettings.isAutoPlay)
		{
			AppSettings.firmwareVersion = 0;
			exitLocal(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back goes through exitLocal toward the file list; other keys are reported as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			toMain = false;
			exitLocal(false);
			return true;
		}
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		String type="";
		Bundle bundle=getIntent().getExtras();
		if (bundle!=null) type=bundle.getString("option","");
		// Delivered to the running instance. With option "exit", exitLocal(true) runs, and its
		// toService value takes effect only when toMain is true.
		if (type.equals("exit")) {
			AppSettings.firmwareVersion = 0;
			exitLocal(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == android.R.id.home)
		{
			toMain = false;
			exitLocal(false);
		}
		else if (itemId == R.id.action_home)
		{
			toMain=true;
			exitLocal(false);
		}
		else if (itemId == R.id.action_multi)
		{
			// The multi-room dialog opens only when no other action runs; idle stays false until
			// the dialog is closed or confirmed.
			if (idle)
			{
				idle = false;
				showDeviceDialog();
			}
		}
		else if (itemId == R.id.action_quit)
		{
			showQuitDialog();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			stopped = false;
			// pendingUpdate asks for one redraw of the track info when the screen returns.
			if (pendingUpdate) updateTrackInfo();
		}
		catch (Exception ignored) {}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		stopped = true;
		// onDestroy reads this value to decide whether to run exitLocal.
		AppSettings.isAutoPlay = !exiting;
	}

	private void initViews()
	{
		// Everything sits in one try, so an exception stops binding at that point and leaves later
		// views without listeners.
		try
		{
			blurLayout = findViewById(R.id.ll_blur);
			loadLayout = findViewById(R.id.ll_load);
			loadLayout.setVisibility(View.GONE);

			localText = findViewById(R.id.mt_local);
			statusText = findViewById(R.id.tv_stu);
			timeText = findViewById(R.id.tv_time_play);
			durationText = findViewById(R.id.tv_duration);
			scanText = findViewById(R.id.tv_scan);
			geniusText = findViewById(R.id.tv_genius);

			artistText = findViewById(R.id.mt_artist);
			albumText = findViewById(R.id.mt_album);
			songText = findViewById(R.id.mt_song);
			songwriterText = findViewById(R.id.mt_songwriter);
			nextLayout = findViewById(R.id.ll_next);
			nextText = findViewById(R.id.mt_next);

			geniusText.setOnClickListener(this::openGeniusLink);
			TextView textView = findViewById(R.id.tv_next);
			textView.setText(getResources().getString(R.string.next) + " : ");

			prevButton = findViewById(R.id.iv_prev);
			nextButton = findViewById(R.id.iv_next);
			trackImage = findViewById(R.id.iv_track);
			stopButton = findViewById(R.id.iv_stop);
			playButton = findViewById(R.id.iv_play);
			pauseButton = findViewById(R.id.iv_pause);
			muteButton = findViewById(R.id.iv_mute);
			volumeButton = findViewById(R.id.iv_volume);

			albumText.setFocusable(true);
			prevButton.setOnClickListener(this::onPrevClick);
			nextButton.setOnClickListener(this::onNextClick);
			// userName "7" or "14" is drawn as stopped (play button visible, stop status), here
			// and in updateUi; any other value shows the stop button.
			if (AppSettings.userName.equals("7") || AppSettings.userName.equals("14"))
			{
				playButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
				statusText.setText(R.string.stop);
			}
			else
			{
				playButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.VISIBLE);
			}
			timeText.setText(AppSettings.productIdText);
			durationText.setText(this.totalTime);

			// Finds the current track's position in searchResults and keeps it in eventCount,
			// which prev, next and updateNextTrack count from. If localId is absent, eventCount
			// keeps its earlier value.
			songCount = AppSettings.searchResults.length();
			for (int i=0;i<songCount;i++)
			{
				JSONObject jsonItem = AppSettings.searchResults.getJSONObject(i);
				if (jsonItem.getString("id").equals(localId))
				{
					AppSettings.eventCount = i;
					break;
				}
			}
			AppSettings.albumArtPath = localId;
			AppSettings.yearFilter = localName;
			command = "stop";
			stopButton.setOnClickListener(this::onStopClick);
			playButton.setOnTouchListener(this::onPlayTouch);
			pauseButton.setOnTouchListener(this::onPauseTouch);
			ImageView imageView = findViewById(R.id.iv_vol_down);
			imageView.setOnClickListener(this::onVolDownClick);
			imageView = findViewById(R.id.iv_vol_up);
			imageView.setOnClickListener(this::onVolUpClick);
			(AppSettings.scanProgress==1?volumeButton:muteButton).setVisibility(View.GONE);
			muteButton.setOnTouchListener(this::onMuteTouch);
			volumeButton.setOnTouchListener(this::onVolumeTouch);
			volumeBar = findViewById(R.id.sb);
			// The bar runs from 0 to volumeLevel and starts at shuffleMode, the volume last read
			// by parseVolumeResponse. Just above, scanProgress 1 hides the volume icon and any
			// other value hides the mute icon.
			volumeBar.setMax(AppSettings.volumeLevel);
			volumeBar.setProgress(AppSettings.shuffleMode);
			volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// While dragging, this only builds volumeUrl and swaps icons;
					// onStopTrackingTouch sends it. A position of 7 gives "vol=7&mute=0", and 0
					// gives "vol=0&mute=1".
					int mute = 0;
					int vol = seekBar.getProgress();
					if (vol == 0)
					{
						mute = 1;
						muteButton.setVisibility(View.VISIBLE);
						volumeButton.setVisibility(View.GONE);
					}
					else
					{
						muteButton.setVisibility(View.GONE);
						volumeButton.setVisibility(View.VISIBLE);
					}
					volumeUrl = "http://DDD/setvol?vol=" + progress + "&mute=" + mute;
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					// Stops polling during a drag, because updateUi sets the bar to shuffleMode
					// every second and would move the thumb back.
					if (idle) cancelTimers();
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					// If another action holds the guard, the dragged position is not sent.
					if (idle)
					{
						idle = false;
						sendVolume();
					}
				}
			});

			playModeButton = findViewById(R.id.ib_play_mode);
			// Redraws the play-mode icon and recomputes the next track from scanStep.
			setPlayMode(AppSettings.scanStep);
			// A cover left in AppSettings by an earlier instance is reused: it is scaled to the
			// default cover size, and a blurred copy fills the background.
			if (AppSettings.avatarBitmap!=null)
			{
				currentCover = Bitmap.createScaledBitmap(AppSettings.avatarBitmap, trackWidth, trackHeight,true);
				Bitmap blurred = BlurHelper.blurBitmap(context, currentCover);
				Drawable drawable = new BitmapDrawable(getResources(), blurred);
				blurLayout.setBackground(drawable);
				trackImage.setBackgroundResource(R.drawable.shadow);
			}
			else
			{
				blurLayout.setBackgroundResource(R.drawable.gradient);
				trackImage.setBackgroundResource(0);
				currentCover = defaultCover;
			}
			trackImage.setImageBitmap(currentCover);

			recButton = findViewById(R.id.fab_rec);
			recButton.hide();
			// The record button appears only when connectionRetries is 1. The blink loop starts
			// first, so the icon already follows recordStatus.
			if (AppSettings.connectionRetries == 1)
			{
				startRecBlink();
				updateRecButton();
				recButton.show();
				// Draggable record button; a short touch counts as a click
				recButton.setOnTouchListener(new View.OnTouchListener()
				{
					// dX and dY hold the offset between the finger and the button's position, so
					// the button moves without jumping under the finger. count is the number of
					// move events in the current touch.
					float dX, dY, newX, newY;
					int count;

					public boolean onTouch(View v, MotionEvent event)
					{
						switch (event.getActionMasked())
						{
							case MotionEvent.ACTION_DOWN:
								dX = v.getX() - event.getRawX();
								dY = v.getY() - event.getRawY();
								count = 0;
								break;
							case MotionEvent.ACTION_MOVE:
								recButton.setImageResource(R.drawable.btn_rec_click);
								newX = event.getRawX() + dX;
								// Clamps X to 0..progressSeconds - repeatMode and Y to
								// durationSeconds..currentIndex - durationSeconds. With
								// progressSeconds 1080 and repeatMode 150, a drag to x 1000 is
								// placed at 930.
								newX = newX < 0 ? 0 : newX > AppSettings.progressSeconds - AppSettings.repeatMode ? AppSettings.progressSeconds - AppSettings.repeatMode : newX;
								newY = event.getRawY() + dY;
								newY = newY < AppSettings.durationSeconds ? AppSettings.durationSeconds : newY > AppSettings.currentIndex - AppSettings.durationSeconds ? AppSettings.currentIndex - AppSettings.durationSeconds :newY;
								v.setX(newX);
								v.setY(newY);
								count++;
								break;
							case MotionEvent.ACTION_UP:
								recButton.setImageResource(R.drawable.btn_rec);
								// Up to 8 move events still count as a tap, so a slightly shaky
								// press starts recordAudio instead of only moving the button.
								if (count <= 8) {
									v.performClick();
									recordAudio();
								}
								break;
							default:
									recButton.setImageResource(R.drawable.btn_rec);
									return false;
						}
						return true;
					}
				});
			}

			Toolbar toolbar=findViewById(R.id.tb);
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null)
			{
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setDisplayShowHomeEnabled(true);
			}
			// Runs last, after every view is bound, because both methods write into those views.
			updateTrackInfo();
			updateNextTrack();
		}
		catch (Exception ignored) {}
	}

	private void updateRecButton()
	{
		// recordStatus 2 shows the failure icon.
		if (AppSettings.recordStatus == 2)
		{
			recButton.setImageResource(R.drawable.btn_rec_fail);
		}
		else
		{
			recButton.setImageResource(R.drawable.btn_rec);
		}
		// Re-enabling here also undoes the disabling done by recordAudio.
		recButton.setEnabled(true);
	}

	private void openGeniusLink(View v)
	{
		try
		{
			// Any exception, such as a null geniusUrl or no app to open it, is ignored.
			Intent browse = new Intent("android.intent.action.VIEW", Uri.parse(geniusUrl));
			startActivity(browse);
		}
		catch (Exception ignored) {}
	}

	private void playCurrent()
	{
		try
		{
			// Shared by prev, next, stop and multi-room replay; the command field set by the
			// caller decides what playTrack does at the end.
			if (idle)
			{
				idle = false;
				// Stops polling and the player service first, and draws the stopped state while
				// the next step loads.
				cancelTimers();
				stopServices();
				loadLayout.setVisibility(View.VISIBLE);

				timeText.setText(R.string.hint_time);
				statusText.setText(R.string.stop);
				playButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.GONE);

				// Two waits in a row. After 500 ms it retries every 500 ms until the session is
				// ready, then creates StopRequestScheduler. After another 500 ms it retries every
				// 200 ms until the session is ready again, then calls playTrack.
				uiHandler = new Handler();
				uiHandler.postDelayed(new Runnable()
				{
					public void run()
					{
						if (AppSettings.isSessionReady)
						{
							new StopRequestScheduler();
							uiHandler = new Handler();
							uiHandler.postDelayed(new Runnable()
							{
								public void run()
								{
									if (AppSettings.isSessionReady)
									{
										playTrack();
									}
									else
									{
										uiHandler.postDelayed(this, 200);
									}
								}
							}, 500);
						}
						else
						{
							uiHandler.postDelayed(this, 500);
						}
					}
				}, 500);
			}
		}
		catch (Exception ignored)
		{
			// If setup throws before the timers are posted, the guard is released and the overlay
			// hidden so the controls respond again.
			idle = true;
			loadLayout.setVisibility(View.GONE);
		}
	}

	private void onPrevClick(View view)
	{
		stopped = false;
		command = "prev";
		playCurrent();
	}

	private void onNextClick(View view)
	{
		stopped = false;
		command = "next";
		playCurrent();
	}

	private void onStopClick(View v)
	{
		playButton.setVisibility(View.VISIBLE);
		stopButton.setVisibility(View.GONE);
		// artworkUrl "N" with command "stop" makes playTrack pick no track. restartWithTrack then
		// only releases idle and this screen stays, unless the server reply contains INVALID.
		AppSettings.artworkUrl = "N";
		stopped = false;
		command = "stop";
		playCurrent();
	}

	private boolean onPlayTouch(View v, MotionEvent event)
	{
		// Pressing cancels the timers so polling does not redraw the buttons mid-touch; releasing
		// restarts playback of the same localId.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (idle) cancelTimers();
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			if (idle)
			{
				idle = false;
				playButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.VISIBLE);
				// background "N" makes startPlayback actually start the track after musicTask
				// reads it again.
				background="N";
				AppSettings.artworkUrl="Y";
				startMusicThread();
			}
		}
		return true;
	}

	private boolean onPauseTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (idle) cancelTimers();
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			if (idle)
			{
				idle = false;
				playButton.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.GONE);
				playPauseRemote();
			}
		}
		return true;
	}

	private void onVolDownClick(View view)
	{
		if (idle)
		{
			idle = false;
			boolean mute = false;
			// shuffleMode holds the current volume. At 1 this sends vol=0&mute=0 and shows the
			// mute icon. At 0 the result is -1, so nothing is sent, idle is released at once and
			// the bar stays at 0.
			int vol = AppSettings.shuffleMode - 1;
			if (vol >= 0)
			{
				volumeUrl = "http://DDD/setvol?vol=" + vol + "&mute=0";
				sendVolume();
			}
			else
			{
				idle = true;
			}
			if (vol == 0 || vol < 0)
			{
				vol = 0;
				mute = true;
			}
			volumeBar.setProgress(vol);
			if (mute)
			{
				muteButton.setVisibility(View.VISIBLE);
				volumeButton.setVisibility(View.GONE);
			}
			else
			{
				muteButton.setVisibility(View.GONE);
				volumeButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void onVolUpClick(View v)
	{
		if (idle)
		{
			idle = false;
			int vol = AppSettings.shuffleMode + 1;
			// At the top, with shuffleMode equal to volumeLevel, nothing is sent and idle is
			// released; otherwise one step up is sent unmuted.
			if (vol > AppSettings.volumeLevel)
			{
				vol = AppSettings.volumeLevel;
				idle = true;
			}
			else
			{
				volumeUrl = "http://DDD/setvol?vol=" + vol + "&mute=0";
				sendVolume();
			}
			volumeBar.setProgress(vol);
			muteButton.setVisibility(View.GONE);
			volumeButton.setVisibility(View.VISIBLE);
		}
	}

	private boolean onMuteTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (idle) cancelTimers();
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			// The icons switch on release even when idle is false, in which case no request goes
			// out; otherwise the current volume is sent with mute=0.
			muteButton.setVisibility(View.GONE);
			volumeButton.setVisibility(View.VISIBLE);
			if (idle)
			{
				idle = false;
				volumeUrl = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=0";
				sendVolume();
			}
		}
		return true;
	}

	private boolean onVolumeTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (idle) cancelTimers();
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			muteButton.setVisibility(View.VISIBLE);
			volumeButton.setVisibility(View.GONE);
			if (idle)
			{
				idle = false;
				// The reverse of onMuteTouch: the same volume with mute=1.
				volumeUrl = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=1";
				sendVolume();
			}
		}
		return true;
	}

	private boolean onPlaybackResult(Message msg)
	{
		// Gets the Bundle built by musicTask. Only "OK" starts playback; "Error" (no row, missing
		// file or an exception) releases idle and resumes polling.
		AppSettings.artworkUrl="Y";
		Bundle b = msg.getData();
		String songCount = b.getString("result","");
		if (songCount.equals("OK"))
		{
			size = b.getString("size");
			String imgUri = b.getString("img_uri");
			startPlayback(imgUri);
		}
		else
		{
			idle = true;
			startPolling();
		}
		return true;
	}

	private void startPlayback(String imgUri)
	{
		try
		{
			// Starts the player only for a track with a positive duration and background "N".
			// Otherwise it only sets userName "6" and the playing status.
			if (duration > 0 && background.equals("N"))
			{
				AppSettings.yearFilter = localName;
				AppSettings.userName = "1";
				AppSettings.lastResponse = getString(R.string.connecting);
				artist = "";
				artistCleaned = "";
				album = "";
				albumCleaned = "";
				geniusUrl = null;
				statusText.setText(R.string.connecting);
				playButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.VISIBLE);
				// The HUAWEI region or API 21 uses LocalService directly, as a foreground service
				// from API 26 on. Other devices get a job with id 3388005, the same id that
				// stopServices cancels.
				if (AppSettings.alexaRegion.equals("HUAWEI") || Build.VERSION.SDK_INT == 21)
				{
					Intent serviceIntent = new Intent();
					serviceIntent.setClass(context, LocalService.class);
					serviceIntent.putExtra("option", "play");
					serviceIntent.putExtra("path", path);
					serviceIntent.putExtra("file_name", localName);
					serviceIntent.putExtra("mine_type", mimeType);
					serviceIntent.putExtra("size", size);
					serviceIntent.putExtra("duration", duration);
					if (Build.VERSION.SDK_INT >= 26)
					{
						startForegroundService(serviceIntent);
					}
					else
					{
						startService(serviceIntent);
					}
				}
				else
				{
					PersistableBundle args = new PersistableBundle();
					args.putString("option", "play");
					args.putString("path", path);
					args.putString("file_name", localName);
					args.putString("mine_type", mimeType);
					args.putString("size", size);
					args.putInt("duration", duration);
					new JobLauncher(context, LocalJobService.class, args, 3388005);
				}
			}
			else
			{
				AppSettings.userName = "6";
				statusText.setText(R.string.playing);
				timeText.setText(AppSettings.productIdText);
			}
			// Polling starts after 2 s, then in 500 ms steps once the session is ready. exiting is
			// cleared there, so a later onStop sets isAutoPlay to true.
			final Handler c=new Handler();
			c.postDelayed(new Runnable(){
				public void run(){
					if (AppSettings.isSessionReady)
					{
						exiting=false;
						stopped=false;
						startPolling();
					}
					else
					{
						c.postDelayed(this, 500);
					}
				}
			}, 2000);
			// Cover art is read first from the media store's albumart path for localId, then from
			// img_uri if that gives nothing. Either failure is ignored and leaves the default
			// cover.
			Bitmap bitmap = null;
			try
			{
				Uri uri = Uri.parse("content://media/external/audio/media/" + localId + "/albumart");
				if (uri!=null)
				{
					ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
					if (pfd!=null)
					{
						bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
					}
				}
			}
			catch (Exception ignored) {}
			if (bitmap==null) {
				try
				{
					Uri uri = Uri.parse(imgUri);
					if (uri!=null)
					{
						ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
						if (pfd!=null)
						{
							bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
						}
					}
				}
				catch (Exception ignored) {}
			}
			// Kept in AppSettings so updateUi and a later LocalActivity show the same cover.
			AppSettings.avatarBitmap = bitmap;
			if (AppSettings.avatarBitmap!=null)
			{
				currentCover = Bitmap.createScaledBitmap(AppSettings.avatarBitmap, trackWidth, trackHeight,true);
				Bitmap blurred = BlurHelper.blurBitmap(context, currentCover);
				Drawable drawable = new BitmapDrawable(getResources(), blurred);
				blurLayout.setBackground(drawable);
				trackImage.setBackgroundResource(R.drawable.shadow);
			}
			else
			{
				blurLayout.setBackgroundResource(R.drawable.gradient);
				trackImage.setBackgroundResource(0);
				currentCover = defaultCover;
			}
			trackImage.setImageBitmap(currentCover);
		}
		catch (Exception ignored) {}
		finally
		{
			// Runs even if the block above throws, so name, duration and status are always
			// redrawn.
			updateTrackInfo();
		}
	}

	/**
	 * When isDebugMode is set and multiRoomIps holds grouped device IPs, the same PlayPause also goes
	 * to those devices. After the request, polling restarts once the session is ready again.
	 */
	private void playPauseRemote()
	{
		try
		{
			cancelTimers();
			loadLayout.setVisibility(View.VISIBLE);
			statusText.setText(AppSettings.lastResponse);
			if (AppSettings.isDebugMode && AppSettings.multiRoomIps.size()>0)
			{
				new RemoteCommandSender("multi_play", "http://DDD/PlayOP?cmd=PlayPause");
			}
			// Waits 500 ms, then in 500 ms steps for the session, and sends PlayPause with a 30 s
			// timeout. It then checks every 100 ms until the session is ready before releasing
			// idle and polling.
			uiHandler = new Handler();
			uiHandler.postDelayed(new Runnable() {
				public void run() {
					if (AppSettings.isSessionReady)
					{
						String url = "http://" + AppSettings.serverAddress + "/PlayOP?cmd=PlayPause";
						new HttpRequest(url,30000);
						uiHandler = new Handler();
						uiHandler.postDelayed(new Runnable() {
							public void run() {
								if (AppSettings.isSessionReady)
								{
									idle = true;
									startPolling();
								}
								else
								{
									uiHandler.postDelayed(this, 100);
								}
							}
						}, 100);
					}
					else
					{
						uiHandler.postDelayed(this, 500);
					}
				}
			}, 500);

		}
		catch (Exception ignored)
		{
			// On failure, polling resumes and the next updateUi tick releases idle.
			startPolling();
		}
	}

	private void sendVolume()
	{
		 try
		 {
			 cancelTimers();
			 uiHandler = new Handler();
			 // Waits 200 ms, then in 100 ms steps, until the session is ready. The DDD host in
			 // volumeUrl becomes serverAddress, and the request gets a 3 s timeout. One second
			 // later the reply is parsed.
			 uiHandler.postDelayed(new Runnable()
			 {
				 public void run()
				 {
					 if (AppSettings.isSessionReady)
					 {
						 String url = volumeUrl.replace("DDD", AppSettings.serverAddress);
						 new HttpRequest(url,3000);
						 final Handler c=new Handler();
						 c.postDelayed(new Runnable(){
							 public void run(){
								 parseVolumeResponse();
							 }
						 }, 1000);
					 }
					 else
					 {
						 uiHandler.postDelayed(this, 100);
					 }
				 }
			 }, 200);
		 }
		 catch (Exception ignored)
		 {
			 // If scheduling fails, the last reply is parsed anyway, so idle is released and
			 // polling restarts.
			 parseVolumeResponse();
		 }
	}

	/**
	 * Reads the volume and mute state from the device's XML reply and forwards the volume to the other rooms.
	 */
	private void parseVolumeResponse()
	{
		try
		{
			// idle and isSessionReady are set before parsing, so both hold even when parsing
			// throws.
			idle = true;
			AppSettings.isSessionReady = true;
			if (!AppSettings.serverResponse.equals(""))
			{
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(new StringReader(AppSettings.serverResponse));
				int eventType = parser.getEventType();
				// tag holds the open element and is cleared at its end tag, so only text directly
				// inside vol or mute is read. A reply "<vol>12</vol><mute>0</mute>" sets
				// shuffleMode 12 and scanProgress 0.
				String tag = null;
				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					if (eventType == XmlPullParser.START_TAG)
					{
						tag = parser.getName();
					}
					else if (eventType == XmlPullParser.END_TAG)
					{
						tag = null;
					}
					else if (eventType == XmlPullParser.TEXT && tag != null)
					{
						switch (tag)
						{
							case "vol":
							{
								String text = parser.getText();
								// A non-numeric value throws, which ends parsing and skips the
								// multi-room forward; polling still restarts in finally.
								if (text != null) AppSettings.shuffleMode = Integer.parseInt(text);
								break;
							}
							case "mute":
							{
								String text = parser.getText();
								if (text != null) AppSettings.scanProgress = Integer.parseInt(text);
								break;
							}
						}
					}
					eventType = parser.next();
				}
				if (AppSettings.multiRoomIps.size() > 0)
				{
					// The group gets volumeUrl as built, with DDD still as the host.
					new RemoteCommandSender("vol", volumeUrl);
				}
			}
		}
		catch (Exception ignored) {}
		finally
		{
			startPolling();
		}
	}

	private void playTrack()
	{
		// These locals shadow the static fields. "current" reads the static ones through this, and
		// "stop" matches no case, leaving both empty.
		String localId="";
		String localName="";
		// The server reply is read before the switch; one containing INVALID sends the user back
		// to the list instead of changing track.
		String status=AppSettings.serverResponse;
		JSONObject value;
		try
		{
			switch(command)
			{
				case "next":
					AppSettings.isDebugMode = false;
					geniusUrl = null;
					// next uses maxItems from updateNextTrack, so it follows the play mode: the
					// following row, the same row or a random one.
					value = AppSettings.searchResults.getJSONObject(AppSettings.maxItems);
					localId = value.getString("id");
					localName = value.getString("song");
					break;
				case "prev":
					AppSettings.isDebugMode = false;
					geniusUrl = null;
					// prev wraps around: with 5 songs and eventCount 0 it picks index 4; otherwise
					// it picks eventCount - 1.
					value = AppSettings.searchResults.getJSONObject(AppSettings.eventCount==0?songCount-1:AppSettings.eventCount-1);
					localId = value.getString("id");
					localName = value.getString("song");
					break;
				case "current":
					AppSettings.isDebugMode = false;
					localId = this.localId;
					localName = this.localName;
					break;
			}
		}
		catch (Exception ignored)
		{
			// A missing or malformed row ends the screen and returns to the list.
			idle = true;
			returnToList();
			return;
		}
		idle = true;
		if (!status.contains("INVALID"))
		{
			restartWithTrack(localId, localName);
		}
		else
		{
			returnToList();
		}
	}

	public void updateTrackInfo()
	{
		try
		{
			loadLayout.setVisibility(View.GONE);
			String xText = localText.getText().toString();
			if (xText.equals("") || !xText.equals(localName))
			{
				localText.setText(localName);
				localText.setSingleLine(true);
				localText.setFocusable(true);
			}
			// duration is in milliseconds. 3,725,000 ms gives time 3725, minute 62 and second 5,
			// then hour "01" and minute 2, so "01:02:05". Under an hour, the hour stays "00".
			int time = this.duration / 1000;
			int minute,second;
			minute = time / 60;
			second = time % 60;
			String hour = "00";
			if (minute >= 60) {
				int h = minute / 60;
				minute = minute % 60;
				hour = h >= 10 ? String.valueOf(h) : "0" + h;
			}
			String minuteText = minute >= 10 ? String.valueOf(minute):"0" + minute;
			String secondText = second >= 10 ? String.valueOf(second):"0" + second;
			// Kept in clientIdText, which updateUi copies into durationText every second.
			AppSettings.clientIdText = time > 0 ? hour + ":" + minuteText + ":" + secondText : "00:00:00";
			durationText.setText(AppSettings.clientIdText);
			setPlayMode(AppSettings.scanStep);
			if (!AppSettings.lastResponse.equals(""))
			{
				statusText.setText(AppSettings.lastResponse);
			}
			else
			{
				statusText.setText(R.string.connecting);
			}
			trackImage.setImageBitmap(currentCover);
			// The shadow frame is drawn only behind real cover art.
			trackImage.setBackgroundResource(currentCover.equals(defaultCover) ? 0 : R.drawable.shadow);
		}
		catch (Exception ignored) {}
	}

	private void setPlayMode(int mode)
	{
		// Values above 3 wrap to 0, so taps cycle 0, 1, 2, 3, 0. Icons are default for 0, all for
		// 1, one for 2 and shuffle for 3.
		if (mode > 3) mode = 0;
		try
		{
			AppSettings.scanStep = mode;
			switch (mode)
			{
				default:
				case 0:
					playModeButton.setImageResource(R.drawable.ic_pm_default);
					break;
				case 1:
					playModeButton.setImageResource(R.drawable.ic_pm_all);
					break;
				case 2:
					playModeButton.setImageResource(R.drawable.ic_pm_one);
					break;
				case 3:
					playModeButton.setImageResource(R.drawable.ic_pm_shuffle);
					break;
			}
			playModeButton.setOnClickListener(this::onPlayModeClick);
			// The next-track preview depends on the mode, so it is recomputed after every change.
			updateNextTrack();
		}
		catch (Exception ignored) {}
	}

	private void onPlayModeClick(View v)
	{
		setPlayMode(AppSettings.scanStep +1);
	}

	private void updateNextTrack()
	{
		try
		{
			// With one song, prev and next are disabled, but a non-empty nextPlayName below
			// enables next again.
			if (songCount == 1)
			{
				prevButton.setEnabled(false);
				nextButton.setEnabled(false);
			}
			else
			{
				prevButton.setEnabled(true);
				nextButton.setEnabled(true);
			}
			// maxItems is the index of the next track and starts at 0, which is where modes 0 and
			// 1 wrap. With 5 songs, eventCount 4 leaves it at 0 and eventCount 2 gives 3.
			AppSettings.maxItems = 0;
			switch (AppSettings.scanStep)
			{
				case 1:
				case 0:
					if (songCount > (AppSettings.eventCount + 1))
						AppSettings.maxItems = (AppSettings.eventCount + 1);
					break;
				case 2:
					AppSettings.maxItems = AppSettings.eventCount;
					break;
				// Shuffle draws up to 10 random indexes and stops at the first that differs from
				// the current one; with one song it stays on that song.
				case 3:
					Random rand = new Random();
					for (int i=0;i<10;i++)
					{
						AppSettings.maxItems = rand.nextInt(AppSettings.searchResults.length());
						if (AppSettings.maxItems != AppSettings.eventCount) break;
					}
					break;
			}
			JSONObject jsonObject = AppSettings.searchResults.getJSONObject(AppSettings.maxItems);
			AppSettings.nextPlayId = jsonObject.getString("id");
			AppSettings.nextPlayName = jsonObject.getString("song");
			if (!AppSettings.nextPlayName.equals(""))
			{
				nextButton.setEnabled(true);
				int mode = AppSettings.scanStep;
				nextText.setText(AppSettings.nextPlayName);
				nextText.setSingleLine(true);
				nextText.setFocusable(true);
				// The preview is hidden in mode 2, and in mode 0 when the next index wrapped to 0.
				if (mode==1 || mode==3 || (mode==0 && AppSettings.maxItems!=0))
				{
					nextLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					nextLayout.setVisibility(View.GONE);
				}
			}
			else
			{
				nextButton.setEnabled(false);
				nextLayout.setVisibility(View.GONE);
			}
		}
		catch (Exception ignored) {}
	}

	/**
	 * Every second this reflects recordStatus. 1 blinks between the normal and disabled icons and
	 * sets recordOp to 0; 0 and 2 set recordOp to 1 and show a steady icon. Any earlier loop is
	 * cancelled first so only one runs, and it keeps going until cancelRecUpdates.
	 */
	public void startRecBlink()
	{
		try
		{
			// cancelRecUpdates runs before recHandler is replaced, so the previous loop's
			// callbacks are removed.
			blinkCounter = 0;
			cancelRecUpdates();
			recHandler = new Handler();
			recHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					switch (AppSettings.recordStatus)
					{
						case 0:
							AppSettings.recordOp = 1;
							updateRecButton();
							break;
						case 1:
							AppSettings.recordOp = 0;
							blinkCounter ++;
							// Odd ticks show the disabled icon and even ticks the normal one, a
							// two-second blink cycle.
							recButton.setImageResource(blinkCounter % 2 == 0 ? R.drawable.btn_rec : R.drawable.btn_rec_dis);
							break;
						case 2:
							AppSettings.recordOp = 1;
							updateRecButton();
							break;
					}
					recHandler.postDelayed(this, 1000);
				}
			}, 1000);
		}
		catch (Exception ignored) {}
	}

	public void recordAudio()
	{
		// Copied before the request because the blink loop rewrites AppSettings.recordOp every
		// second.
		final int recordOp = AppSettings.recordOp;
		cancelTimers();
		new RecordRequest(AppSettings.recordOp);
		loadLayout.setVisibility(View.VISIBLE);
		recButton.setEnabled(false);
		// Checks every second until the session is ready, then restores the overlay, button and
		// polling. Only a reply with rt OK after recordOp 0 reapplies the icon for recordStatus.
		uiHandler = new Handler();
		uiHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				if (AppSettings.isSessionReady)
				{
					loadLayout.setVisibility(View.GONE);
					recButton.setEnabled(true);
					recButton.setImageResource(R.drawable.btn_rec);
					startPolling();
					if (AppSettings.serverResponse.contains("<rt>OK</rt>") && recordOp==0)
					{
						updateRecButton();
					}
				}
				else
				{
					uiHandler.postDelayed(this, 1000);
				}
			}
		}, 1000);
	}

	public void cancelRecUpdates() {
		if (recHandler != null) recHandler.removeCallbacksAndMessages(null);
	}

	public void cancelTimers()
	{
		// Cleared with the timers; startPolling and updateUi set it again.
		AppSettings.isUpdating = false;
		if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);
		if (refreshHandler != null) refreshHandler.removeCallbacksAndMessages(null);
		if (scanHandler != null) scanHandler.removeCallbacksAndMessages(null);
	}

	public void showQuitDialog() {
		View alert = View.inflate(context, R.layout.alert, null);
		TextView tTitle = alert.findViewById(R.id.tv_alert_title);
		TextView tMsg = alert.findViewById(R.id.tv_alert_msg);
		TextView tOk = alert.findViewById(R.id.tv_ok);
		ImageView iClose = alert.findViewById(R.id.iv_close);

		tTitle.setText(R.string.quit);
		tMsg.setText(R.string.msg_exit);
		// Not cancelable, so only the close icon or the yes button dismisses it.
		final Dialog dialog = new Dialog(context, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
		iClose.setOnClickListener(v -> dismissDialog(dialog, v));
		tOk.setText(R.string.yes);
		tOk.setOnClickListener(v -> confirmQuit(dialog, v));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(alert);
		dialog.setCancelable(false);
		dialog.show();
	}

	private static void dismissDialog(Dialog dialog, View view) {
		dialog.dismiss();
	}

	private void confirmQuit(Dialog alertDlg, View v) {
		loadLayout.setVisibility(View.VISIBLE);
		statusText.setText("");
		cancelTimers();
		toMain = true;
		// idle is forced true so exitLocal passes its guard even if another action was running.
		// toMain true routes through GoChildRequest with exitAfter true.
		idle = true;
		exitLocal(true);
		alertDlg.dismiss();
	}

	/**
	 * Strips featured artists, brackets and quotes from the track info before the lyrics search.
	 */
	private void normalizeTrackInfo() {
		String[] delimiters =  new String[] { " feat ", "feat.", " f/", "ft.", "&"};
		String[] delimiters2 =  new String[] { "(", "[", "/"};
		String[] delimiters3 =  new String[] { " feat ", "feat.", " f/", "ft.", "&", "(", "[", "/"};
		// Cleaned values turn featuring markers into spaces, then cut at the first bracket or
		// slash unless it is at position 0. "Artist & Friend" becomes "artist   friend".
		for (String sDel : delimiters)
		{
			artistCleaned = artistCleaned.replace(sDel, " ");
		}
		for (String sDel2 : delimiters2)
		{
			int n = artistCleaned.indexOf(sDel2);
			if (n > 0) artistCleaned = artistCleaned.substring(0, n);
		}
		artistCleaned = artistCleaned.replace("\"", "");
		artistCleaned = artistCleaned.replace("`", "'");
		artistCleaned = artistCleaned.toLowerCase();
		artistCleaned = artistCleaned.trim();
		// Plain values are cut at the first of any marker instead, so "Artist & Friend" becomes
		// "artist".
		for (String sDel3 : delimiters3)
		{
			int n = artist.indexOf(sDel3);
			if (n > 0) artist = artist.substring(0, n);
		}
		artist = artist.replace("\"", "");
		artist = artist.replace("`", "'");
		artist = artist.toLowerCase();
		artist = artist.trim();
		for (String sDel : delimiters)
		{
			albumCleaned = albumCleaned.replace(sDel, " ");
		}
		for (String sDel2 : delimiters2)
		{
			int n  = albumCleaned.indexOf(sDel2);
			if (n > 0) albumCleaned = albumCleaned.substring(0,n);
		}
		albumCleaned = albumCleaned.replace("\"", "");
		albumCleaned = albumCleaned.replace("`", "'");
		albumCleaned = albumCleaned.toLowerCase();
		albumCleaned = albumCleaned.trim();
		for (String sDel3 : delimiters3)
		{
			int n  = album.indexOf(sDel3);
			if (n > 0) album = album.substring(0,n);
		}
		album = album.replace("\"", "");
		album = album.replace("`", "'");
		album = album.toLowerCase();
		album = album.trim();
		// The cleaned album is passed as the title and the cleaned artist as the artist.
		fetchLyrics(albumCleaned, artistCleaned);
	}

	private void fetchLyrics(String title, String artist)
	{
		// Runs on a new thread because the search is a network request, which Android does not
		// allow on the main thread; the only result is geniusUrl.
		Runnable geniusImpl = () -> searchGenius(title, artist);
		new Thread(geniusImpl).start();
	}

	private void searchGenius(String title, String artist) {
		String bearer = "Bearer " + "YOUR_GENIUS_ACCESS_TOKEN";
		try {
			// Cleared first, so geniusText is hidden while a new search runs.
			geniusUrl = null;
			// Queries the Genius search API with "title - artist". HTTP errors are not thrown, so
			// any body is parsed as JSON, and a parse failure is caught below.
			String jsonBody = Jsoup.connect("https://api.genius.com/search?q=" + title + " - " + artist)
					.header("Authorization", bearer).ignoreContentType(true).ignoreHttpErrors(true)
					.get()
					.select("body")
					.text();
			if (!jsonBody.equals(""))
			{
				JSONObject jsonObject = new JSONObject(jsonBody);
				String response = jsonObject.getString("response");
				JSONObject responseObj = new JSONObject(response);
				String hitList = responseObj.getString("hits");
				if (!hitList.equals(""))
				{
					JSONArray hits = new JSONArray(hitList);
					if (hits.length()>0) {
						String url, primaryArtist;
						// Hits are checked in order. The first with lyrics_state "complete" wins,
						// provided title and artist each match the hit's title or primary artist
						// name, by containment either way or by NameVariantMatcher.
						for (int i=0;i<hits.length();i++) {
							jsonObject = hits.getJSONObject(i);
							response = jsonObject.getString("result");
							JSONObject hitsObject = new JSONObject(response);
							String state = hitsObject.getString("lyrics_state");
							String trackName = hitsObject.getString("title");
							url = hitsObject.getString("url");
							primaryArtist = hitsObject.getString("primary_artist");
							JSONObject artistObject = new JSONObject(primaryArtist);
							String artistName = artistObject.getString("name");
							// Curly apostrophes become straight ones and both names are
							// lowercased, like the normalized inputs.
							trackName = trackName.replace("\u2019","'").toLowerCase();
							artistName = artistName.replace("\u2019","'").toLowerCase();
							boolean titleMatch1 = trackName.contains(title) || title.contains(trackName) ||
									artistName.contains(title) || title.contains(artistName);
							boolean titleMatch2 = new NameVariantMatcher().matches(artistName, title);
							boolean titleMatch3 = new NameVariantMatcher().matches(trackName, title);
							boolean artistMatch1 = trackName.contains(artist) || artist.contains(trackName) ||
									artistName.contains(artist) || artist.contains(artistName);
							boolean artistMatch2 = new NameVariantMatcher().matches(artistName, artist);
							boolean artistMatch3 = new NameVariantMatcher().matches(trackName, artist);
							if ((state.equals("complete")) &&
									(titleMatch1 || titleMatch2 || titleMatch3) && (artistMatch1 || artistMatch2 || artistMatch3)) {
								geniusUrl = url;
								break;
							}
						}
					}
				}
			}
		}
		catch (Exception ignored) {
			geniusUrl = null;
		}
		finally
		{
			// Retry once with the uncleaned track info
			if (geniusUrl == null && !(album.equals(title) && this.artist.equals(artist)))
			{
				fetchLyrics(album, this.artist);
			}
		}
	}

	private void stopServices()
	{
		// Uses the same branch as startPlayback, so it stops whichever was started: LocalService
		// gets option "stop", or the job with id 3388005 is cancelled.
		if (AppSettings.alexaRegion.equals("HUAWEI") || Build.VERSION.SDK_INT == 21)
		{
			Intent serviceIntent = new Intent();
			serviceIntent.setClass(context, LocalService.class);
			serviceIntent.putExtra("option", "stop");
			if (Build.VERSION.SDK_INT >= 26)
			{
				startForegroundService(serviceIntent);
			}
			else
			{
				startService(serviceIntent);
			}
		}
		else
		{
			JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
			jobScheduler.cancel(3388005);
		}
		// With a multi-room group, MultiRoomService is also sent "stop".
		if (AppSettings.multiRoomIps.size()>0)
		{
			Intent serviceIntent = new Intent();
			serviceIntent.setClass(context, MultiRoomService.class);
			serviceIntent.putExtra("option", "stop");
			if (Build.VERSION.SDK_INT >= 26)
			{
				startForegroundService(serviceIntent);
			}
			else
			{
				startService(serviceIntent);
			}
		}
	}

	private void exitLocal(boolean toService)
	{
		try
		{
			// Runs only when no other action is in progress. toService matters only on the
			// main-screen path, where it becomes exitAfter in GoChildRequest; the list path goes
			// straight to returnToList.
			if (idle)
			{
				idle = false;
				loadLayout.setVisibility(View.VISIBLE);
				statusText.setText("");
				cancelTimers();
				if (toMain)
				{
					AppSettings.artworkUrl = "N";
					stopServices();
					uiHandler = new Handler();
					uiHandler.postDelayed(new GoChildRequest(this, toService), 100);
				}
				else
				{
					returnToList();
				}
			}
		}
		catch (Exception ignored) { returnToList(); }
	}

	final void returnToList()
	{
		try
		{
			cancelTimers();
			cancelRecUpdates();
			// exiting makes the next onStop clear isAutoPlay, so onDestroy does not call exitLocal
			// again.
			exiting = true;
			Intent intent0 = new Intent();
			// toMain picks MainActivity; otherwise LocalListActivity reopens the folder held in
			// the static folder and folderId.
			if (toMain)
			{
				intent0.setClass(this, MainActivity.class);
			}
			else
			{
				Bundle greetBundle = new Bundle();
				greetBundle.putString("path", getString(R.string.local_file));
				greetBundle.putString("folder",folder);
				greetBundle.putString("folder_id",folderId);
				intent0.setClass(this, LocalListActivity.class);
				intent0.putExtras(greetBundle);
			}
			startActivity(intent0);
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
		}
		catch (Exception ignored) {}
	}

	private void restartWithTrack(String localId, String localName)
	{
		try
		{
			cancelTimers();
			cancelRecUpdates();
			// The stopped status is drawn only while stopped is false.
			if (!stopped)
			{
				AppSettings.userName = "7";
				statusText.setText(R.string.stop);
				timeText.setText(R.string.hint_time);
				loadLayout.setVisibility(View.GONE);
			}
			background = "N";
			// A new LocalActivity starts only when there is a track and the command is not "stop".
			// It gets no background extra, so that defaults to "N" and the track plays.
			if ((!localId.equals("") || !localName.equals("")) && !command.equals("stop"))
			{
				AppSettings.artworkUrl="Y";
				pendingUpdate = true;
				pendingUpdate = false;
				exiting = true;
				cancelTimers();
				cancelRecUpdates();
				Bundle greetBundle = new Bundle();
				greetBundle.putString("folder",folder);
				greetBundle.putString("folder_id",folderId);
				greetBundle.putString("local_id",localId);
				greetBundle.putString("local_name",localName);
				Intent intent = new Intent();
				intent.setClass(context, LocalActivity.class);
				intent.putExtras(greetBundle);
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				startActivity(intent);
			}
			else
			{
				// With no track, or with "stop", this screen stays and the guard is released.
				AppSettings.artworkUrl="N";
				idle = true;
			}
		}
		catch (Exception ignored) {
			idle = true;
		}
	}

	/**
	 * Shows the multi-room device selection; the entry at index 0 selects all devices.
	 */
	private void showDeviceDialog()
	{
		// Stops any running scan first. It lists every device except the current server, with row
		// 0 as "all". A device starts checked only when its IP is in multiRoomIps and its status is
		// "OK" or "NONE".
		try
		{
			loadLayout.setVisibility(View.GONE);
			scanText.setVisibility(View.GONE);
			if (scanHandler != null) scanHandler.removeCallbacksAndMessages(null);
			Intent serviceIntent = new Intent();
			serviceIntent.setClass(this, ScanService.class);
			serviceIntent.putExtra("option", "stop");
			startService(serviceIntent);
			if (deviceDialog != null) deviceDialog.dismiss();
			View deviceView = context.getLayoutInflater().inflate(R.layout.multi_device, container);
			ImageView iClose = deviceView.findViewById(R.id.iv_close);
			iClose.setOnClickListener(this::onDeviceDialogClose);
			TextView textView = deviceView.findViewById(R.id.tv_curr_device);
			textView.setText(AppSettings.streamUrl);
			int length = AppSettings.foundDevices.length();
			if (length > 1)
			{
				// Sized for one "all" row plus every device other than the current one.
				int others = 0;
				for (int i = 0; i < length; i++)
				{
					if (!AppSettings.foundDevices.getJSONObject(i).optString("ip").equals(AppSettings.serverAddress))
					{
						others++;
					}
				}
				deviceNames = new String[others + 1];
				deviceIps = new String[others + 1];
				deviceChecked = new boolean[others + 1];
				deviceNames[0] = context.getResources().getString(R.string.all);
				deviceIps[0] = "";
				deviceChecked[0] = false;
				// k counts devices that start checked. With 3 found devices, one of them the
				// server, the arrays have 3 entries; if both others are in the group, k is 2 and
				// row 0 starts checked.
				int k = 0;
				int position = 1;
				for (int i=0;i<length;i++)
				{
					JSONObject jsonItem = AppSettings.foundDevices.getJSONObject(i);
					String ip = jsonItem.optString("ip");
					String name = jsonItem.optString("name");
					String status = jsonItem.optString("status");
					if (!ip.equals(AppSettings.serverAddress))
					{
						deviceIps[position] = ip;
						deviceNames[position] = name;
						boolean included = false;
						if (AppSettings.multiRoomIps.size() > 0)
						{
							for (int j = 0; j < AppSettings.multiRoomIps.size(); j++)
							{
								if (AppSettings.multiRoomIps.get(j).equals(ip) && (status.equals("OK") || status.equals("NONE")))
								{
									included = true;
									k++;
									break;
								}
							}
						}
						deviceChecked[position] = included;
						position++;
					}
				}
				if (k == deviceNames.length - 1)
				{
					deviceChecked[0] = true;
				}
				deviceDialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_MinWidth).setCustomTitle(deviceView)
						.setMultiChoiceItems(deviceNames, deviceChecked, this::onDeviceChecked)
						.setPositiveButton(R.string.ok, dialogClickListener)
						.setNegativeButton(R.string.device_rescan, this::onRescanClick).create();
				// The list view exists only after create() and is kept for onDeviceChecked.
				deviceList = deviceDialog.getListView();
				deviceDialog.setCancelable(false);
			}
			else
			{
				// With one device or none there is nothing to group, so the dialog shows the empty
				// message with only OK and rescan.
				deviceDialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_MinWidth).setCustomTitle(deviceView)
						.setMessage(R.string.empty).setPositiveButton(R.string.ok, dialogClickListener)
						.setNegativeButton(R.string.device_rescan, this::onEmptyRescanClick).create();
				deviceDialog.setCancelable(false);
			}
			deviceDialog.show();
		}
		catch(Exception ignored) {}
	}

	private void onDeviceDialogClose(View v)
	{
		// Closing releases the guard taken in onOptionsItemSelected and leaves the group
		// unchanged.
		idle = true;
		deviceDialog.dismiss();
	}

	private void onDeviceChecked(DialogInterface diaInterface, int which, boolean isChecked)
	{
		deviceChecked[which] = isChecked;
		// Row 0 checks or unchecks every row. Any other row recounts rows 1 onward and checks row
		// 0 only when all are checked. With rows all, A, B: checking A and B checks all, and
		// unchecking B clears it.
		if (which == 0)
		{
			if (isChecked)
			{
				for (int i = 0; i < deviceNames.length; i++)
				{
					deviceList.setItemChecked(i, true);
					deviceChecked[i] = true;
				}
			}
			else
			{
				for (int i = 0; i < deviceNames.length; i++)
				{
					deviceList.setItemChecked(i, false);
					deviceChecked[i] = false;
				}
			}
		}
		else
		{
			int k = 0;
			for (int i = 1; i < deviceNames.length; i++)
			{
				if (deviceChecked[i])
				{
					k++;
				}
			}
			if (k == deviceNames.length - 1)
			{
				deviceList.setItemChecked(0, true);
				deviceChecked[0] = true;
			}
			else
			{
				deviceList.setItemChecked(0, false);
				deviceChecked[0] = false;
			}
		}
	}

	private void onRescanClick(DialogInterface diaInterface, int which)
	{
		startScan();
	}

	private void onEmptyRescanClick(DialogInterface diaInterface, int which)
	{
		startScan();
	}

	private void startScan()
	{
		try
		{
			loadLayout.setVisibility(View.VISIBLE);
			scanText.setVisibility(View.VISIBLE);
			Intent serviceIntent = new Intent();
			serviceIntent.setClass(this, ScanService.class);
			serviceIntent.putExtra("option", "scan");
			if (Build.VERSION.SDK_INT >= 26)
			{
				startForegroundService(serviceIntent);
			}
			else
			{
				startService(serviceIntent);
			}
			// Checks once per second; on the sixth tick, about 6 s after the scan starts, the
			// devices are sorted and the dialog is rebuilt.
			scanCounter = 0;
			scanHandler = new Handler();
			scanHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					try
					{
						scanCounter++;
						if (scanCounter > 5)
						{
							sortDevices();
						}
						else
						{
							scanHandler.postDelayed(this, 1000);
						}
					}
					catch (Exception e) {}
				}
			}, 1000);
		}
		catch (Exception e) {}
	}

	private void sortDevices()
	{
		try
		{
			// Sorts foundDevices by name with String.compareTo, so the order is case-sensitive,
			// and writes the result back before showDeviceDialog rebuilds the list. An empty list
			// is left as it is.
			int length = AppSettings.foundDevices.length();
			JSONArray jsonArray = AppSettings.foundDevices;
			if (length > 0)
			{
				List<JSONObject> jsonValues = new ArrayList<>();
				for (int i = 0; i < length; i++)
				{
					jsonValues.add(jsonArray.getJSONObject(i));
				}
				Collections.sort(jsonValues, (jsonItem, jsonItem2) -> compareByName(jsonItem, jsonItem2));
				JSONArray sortedArray = new JSONArray();
				for (int i = 0; i < length; i++)
				{
					sortedArray.put(jsonValues.get(i));
				}
				AppSettings.foundDevices = sortedArray;
			}
			showDeviceDialog();
		}
		catch (Exception e) {}
	}

	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					// deviceChecked is null until a device list has been built, and then OK only
					// releases idle. With isDebugMode set, the services are stopped and the
					// selection is saved 1 s later; otherwise it is saved at once.
					if (deviceChecked!=null)
					{
						if (AppSettings.isDebugMode)
						{
							stopServices();
							Handler handler = new Handler();
							handler.postDelayed(() -> saveDevices(), 1000);
						}
						else
						{
							saveDevices();
						}
					}
					else
					{
						idle = true;
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					idle = true;
					break;
			}
		}

		private void saveDevices()
		{
			saveSelectedDevices();
		}
	};

	/**
	 * Row 0 ("all") is skipped. The checked IPs replace multiRoomIps, and a non-empty group replays
	 * the current track through command "current".
	 */
	private void saveSelectedDevices()
	{
		try
		{
			if (deviceChecked!=null && deviceChecked.length > 0)
			{
				// An empty selection leaves multiRoomIps empty and replays nothing.
				AppSettings.multiRoomIps = new ArrayList<>();
				for(int i=1;i<deviceChecked.length;i++)
				{
					if (deviceChecked[i])
					{
						AppSettings.multiRoomIps.add(deviceIps[i]);
					}
				}
				idle = true;
				if (AppSettings.multiRoomIps.size()>0)
				{
					command = "current";
					playCurrent();
				}
			}
		}
		catch (Exception ignored)
		{
			idle = true;
		}
	}

	private void startPolling()
	{
		try
		{
			AppSettings.isUpdating = true;
			// Removing the old callbacks first keeps one loop running. The first updateUi comes
			// after 500 ms, then one every second until cancelTimers.
			if (refreshHandler != null)
				refreshHandler.removeCallbacksAndMessages(null);
			refreshHandler = new Handler();
			refreshHandler.postDelayed(new Runnable() {
				public void run() {
					updateUi();
					refreshHandler.postDelayed(this, 1000);
				}
			}, 500);
		}
		catch (Exception ignored) {}
	}

	private void updateUi()
	{
		try
		{
			// Each tick releases idle, so a finished action frees the controls within a second of
			// polling resuming.
			idle=true;
			loadLayout.setVisibility(View.GONE);
			if (!AppSettings.lastResponse.equals(""))
			{
				statusText.setText(AppSettings.lastResponse);
			}
			else
			{
				statusText.setText(R.string.connecting);
			}
			if (!AppSettings.userName.equals("7") && !AppSettings.userName.equals("14"))
			{
				AppSettings.isUpdating = true;
				playButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.VISIBLE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
				statusText.setText(R.string.stop);
			}
			if (!localText.getText().equals(AppSettings.yearFilter) && !AppSettings.yearFilter.equals(""))
			{
				localText.setText(AppSettings.yearFilter);
				localText.setSingleLine(true);
				localText.setFocusable(true);
			}
			durationText.setText(AppSettings.clientIdText);
			timeText.setText(AppSettings.productIdText);
			if (!AppSettings.redirectUri.equals("") && !artistText.getText().equals(AppSettings.redirectUri))
			{
				artistText.setText(AppSettings.redirectUri);
			}
			if (!AppSettings.authCodeText.equals("") && !songText.getText().equals(AppSettings.authCodeText))
			{
				songText.setText(AppSettings.authCodeText);
			}
			if (!AppSettings.scopeText.equals("") && !albumText.getText().equals(AppSettings.scopeText))
			{
				albumText.setVisibility(View.VISIBLE);
				albumText.setText(AppSettings.scopeText);
			}
			if (!AppSettings.deviceSerial.equals("") && !songwriterText.getText().equals(AppSettings.deviceSerial))
			{
				songwriterText.setVisibility(View.VISIBLE);
				songwriterText.setText(AppSettings.deviceSerial);
			}
			if (!AppSettings.nextPlayName.equals("") && !nextText.getText().equals(AppSettings.nextPlayName))
			{
				nextText.setText(AppSettings.nextPlayName);
			}
			volumeBar.setProgress(AppSettings.shuffleMode);
			if (AppSettings.scanProgress == 1)
			{
				muteButton.setVisibility(View.VISIBLE);
				volumeButton.setVisibility(View.GONE);
			}
			else
			{
				muteButton.setVisibility(View.GONE);
				volumeButton.setVisibility(View.VISIBLE);
			}
			// The cover is rescaled and blurred from avatarBitmap on every tick.
			if (AppSettings.avatarBitmap!=null)
			{
				currentCover = Bitmap.createScaledBitmap(AppSettings.avatarBitmap, trackWidth, trackHeight,true);
				Bitmap blurred = BlurHelper.blurBitmap(context, currentCover);
				Drawable drawable = new BitmapDrawable(getResources(), blurred);
				blurLayout.setBackground(drawable);
				trackImage.setBackgroundResource(R.drawable.shadow);
			}
			else
			{
				blurLayout.setBackgroundResource(R.drawable.gradient);
				currentCover = defaultCover;
			}
			trackImage.setImageBitmap(currentCover);
			// When the album or artist in AppSettings no longer matches the last values, ignoring
			// case, the new values are normalized and a lyrics search starts.
			if ((!AppSettings.authCodeText.equals("") && !AppSettings.authCodeText.equalsIgnoreCase(albumCleaned)) || (!AppSettings.redirectUri.equals("") && !AppSettings.redirectUri.equalsIgnoreCase(artistCleaned))) {
				artist = AppSettings.redirectUri;
				album = AppSettings.authCodeText;
				artistCleaned = AppSettings.redirectUri;
				albumCleaned = AppSettings.authCodeText;
				normalizeTrackInfo();
			}
			if (geniusUrl!=null)
			{
				geniusText.setVisibility(View.VISIBLE);
			}
			else
			{
				geniusText.setVisibility(View.INVISIBLE);
			}
		}
		catch (Exception ignored) {}

	}

	private static int compareByName(JSONObject first, JSONObject second)
	{
		String firstName = "";
		String secondName = "";
		// If a name is missing, any name not yet read stays an empty string, which sorts first.
		try
		{
			firstName = (first).getString("name");
			secondName = (second).getString("name");
		}
		catch (JSONException e) {}
		return firstName.compareTo(secondName);
	}

	private void startMusicThread() {
		// Each call starts a new GetMusic thread; musicTask runs on it, and forwardMessage handles
		// its single result there.
		HandlerThread thread = new HandlerThread("GetMusic");
		thread.start();
		musicHandler = new Handler(thread.getLooper(), msg -> forwardMessage(msg));
		musicHandler.post(musicTask);
	}

	private boolean forwardMessage(Message msg) {
		try {
			Bundle b = msg.getData();
			// Copies the result to messageHandler so onPlaybackResult runs on the main thread,
			// then quits this worker's looper. what is -1, but onPlaybackResult reads only the
			// data.
			Message uiMessage = musicHandler.obtainMessage();
			uiMessage.what = -1;
			uiMessage.setData(b);
			messageHandler.sendMessage(uiMessage);
		} catch (Exception e) {
		}
		Looper.myLooper().quitSafely();
		return true; // Return true to indicate the message has been handled
	}

}
