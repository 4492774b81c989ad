/*
 * Links and unlinks the radio's Alexa account. It shows a sign-in or sign-out screen depending on
 * AppSettings.alexaAuthState, gets an authorization code through the Amazon authorization library,
 * and relays that code or a logout request to the device at AppSettings.serverAddress. Each
 * network step is started by constructing a helper (InitLoader, HttpRequest, AlexaLoginRequester).
 * The activity then learns the outcome by polling shared AppSettings fields (isSessionReady,
 * serverResponse, pinState, alexaAuthState) from Handler callbacks on the UI thread. The static
 * authWorkflow, uiHandler and isFlowActive outlive one instance, because restartScreen recreates
 * the activity to redraw it.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ScopeFactory;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

import org.json.JSONObject;

import app2.AppSettings;

public class AlexaFlowActivity extends Activity {

    /**
     * Static, so that onResume of later instances reaches the same request context. It is assigned
     * only on the sign-in branch of onCreate and stays null until that screen has been built once.
     */
    private static RequestContext authWorkflow;
    /**
     * Shared by every polling loop. Each loop stores a new Handler before posting, and nested
     * runnables re-post on whichever handler was stored last.
     */
    private static Handler uiHandler;
    /**
     * Gates onBackPressed: true means a back press re-checks the stored PIN. It is cleared before
     * submitting, so a second press during the round trip does nothing; returnToMain and onCreate
     * set it again.
     */
    private static boolean isFlowActive;

    /**
     * Overlay shown while a request is pending. It stays null until onCreate picks a layout, which
     * onStart checks before touching it.
     */
    private LinearLayout loadingLayout;
    /**
     * Counts polls that saw a ready session within one submitPin call; once it passes 10, the
     * attempt counts as failed.
     */
    private int pollCount;
    /**
     * Captured in onCreate so that the anonymous runnables can hand this activity to restartApp.
     */
    private Activity hostActivity;

    /**
     * Reset action of the PIN dialog: empties the PIN field.
     */
    private static void clearText(EditText input, View v) {
        input.setText(null);
    }

    private void onBackButtonClick(View v) {
        onBackPressed();
    }

    /**
     * Shows the overlay before the logout poll starts; restartScreen hides it again only when the
     * state ends as "E".
     */
    private void onSignOutClick(View v) {
        loadingLayout.setVisibility(View.VISIBLE);
        sendLogout();
    }

    private void onSignInBackClick(View v) {
        onBackPressed();
    }

    /**
     * Asks the library for an authorization code for the alexa:all scope, using the product id and
     * device serial the radio supplied, with AppSettings.codeVerifier as the proof-key value and
     * method S256. Any exception while building or sending the request hides the overlay and
     * toasts the exception text.
     */
    private void onSignInClick(View v) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            // The scope data nests the serial under productInstanceAttributes, next to productID.
            JSONObject pi = new JSONObject();
            JSONObject pia = new JSONObject();
            pia.put("deviceSerialNumber", AppSettings.deviceSerialValue);
            pi.put("productInstanceAttributes", pia);
            pi.put("productID", AppSettings.productIdValue);

            AuthorizeRequest authRequest = new AuthorizeRequest.Builder(authWorkflow)
                    .addScope(ScopeFactory.scopeNamed("alexa:all", pi))
                    .forGrantType(AuthorizeRequest.GrantType.AUTHORIZATION_CODE)
                    .withProofKeyParameters(AppSettings.codeVerifier, "S256")
                    .build();
            // Returns at once; the outcome arrives later in the AuthorizeListener registered in
            // onCreate, and the overlay stays up until a later step hides it.
            AuthorizationManager.authorize(authRequest);
        } catch (Exception e) {
            loadingLayout.setVisibility(View.GONE);
            Toast.makeText(getApplication(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Re-arms isFlowActive so a back press on a later AlexaFlowActivity can repeat the PIN check,
     * then replaces this screen with MainActivity using a slide animation.
     */
    private void returnToMain() {
            isFlowActive = true;
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * Builds a PIN prompt whose close button abandons the flow through dismissPinDialog and whose
     * OK button hands the text to confirmPin. Exceptions while building are swallowed, so then no
     * dialog appears.
     */
    private void showPinDialog() {
        try {
            // One string resource serves several fields; its * placeholder is replaced by PIN.
            String titleText = getResources().getString(R.string.pls_enter_column).replace("*", "PIN");
            View dialogView = View.inflate(this, R.layout.pin, null);
            TextView dialogTitle = dialogView.findViewById(R.id.tv_title);
            dialogTitle.setText(titleText);
            ImageView closeButton = dialogView.findViewById(R.id.iv_close);
            TextView errorMessage = dialogView.findViewById(R.id.tv_msg);
            String errorText = getResources().getString(R.string.wrong_x).replace("*", "PIN");
            errorMessage.setText(errorText);
            // The wrong-PIN line shows only when AppSettings.pinAttempts is exactly 2.
            if (AppSettings.pinAttempts == 2) {
                errorMessage.setVisibility(View.VISIBLE);
            } else {
                errorMessage.setVisibility(View.GONE);
            }
            EditText pinInput = dialogView.findViewById(R.id.edit_pin);
            TextView resetButton = dialogView.findViewById(R.id.tv_reset);
            TextView okButton = dialogView.findViewById(R.id.tv_ok);
            Dialog pinDialog = new Dialog(AlexaFlowActivity.this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            closeButton.setOnClickListener(closeView -> dismissPinDialog(inputManager, pinInput, pinDialog, closeView));
            pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pinDialog.setContentView(dialogView);
            okButton.setOnClickListener(okView -> confirmPin(pinInput, errorText, inputManager, pinDialog, okView));
            resetButton.setOnClickListener(resetView -> clearText(pinInput, resetView));
            // Not cancelable, so back or an outside tap cannot dismiss it; only close or OK leave
            // it.
            pinDialog.setCancelable(false);
            pinDialog.show();
            pinInput.setSelected(true);
        } catch (Exception ignored) {}
    }

    /**
     * Starts a PIN check with InitLoader and polls AppSettings.pinState. "Y" stores the PIN and
     * returns to MainActivity, "P" asks for the PIN again, and "E" or more than 10 ready polls
     * restarts the app through showReconnectNotice. Example: if the state stays empty, the 11th
     * ready poll, about 2 s after the first at 200 ms spacing, ends the attempt.
     */
    private void submitPin(String pin) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);

            // The object is not kept; its outcome is read only through AppSettings.pinState.
            new InitLoader(pin);

            // Reset per attempt, so a re-prompt after "P" gets a fresh 10-poll budget through
            // confirmPin.
            pollCount = 0;
            uiHandler = new Handler();
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        pollCount++;
                        try {
                            if (AppSettings.pinState.equals("Y")) {
                                AppSettings.pinCode = pin;
                                // Saved under pinPreferenceKey in the PIN preferences;
                                // AppSettings.pinCode keeps the same value for the back-press
                                // re-check.
                                SharedPreferences pinPrefs = getSharedPreferences("PIN", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = pinPrefs.edit();
                                editor.putString(AppSettings.pinPreferenceKey, pin);
                                editor.apply();
                                returnToMain();
                            } else if (AppSettings.pinState.equals("P")) {
                                showPinDialog();
                            } else if (AppSettings.pinState.equals("E") || pollCount > 10) {
                                showReconnectNotice();
                            } else {
                                uiHandler.postDelayed(this, 200);
                            }
                        } catch (Exception ex) {
                            showReconnectNotice();
                        }
                    } else {
                        // Until the session is ready, the loop neither counts a poll nor reads
                        // pinState.
                        uiHandler.postDelayed(this, 500);
                    }
                }
            }, 500);
        } catch (Exception ignored) {
            showReconnectNotice();
        }
    }

    /**
     * Tells the user to reconnect and passes hostActivity to restartApp, which finishes the
     * tracked screens and goes back to LaunchActivity. Errors are swallowed, leaving the screen as
     * it is.
     */
    private void showReconnectNotice() {
        try {
            Toast.makeText(this, R.string.notice_recon, Toast.LENGTH_LONG).show();
            AllApplication.getInstance().restartApp(hostActivity);
        } catch (Exception ignored) {}
    }

    /**
     * Called after each Alexa request. On state "E" it keeps this screen, hides the overlay and
     * toasts an error. Otherwise it recreates the activity, so onCreate picks the sign-in or
     * sign-out layout from the new alexaAuthState.
     */
    private void restartScreen() {
        if (AppSettings.alexaAuthState.equals("E")) {
            loadingLayout.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), getString(R.string.error_submit), Toast.LENGTH_SHORT).show();
        } else {
            // The new instance starts with isFlowActive set and its own loadingLayout, while the
            // static authWorkflow and uiHandler carry over until reassigned.
            finish();
            startActivity(new Intent(this, AlexaFlowActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Two-stage poll. First it waits for a ready session (first check after 100 ms, then every 500
     * ms) and sends the code, client id and redirect URI to the radio's /Alexa_login_resp. Then it
     * waits again (first check after 1 s) and records the result before restartScreen.
     */
    private void sendAuthCode(String authCode, String clientId, String redirectUri) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);

            uiHandler = new Handler();
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String path = "http://" + AppSettings.serverAddress + "/Alexa_login_resp?AuthCode=" + authCode + "&ClientID=" + clientId + "&RedirURI=" + redirectUri;
                        new HttpRequest(path, 30000);
                        // A fresh handler for the reply poll; the outer runnable is not posted
                        // again after this point.
                        uiHandler = new Handler();
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    // Any ready reply without INVALID_CMD, an empty one included,
                                    // marks the account linked ("Y").
                                    AppSettings.alexaAuthState = AppSettings.serverResponse.contains("INVALID_CMD") ? "E" : "Y";
                                    restartScreen();
                                } else {
                                    uiHandler.postDelayed(this, 500);
                                }
                            }
                        }, 1000);
                    } else {
                        uiHandler.postDelayed(this, 500);
                    }
                }
            }, 100);
        } catch (Exception ignored) {
            // A failure while scheduling counts as an error, so restartScreen keeps this screen
            // and shows the error toast.
            AppSettings.alexaAuthState = "E";
            restartScreen();
        }
    }

    /**
     * Only a response containing "OK" marks the account signed out, runs StopRequestScheduler and
     * recreates the screen. Any other ready response ends the poll and calls restartScreen.
     */
    private void sendLogout() {
        try {
            loadingLayout.setVisibility(View.VISIBLE);

            uiHandler = new Handler();
            // The same two-stage poll as sendAuthCode, but the reply is re-checked every 1000 ms
            // instead of every 500 ms.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String path = "http://" + AppSettings.serverAddress + "/Alexa_logout_req";
                        new HttpRequest(path, 30000);
                        uiHandler = new Handler();
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    // INVALID_CMD only sets "E". A reply containing both it and OK
                                    // still ends as "N", because the OK check runs afterwards and
                                    // overwrites the state.
                                    if (AppSettings.serverResponse.contains("INVALID_CMD")) {
                                        AppSettings.alexaAuthState = "E";
                                    }
                                    if (AppSettings.serverResponse.contains("OK")) {
                                        AppSettings.alexaAuthState = "N";
                                        new StopRequestScheduler();
                                        restartScreen();
                                    } else {
                                        restartScreen();
                                    }
                                } else {
                                    uiHandler.postDelayed(this, 1000);
                                }
                            }
                        }, 1000);
                    } else {
                        uiHandler.postDelayed(this, 500);
                    }
                }
            }, 100);
        } catch (Exception ignored) {
            // A scheduling failure also stops the request scheduler before restartScreen reports
            // the error.
            AppSettings.alexaAuthState = "E";
            new StopRequestScheduler();
            restartScreen();
        }
    }

    /**
     * The close button gives up on the PIN. The keyboard is hidden if possible, and the finally
     * block always runs showReconnectNotice before dismissing the dialog, even when hiding the
     * keyboard throws.
     */
    private void dismissPinDialog(InputMethodManager inputManager, EditText pinInput, Dialog pinDialog, View closeView) {
        try {
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        } finally {
            showReconnectNotice();
            pinDialog.dismiss();
        }
    }

    /**
     * A blank entry (after trim) only toasts the wrong-PIN text and leaves the dialog open.
     * Otherwise the keyboard is hidden, the dialog is closed and submitPin starts a new check. Any
     * exception just closes the dialog without submitting.
     */
    private void confirmPin(EditText pinInput, String errorText, InputMethodManager inputManager, Dialog pinDialog, View okView) {
        try {
            String enteredPin = pinInput.getText().toString().trim();
            if (enteredPin.equals("")) {
                Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
            } else {
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
                }
                pinDialog.dismiss();
                submitPin(enteredPin);
            }
        } catch (Exception e) {
            pinDialog.dismiss();
        }
    }

    /**
     * Does not call super, so back never simply closes this screen. While isFlowActive is set, it
     * re-checks AppSettings.pinCode through submitPin, which returns to MainActivity on "Y"; while
     * it is cleared, the press is ignored.
     */
    @Override
    public void onBackPressed() {
        try {
            if (isFlowActive) {
                isFlowActive = false;
                loadingLayout.setVisibility(View.VISIBLE);
                submitPin(AppSettings.pinCode);
            }
        } catch (Exception e) {
            // A failure re-arms the flag so that the next press can try again.
            isFlowActive = true;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Goes to MainActivity when NetworkAddressResolver cannot resolve a local address. Otherwise
     * it builds the sign-out screen for state "Y" and the sign-in screen for any other state,
     * registering the authorization listener only on sign-in. If the product id, serial or code
     * verifier is still empty, it asks the radio for them and polls until all three are set or the
     * state turns "E".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered so that restartApp and finishAllActivities can finish it later.
        AllApplication.getInstance().addActivity(this);
        NetworkAddressResolver resolver = new NetworkAddressResolver();
        if (!resolver.resolveLocalAddress(this)) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            try {
                hostActivity = this;
                isFlowActive = true;
                if (AppSettings.alexaAuthState.equals("Y")) {
                    setContentView(R.layout.alexa_sign_out);
                    loadingLayout = (LinearLayout) findViewById(R.id.ll_load);
                    TextView backBtn = (TextView) findViewById(R.id.tv_aa_back);
                    TextView signOutBtn = (TextView) findViewById(R.id.tv_sign);
                    TextView bottomText = (TextView) findViewById(R.id.tv_bottom);
                    String label = getResources().getString(R.string.alexa_bottom);
                    // The label must contain the phrase. s is its start and e = s + 16, the length
                    // of "Amazon Alexa App" (6 + 1 + 5 + 1 + 3), so the link and the blue color
                    // cover exactly that phrase.
                    int s = label.indexOf("Amazon Alexa App");
                    int e = s + 16;
                    SpannableStringBuilder spannable = new SpannableStringBuilder(label);
                    spannable.setSpan(new AmazonLinkSpan(label), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_focus)), s, e, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    // Without LinkMovementMethod, the ClickableSpan would not react to taps.
                    bottomText.setMovementMethod(LinkMovementMethod.getInstance());
                    bottomText.setText(spannable);
                    backBtn.setOnClickListener(this::onBackButtonClick);
                    signOutBtn.setOnClickListener(this::onSignOutClick);
                } else {
                    setContentView(R.layout.alexa_sign_in);
                    loadingLayout = (LinearLayout) findViewById(R.id.ll_load);
                    // Created only on the sign-in path; onResume forwards to it so that the
                    // library can deliver pending authorization results.
                    authWorkflow = RequestContext.create(this);
                    authWorkflow.registerListener(new AuthorizeListener() {
                        @Override
                        public void onError(AuthError error) {
                            // Error and cancel only record state "E"; nothing on screen is updated
                            // from here.
                            AppSettings.alexaAuthState = "E";
                        }

                        @Override
                        public void onCancel(AuthCancellation error) {
                            AppSettings.alexaAuthState = "E";
                        }

                        @Override
                        public void onSuccess(AuthorizeResult success) {
                            // sendAuthCode creates Handlers and touches views, so it runs on the
                            // UI thread rather than on the callback's thread.
                            runOnUiThread(() -> completeAuth(success));
                        }

                        private void completeAuth(AuthorizeResult result) {
                            sendAuthCode(result.getAuthorizationCode(), result.getClientId(), result.getRedirectURI());
                        }
                    });
                    TextView backBtn = (TextView) findViewById(R.id.tv_aa_back);
                    TextView signInBtn = (TextView) findViewById(R.id.tv_sign);
                    backBtn.setOnClickListener(this::onSignInBackClick);
                    signInBtn.setOnClickListener(this::onSignInClick);
                }
                // If any of the three values is empty, the radio has not yet supplied what
                // onSignInClick needs for the authorization request.
                if (AppSettings.productIdValue.equals("") || AppSettings.deviceSerialValue.equals("") || AppSettings.codeVerifier.equals("")) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    new AlexaLoginRequester();
                    uiHandler = new Handler();
                    // Starts after 1 s and re-checks every 500 ms. It ends when the session is
                    // ready and either the state is "E" (restartScreen) or all three values are
                    // present (overlay hidden).
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (AppSettings.isSessionReady) {
                                    if (AppSettings.alexaAuthState.equals("E")) {
                                        restartScreen();
                                    } else if (!AppSettings.productIdValue.equals("") && !AppSettings.deviceSerialValue.equals("") && !AppSettings.codeVerifier.equals("")) {
                                        loadingLayout.setVisibility(View.GONE);
                                    } else {
                                        uiHandler.postDelayed(this, 500);
                                    }
                                } else {
                                    uiHandler.postDelayed(this, 500);
                                }
                            } catch (Exception ignored) {
                                // Any exception in the poll, such as a null among the values, goes
                                // to restartScreen.
                                restartScreen();
                            }
                        }
                    }, 1000);
                } else {
                    loadingLayout.setVisibility(View.GONE);
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * authWorkflow is null when no sign-in screen has been built yet; exceptions from the library
     * are ignored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (authWorkflow != null) {
                authWorkflow.onResume();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Hides the overlay each time the screen becomes visible, provided the three Alexa values are
     * known and a layout has been set.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!AppSettings.productIdValue.equals("") && !AppSettings.deviceSerialValue.equals("") && !AppSettings.codeVerifier.equals("") && loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clickable phrase in the sign-out footer. It opens the companion app's store page through the
     * market: scheme, falls back to the https store page, then starts ServerShutdownTask.
     */
    class AmazonLinkSpan extends ClickableSpan {
        String url;

        AmazonLinkSpan(String value) {
            this.url = value;
        }

        public void onClick(View view) {
            try {
                // A market: link needs a store app; without one, startActivity throws and the
                // catch opens the https page instead, without finishing this screen.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.amazon.dee.app"));
                startActivity(intent);
                finish();
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.amazon.dee.app"));
                startActivity(intent);
            } finally {
                // Runs whichever page opened, and even when both attempts fail.
                new ServerShutdownTask(getParent());
            }
        }

        /**
         * Drops the default underline; the color comes from the ForegroundColorSpan set in
         * onCreate.
         */
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }
}
