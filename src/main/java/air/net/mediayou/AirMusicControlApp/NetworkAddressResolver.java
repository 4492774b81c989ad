/*
 * Finds the device's IPv4 address and stores it as a dotted string in AppSettings.lastSongTitle,
 * returning whether one was found. While the mobile network is connected or connecting, it takes
 * the first non-loopback IPv4 address across all network interfaces. Otherwise, or when no such
 * address exists, it falls back to the Wi-Fi connection info if Wi-Fi is enabled.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app2.AppSettings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;

class NetworkAddressResolver {
    /**
     * Static, so every instance shares it, and it keeps the last call's value when
     * getSystemService returns null.
     */
    private static NetworkInfo currentNetworkInfo;

    // Resolves the device's IPv4 address
    boolean resolveLocalAddress(Activity context) {
        try {

            if (context == null) return false;

            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (conn != null) currentNetworkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (currentNetworkInfo != null && currentNetworkInfo.isConnectedOrConnecting()) {
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

                while (networkInterfaces.hasMoreElements()) {
                    NetworkInterface intf = networkInterfaces.nextElement();

                    Enumeration<InetAddress> inetAddressEnumeration = intf.getInetAddresses();
                    while (inetAddressEnumeration.hasMoreElements()) {
                        InetAddress inetAddress = inetAddressEnumeration.nextElement();
                        // The first match wins, in the order NetworkInterface.getNetworkInterfaces
                        // returns them.
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            AppSettings.lastSongTitle = inetAddress.getHostAddress();
                            return true;
                        }
                    }
                }
            }

            // Fall back to the Wi-Fi connection info
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null && wifiManager.isWifiEnabled()) {
                    // getIpAddress packs the address low byte first, so 0x0100A8C0 prints as
                    // 192.168.0.1.
                    int ipAddress = wifiInfo.getIpAddress();
                    AppSettings.lastSongTitle = String.format(Locale.US,
                            "%d.%d.%d.%d",
                            (ipAddress & 0xFF),
                            (ipAddress >> 8 & 0xFF),
                            (ipAddress >> 16 & 0xFF),
                            (ipAddress >> 24 & 0xFF));
                    return true;
                }
            }
        } catch (Exception e) {}

        // Reached when neither path yields an address or a step throws; lastSongTitle is then left
        // unchanged.
        return false;
    }
}
