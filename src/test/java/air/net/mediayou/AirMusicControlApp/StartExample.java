package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): the stand-in radio runs, the phone is on Wi-Fi, the app starts from
 * its launcher and runs until it shows the radios it found; each screen it shows is printed.
 * Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Before
    public void startHost() throws Exception {
        RadioHost.start();
    }

    @After
    public void stopHost() {
        RadioHost.stop();
    }

    @Test
    public void start() throws Exception {
        Activity shown = RadioHost.launch();
        System.out.println(RadioHost.screen(shown));
        // Until the app waits for its user: the privacy notice (first start) or the radios found.
        for (int second = 0; second < 30 && !(shown instanceof PrivacyPolicyActivity)
                && !(shown instanceof DeviceActivity && ((ListView) shown.findViewById(R.id.lv)).getChildCount() > 0); second++) {
            Activity next = RadioHost.runUntil(() -> false, 1);
            if (next != shown) {
                System.out.println(RadioHost.screen(next));
            }
            shown = next;
        }
        System.out.println(RadioHost.screen(shown));
    }
}
