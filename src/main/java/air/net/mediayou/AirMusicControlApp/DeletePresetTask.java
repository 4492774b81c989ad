/*
 * Runs the delete step for one 1-based preset index. Once AppSettings.isSessionReady, it creates a
 * delDABpreset HttpRequest for that index, installs a new Handler on the fragment and schedules
 * DeletePresetRetryTask one second later. Until then it re-posts itself every 200 ms.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class DeletePresetTask implements Runnable {
    final DabSourceFragment fragment;
    final int presetIndex;

    DeletePresetTask(DabSourceFragment dabSourceFragment, int i) {
        fragment = dabSourceFragment;
        presetIndex = i;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            String string = "http://" + AppSettings.serverAddress + "/delDABpreset?item=" + presetIndex;
            new HttpRequest(string, 30000);
            fragment.handler = new Handler();
            fragment.handler.postDelayed(new DeletePresetRetryTask(this), 1000L);
        } else {
            fragment.handler.postDelayed(this, 200L);
        }
    }
}
