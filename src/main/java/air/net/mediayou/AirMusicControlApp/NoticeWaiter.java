/*
 * Waits, reposting every 500 ms on the service's taskHandler, until isSessionReady, then stores
 * the command's notice in searchText and restarts polling after 3500 ms.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

// wait for a background task
class NoticeWaiter implements Runnable {
    final PlayPauseCommand command;

    NoticeWaiter(PlayPauseCommand command) {
        this.command = command;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            AppSettings.searchText = command.notice;
            command.service.schedulePoll(3500);
        } else {
            command.service.taskHandler.postDelayed(this, 500);
        }
    }
}
