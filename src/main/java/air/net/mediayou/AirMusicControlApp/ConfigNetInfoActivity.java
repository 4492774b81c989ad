/*
 * Shows a read-only list of the phone's network details. onCreate first asks
 * NetworkAddressResolver to resolve the local address and closes the screen at once if that fails.
 * Otherwise it sets up the action bar and places NetInfoFragment in the content area, and the
 * fragment copies strings from AppSettings into the preference summaries. The back key and the
 * action bar's up arrow both close the screen with the same slide animation.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app2.AppSettings;

public class ConfigNetInfoActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is added, so this precedes
        // super.onCreate and the fragment transaction.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        AllApplication.getInstance().addActivity(this);
        NetworkAddressResolver networkAddressResolver = new NetworkAddressResolver();
        boolean hasCurrent = networkAddressResolver.resolveLocalAddress(this);
        // onBackPressed finishes with the exit animation, and return skips the action bar and
        // fragment setup for a screen that is closing.
        if (!hasCurrent) {
            onBackPressed();
            return;
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(R.string.int_info);
            actionBar.show();
        }
        // replace on android.R.id.content swaps out anything already in the root content view for
        // the preference list.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new NetInfoFragment()).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the shared main menu but hides its home and quit items; any other items in that
        // menu stay visible.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem menuItem = menu.findItem(R.id.action_home);
        menuItem.setVisible(false);
        MenuItem quitItem = menu.findItem(R.id.action_quit);
        quitItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow acts like onBackPressed, with the same finish and animation.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each preference is made non-selectable, so the list only displays values. A summary is
     * replaced only when its AppSettings string is non-empty; an empty string keeps the summary
     * from preferences_internet_info.
     */
    public static class NetInfoFragment extends PreferenceFragmentCompat {

        Activity activity;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences_internet_info, rootKey);
            activity = getActivity();

            final Preference connectMode = findPreference("pf_stu");
            connectMode.setSelectable(false);
            // Calling equals on the AppSettings field means a null value throws here, so these
            // fields must hold at least "" before the screen opens.
            if (!AppSettings.coverUrl.equals("")) {
                connectMode.setSummary(AppSettings.coverUrl);
            }

            final Preference macAddress = findPreference("pf_mac");
            macAddress.setSelectable(false);
            if (!AppSettings.playlistName.equals("")) {
                macAddress.setSummary(AppSettings.playlistName);
            }

            final Preference ssid = findPreference("pf_ssid");
            ssid.setSelectable(false);
            if (!AppSettings.deviceName.equals("")) {
                ssid.setSummary(AppSettings.deviceName);
            }

            final Preference signal = findPreference("pf_signal");
            signal.setSelectable(false);
            if (!AppSettings.searchQuery.equals("")) {
                signal.setSummary(AppSettings.searchQuery);
            }

            final Preference encryption = findPreference("pf_enc");
            encryption.setSelectable(false);
            if (!AppSettings.sortOrder.equals("")) {
                encryption.setSummary(AppSettings.sortOrder);
            }

            final Preference localIp = findPreference("pf_ip");
            localIp.setSelectable(false);
            if (!AppSettings.lyricsText.equals("")) {
                localIp.setSummary(AppSettings.lyricsText);
            }

            final Preference subnetMask = findPreference("pf_subnet");
            subnetMask.setSelectable(false);
            if (!AppSettings.genreName.equals("")) {
                subnetMask.setSummary(AppSettings.genreName);
            }

            final Preference gateway = findPreference("pf_gw");
            gateway.setSelectable(false);
            if (!AppSettings.yearText.equals("")) {
                gateway.setSummary(AppSettings.yearText);
            }

            final Preference dnsServer1 = findPreference("pf_dns1");
            dnsServer1.setSelectable(false);
            if (!AppSettings.folderPath.equals("")) {
                dnsServer1.setSummary(AppSettings.folderPath);
            }

            final Preference dnsServer2 = findPreference("pf_dns2");
            dnsServer2.setSelectable(false);
            if (!AppSettings.queueName.equals("")) {
                dnsServer2.setSummary(AppSettings.queueName);
            }
        }
    }
}
