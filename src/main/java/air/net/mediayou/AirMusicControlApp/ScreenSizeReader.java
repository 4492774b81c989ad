/*
 * Copies the display's pixel height into AppSettings.currentIndex and its width into
 * AppSettings.progressSeconds; if reading the metrics throws, both keep their earlier values.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import app2.AppSettings;

public class ScreenSizeReader {

    ScreenSizeReader(Activity activity) {
        try {
            Resources resources = activity.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            AppSettings.currentIndex    = metrics.heightPixels;
            AppSettings.progressSeconds = metrics.widthPixels;
        } catch (Exception exception) {
            // no-op
        }
    }
}
