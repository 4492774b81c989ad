/*
 * Follow-up step for a CloudMusicServicePlayPauseCommand parent: once the session is ready it
 * stores the parent's command in searchText and restarts service polling after 3.5 s, otherwise it
 * re-posts itself.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class PlayPauseFollowUp implements Runnable {

    final CloudMusicServicePlayPauseCommand parent;

    PlayPauseFollowUp(CloudMusicServicePlayPauseCommand parent) {
        this.parent = parent;
    }

    public void run() {
        if (AppSettings.isSessionReady) {
            AppSettings.searchText = parent.command;
            parent.service.schedulePoll(3500); //back to polling
        } else {

            parent.service.actionHandler.postDelayed(this, 500); //reschedule after 0.5 seconds
        }
    }
}
