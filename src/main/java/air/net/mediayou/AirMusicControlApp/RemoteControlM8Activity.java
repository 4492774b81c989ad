/*
 * Turns each remote-control button press into a numeric key code and sends it over HTTP to
 * AppSettings.serverAddress, and reconnects to the device when back is pressed. Every handler goes
 * through sendKey, which lets one key through at a time via the static sendReady flag and waits on
 * AppSettings.isSessionReady before and after each request. Back runs connectWithKey with the
 * stored PIN. It polls AppSettings.pinState on pollHandler, then posts to resultHandler, whose
 * handleConnectResult opens the next screen, asks for a PIN or retries. The leaving flag, set
 * before navigating away, decides in onStop whether onDestroy tells AppService to quit.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import app2.AppSettings;

public class RemoteControlM8Activity extends Activity{

	private Activity currentActivity;
	private LinearLayout loadingLayout;

	/**
	 * Static, so every instance of this screen shares them. pollHandler is replaced on each send
	 * and each connect. resultHandler is built in onCreate on the main thread, so
	 * handleConnectResult may show dialogs and start activities.
	 */
	private static Handler resultHandler, pollHandler;

	/**
	 * sendReady lets sendKey accept one key at a time. pendingReconnect lets one back-key
	 * reconnect start and is set true in onCreate and again after a non-quit key finishes. onStop
	 * copies the inverse of leaving into AppSettings.isAutoPlay.
	 */
	private static boolean sendReady, pendingReconnect, leaving;
	/**
	 * Counts polls made after the session became ready in the current connect attempt; values
	 * above 10 make handleConnectResult retry.
	 */
	private static int retryCount;
	

	// Button mapping: button view id -> key code
	private void bindButtons() {
		// Back
		((ImageView) findViewById(R.id.iv_back)).setOnClickListener(v -> onBackClick(v));
		// SB
		ImageButton btnSb = (ImageButton) findViewById(R.id.btn_rc_sb);
		btnSb.setOnClickListener(v -> onSbClick(v));
		btnSb.setOnLongClickListener(v -> onSbLongClick(v));
		// Prev/Next/OK
		ImageButton btnPrev = (ImageButton) findViewById(R.id.btn_rc_prev);
		btnPrev.setOnClickListener(v -> onPrevClick(v));
		btnPrev.setOnLongClickListener(v -> onPrevLongClick(v));
		ImageButton btnNext = (ImageButton) findViewById(R.id.btn_rc_next);
		btnNext.setOnClickListener(v -> onNextClick(v));
		btnNext.setOnLongClickListener(v -> onNextLongClick(v));
		ImageButton btnOk = (ImageButton) findViewById(R.id.btn_rc_ok);
		btnOk.setOnClickListener(v -> onOkClick(v));
		btnOk.setOnLongClickListener(v -> onOkLongClick(v));
		// Mute/Vol
		ImageButton btnMute = (ImageButton) findViewById(R.id.btn_rc_mute);
		btnMute.setOnClickListener(v -> onMuteClick(v));
		btnMute.setOnLongClickListener(v -> onMuteLongClick(v));
		ImageButton btnVolUp = (ImageButton) findViewById(R.id.btn_rc_vol_up);
		btnVolUp.setOnClickListener(v -> onVolUpClick(v));
		btnVolUp.setOnLongClickListener(v -> onVolUpLongClick(v));
		ImageButton btnVolDown = (ImageButton) findViewById(R.id.btn_rc_vol_down);
		btnVolDown.setOnClickListener(v -> onVolDownClick(v));
		btnVolDown.setOnLongClickListener(v -> onVolDownLongClick(v));
		// Home/Preset
		ImageButton btnHome = (ImageButton) findViewById(R.id.btn_rc_home);
		btnHome.setOnClickListener(v -> onHomeClick(v));
		btnHome.setOnLongClickListener(v -> onHomeLongClick(v));
		ImageButton btnPreset = (ImageButton) findViewById(R.id.btn_rc_preset);
		btnPreset.setOnClickListener(v -> onPresetClick(v));
		btnPreset.setOnLongClickListener(v -> onPresetLongClick(v));
		// Sleep/Alarm
		ImageButton btnSleep = (ImageButton) findViewById(R.id.btn_rc_sleep);
		btnSleep.setOnClickListener(v -> onSleepClick(v));
		btnSleep.setOnLongClickListener(v -> onSleepLongClick(v));
		ImageButton btnAlarm = (ImageButton) findViewById(R.id.btn_rc_alarm);
		btnAlarm.setOnClickListener(v -> onAlarmClick(v));
		btnAlarm.setOnLongClickListener(v -> onAlarmLongClick(v));
		// Dimmer
		ImageButton btnDimmer = (ImageButton) findViewById(R.id.btn_rc_dimmer);
		btnDimmer.setOnClickListener(v -> onDimmerClick(v));
		btnDimmer.setOnLongClickListener(v -> onDimmerLongClick(v));
		// Info/Scan
		ImageButton btnInfo = (ImageButton) findViewById(R.id.btn_rc_info);
		btnInfo.setOnClickListener(v -> onInfoClick(v));
		ImageButton btnScan = (ImageButton) findViewById(R.id.btn_rc_scan);
		btnScan.setOnClickListener(v -> onScanClick(v));
		btnScan.setOnLongClickListener(v -> onScanLongClick(v));
		// Info and Scan are only shown when the extra keys mode is 1
		int extraKeysVisibility;
		// Any other value of AppSettings.totalPages, including 0, hides both keys.
		if (AppSettings.totalPages == 1) {
			extraKeysVisibility = View.VISIBLE;
		} else {
			extraKeysVisibility = View.GONE;
		}
		btnInfo.setVisibility(extraKeysVisibility);
		btnScan.setVisibility(extraKeysVisibility);
		// Mode
		TextView tvMode = (TextView) findViewById(R.id.text_mode);
		tvMode.setOnClickListener(v -> onModeClick(v));
		tvMode.setOnLongClickListener(v -> onModeLongClick(v));
		// RC1~RC5
		TextView tv_rc1 = (TextView) findViewById(R.id.tv_rc1);
		tv_rc1.setOnClickListener(v -> onRc1Click(v));
		tv_rc1.setOnLongClickListener(v -> onRc1LongClick(v));
		TextView tv_rc2 = (TextView) findViewById(R.id.tv_rc2);
		tv_rc2.setOnClickListener(v -> onRc2Click(v));
		tv_rc2.setOnLongClickListener(v -> onRc2LongClick(v));
		TextView tv_rc3 = (TextView) findViewById(R.id.tv_rc3);
		tv_rc3.setOnClickListener(v -> onRc3Click(v));
		tv_rc3.setOnLongClickListener(v -> onRc3LongClick(v));
		TextView tv_rc4 = (TextView) findViewById(R.id.tv_rc4);
		tv_rc4.setOnClickListener(v -> onRc4Click(v));
		tv_rc4.setOnLongClickListener(v -> onRc4LongClick(v));
		TextView tv_rc5 = (TextView) findViewById(R.id.tv_rc5);
		tv_rc5.setOnClickListener(v -> onRc5Click(v));
		tv_rc5.setOnLongClickListener(v -> onRc5LongClick(v));
		// Taken from whichever layout was set last, so after a rotation connectWithKey and
		// reconnect show and hide the overlay in the current view tree.
		loadingLayout = (LinearLayout) findViewById(R.id.ll_load);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// setContentView replaces every view and drops the listeners set on the old ones, so
		// bindButtons must run after it.
		int orientation = newConfig.orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.remote_m8_landscape);
		} else {
			setContentView(R.layout.remote_m8);
		}
		// Re-bind buttons after orientation change
		bindButtons();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AllApplication.getInstance().addActivity(this);

		// When the local address cannot be resolved, leaving is set so onStop clears isAutoPlay,
		// the app is restarted, and onCreate returns before any layout or listener is set up.
		if(!new NetworkAddressResolver().resolveLocalAddress(this)) {
			leaving = true;
			AllApplication.getInstance().restartApp(this);
			return;
		}

		currentActivity = this;
		// Both gates start open, so the first key press and the first back press are each
		// accepted.
		sendReady = true; pendingReconnect = true; leaving = false;

		// Set initial layout based on orientation
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Height and width are compared through these two settings. For a 1080 by 2340 portrait
		// screen, 2340 is not less than 1080, so remote_m8 is used; a screen wider than it is tall
		// gets the landscape layout.
		AppSettings.currentIndex = dm.heightPixels;
		AppSettings.progressSeconds = dm.widthPixels;
		if (AppSettings.currentIndex < AppSettings.progressSeconds) {
			setContentView(R.layout.remote_m8_landscape);
		} else {
			setContentView(R.layout.remote_m8);
		}

		// Start AppService with this activity's name
		String currentActivityName = AppSettings.appPackage + ".RemoteControlM8Activity";
		// AppService gets this class name under the act extra; onDestroy later sends it quit under
		// path.
		Intent serviceIntent = new Intent();
		serviceIntent.setClass(this, AppService.class);
		serviceIntent.putExtra("act", currentActivityName);
		startService(serviceIntent);
		new ServerShutdownTask(this);

		bindButtons();

		resultHandler = new Handler((Message message) -> handleConnectResult(message));
	}

	private void onBackClick(View v) {
		handleBackKey();
	}

	/**
	 * Each click handler sends one fixed code through sendKey. For twelve keys the long press
	 * sends the click code plus 50, as 4 and 54; Mode, Scan and RC1 to RC5 pair their codes
	 * differently.
	 */
	private void onSbClick(View v) {
		sendKey("7");
	}
	
	/**
	 * Returning false leaves the long press unconsumed, so Android may also deliver a click on
	 * release. sendKey drops that second key while sendReady is still false from the first.
	 */
	private boolean onSbLongClick(View v) {
		sendKey("57");
		return false;
	}
	
	private void onPrevClick(View v) {
		sendKey("4");
	}
	
	private boolean onPrevLongClick(View v) {
		sendKey("54");
		return false;
	}
	
	private void onNextClick(View v) {
		sendKey("5");
	}
	
	private boolean onNextLongClick(View v) {
		sendKey("55");
		return false;
	}
	
	private void onOkClick(View v) {
		sendKey("6");
	}
	
	private boolean onOkLongClick(View v) {
		sendKey("56");
		return false;
	}
	
	private void onMuteClick(View v) {
		sendKey("8");
	}
	
	private boolean onMuteLongClick(View v) {
		sendKey("58");
		return false;
	}
	
	private void onVolUpClick(View v) {
		sendKey("9");
	}
	
	private boolean onVolUpLongClick(View v) {
		sendKey("59");
		return false;
	}
	
	private void onVolDownClick(View v) {
		sendKey("10");
	}
	
	private boolean onVolDownLongClick(View v) {
		sendKey("60");
		return false;
	}
	
	private void onHomeClick(View v) {
		sendKey("1");
	}
	
	private boolean onHomeLongClick(View v) {
		sendKey("51");
		return false;
	}
	
	private void onPresetClick(View v) {
		sendKey("15");
	}
	
	private boolean onPresetLongClick(View v) {
		sendKey("65");
		return false;
	}
	
	private void onSleepClick(View v) {
		sendKey("12");
	}
	
	private boolean onSleepLongClick(View v) {
		sendKey("62");
		return false;
	}
	
	private void onAlarmClick(View v) {
		sendKey("11");
	}
	
	private boolean onAlarmLongClick(View v) {
		sendKey("61");
		return false;
	}
	
	private void onModeClick(View v) {
		sendKey("28");
	}
	
	private boolean onModeLongClick(View v) {
		sendKey("124");
		return false;
	}
	
	private void onDimmerClick(View v) {
		sendKey("14");
	}
	
	private boolean onDimmerLongClick(View v) {
		sendKey("64");
		return false;
	}
	
	/**
	 * Info, unlike Scan, has no long-press code.
	 */
	private void onInfoClick(View v) {
		sendKey("101");
	}
	
	private void onScanClick(View v) {
		sendKey("102");
	}
	
	private boolean onScanLongClick(View v) {
		sendKey("178");
		return false;
	}
	
	/**
	 * RC1 to RC5 send 115 to 119 on a click and 10 more, 125 to 129, on a long press.
	 */
	private void onRc1Click(View v) {
		sendKey("115");
	}
	
	private boolean onRc1LongClick(View v) {
		sendKey("125");
		return false;
	}
	
	private void onRc2Click(View v) {
		sendKey("116");
	}
	
	private boolean onRc2LongClick(View v) {
		sendKey("126");
		return false;
	}
	
	private void onRc3Click(View v) {
		sendKey("117");
	}
	
	private boolean onRc3LongClick(View v) {
		sendKey("127");
		return false;
	}
	
	private void onRc4Click(View v) {
		sendKey("118");
	}
	
	private boolean onRc4LongClick(View v) {
		sendKey("128");
		return false;
	}
	
	private void onRc5Click(View v) {
		sendKey("119");
	}
	
	private boolean onRc5LongClick(View v) {
		sendKey("129");
		return false;
	}

	/**
	 * Builds the PIN prompt from the pin layout, replacing the asterisk in the title and error
	 * strings with PIN. Any exception while building it is swallowed, so no dialog appears.
	 */
	private void showPinDialog() {
		try {
			// Use Android resource for PIN dialog title
			String title = getResources().getString(R.string.pls_enter_column).replace("*","PIN");
			View dialogView = View.inflate(RemoteControlM8Activity.this, R.layout.pin, null);
			((TextView)dialogView.findViewById(R.id.tv_title)).setText(title);
			ImageView cancelImageView = (ImageView) dialogView.findViewById(R.id.iv_close);
			TextView tv_msg = (TextView) dialogView.findViewById(R.id.tv_msg);
			String txt_00057 = getResources().getString(R.string.wrong_x).replace("*","PIN");
			tv_msg.setText(txt_00057);
			// The wrong-PIN line shows only when AppSettings.pinAttempts is exactly 2.
			if (AppSettings.pinAttempts == 2) {
				tv_msg.setVisibility(View.VISIBLE);
			} else {
				tv_msg.setVisibility(View.GONE);
			}
			EditText etPin      = (EditText) dialogView.findViewById(R.id.edit_pin);
			TextView tvReset    = (TextView)  dialogView.findViewById(R.id.tv_reset);
			TextView tvOk       = (TextView)  dialogView.findViewById(R.id.tv_ok);
			Dialog dialog = new Dialog(RemoteControlM8Activity.this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
			final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			cancelImageView.setOnClickListener((View view) -> closePinDialog(imm,etPin,dialog,view));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(dialogView);
			tvOk.setOnClickListener((View view) -> onPinConfirm(etPin,txt_00057,imm,dialog,view));
			tvReset.setOnClickListener((View view) -> clearPinField(etPin,view));
			// Not cancelable, so back and outside taps do nothing. The dialog closes only through
			// the close icon, which reconnects with the stored PIN, or through OK with a non-empty
			// entry.
			dialog.setCancelable(false);
			dialog.show();
			etPin.setSelected(true);
		} catch (Exception e) {}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, so the back key never finishes this activity; other keys return
		// false and get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBackKey();
			return true;
		}
		return false;
	}

	private void handleBackKey() {
		// After one reconnect starts, further back presses are ignored until a later non-quit key
		// reopens the gate.
		if (pendingReconnect) {
			pendingReconnect = false;
			connectWithKey(AppSettings.pinCode);
		}
	}

	private void connectWithKey(final String key) {
		try {
			// Shows the overlay, starts InitLoader with the key, then polls every 500 ms. Polls
			// made before AppSettings.isSessionReady turns true are not counted.
			loadingLayout.setVisibility(View.VISIBLE);
			new InitLoader(key);
			retryCount = 0;
			pollHandler = new Handler();
			pollHandler.postDelayed(new Runnable() {
				public void run() {
					if (AppSettings.isSessionReady) {
						retryCount++;
						try {
							if (AppSettings.pinState.equals("I") && retryCount <= 10) {
								pollHandler.postDelayed(this, 500);
							} else {
								// Only an accepted key (state Y) replaces AppSettings.pinCode and
								// is stored under AppSettings.pinPreferenceKey; apply writes in
								// the background.
								if (AppSettings.pinState.equals("Y")) {
									AppSettings.pinCode = key;
									// Update preferences
									SharedPreferences mPrefs = getSharedPreferences("PIN",MODE_PRIVATE);
									SharedPreferences.Editor mEditor = mPrefs.edit();
									mEditor.putString(AppSettings.pinPreferenceKey, key);
									mEditor.apply();
								}
								// The message carries no data; handleConnectResult reads the
								// outcome from AppSettings.pinState and retryCount.
								resultHandler.sendMessage(new Message());
							}
						} catch (Exception e) {
							// A failure while reading the state, such as a null pinState, becomes
							// state E, so handleConnectResult retries.
							AppSettings.pinState = "E";
							resultHandler.sendMessage(new Message());
						}
					} else {
						pollHandler.postDelayed(this, 500);
					}
				}
				}, 500);
		} catch (Exception e) {
			// If setup throws, reconnect runs instead, and it restarts the app if it throws as
			// well.
			reconnect();
		}
	}

	private boolean handleConnectResult(Message msg) {
		// Y leaves the screen, P asks for a PIN, and E or more than 10 ready polls starts another
		// attempt. Any other state with retryCount at most 10 leaves the screen as it is.
		// Returning true marks the message handled.
		if (AppSettings.pinState.equals("Y")) {
			openNextScreen();
		} else if (AppSettings.pinState.equals("P")) {
			showPinDialog();
		} else if (AppSettings.pinState.equals("E") || retryCount > 10) {
			reconnect();
		}
		return true;
	}

	private void openNextScreen() {
		// leaving is set first so onStop clears isAutoPlay and onDestroy sends no quit;
		// AppSettings.isLoggedIn picks WifiActivity or MainActivity.
		leaving = true;
		Intent intent = new Intent();
		if (AppSettings.isLoggedIn) {
			intent.setClass(currentActivity, WifiActivity.class);
		} else {
			intent.setClass(currentActivity, MainActivity.class);
		}
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private void reconnect() {
		try {
			// The overlay is hidden, then connectWithKey shows it again for a fresh attempt with
			// the stored PIN, so each E result or timeout starts another round. If any step
			// throws, the whole app is restarted.
			loadingLayout.setVisibility(View.GONE);
			connectWithKey(AppSettings.pinCode);
			// Use Android resource for notice_recon
			Toast.makeText(currentActivity, R.string.notice_recon, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			AllApplication.getInstance().restartApp(currentActivity);
		}
	}

	private void closePinDialog(InputMethodManager imm,EditText et_pin,Dialog dialog,View view) {
		try {
			if (imm != null) {
				imm.hideSoftInputFromWindow(et_pin.getWindowToken(), 0);
			}
		} catch (Exception e){}
		finally {
			// In finally, so a failure while hiding the keyboard still reconnects and closes the
			// dialog.
			reconnect();
			dialog.dismiss();
		}
	}

	private void onPinConfirm(EditText et, String txt_00057, InputMethodManager imm, Dialog dialog, View view) {
		try {
			String key = et.getText().toString().trim();
			// A blank or whitespace-only entry shows the wrong-PIN text as a toast and leaves the
			// dialog open. A typed key is tried, but it is saved only if the state becomes Y.
			if (key.equals("")) {
				Toast.makeText(getApplicationContext(),txt_00057,Toast.LENGTH_SHORT).show();
			} else {
				if (imm != null) {
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				}
				dialog.dismiss();
				connectWithKey(key);
			}
		} catch (Exception e){
			dialog.dismiss();
		}
	}

	private static void clearPinField(EditText et,View view) {
		// Passing null to setText shows empty text.
		et.setText(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// onStop runs before onDestroy, so only a close with leaving still false reaches this
			// quit request; failures here are ignored.
			if (AppSettings.isAutoPlay) {
				Intent intentService = new Intent();
				intentService.putExtra("path", "quit");
				intentService.setClass(currentActivity, AppService.class);
				startService(intentService);
			}
		} catch (Exception e) {}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Example: openNextScreen sets leaving, so this stores false; pressing Home with leaving
		// still false stores true.
		AppSettings.isAutoPlay = !leaving;
	}

	/**
	 * Send a key code to the device over HTTP; only one key is sent at a time.
	 * Waits 100ms, then polls every 500ms until the session is ready.
	 */
	public void sendKey(String key) {
		try {
			// Further presses are dropped while a key is in flight. The gate reopens once the
			// session is ready again after the request, or on an exception.
			if (sendReady) {
				sendReady = false;
				String msg = "";
				// Keys 7 and 57 get the quit notice, and for them the gate never reopens, because
				// the second poll hands off to AppExitHelper.
				if (key.equals("7") || key.equals("57")) {
					msg = getResources().getString(R.string.quit);
				}
				if (msg.length() > 0) {
					Toast.makeText(currentActivity, msg, Toast.LENGTH_SHORT).show();
				}
				pollHandler = new Handler();
				pollHandler.postDelayed(new Runnable() {
					public void run() {
						if (AppSettings.isSessionReady) {
							// Example: key 9 goes to AppSettings.serverAddress with the path
							// /Sendkey?key=9. The second poll then checks isSessionReady again 500
							// ms later.
							String url = "http://" + AppSettings.serverAddress + "/Sendkey?key=" + key;
							new HttpRequest(url, 0);

							pollHandler = new Handler();
							pollHandler.postDelayed(new Runnable() {
								public void run() {
									if (AppSettings.isSessionReady) {
										// Quit keys stop here without reopening sendReady or
										// pendingReconnect.
										if (key.equals("7") || key.equals("57")) {
											new AppExitHelper(currentActivity);
										} else {
											sendReady = true;
											pendingReconnect = true;
										}
									} else {
										pollHandler.postDelayed(this, 500);
									}
								}
							}, 500);
						} else {
							pollHandler.postDelayed(this, 500);
						}
					}
				}, 100);
			}
		} catch (Exception e) {
			// Any exception reopens the gate so the next press is not blocked.
			sendReady = true;
		}
	}
}
