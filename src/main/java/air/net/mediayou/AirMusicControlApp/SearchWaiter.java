/*
 * Polls AppSettings.isSessionReady every 500 ms on the activity's pollHandler; once it is set, it
 * marks MainActivity ready and opens the results for the task's query.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class SearchWaiter implements Runnable
{

    final SearchTask task;

    SearchWaiter( SearchTask searchTask ) {
        task = searchTask;
    }

    public void run()
    {
        if ( AppSettings.isSessionReady  )
        {
            MainActivity.isReady = true;
            task.activity.openSearchResult( task.query );
        }
        else
        {
            // Re-run it after the update interval
            task.activity.pollHandler.postDelayed( this, 500);
        }
    }
}
