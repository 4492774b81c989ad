/*
 * Authenticates the device on a new thread started by the constructor. It signs the request with
 * the MD5 hex of playlistName, the locale tag, an 8-character random salt and artistKey, then
 * reads the JSON reply's token and time. The token goes into genreKey, and a Basic header built
 * from the token and a second MD5 signature goes into yearKey. isSessionReady is set in every
 * case, so the waiters polling it continue even after a failure, when genreKey is "".
 */
package air.net.mediayou.AirMusicControlApp;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

import app2.AppSettings;

class ServerAuthenticator {

	ServerAuthenticator() {
		new Thread(() -> this.authenticate()).start();
	}

	/**
	 * Authenticates the device with the server, stores the received token and
	 * the derived authorization header, and marks the session ready in any case.
	 */
	private void authenticate() {
		String r = "";
		try {
			// Random salt that is part of the request signature.
			String ns = randomSalt();
			// Converts a tag such as "en_US" to "en-US".
			String tag = AppSettings.localeTag.replace("_", "-");
			String sig = md5(AppSettings.playlistName + tag + ns + AppSettings.artistKey);

			String apiUrl = "https://" + AppSettings.albumKey + "/authentication?device=" + AppSettings.playlistName + "&name="
					+ AppSettings.pinHint + "&version=1.0&locale=" + tag + "&salt=" + ns + "&signature=" + sig;

			HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);

			InputStreamReader isr = new InputStreamReader(conn.getInputStream());
			BufferedReader reader = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();

			while (true) {
				String line = reader.readLine();
				if (line == null)
					break;

				sb.append(line);
			}

			r = sb.toString();
			JSONObject json = new JSONObject(r);
			// optString returns "" when the key is missing, so a reply without a token yields an
			// empty genreKey.
			AppSettings.genreKey = json.optString("token", "");
			String sessionTime = json.optString("time", "");

			// Authorization header from the token and its MD5 signature.
			sig = md5(AppSettings.genreKey + AppSettings.artistKey + sessionTime);
			String authJson = AppSettings.genreKey + ":" + sig;
			// NO_WRAP keeps the encoded credentials on one line, as a header value needs.
			AppSettings.yearKey = "Basic " + Base64.encodeToString(authJson.getBytes(), Base64.NO_WRAP);
		} catch (Exception eat) {
			// On failure only the token is cleared; yearKey keeps whatever value it had before.
			AppSettings.genreKey = "";
		} finally {
			AppSettings.isSessionReady = true;
		}
	}

	/**
	 * Returns 32 lowercase hex digits, or "" if hashing throws; getBytes uses the platform default
	 * charset.
	 */
	public String md5(String s) {
		String hex = "";
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("MD5");

			md.update(s.getBytes());
			byte[] d = md.digest();
			StringBuilder sb = new StringBuilder();

			for (byte b : d) {
				// Masking maps the signed byte to 0–255, so -1 becomes "ff" and 10 becomes "a",
				// which the loop pads to "0a".
				StringBuilder v = new StringBuilder(Integer.toHexString(b & 0xff));
				while (v.length() < 2) {
					v.insert(0, "0");
				}
				sb.append(v);
			}

			hex = sb.toString();
		} catch (Exception eat) {
		}

		return hex;
	}

	/**
	 * @return A random string for authentication salt.
	 */
	public String randomSalt() {
		StringBuilder sb = new StringBuilder();
		String source = "0123456789abcdefghijklmnopqrstuvwxyz";
		SecureRandom random = new SecureRandom();
		// 8 picks from 36 symbols give 36^8 = 2,821,109,907,456 possible salts.
		for (int i = 0; i < 8; i++) {
			int key = random.nextInt(36);
			sb.append(source.charAt(key));
		}

		return sb.toString();
	}

}
