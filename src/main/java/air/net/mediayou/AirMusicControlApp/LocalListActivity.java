/*
 * Runs one screen that shows a local-music fragment above a player bar and drives a networked
 * device over HTTP. Each device command waits for AppSettings.isSessionReady, sends an
 * HttpRequest, then waits again before reading AppSettings.serverResponse, using Handler callbacks
 * that repost themselves. The static idle flag lets only one command run at a time: touch handlers
 * clear it, and the end of each chain sets it again. Status polling redraws the bar every second
 * until cancelTimers clears all handlers, and the exiting flag decides in onStop whether onDestroy
 * tells AppService to quit.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app2.AppSettings;

public class LocalListActivity extends AppCompatActivity {

	//관리자 변수
	private static FragmentManager fragmentManager;

	Activity activity;
    /**
     * Shared by every command chain: each chain replaces it with a new Handler, so cancelTimers
     * only reaches the most recent one. StopPlaybackTask and ReturnHomeTask also post on it.
     */
    Handler handler;

	LinearLayout loadingLayout;
	LinearLayout playerLayout;
	private ImageButton pauseButton;
	private ImageButton muteButton;
	private ImageButton volumeButton;
	private ImageButton backPlayButton;
	private SeekBar volumeSeekBar;
	private FloatingActionButton recordButton;
	private TextView titleView;
	private ImageButton stopButton;
	private ImageButton playButton;
	/**
	 * Counts blink ticks while recordStatus is 1: odd counts show the disabled image and even
	 * counts the normal one. startRecordBlink resets it to 0.
	 */
	private static int blinkCount;
	private Handler statusHandler;
	private Handler recordBlinkHandler;
	/**
	 * True when no device command is pending. It is package-visible so ReturnHomeTask can set it.
	 * A press is ignored unless this is true, and the press clears it at once, so a second tap
	 * before the chain ends does nothing.
	 */
	static boolean idle;
	/**
	 * Read in onStop as isAutoPlay = !exiting. Paths that leave on purpose (quit, navigation,
	 * restart) set it true, so onDestroy then skips sending "quit" to AppService.
	 */
	private static boolean exiting;
	/**
	 * Built with the literal host marker "DDD". sendVolumeCommand swaps in
	 * AppSettings.serverAddress at send time, so the seek bar can rewrite this freely until the
	 * request goes out.
	 */
	private static String volumeUrl;

	//다이얼로그 취소
	private static void dismissDialog(Dialog dialog, View v) {
		dialog.dismiss();
	}

	//종료 버튼 클릭
	private void confirmQuit(Dialog dialog, View v) {
		dialog.dismiss();
		// The overlay stays up while AppExitHelper runs. Setting exiting makes onStop store
		// isAutoPlay false, so onDestroy does not send the quit intent as well.
		loadingLayout.setVisibility(View.VISIBLE);
		AppSettings.firmwareVersion=0;
		exiting=true;
		new AppExitHelper(activity);
	}

	//재생화면 클릭
	private void onPlayerLayoutClick(View v) {
		// Clearing idle before leaving blocks a second tap from opening LocalActivity twice, and
		// cancelTimers drops any queued polling callbacks aimed at this finishing activity.
		if (idle) {
			idle=false;
			cancelTimers();
			// These arguments land in the extras folder, folder_id, local_id, local_name and
			// background of the new LocalActivity.
			openLocalActivity(AppSettings.statusMessage, "All", AppSettings.albumArtPath, AppSettings.yearFilter, "Y");
		}
	}

	//뒤로 가기 버튼
	private void onBackPlayClick(View v) {
		if (idle) {
			idle=false;
			cancelTimers();
			openLocalActivity(AppSettings.statusMessage, "All", AppSettings.albumArtPath, AppSettings.yearFilter, "Y");
		}
	}

	//정지 버튼 터치
	private boolean onStopTouch(View v, MotionEvent event) {
		// ACTION_DOWN only pauses status refresh. The work happens on ACTION_UP, and returning
		// true consumes DOWN, which is what lets this listener receive the matching UP.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (idle) AppSettings.isUpdating=false;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (idle) {
				idle=false;
				// goHome(false) keeps the loading overlay visible, and ReturnHomeTask then skips
				// sendGoChild because returnHome is false.
				titleView.setText(getResources().getText(R.string.stop));
				goHome(false);
			}
		}
		return true;
	}

	//재생 버튼 터치
	private boolean onPlayTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (idle) AppSettings.isUpdating=false;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (idle) {
				idle=false;
				// The play button is swapped for pause right away, before the device answers;
				// later status ticks do not change these two buttons.
				sendPlayPause();
				playButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		return true;
	}

	//음소거 버튼 터치
	private boolean onMuteTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (idle) AppSettings.isUpdating=false;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (idle) {
				idle=false;
				muteButton.setVisibility(View.GONE);
				volumeButton.setVisibility(View.VISIBLE);
				volumeUrl = "http://" + "DDD" + "/setvol?vol=" + AppSettings.shuffleMode + "&mute=0";
				sendVolumeCommand();
			}
		}
		return true;
	}

	//볼륨 버튼 터치
	private boolean onVolumeTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (idle) AppSettings.isUpdating=false;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (idle) {
				idle=false;
				muteButton.setVisibility(View.VISIBLE);
				volumeButton.setVisibility(View.GONE);
				// Same request as unmuting but with mute=1, and the mute button becomes the one
				// shown.
				volumeUrl = "http://" + "DDD" + "/setvol?vol=" + AppSettings.shuffleMode + "&mute=1";
				sendVolumeCommand();
			}
		}
		return true;
	}

	//타이머 정지
	private void cancelTimers() {
		AppSettings.isUpdating=false;
		// removeCallbacksAndMessages(null) drops every pending runnable. Each loop here only
		// continues by reposting itself, so this ends all of them.
		if (handler != null) handler.removeCallbacksAndMessages(null);
		if (statusHandler != null) statusHandler.removeCallbacksAndMessages(null);
		if (recordBlinkHandler != null) recordBlinkHandler.removeCallbacksAndMessages(null);
	}

	//상태 폴링 시작
	private void startStatusPolling() {
		try {
			AppSettings.isUpdating=true;
			// Any earlier status loop is removed first, so only one one-second loop is running at
			// a time.
			if (statusHandler != null) statusHandler.removeCallbacksAndMessages(null);
			statusHandler = new Handler();
			// The first tick comes after 500 ms and later ticks every 1000 ms. The loop stops
			// itself only when isLinkingInProgress is set; otherwise only cancelTimers stops it.
			statusHandler.postDelayed(new Runnable() {
                                  @Override
                                  public void run() {
                                      if (AppSettings.isLinkingInProgress) {
                                          AppSettings.isUpdating=false;
                                          titleView.setText(getResources().getText(R.string.stop));
                                          goHome(false);
                                      } else {
                                          updatePlayerUi();
                                          statusHandler.postDelayed(this, 1000);
                                      }
                                  }
                              }, 500);
		} catch (Exception e) {
		}
	}

	//볼륨 응답 파싱
	private void parseVolumeResponse() {
		try {
			// currentTag holds the latest start tag, and the TEXT that follows it is stored. A
			// "vol" value goes to shuffleMode and a "mute" value to scanProgress. Text that is not
			// numeric throws, which ends parsing early.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(new StringReader(AppSettings.serverResponse));
			int eventType = parser.getEventType();
			String currentTag = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = parser.getName();
				} else if (eventType == XmlPullParser.TEXT) {
					if (currentTag != null) {
						switch (currentTag) {
							case "vol": {
								String tagValue = parser.getText();
								if (tagValue != null) {
									AppSettings.shuffleMode = Integer.parseInt(tagValue);
								}
								break;
							}
							case "mute": {
								String tagValue = parser.getText();
								if (tagValue != null) {
									AppSettings.scanProgress = Integer.parseInt(tagValue);
								}
								break;
							}
						}
					}
				}
				eventType = parser.next();
			}
			
			// When multiRoomIps is non-empty, the volume URL, still holding the "DDD" marker, is also
			// handed to RemoteCommandSender.
			if (AppSettings.multiRoomIps.size() > 0) {
				new RemoteCommandSender("vol", volumeUrl);
			}

		} catch (Exception e) {
		} finally {
			// This runs whether parsing succeeded or threw, so controls always unlock and status
			// polling always restarts after a volume response.
			idle=true;
			startStatusPolling();
		}
	}

	//재생 일시정지 전송
	private void sendPlayPause() {
		try {
			// Polling is stopped so the status loop cannot redraw buttons while the play/pause
			// command is in flight.
			cancelTimers();
			loadingLayout.setVisibility(View.VISIBLE);

			// In debug mode with entries in multiRoomIps, the command also goes to RemoteCommandSender
			// with "DDD" unreplaced.
			if (AppSettings.isDebugMode && AppSettings.multiRoomIps.size() > 0) {
				String url = "http://" + "DDD" + "/PlayOP?cmd=PlayPause";
				new RemoteCommandSender("multi_play", url);
			}
			
			// First loop: waits for isSessionReady, checking every 500 ms, then sends PlayPause
			// with 30000 as HttpRequest's second argument. Second loop: checks every 100 ms, then
			// hides the overlay, restores idle and restarts polling.
			handler = new Handler();
			handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (AppSettings.isSessionReady) {
											String url = "http://" + AppSettings.serverAddress + "/PlayOP?cmd=PlayPause";
											new HttpRequest(url, 30000);
											// Replacing the field keeps handler pointing at the
											// live chain, so cancelTimers can still remove the
											// inner callback.
											handler = new Handler();
											handler.postDelayed(new Runnable() {
																	@Override
																	public void run() {
																		if (AppSettings.isSessionReady) {
																			loadingLayout.setVisibility(View.GONE);
																			idle=true;
																			startStatusPolling();
																		} else {
																			handler.postDelayed(this, 100);
																		}
																	}
																}, 100);

										} else {
											handler.postDelayed(this, 500);
										}
									}
								}, 500);
		} catch (Exception e) {
			// If setup throws, the overlay is hidden and idle restored so the controls are not
			// left blocked.
			loadingLayout.setVisibility(View.GONE);
			idle=true;
		}
	}

	//볼륨 명령 전송
	private void sendVolumeCommand() {
		try {
			AppSettings.isUpdating=false;
			// The URL is captured now so slider moves during the wait, which rewrite volumeUrl, do
			// not change the request already queued.
			final String pendingUrl = volumeUrl;
			handler = new Handler();
			handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (AppSettings.isSessionReady) {
											// The "DDD" marker is replaced by the current
											// serverAddress only when the request is actually
											// sent.
											String url = pendingUrl.replace("DDD", AppSettings.serverAddress);
											new HttpRequest(url, 5000);
											handler = new Handler();
											handler.postDelayed(new Runnable() {
																	@Override
																	public void run() {
																		if (AppSettings.isSessionReady) {
																			idle=true;
																			// On an INVALID_CMD response only idle is restored.
																			// Otherwise the response is parsed, and
																			// parseVolumeResponse also restarts status polling.
																			if (! AppSettings.serverResponse.contains("INVALID_CMD")) { volumeUrl = pendingUrl; parseVolumeResponse(); }
																		} else {
																			handler.postDelayed(this, 500);
																		}
																	}
																}, 500);

										} else {
											handler.postDelayed(this, 500);
										}
									}
								}, 500);
		} catch (Exception e) {
			idle=true;
		}
	}

	//녹음 버튼 업데이트
	private void updateRecordButton() {
		// Each tag is the text before the first "_", and stays "" if statusMessage is null or
		// albumArtPath is empty. For example, statusMessage "7_x" gives tag "7", which disables
		// recording.
		String tag = "";
		String tag1 = "";
		if (AppSettings.statusMessage != null) tag = AppSettings.statusMessage.split("_")[0];
		if (! AppSettings.albumArtPath.equals("")) tag1 = AppSettings.albumArtPath.split("_")[0];

		if (tag.equals("7") || tag.equals("122") || tag1.equals("7") || tag1.equals("122")) {
			recordButton.setImageResource(R.drawable.btn_rec_forbid);
			recordButton.setEnabled(false);
		} else {
			// recordStatus 2 shows the fail image, but the button is still enabled.
			if (AppSettings.recordStatus==2) {
				recordButton.setImageResource(R.drawable.btn_rec_fail);
			} else {
				recordButton.setImageResource(R.drawable.btn_rec);
			}
			recordButton.setEnabled(true);
		}
	}

	//재생 화면 업데이트
	private void updatePlayerUi() {
		try {
			idle=true;
			// The title is rewritten only when yearFilter is non-empty and differs from the shown
			// text, so the one-second ticks leave unchanged text alone.
			if ((! titleView.getText().equals(AppSettings.yearFilter)) && (! AppSettings.yearFilter.equals(""))) {
				titleView.setText(AppSettings.yearFilter);
				titleView.setSingleLine(true);
				titleView.setFocusable(true);
			}
			// The seek bar follows shuffleMode, and scanProgress 1 shows the mute button instead
			// of the volume button, matching what parseVolumeResponse stored.
			volumeSeekBar.setProgress(AppSettings.shuffleMode);
			if (AppSettings.scanProgress == 1) {
				volumeButton.setVisibility(View.GONE);
				muteButton.setVisibility(View.VISIBLE);
			} else {
				volumeButton.setVisibility(View.VISIBLE);
				muteButton.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	//녹음 버튼 깜빡임 시작
	public void startRecordBlink() {
		try {
			// A new loop starts from a zero count after any earlier blink loop has been removed.
			// The loop reposts every 1000 ms with no end of its own.
			blinkCount = 0;
			if (recordBlinkHandler != null) recordBlinkHandler.removeCallbacksAndMessages(null);
			recordBlinkHandler = new Handler();
			recordBlinkHandler.postDelayed(new Runnable() {
                                               @Override
                                               public void run() {
                                                   // recordStatus 0 or 2 sets recordOp to 1 and redraws
                                                   // the button. Status 1 sets recordOp to 0 and
                                                   // blinks. Any other value only reposts.
                                                   // startRecording later sends this recordOp.
                                                   switch (AppSettings.recordStatus) {
                                                       case 0: {
                                                           AppSettings.recordOp=1;
                                                           updateRecordButton();
                                                           break;
                                                       }
                                                       case 1: {
                                                           AppSettings.recordOp=0;
                                                           blinkCount++;
                                                           if (blinkCount % 2 == 0) {
                                                               recordButton.setImageResource(R.drawable.btn_rec);
                                                           } else {
                                                               recordButton.setImageResource(R.drawable.btn_rec_dis);
                                                           }
                                                           break;
                                                       }
                                                       case 2: {
                                                           AppSettings.recordOp=1;
                                                           updateRecordButton();
                                                           break;
                                                       }
                                                   }
                                                   recordBlinkHandler.postDelayed(this, 1000);
                                               }
                                           }, 1000);
		} catch (Exception e) {
		}
	}

	//뒤로 가기 처리
public void goBackFragment() {
    try {
        // Only a BackNavigable fragment in R.id.content reacts. With any other fragment, back does
        // nothing, because onKeyDown still consumes the key.
        Fragment fragment = fragmentManager.findFragmentById(R.id.content);
        if (fragment instanceof BackNavigable) {
            ((BackNavigable) fragment).handleBack();
        }
    } catch (Exception e) {
    }
}

	//폴더 탐색 (고 차일드)
	public void sendGoChild() {
		try {
			// Runs only when idle. It waits 100 ms and then until the session is ready, sends
			// gochild, waits 1000 ms and then every 500 ms for readiness, and passes the response
			// to handleSwUpdateResponse.
			if (idle) {
				idle=false;
				loadingLayout.setVisibility(View.VISIBLE);
				handler = new Handler();
				handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											if (AppSettings.isSessionReady) {
												String url = "http://" + AppSettings.serverAddress + "/gochild?id=1";
												new HttpRequest(url, 30000);
												handler = new Handler();
												handler.postDelayed(new Runnable() {
																		@Override
																		public void run() {
																			if (AppSettings.isSessionReady) {
																				handleSwUpdateResponse();
																			} else {
																				handler.postDelayed(this, 500);
																			}
																		}
																	}, 1000);

											} else {
												handler.postDelayed(this, 500);
											}
										}
									}, 100);
			}
		} catch (Exception e) {
			idle=true;
		}
	}

	//로컬 액티비티 열기
	public void openLocalActivity(String rootName, String folderId, String albumArtPath, String selectedYear, String isCached) {
		try {
			// isUpdating and exiting are set before leaving, so polling stops and onStop stores
			// isAutoPlay false. The transition call follows finish so the left-slide animation
			// applies to this switch.
			AppSettings.isUpdating=false;
			exiting=true;
			Bundle extras = new Bundle();
			extras.putString("folder", rootName);
			extras.putString("folder_id", folderId);
			extras.putString("local_id", albumArtPath);
			extras.putString("local_name", selectedYear);
			extras.putString("background", isCached);
			Intent intent = new Intent();
			intent.setClass(activity, LocalActivity.class);
			intent.putExtras(extras);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
		} catch (Exception e) {
		}
	}

	//홈 이동
	public void goHome(boolean isReturned) {
		try {
			// With isReturned true (the menu home action) the overlay stays hidden here, because
			// sendGoChild shows it later itself.
			if (! isReturned) loadingLayout.setVisibility(View.VISIBLE);
			cancelTimers();
			handler = new Handler();
			// cancelTimers runs first and a fresh handler is made, so StopPlaybackTask starts 100
			// ms later with no other chain queued on it.
			handler.postDelayed(new StopPlaybackTask(LocalListActivity.this, isReturned), 100);
		} catch (Exception e) {
			loadingLayout.setVisibility(View.GONE);
		}
	}

	//SWUpdate 응답 처리
	public void handleSwUpdateResponse() {
		// The response is read once up front, so the INVALID_CMD and "Error" checks below use the
		// same text that was parsed. Text under an SWUpdate tag is stored in currentYear.
		String response_result = AppSettings.serverResponse;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(new StringReader(response_result));
			int eventType = parser.getEventType();
			String currentTag = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = parser.getName();
				} else if (eventType == XmlPullParser.TEXT) {
					if (currentTag != null) {
						if (currentTag.equals("SWUpdate")) {
							AppSettings.currentYear = parser.getText();
						}
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// Any parse failure restarts the app and returns, so MainActivity is never opened on a
			// broken response.
			exiting=true;
			AllApplication.getInstance().restartApp(activity);
			return;
		}
		exiting=true;
		// The response must not contain INVALID_CMD and must not be exactly "Error" to reach
		// MainActivity; either case restarts the app instead.
		if (response_result.contains("INVALID_CMD") || response_result.equals("Error")) {
			AllApplication.getInstance().restartApp(activity);
		} else {
			idle=true;
			Intent intent = new Intent();
			intent.setClass(activity, MainActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
		}
	}

	//종료 다이얼로그 표시
	public void showQuitDialog() {
		View view = View.inflate(activity, R.layout.alert, null);
		TextView titleTextView = view.findViewById(R.id.tv_alert_title);
		TextView messageTextView = view.findViewById(R.id.tv_alert_msg);
		TextView confirmTextView = view.findViewById(R.id.tv_ok);
		ImageView imageView = view.findViewById(R.id.iv_close);

		titleTextView.setText(R.string.quit);
		messageTextView.setText(R.string.msg_exit);

		Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
		imageView.setOnClickListener(v -> dismissDialog(dialog, v));
		confirmTextView.setText(R.string.yes);
		confirmTextView.setOnClickListener(v -> confirmQuit(dialog, v));
		// Android requires requestWindowFeature before setContentView. setCancelable(false) leaves
		// the close icon and the yes button as the only ways out.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.setCancelable(false);
		dialog.show();
	}

	//녹음 시작
public void startRecording() {
    AppSettings.isUpdating=false;
	// The op is captured before sending because the blink loop may rewrite AppSettings.recordOp
	// while the request is pending. The later check uses the value actually sent.
	final int recordOp = AppSettings.recordOp;
    new RecordRequest(recordOp);

loadingLayout.setVisibility(View.VISIBLE);
    recordButton.setEnabled(false);
    handler = new Handler();
    handler.postDelayed(new Runnable() {
        @Override
        public void run() {
            if (AppSettings.isSessionReady) {
                loadingLayout.setVisibility(View.GONE);
                recordButton.setEnabled(true);
                recordButton.setImageResource(R.drawable.btn_rec);
                AppSettings.isUpdating=true;
                // Blinking starts only when the response contains <rt>OK</rt> and the op sent was
                // 1; every other result just redraws the button from the record state.
                if ((! AppSettings.serverResponse.contains("<rt>OK</rt>")) || recordOp != 1) {
                    updateRecordButton();
                } else {
                    startRecordBlink();
                }
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    }, 1000);
}

	//플레이어 컨트롤 설정
	public void setupPlayerControls() {
		try {
			// Called from onCreate only when artworkUrl and lastCommand are both "Y". Stop starts
			// visible and play/pause hidden, and status polling begins before the listeners are
			// attached.
			playerLayout.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.GONE);
			startStatusPolling();
			playerLayout.setOnClickListener(this::onPlayerLayoutClick);
			backPlayButton.setVisibility(View.VISIBLE);
			backPlayButton.setOnClickListener(this::onBackPlayClick);
			stopButton.setOnTouchListener(this::onStopTouch);
			playButton.setOnTouchListener(this::onPlayTouch);
			pauseButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (idle) AppSettings.isUpdating=false;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (idle) {
							idle=false;
							sendPlayPause();
							playButton.setVisibility(View.VISIBLE);
							pauseButton.setVisibility(View.GONE);
						}
					}
					return true;
				}
			});
			// Only one of mute and volume stays visible, chosen by scanProgress, where 1 means the
			// mute button is shown.
			if (AppSettings.scanProgress == 1) {
				volumeButton.setVisibility(View.GONE);
			} else {
				muteButton.setVisibility(View.GONE);
			}
			muteButton.setOnTouchListener(this::onMuteTouch);
			volumeButton.setOnTouchListener(this::onVolumeTouch);
			// The seek range runs from 0 to volumeLevel, and its start position is the stored
			// level in shuffleMode.
			volumeSeekBar.setMax(AppSettings.volumeLevel);
			volumeSeekBar.setProgress(AppSettings.shuffleMode);
			volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					int muteState = 0;
					if (seekBar.getProgress() == 0) {
						muteButton.setVisibility(View.VISIBLE);
						volumeButton.setVisibility(View.GONE);
						muteState = 1;
					} else {
						muteButton.setVisibility(View.GONE);
						volumeButton.setVisibility(View.VISIBLE);
					}
					volumeUrl = "http://" + "DDD" + "/setvol?vol=" + progress + "&mute=" + muteState;
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					if (idle) AppSettings.isUpdating=false;
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// A release while another command is running is dropped, along with its
					// volumeUrl, until the next drag ends while idle.
					if (idle) {
						idle=false;
						sendVolumeCommand();
					}
				}
			});
			titleView.setText(AppSettings.yearFilter);
			titleView.setSingleLine(true);
			titleView.setSelected(true);
			titleView.setFocusable(true);
		} catch (Exception e) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		new ScreenSizeReader(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);

		AllApplication.getInstance().addActivity(LocalListActivity.this);
		// idle is static and may still be false from an earlier instance, so it is reset before
		// any control can be pressed.
		idle=true;
		activity = LocalListActivity.this;

		fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		new ScreenSizeReader(activity);
		// When the local address cannot be resolved, the screen hands off to MainActivity, and the
		// fragment transaction is never committed.
		if (! new NetworkAddressResolver().resolveLocalAddress(this)) {
			exiting=true;
			Intent intent = new Intent();
			intent.setClass(LocalListActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			loadingLayout = findViewById(R.id.ll_load);
			loadingLayout.setVisibility(View.GONE);
			playerLayout = findViewById(R.id.ll_player);
			stopButton = findViewById(R.id.ib_stop);
			playButton = findViewById(R.id.ib_play);
			pauseButton = findViewById(R.id.ib_pause);
			muteButton = findViewById(R.id.ib_mute);
			volumeButton = findViewById(R.id.ib_volume);
			volumeSeekBar = findViewById(R.id.sb);
			titleView = findViewById(R.id.tv_play_background);
			backPlayButton = findViewById(R.id.ib_back_play);

			if (AppSettings.artworkUrl.equals("Y") && AppSettings.lastCommand.equals("Y")) {
                AppSettings.isUpdating=true;
                setupPlayerControls();
			}

			recordButton = findViewById(R.id.fab_rec);
			// Hidden unless connectionRetries is 1.
			recordButton.hide();
			// The record button exists only with connectionRetries 1. The blink loop starts before the
			// first draw.
			if (AppSettings.connectionRetries==1) {
				startRecordBlink();
				updateRecordButton();
				recordButton.show();
				recordButton.setOnTouchListener(new View.OnTouchListener() {
					// tX and tY hold the offset between the view and the finger at touch-down.
					// clickCount counts ACTION_MOVE events since then, so a press can be told
					// apart from a drag.
					float tX;
					float tY;
					float moveX;
					float moveY;
					int clickCount;

					@Override
					public boolean onTouch(View view, MotionEvent event) {
						switch (event.getActionMasked()) {
							case MotionEvent.ACTION_DOWN: {
								// For example, a view at x 100 pressed at raw x 130 gives tX -30.
								// Moving the finger to raw x 180 then places the view at 150
								// before clamping.
								tX = view.getX() - event.getRawX();
								tY = view.getY() - event.getRawY();
								clickCount=0;
								break;
							}
							case MotionEvent.ACTION_MOVE: {
								recordButton.setImageResource(R.drawable.btn_rec_click);
								moveX = tX + event.getRawX();
								// X stays within 0 to progressSeconds - repeatMode, and Y within
								// durationSeconds to currentIndex - durationSeconds.
								if (moveX < 0) {
									moveX = 0;
								} else if (moveX > (AppSettings.progressSeconds - AppSettings.repeatMode)) {
									moveX = (AppSettings.progressSeconds - AppSettings.repeatMode);
								}
								moveY = tY + event.getRawY();
								if (moveY < AppSettings.durationSeconds) {
									moveY = AppSettings.durationSeconds;
								} else if (moveY > (AppSettings.currentIndex - AppSettings.durationSeconds)) {
									moveY = (AppSettings.currentIndex - AppSettings.durationSeconds);
								}
								view.setX(moveX);
								view.setY(moveY);
								clickCount++;
								break;
							}
							case MotionEvent.ACTION_UP: {
								recordButton.setImageResource(R.drawable.btn_rec);
								// Eight or fewer move events count as a tap and start recording;
								// more count as a drag and only reposition the button.
								if (clickCount <= 8) {
									view.performClick();
									startRecording();
								}
								break;
							}
							// Other actions, such as cancel, restore the normal image and return
							// false, leaving the event unconsumed.
							default: {
								recordButton.setImageResource(R.drawable.btn_rec);
								return false;
							}
						}
						return true;
					}
				});
			}

			Bundle extras = getIntent().getExtras();

			Fragment fragment;
			Bundle fragmentArguments = new Bundle();

			// Without extras the app restarts, and the empty transaction below is still committed.
			if (extras == null) {

				exiting=true;
				AllApplication.getInstance().restartApp(activity);

			} else {

				exiting=false;
				String path = extras.getString("path", "");
				String folder = extras.getString("folder", "");
				String folderId = extras.getString("folder_id", "");

				fragmentArguments.putString("path", path);

				// AppService is told which screen is active, using the package name plus
				// ".LocalListActivity", and which path it shows.
				String folderId1 = AppSettings.appPackage + ".LocalListActivity";
				Intent intent = new Intent();
				intent.setClass(activity, AppService.class);
				intent.putExtra("act", folderId1);
				intent.putExtra("path", path);
				startService(intent);

				Toolbar toolbar = findViewById(R.id.tb);
				toolbar.setTitle(path);
				setSupportActionBar(toolbar);

				// A non-empty folder opens LocalMusicFragment with path, folder and folder_id.
				// Otherwise LocalCategoryFragment gets only path.
				if (! folder.equals("")) {
					fragmentArguments.putString("path", path);
					fragmentArguments.putString("folder", folder);
					fragmentArguments.putString("folder_id", folderId);
					fragment = new LocalMusicFragment();
					fragment.setArguments(fragmentArguments);
				} else {
					fragment = new LocalCategoryFragment();
					fragment.setArguments(fragmentArguments);
				}

				// The first fragment is added to the back stack as well, so a later pop can remove
				// it and leave R.id.content empty.
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.replace(R.id.content, fragment);

			}

			fragmentTransaction.commit();

		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Timers are cleared in every case. The quit intent goes out only if onStop stored
		// isAutoPlay true, that is, when the screen stopped without exiting being set.
		cancelTimers();

		if (AppSettings.isAutoPlay) {
			AppSettings.firmwareVersion=0;
			Intent intent = new Intent();
			intent.putExtra("path", "quit");
			intent.setClass(activity, AppService.class);
			startService(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back is routed to the current fragment and always consumed. Other keys return false
			// without calling the superclass.
			case KeyEvent.KEYCODE_BACK:
				goBackFragment();
				return true;
		}
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent makes getIntent return the new intent. The "exit" option quits like the
		// dialog's yes button, but without showing the overlay.
		setIntent(intent);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			String option = extras.getString("option", "");
			if (option.equals("exit")) {
				AppSettings.firmwareVersion=0;
				exiting=true;
				new AppExitHelper(activity);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The toolbar up arrow acts like the back key, action_home stops playback and then
		// requests gochild, and action_quit asks for confirmation.
		if (id == android.R.id.home) {
			goBackFragment();
		} else if (id == R.id.action_home) {
			goHome(true);
		} else if (id == R.id.action_quit) {
			showQuitDialog();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Runs on every stop, so isAutoPlay always reflects whether the last departure set
		// exiting.
		AppSettings.isAutoPlay = !exiting;
	}

}
