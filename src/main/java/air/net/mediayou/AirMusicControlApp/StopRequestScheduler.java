/*
 * Sends a /stop request to the device once no other request holds the shared session flag. The
 * constructor polls on the calling thread's looper, first after 100 ms and then every 500 ms,
 * until AppSettings.isSessionReady is true, and then starts a worker thread. The worker clears
 * cached response state, marks the session busy, reads the whole reply and stores it in
 * AppSettings.serverResponse. In finally, it marks the session ready and resets the artwork, share
 * and search state.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app2.AppSettings;

class StopRequestScheduler {

    StopRequestScheduler() {
        try {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        new StopRequestThread().start();
                    } else {
                        handler.postDelayed(this, 500);
                    }
                }
            }, 100);
        } catch (Exception ignored) {
        }
    }

    private static class StopRequestThread extends Thread {

        @Override
        public void run() {
            super.run();
            StringBuilder sb;
            try {
                AppSettings.albumArtPath = "";
                // Emptied first, so pollers that need a non-empty serverResponse, such as
                // LocationListFragment.waitForResponse, wait for this reply.
                AppSettings.serverResponse = "";
                AppSettings.isSessionReady = false;

                String stopUrl = "http://" + AppSettings.serverAddress + "/stop";
                URL stopEndpoint = new URL(stopUrl);
                HttpURLConnection conn = (HttpURLConnection) stopEndpoint.openConnection();
                conn.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.connect();
                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                sb = new StringBuilder();
                String buffer;
                while ((buffer = br.readLine()) != null) {
                    sb.append(buffer);
                }
                br.close();
                is.close();
                // The reply is checked as one string, and any occurrence of "OK" sets userName to
                // "7".
                buffer = sb.toString().replaceAll("\n", "");
                if (buffer.contains("OK")) {
                    AppSettings.userName = "7";
                }
                AppSettings.serverResponse = buffer;
                // Sent only when at least one multi-room address exists and debug mode is on.
                if (AppSettings.multiRoomIps.size() > 0 && AppSettings.isDebugMode) {
                    new RemoteCommandSender("multi_stop", "");
                }
            } catch (Exception ignored) {
            } finally {
                // Runs even on timeout or error, so this thread does not leave the session marked
                // busy.
                AppSettings.isSessionReady = true;
                AppSettings.artworkUrl = "N";
                AppSettings.shareUrl = "N";
                AppSettings.isSearching = false;
            }
        }
    }
}
