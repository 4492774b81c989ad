/*
 * Shows a Spotify Connect screen that opens the Spotify app when it is installed, or its store
 * listing otherwise, and reconnects to the device when back is pressed. onCreate checks the local
 * address, starts AppService with this screen's name and the spotify path, and labels the open
 * button by whether com.spotify.music is installed. Back runs connectWithKey with the stored PIN.
 * Its poll loop acts on AppSettings.pinState directly: it saves an accepted PIN and goes to
 * MainActivity, shows a PIN dialog, or restarts the app through onConnectFailed. leaving decides
 * in onStop whether onDestroy tells AppService to quit.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import app2.AppSettings;

public class SpotifyFlowActivity extends Activity {

	/**
	 * Static and shared by every instance; the poll loop reposts itself through it.
	 */
	private static Handler pollHandler;
	private Activity currentActivity;
	private LinearLayout loadingLayout;
	
	/**
	 * sendReady lets one back-press reconnect start and is reopened only by onCreate,
	 * openMainActivity or an exception in onBackPressed. leaving feeds AppSettings.isAutoPlay in
	 * onStop.
	 */
	private static boolean sendReady, leaving;
	/**
	 * Kept per instance, counting polls made after the session became ready.
	 */
	private int retryCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spotify_connect);
		AllApplication.getInstance().addActivity(this);
		// Without a local address the screen goes straight to MainActivity, and none of its views
		// are wired.
		if(!new NetworkAddressResolver().resolveLocalAddress(this)) {
			openMainActivity();
		} else {
			try {
				currentActivity = this;
				sendReady = true;
				leaving = false;

				// Check if Spotify is installed
				PackageManager pm = getPackageManager();
				boolean spotifyInstalled;
				try {
					// getPackageInfo throws NameNotFoundException when the package is absent,
					// which selects the get label.
					pm.getPackageInfo("com.spotify.music", 0);
					spotifyInstalled = true;
				} catch (PackageManager.NameNotFoundException e) {
					spotifyInstalled = false;
				}

				TextView tvBack     = (TextView) findViewById(R.id.tv_spotify_back);
				TextView tvMore     = (TextView) findViewById(R.id.tv_more);
				TextView tvOpen     = (TextView) findViewById(R.id.tv_open);

				// Set button label based on installation state
				if (spotifyInstalled) {
					tvOpen.setText(R.string.sp_open);
				} else {
					tvOpen.setText(R.string.sp_get);
				}

				tvBack.setOnClickListener((View v) -> onBackClick(v));
				tvMore.setOnClickListener((View v) -> onMoreClick(v));
				tvOpen.setOnClickListener((View v) -> onOpenSpotifyClick(v));
				loadingLayout = (LinearLayout) findViewById(R.id.ll_load);
				// Start AppService with this activity's name
				String currentActivityName = AppSettings.appPackage + ".SpotifyFlowActivity";
				Intent serviceIntent = new Intent();
				serviceIntent.setClass(this, AppService.class);
				serviceIntent.putExtra("act", currentActivityName);
				serviceIntent.putExtra("path", getString(R.string.spotify));
				startService(serviceIntent);

			} catch (Exception e) {}
		}
	}
	
	private void openMainActivity() {
		// leaving is set so onStop clears isAutoPlay and onDestroy sends no quit; the static
		// sendReady is reopened for any later instance.
		leaving = true; sendReady = true;
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
	
	/**
	 * Builds the same prompt as the remote screen, but closing it here gives up and restarts the
	 * app instead of retrying.
	 */
	private void showPinDialog() {
		try {
			String title = getResources().getString(R.string.pls_enter_column).replace("*","PIN");
			View dialogView = View.inflate(SpotifyFlowActivity.this, R.layout.pin, null);
			((TextView)dialogView.findViewById(R.id.tv_title)).setText(title);
			ImageView cancelImageView = (ImageView) dialogView.findViewById(R.id.iv_close);
			TextView tv_msg = (TextView) dialogView.findViewById(R.id.tv_msg);
			String txt_00057 = getResources().getString(R.string.wrong_x).replace("*","PIN");
			tv_msg.setText(txt_00057);
			if (AppSettings.pinAttempts == 2) {
				tv_msg.setVisibility(View.VISIBLE);
			} else {
				tv_msg.setVisibility(View.GONE);
			}
			EditText etPin      = (EditText) dialogView.findViewById(R.id.edit_pin);
			TextView tvReset    = (TextView)  dialogView.findViewById(R.id.tv_reset);
			TextView tvOk       = (TextView)  dialogView.findViewById(R.id.tv_ok);
			Dialog dialog = new Dialog(SpotifyFlowActivity.this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
			final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			cancelImageView.setOnClickListener((View view) -> closePinDialog(imm,etPin,dialog,view));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(dialogView);
			tvOk.setOnClickListener((View view) -> onPinConfirm(etPin,txt_00057,imm,dialog,view));
			tvReset.setOnClickListener((View view) -> clearPinField(etPin,view));
			dialog.setCancelable(false);
			dialog.show();
			etPin.setSelected(true);
		} catch (Exception e) {}
	}

	private void connectWithKey(final String key) {
		try {
			loadingLayout.setVisibility(View.VISIBLE);
			new InitLoader(key);
			retryCount = 0;
			pollHandler = new Handler();
			pollHandler.postDelayed(new Runnable() {
				public void run() {
					if (AppSettings.isSessionReady) {
						retryCount++;
						try {
							if (AppSettings.pinState.equals("Y")) {
								AppSettings.pinCode = key;
								SharedPreferences.Editor editor =
									getSharedPreferences("PIN", MODE_PRIVATE).edit();
								editor.putString(AppSettings.pinPreferenceKey, key);
								editor.apply();
								openMainActivity();
							} else if (AppSettings.pinState.equals("P")) {
								showPinDialog();
							} else if (AppSettings.pinState.equals("E") || retryCount > 10) {
								onConnectFailed();
							} else {
								pollHandler.postDelayed(this, 200);
							}
						} catch (Exception e) {
							// Any exception in these checks, such as a null pinState, counts as
							// failure.
							onConnectFailed();
						}
					} else {
						pollHandler.postDelayed(this, 500);
					}
				}
			}, 500);
		} catch (Exception e) {
			onConnectFailed();
		}
	}

	private void onConnectFailed() {
		try {
			// leaving is set before the restart so onStop clears isAutoPlay.
			leaving = true;
			Toast.makeText(this, R.string.notice_recon, Toast.LENGTH_LONG).show();
			AllApplication.getInstance().restartApp(currentActivity);
		} catch (Exception e) {}
	}
	
	private void closePinDialog(InputMethodManager imm,EditText et_pin,Dialog dialog,View view) {
		try {
			if (imm != null) {
				imm.hideSoftInputFromWindow(et_pin.getWindowToken(), 0);
			}
		} catch (Exception e){}
		finally {
			// In finally, so the app restarts even if hiding the keyboard throws.
			onConnectFailed();
			dialog.dismiss();	
		}
	}
	
	private void onPinConfirm(EditText et, String txt_00057, InputMethodManager imm, Dialog dialog, View view) {
		try {
			String key = et.getText().toString().trim();
			// A blank entry shows the wrong-PIN text and keeps the dialog open; a typed key is
			// saved only on state Y.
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
		et.setText(null);
	}
	
	private void onBackClick(View view) {
		onBackPressed();
	}
	
	private void onMoreClick(View view) {
		// Clearing leaving means that when this screen stops behind the browser, onStop sets
		// isAutoPlay to true.
		leaving = false;
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.spotify.com/connect/")));
	}

	/** Open Spotify if installed; otherwise open Google Play Store to install it. */
	private void onOpenSpotifyClick(View view) {
		try {
			if (AppSettings.artworkUrl.equals("Y")) {
				new StopRequestScheduler();
			}
			// Try to launch Spotify app
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// The explicit component throws when Spotify is missing, which leads to the store
			// link; if that launch throws too, nothing happens.
			intent.setComponent(new ComponentName("com.spotify.music", "com.spotify.music.MainActivity"));
			startActivity(intent);
		} catch (Exception e) {
			// Spotify not installed - open Google Play Store
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.spotify.music")));
			} catch (Exception e2) {
				// No action
			}
		} finally {
			// Runs whichever launch succeeded: leaving is cleared so onStop sets isAutoPlay, and
			// ServerShutdownTask gets getParent().
			leaving = false;
			new ServerShutdownTask(getParent());
		}
	}
	
	@Override
	public void onBackPressed() {
		try {
			// super is not called, so back never closes this screen directly. It starts one
			// reconnect and leaves the gate closed afterwards.
			if (sendReady) {
				sendReady = false;
				loadingLayout.setVisibility(View.VISIBLE);
				connectWithKey(AppSettings.pinCode);
			}
		} catch (Exception e) {
			// On failure the gate reopens and the overlay is hidden so back can be tried again.
			sendReady = true;
			loadingLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only when onStop left isAutoPlay true, meaning leaving was false, is AppService told to
		// quit.
		if (AppSettings.isAutoPlay) {
			Intent intentService = new Intent();
			intentService.putExtra("path", "quit");
			intentService.setClass(this, AppService.class);
			startService(intentService);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AppSettings.isAutoPlay = !leaving;
	}
}
