/*
 * Downloads a set of server lists into local files, using the session cookie and sync URL that the
 * login set. onStartCommand fills two parallel static lists, request bodies in urls and output
 * paths in targetFiles, and then runs UpdateTask. UpdateTask posts each body to
 * Placeholders.syncUrl and writes each reply to its file. When the task ends, it puts the result
 * in AppSettings.updatingLabel and saves the server timestamp as the new last sync time.
 */
package air.net.mediayou.AirMusicControlApp.rda;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import app2.AppSettings;
import app2.Placeholders;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class UpdateService extends Service {
    private UpdateBinder binder = new UpdateBinder();
    /**
     * Static so the static UpdateTask can reach it; onCreate sets it before any start command is
     * delivered.
     */
    private static SharedPreferences syncPrefs;
    /**
     * Entries at the same index belong together: urls holds a request body, and targetFiles holds
     * the path its reply is written to.
     */
    private static List<String> urls = new ArrayList<>();
    private static List<String> targetFiles = new ArrayList<>();
    private static class UpdateBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        syncPrefs = getSharedPreferences("sync", MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int prgFlags, int prgId) {
        super.onStartCommand(intent, prgFlags, prgId);
        AppSettings.updatingLabel = "Updating";
        try {
            String option = "";
            if (intent != null){
                String intentOption = intent.getStringExtra("option");
                option = intentOption != null ? intentOption : "";
            }
            // The highlight option fetches only TOP and HIGHLIGHT, into the same files as a full
            // update.
            if (option.equals("highlight")) {
                urls.add(AppSettings.lyricsPath + "&tb=TOP");
                targetFiles.add(AppSettings.tempDir.toString());
                urls.add(AppSettings.lyricsPath + "&tb=HIGHLIGHT");
                targetFiles.add(AppSettings.exportDir.toString());
            } else {
                urls.add(AppSettings.lyricsPath + "&tb=GENRE");
                targetFiles.add(AppSettings.imageDir.toString());
                urls.add(AppSettings.lyricsPath + "&tb=LOCATION");
                targetFiles.add(AppSettings.downloadDir.toString());
                urls.add(AppSettings.lyricsPath + "&tb=PROVINCE");
                targetFiles.add(AppSettings.thumbDir.toString());
                urls.add(AppSettings.lyricsPath + "&tb=CITY");
                targetFiles.add(AppSettings.dataDir.toString());
                urls.add(AppSettings.lyricsPath + "&tb=TOP");
                targetFiles.add(AppSettings.tempDir.toString());
                urls.add(AppSettings.lyricsPath + "&tb=HIGHLIGHT");
                targetFiles.add(AppSettings.exportDir.toString());
            }
        } catch (Exception ex) {
        } finally {
            // Runs in finally, so the task starts even if building the lists throws.
            new UpdateTask().execute();
        }
        return START_NOT_STICKY;
    }

    private static class UpdateTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... voids) {
            // The count is taken once, before the first request.
            int urlCount = urls.size();
            String taskResult = "Fail";
            try {
                // One URL serves every list; the tb parameter in each body selects which list
                // comes back.
                URL url = new URL(Placeholders.syncUrl);
                for (int urlIndex = 0; urlIndex < urlCount; urlIndex++) {
                    String content = urls.get(urlIndex);
                    String targetFile = targetFiles.get(urlIndex);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    // Set HttpURLConnection Properties
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setUseCaches(false);
                    // Each request sends the cookie that the login stored in
                    // AppSettings.playlistPath.
                    httpURLConnection.setRequestProperty("Cookie", AppSettings.playlistPath);
                    httpURLConnection.setConnectTimeout(10000);
                    httpURLConnection.setReadTimeout(10000);
                    httpURLConnection.connect();

                    DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                    dataOutputStream.write(content.getBytes());
                    dataOutputStream.flush();
                    dataOutputStream.close();
                    InputStream inputStream = httpURLConnection.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder content_builder = new StringBuilder();
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        content_builder.append(line);
                    }
                    String dataReceived = content_builder.toString();
                    // Each reply replaces its file whole, without the line breaks the read loop
                    // dropped.
                    FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
                    fileOutputStream.write(dataReceived.getBytes());
                    fileOutputStream.close();
                    // Cancellation is checked only after a file has been written, so a cancelled
                    // task still finishes its current download.
                    if (isCancelled()) {
                        break;
                    }
                }
                // An IOException skips this and leaves the result Fail, while files already
                // written stay in place.
                taskResult = "Done";
            } catch (IOException ex) {
            }
            return taskResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPreExecute();
            try {
                AppSettings.updatingLabel = result;
                // Whatever the result, the preferences are cleared to hold only the new datetime,
                // which LoginService reads as the last sync time when it is next created.
                SharedPreferences.Editor syncPrefsEditor = syncPrefs.edit();
                syncPrefsEditor.clear();
                syncPrefsEditor.putString("datetime", AppSettings.coverArtPath);
                syncPrefsEditor.apply();
            } catch (Exception ex) {
            }
        }
    }

}
