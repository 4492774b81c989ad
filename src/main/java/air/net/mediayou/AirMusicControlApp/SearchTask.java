/*
 * Runs on MainActivity.pollHandler and retries every 500 ms until AppSettings.isSessionReady is
 * set. It then sends a /searchstn request with spaces replaced by @SPACE@ and hands off to a
 * SearchWaiter one second later.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class SearchTask implements Runnable
{
    final MainActivity activity;
    final String query;

    SearchTask( MainActivity mainActivity, String q ) {
        activity = mainActivity;
        query = q;
    }

    public void run()
    {
        if ( AppSettings.isSessionReady )
        {
            activity.pollHandler.removeCallbacksAndMessages(null);

            String str = query.replace(" ", "@SPACE@");

            String urlStr = "http://" + AppSettings.serverAddress + "/searchstn?str=" + str;

            new HttpRequest(urlStr, 60000);

            // A new Handler replaces the one just cleared, so only the SearchWaiter stays queued
            // on it.
            activity.pollHandler = new Handler();
            activity.pollHandler.postDelayed( new SearchWaiter(SearchTask.this), 1000);
        }
        else
        {
            activity.pollHandler.postDelayed( this, 500);
        }
    }
};
