/*
 * Lets the user pick a gallery picture or take a photo, crops it to 4:3 through an external crop
 * activity, shrinks it to 320x240 and hands the resulting JPEG to StartUpService for upload, then
 * reports the outcome in a dialog. Control runs from openImageSource to onActivityResult with
 * request code 1 (picked or captured image, sent to cropping), then back with request code 0
 * (cropped image, scaled and uploaded). The steps share tempImageFile and tempImageUri, and the
 * file is deleted when the screen is left. Progress is read by polling AppSettings.albumName,
 * which the service sets to "Done" or "Fail". The static flags uploading and leaving decide
 * whether back navigation may leave and what onStop writes into AppSettings.isAutoPlay.
 */
package air.net.mediayou.AirMusicControlApp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import app2.AppSettings;

public class StartUpActivity extends AppCompatActivity {
    /**
     * uploading is true when back navigation may leave the screen; it is cleared while an upload
     * runs and set again on failure. leaving is true when the screen is being left, so onStop
     * stores false in AppSettings.isAutoPlay. Being static, both are shared by every instance of
     * this activity.
     */
    private static boolean uploading, leaving;
    /**
     * Set only in the branch of onCreate that stays on this screen.
     */
    private Activity context;
    /**
     * Holds the JPEG as it passes from source to crop to scaled upload copy; created in
     * openImageSource and deleted by exitToMain and goToMainActivity.
     */
    private File tempImageFile;
    private Uri tempImageUri;
    /**
     * Remembers which source, "album" or "photo", to reopen once the permission request is
     * granted.
     */
    private String askedOption = "";
    private FrameLayout loadingLayout;
    private ImageView photoView;

    /**
     * Called by the polling loop once AppSettings.albumName is "Done" or "Fail". On "Fail" it
     * allows back navigation again, and both buttons only dismiss and hide the loading overlay.
     * Any other value counts as success: the close icon is hidden, so confirming leads to
     * goToMainActivity. If building the dialog throws, uploading is still set so back navigation
     * works again.
     */
    private void showResultDialog() {
        try {
            View alertDialogView = View.inflate(context, R.layout.alert, null);
            TextView titleTextView = alertDialogView.findViewById(R.id.tv_alert_title);
            TextView msgTextView = alertDialogView.findViewById(R.id.tv_alert_msg);
            TextView okTextView = alertDialogView.findViewById(R.id.tv_ok);
            ImageView closeImageView = alertDialogView.findViewById(R.id.iv_close);

            okTextView.setText(R.string.ok);

            final Dialog dialog = new Dialog(context, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

            View.OnClickListener onClickListener;

            if (AppSettings.albumName.equals("Fail")) {
                uploading = true;
                msgTextView.setText(R.string.update_fail);
                closeImageView.setOnClickListener(view -> onFailCloseClicked(dialog, view));
                onClickListener = view -> onFailOkClicked(dialog, view);
            } else {
                closeImageView.setVisibility(View.GONE);
                titleTextView.setText(R.string.msg_restart_app);
                msgTextView.setText(R.string.msg_restart);
                onClickListener = view -> onRestartConfirmed(dialog, view);
            }

            okTextView.setOnClickListener(onClickListener);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(alertDialogView);
            // Not cancelable, so the dialog closes only through its own buttons.
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception ignored) {
            uploading = true;
        }
    }

    /**
     * Binds the views of whichever layout was just set; it runs after each setContentView because
     * the new layout brings new view objects that need their listeners again.
     */
    private void initViews() {
        loadingLayout = findViewById(R.id.fl_load);

        TextView chooseAlbumTextView = findViewById(R.id.tv_choose_pic);
        TextView takePhotoTextView = findViewById(R.id.tv_take_pic);
        photoView = findViewById(R.id.iv_photo);

        chooseAlbumTextView.setOnClickListener(this::onChooseAlbumClicked);
        takePhotoTextView.setOnClickListener(this::onTakePhotoClicked);

        // The home-as-up arrow is routed to exitToMain by onOptionsItemSelected.
        Toolbar toolBar = findViewById(R.id.tb);

        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * leaving is cleared so the onStop caused by opening the system settings page stores true in
     * AppSettings.isAutoPlay.
     */
    private void openAppSettings(DialogInterface dialog, int index) {
        leaving = false;
        Uri uri = Uri.parse("package:" + AppSettings.appPackage);
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void dismissAndRestart(Dialog dialog, View view) {
        dialog.dismiss();
        goToMainActivity();
    }

    /**
     * After a failed upload the overlay shown by onActivityResult is hidden, so the user can
     * choose another image.
     */
    private void onFailCloseClicked(Dialog dialog, View view) {
        dialog.dismiss();
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Same effect as the close icon.
     */
    private void onFailOkClicked(Dialog dialog, View view) {
        dialog.dismiss();
        loadingLayout.setVisibility(View.GONE);
    }

    private void onRestartConfirmed(Dialog dialog, View view) {
        dialog.dismiss();
        goToMainActivity();
    }

    private void onChooseAlbumClicked(View view) {
        openImageSource("album");
    }

    private void onTakePhotoClicked(View view) {
        openImageSource("photo");
    }

    /**
     * Opens the gallery ("album") or camera ("photo"), but only once both storage and camera
     * permissions are held, whichever source is chosen. On API 23+ with either permission missing,
     * it either requests both and stores option so onRequestPermissionsResult can retry, or shows
     * a dialog leading to the app settings. Otherwise the chosen source starts with request code
     * 1.
     */
    public void openImageSource(String option) {
        // Counters of past permission requests; 0 means the request was never made from here, so
        // it is made even though no rationale is offered yet.
        SharedPreferences prefsStorage = context.getSharedPreferences("permission_SD", 0);
        int checkCountStorage = prefsStorage.getInt("check", 0);
        SharedPreferences prefsCamera = context.getSharedPreferences("permission_Camera", 0);
        int checkCountCamera = prefsCamera.getInt("check", 0);
        Boolean noPermissionStorage =
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        Boolean noPermissionCamera =
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;

        if ((noPermissionStorage || noPermissionCamera) && Build.VERSION.SDK_INT >= 23) {
            // One line per missing permission, used as the message of the settings dialog.
            String permissionString = "";
            if (noPermissionStorage)
                permissionString += "--- " + getResources().getString(R.string.storage_unauthorized) + "\n";
            if (noPermissionCamera)
                permissionString +=
                        "--- " + getResources().getString(R.string.unauthorized) + " : " + getResources().getString(R.string.camera) + "\n";

            // Once both permissions were asked before and no rationale is offered, point the user to the app settings
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || checkCountStorage <= 0 ||
                    shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || checkCountCamera <= 0) {
                // Both counters are raised together on each request, even when only one permission
                // is missing.
                SharedPreferences.Editor editorStorage = prefsStorage.edit();
                editorStorage.putInt("check", checkCountStorage + 1);
                editorStorage.apply();

                SharedPreferences.Editor editorCamera = prefsCamera.edit();
                editorCamera.putInt("check", checkCountCamera + 1);
                editorCamera.apply();

                askedOption = option;
                // Request code 291 is matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 291);
            } else {
                String optionName;

                if (option.equals("album"))
                    optionName = getResources().getString(R.string.choose_pic);
                else
                    optionName = getResources().getString(R.string.take_pic);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(optionName);
                builder.setMessage(permissionString);
                builder.setPositiveButton(R.string.set_permissions, (dialog, index) -> openAppSettings(dialog, index));
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        } else {
            try {
                // App-specific external directory when storage is mounted, internal files
                // directory otherwise. The file name is fixed, so each run overwrites the previous
                // image.
                File dirFile = "mounted".equals(Environment.getExternalStorageState()) ? getExternalFilesDir(null) : getFilesDir();
                if (dirFile != null && !dirFile.exists())
                    dirFile.mkdirs();

                tempImageFile = new File(dirFile, "startup.jpg");
                // getUriForFile throws when no FileProvider with this authority covers the
                // directory, which ends in the silent catch below.
                if (Build.VERSION.SDK_INT >= 23)
                    tempImageUri = FileProvider.getUriForFile(context, AppSettings.appPackage, tempImageFile);
                else
                    tempImageUri = Uri.fromFile(tempImageFile);

                Intent chooserIntent = new Intent();

                // Album picks a JPEG whose URI comes back in the result data. The camera writes
                // its full-size photo to tempImageUri and may return no data Intent at all.
                switch (option) {
                    case "album":
                        chooserIntent.setType("image/jpeg");
                        chooserIntent.setAction(Intent.ACTION_PICK);
                        break;
                    case "photo":
                        chooserIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        chooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
                        break;
                }

                // The grant flags let the camera app write to the FileProvider URI.
                chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Request code 1 routes the result to the crop branch of onActivityResult.
                startActivityForResult(chooserIntent, 1);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Back key and home arrow both end here. While uploading is false (an upload is running) the
     * screen is kept and a toast showing AppSettings.sessionToken appears. Otherwise the temp
     * image is removed and MainActivity is started with a slide transition.
     */
    public void exitToMain() {
        if (uploading) {
            uploading = false;
            if (tempImageFile != null && tempImageFile.exists())
                tempImageFile.delete();

            leaving = true;
            Intent intent = new Intent();
            intent.setClass(context, MainActivity.class);
            startActivity(intent);
            finish();
            // overridePendingTransition must follow startActivity and finish to apply to this
            // switch.
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } else {
            Toast.makeText(context, AppSettings.sessionToken, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used after a successful upload and from the quit dialog. It shows the loading overlay,
     * deletes the temp image and sets leaving so onStop stores false in AppSettings.isAutoPlay,
     * then passes the context to AppExitHelper.
     */
    public void goToMainActivity() {
        loadingLayout.setVisibility(View.VISIBLE);
        if (tempImageFile != null && tempImageFile.exists())
            tempImageFile.delete();

        leaving = true;

        new AppExitHelper(context);
    }

    /**
     * Opened from the quit menu item; Yes runs goToMainActivity through dismissAndRestart, while
     * the close icon only dismisses.
     */
    public void showQuitDialog() {
        View alertDialogView = View.inflate(context, R.layout.alert, null);
        TextView titleTextView = alertDialogView.findViewById(R.id.tv_alert_title);
        TextView msgTextView = alertDialogView.findViewById(R.id.tv_alert_msg);
        TextView okTextView = alertDialogView.findViewById(R.id.tv_ok);
        ImageView closeImageView = alertDialogView.findViewById(R.id.iv_close);

        titleTextView.setText(R.string.quit);
        msgTextView.setText(R.string.msg_exit);

        final Dialog dialog = new Dialog(context, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

        closeImageView.setOnClickListener(view -> dismissDialog(dialog, view));
        okTextView.setText(R.string.yes);
        okTextView.setOnClickListener(view -> dismissAndRestart(dialog, view));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(alertDialogView);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            String path;
            Bitmap bitmap = null;
            switch (requestCode) {
                // Request code 0 is the crop result: the cropped image is scaled, written over
                // tempImageFile and uploaded.
                case 0:
                    try {
                        // Clearing uploading blocks back navigation until the result dialog turns
                        // it back on after a failure, or until no picture could be read or written.
                        uploading = false;

                        path = tempImageFile.getPath();

                        // Some crop apps return the bitmap inline as "data"; others write it to
                        // tempImageFile, some with no Intent at all. The file is read only when no
                        // inline bitmap came back.
                        if (intent != null && intent.getExtras() != null)
                            bitmap = (Bitmap) intent.getExtras().getParcelable("data");

                        if (bitmap == null)
                            bitmap = BitmapFactory.decodeFile(path);

                        if (bitmap != null) {
                            // Each axis is scaled on its own to reach exactly 320x240. For
                            // example, a 1200x900 crop gives 320/1200 = 240/900 ≈ 0.267 on both
                            // axes, while a crop that is not 4:3 gets stretched.
                            int desiredWidth = 320, desiresHeight = 240;

                            int origWidth = bitmap.getWidth(), origHeight = bitmap.getHeight();
                            Matrix matrix = new Matrix();
                            float scaleWidth = ((float) desiredWidth / origWidth), scaleHeight = ((float) desiresHeight / origHeight);
                            matrix.postScale(scaleWidth, scaleHeight);

                            // The scaled copy replaces the file contents, so the service uploads
                            // the 320x240 image, while the view below shows the unscaled bitmap.
                            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, origWidth, origHeight, matrix, true);

                            FileOutputStream imageStream = new FileOutputStream(tempImageFile);
                            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, imageStream);
                            imageStream.flush();
                            imageStream.close();

                            photoView.setImageBitmap(bitmap);

                            // Read after the stream is closed so the length covers every written
                            // byte; it is sent as a string and parsed by the service.
                            String contentLength = String.valueOf(tempImageFile.length());
                            // "Send" is neither "Done" nor "Fail", so the loop below keeps polling
                            // until the service overwrites it.
                            AppSettings.albumName = "Send";

                            // Poll the upload status until the service reports a result
                            final Handler handler = new Handler();
                            // The first check runs after 100 ms, then once a second, with no time
                            // limit; it stops only when showResultDialog is reached.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        switch (AppSettings.albumName) {
                                            case "Done":
                                            case "Fail":
                                                showResultDialog();
                                                break;
                                            default:
                                                handler.postDelayed(this, 1000);
                                                break;
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            }, 100);

                            try {
                                Intent startServiceIntent = new Intent();
                                startServiceIntent.setClass(context, StartUpService.class);

                                startServiceIntent.putExtra("option", "send");
                                startServiceIntent.putExtra("path", path);
                                startServiceIntent.putExtra("size", contentLength);

                                // From API 26 a background start must use startForegroundService,
                                // and StartUpService calls startForeground in its onCreate.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    startForegroundService(startServiceIntent);
                                else
                                    startService(startServiceIntent);
                            } catch (Exception ignored) {
                            }

                            // The overlay is hidden again by the failure dialog's buttons.
                            loadingLayout.setVisibility(View.VISIBLE);
                        } else
                            uploading = true;
                    } catch (Exception ignored) {
                        // No readable bitmap, or any failure while writing it, lets the user leave
                        // again.
                        uploading = true;
                    }
                    break;
                // Request code 1 is a picked or captured image. It is copied into tempImageFile
                // when possible and passed to the system crop action with a 4:3 aspect, whose
                // result comes back as request code 0.
                case 1:
                    try {
                        // These stay 0 when no bitmap is available, which selects the return-data
                        // branch below.
                        int desiredWidth = 0, desiresHeight = 0;

                        Intent cropIntent = new Intent();
                        cropIntent.setAction("com.android.camera.action.CROP");
                        cropIntent.putExtra("crop", true);
                        cropIntent.putExtra("aspectX", 4);
                        cropIntent.putExtra("aspectY", 3);
                        cropIntent.putExtra("noFaceDetection", true);

                        if (intent != null) {
                            Uri imageUri = intent.getData();
                            // No URI means the camera wrote to tempImageUri or returned only a
                            // thumbnail in the "data" extra.
                            if (imageUri == null) {
                                if (intent.getExtras() != null) {
                                    bitmap = (Bitmap) intent.getExtras().get("data");

                                    if (bitmap != null) {
                                        desiredWidth = bitmap.getWidth();
                                        desiresHeight = bitmap.getHeight();
                                        // Small thumbnails are tripled without filtering so they
                                        // pass the 320x240 check. For example, 200x150 becomes
                                        // 600x450, and 400x200 is tripled too because its height
                                        // is below 240.
                                        if (desiredWidth < 320 || desiresHeight < 240) {
                                            desiredWidth *= 3;
                                            desiresHeight *= 3;
                                            bitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiresHeight, false);
                                        }
                                    }
                                }
                                imageUri = tempImageUri;
                            }

                            // A picked image, or a capture without an inline thumbnail, is decoded
                            // from its URI; if openInputStream throws, the error toast is shown.
                            if (bitmap == null)
                                bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));

                            // Re-encoded at full quality into tempImageFile, so the crop can read
                            // and overwrite the same file.
                            if (bitmap != null) {
                                FileOutputStream fileOutputStream = new FileOutputStream(tempImageFile);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

                                desiredWidth = bitmap.getWidth();
                                desiresHeight = bitmap.getHeight();

                                fileOutputStream.flush();
                                fileOutputStream.close();
                            }

                            // Both sides must be strictly larger. A 600x450 image is cropped in
                            // place with output back to tempImageUri. An image of exactly 320x240,
                            // or no bitmap at all, makes the crop return its data inline from
                            // imageUri, which case 0 reads from the "data" extra.
                            if (desiredWidth > 320 && desiresHeight > 240) {
                                cropIntent.setDataAndType(tempImageUri, "image/*");
                                cropIntent.putExtra("return-data", false);
                                cropIntent.putExtra("output", tempImageUri);
                            } else {
                                cropIntent.setDataAndType(imageUri, "image/*");
                                cropIntent.putExtra("return-data", true);
                            }
                        } else {
                            // A null Intent means the camera wrote its photo to tempImageUri, so
                            // that file is cropped in place.
                            cropIntent.setDataAndType(tempImageUri, "image/*");
                            cropIntent.putExtra("return-data", false);
                            cropIntent.putExtra("output", tempImageUri);
                        }
                        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // Request code 0 routes the crop result back into this method.
                        startActivityForResult(cropIntent, 0);
                    } catch (Exception ignored) {
                        // Any failure, including no app handling the crop action, only shows a
                        // toast, and nothing is uploaded.
                        Toast.makeText(context, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Picks the layout for the new orientation; the fresh views are then rebound by initViews.
        super.onConfigurationChanged(newConfig);

        setContentView(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.startup_landscape : R.layout.startup);
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If NetworkAddressResolver.resolveLocalAddress fails, the screen is skipped and
        // MainActivity opened with leaving set. Otherwise AppService is told this activity's name,
        // screen height and width are stored, and the landscape layout is chosen when the height
        // is the smaller side.
        super.onCreate(savedInstanceState);
        AllApplication.getInstance().addActivity(this);

        NetworkAddressResolver addressResolver = new NetworkAddressResolver();

        if (!addressResolver.resolveLocalAddress(this)) {
            leaving = true;
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            context = this;
            // Back navigation may leave until an upload starts.
            uploading = true;
            String actName = AppSettings.appPackage + ".StartUpActivity";

            Intent intent = new Intent();
            intent.setClass(context, AppService.class);
            intent.putExtra("act", actName);
            intent.putExtra("path", getResources().getString(R.string.hint_logo_act));
            startService(intent);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Screen height and width are kept in these AppSettings fields, and the layout below
            // is chosen by comparing them.
            AppSettings.currentIndex = dm.heightPixels;
            AppSettings.progressSeconds = dm.widthPixels;

            setContentView(AppSettings.currentIndex < AppSettings.progressSeconds ? R.layout.startup_landscape : R.layout.startup);

            initViews();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The home action is not offered on this screen; the up arrow handles returning.
        menu.findItem(R.id.action_home).setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        // When onStop left AppSettings.isAutoPlay true because the screen was not left with
        // leaving set, AppService is sent "quit".
        super.onDestroy();
        try {
            if (AppSettings.isAutoPlay) {
                Intent intent = new Intent();
                intent.putExtra("path", "quit");
                intent.setClass(context, AppService.class);
                startService(intent);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always runs exitToMain and is consumed; other keys are reported as unhandled
        // without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitToMain();
            return true;
        } else
            return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_quit:
                showQuitDialog();
                return true;
            case android.R.id.home:
                exitToMain();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Retries only if no result is a denial. An empty grantResults array also passes the loop
        // and retries, and openImageSource then checks the permissions again.
        if (requestCode == 291) {
            for (int grantResult : grantResults)
                if (grantResult != PackageManager.PERMISSION_GRANTED)
                    return;

            openImageSource(askedOption);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The value written here is the shared flag that onDestroy reads.
        AppSettings.isAutoPlay = !leaving;
    }
}
