/*
 * Fills static AppSettings fields in a chain where later steps read earlier ones. The version code
 * and the langCode that LanguageSetter chooses feed the query string and the per-language JSON
 * file names. The storage folder chosen first is the parent of every data file. The continent list
 * is rebuilt on each call that reaches it, while the four cached lists are read from disk only
 * while still empty, so a second call keeps lists already in memory. Moving the LanguageSetter
 * call below the path building would name files with the previous langCode.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;
import air.net.mediayou.AirMusicControlApp.rda.JsonListSorter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills the shared AppSettings from the activity: version, locale, storage folders, data file
 * paths, continent list, cached JSON lists and default artwork. Any exception in the outer try
 * is logged and skips every step after it.
 */
class AppSetup {
	AppSetup(Activity activity) {
		try {
			// The package version code is kept in serverPort and reused below as the version value
			// in lyricsPath.
			AppSettings.serverPort = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
			AppSettings.appLocale = Locale.getDefault();
			// Locale.toString gives forms such as "de_DE" or "zh_TW_#Hant", which LanguageSetter
			// matches exactly to set langCode.
			final String language_info = AppSettings.appLocale.toString().trim();
			new LanguageSetter(language_info);
			// The font scale is kept as text, e.g. a scale of 1.15 becomes "1.15".
			AppSettings.serverHost = String.valueOf(activity.getResources().getConfiguration().fontScale);
			// Storage Files
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				// Get from Primary Card
				AppSettings.musicDir = activity.getExternalFilesDir(null);
				AppSettings.cacheDir = activity.getExternalFilesDir("RADIO");
				AppSettings.logDir = activity.getExternalFilesDir("GENRE");
			} else {
				// Get on Internal Storage
				AppSettings.musicDir = activity.getFilesDir();
				// These File objects only name paths, so the mkdirs calls below are what create
				// the folders on internal storage.
				AppSettings.cacheDir = new File(activity.getFilesDir(), "RADIO");
				AppSettings.logDir = new File(activity.getFilesDir(), "GENRE");
			}
			// Check Folders
			if (!AppSettings.musicDir.exists()) {
				// mkdirs also creates missing parents; its result is not checked, so a folder that
				// could not be made only shows up later as data files that do not exist.
				AppSettings.musicDir.mkdirs();
			}
			if (!AppSettings.cacheDir.exists()) {
				AppSettings.cacheDir.mkdirs();
			}
			if (!AppSettings.logDir.exists()) {
				AppSettings.logDir.mkdirs();
			}
			// Url query params
			AppSettings.lyricsPath = "os=N9XX_RDA&version=" + AppSettings.serverPort + "&type=Global&lan=" + AppSettings.langCode;
			// Files
			AppSettings.imageDir = new File(AppSettings.musicDir, "gen_" + AppSettings.langCode + ".json");
			// With version code 42 and langCode "ger", lyricsPath above reads
			// "os=N9XX_RDA&version=42&type=Global&lan=ger", and the four language files are
			// gen_ger.json, loc_ger.json, prov_ger.json and city_ger.json; the three files below
			// are shared by all languages.
			AppSettings.downloadDir = new File(AppSettings.musicDir, "loc_" + AppSettings.langCode + ".json");
			AppSettings.thumbDir = new File(AppSettings.musicDir, "prov_" + AppSettings.langCode + ".json");
			AppSettings.dataDir = new File(AppSettings.musicDir, "city_" + AppSettings.langCode + ".json");
			AppSettings.tempDir = new File(AppSettings.musicDir, "top.json");
			AppSettings.exportDir = new File(AppSettings.musicDir, "highlight.json");
			AppSettings.backupDir = new File(AppSettings.musicDir, "sleep.json");

			// PRE: Build Continent List
			try {
				// Create JSON Structure
				AppSettings.albumJsonList = new JSONArray();
				// Add to List
				JSONObject folderData = new JSONObject();
				folderData.put("id", "1");
				folderData.put("name", activity.getResources().getString(R.string.africa));
				AppSettings.albumJsonList.put(folderData);
				folderData = new JSONObject();
				folderData.put("id", "2");
				folderData.put("name", activity.getResources().getString(R.string.asia));
				AppSettings.albumJsonList.put(folderData);
				folderData = new JSONObject();
				folderData.put("id", "3");
				folderData.put("name", activity.getResources().getString(R.string.eur));
				AppSettings.albumJsonList.put(folderData);
				folderData = new JSONObject();
				folderData.put("id", "4");
				folderData.put("name", activity.getResources().getString(R.string.sa));
				AppSettings.albumJsonList.put(folderData);
				folderData = new JSONObject();
				folderData.put("id", "5");
				folderData.put("name", activity.getResources().getString(R.string.me));
				AppSettings.albumJsonList.put(folderData);
				folderData = new JSONObject();
				folderData.put("id", "6");
				folderData.put("name", activity.getResources().getString(R.string.na));
				AppSettings.albumJsonList.put(folderData);
				folderData = new JSONObject();
				folderData.put("id", "7");
				folderData.put("name", activity.getResources().getString(R.string.op));
				AppSettings.albumJsonList.put(folderData);
				// The seven continents are reordered by JsonListSorter and the returned array
				// replaces the list, so ids need not stay in insertion order.
				JsonListSorter sorter = new JsonListSorter();
				AppSettings.albumJsonList = sorter.sort(AppSettings.albumJsonList);
				// Entry 8 is appended after sorting, so it stays last; any exception in this block
				// is swallowed and setup goes on with the entries added so far.
				folderData = new JSONObject();
				folderData.put("id", "8");
				folderData.put("name", activity.getResources().getString(R.string.io));
				AppSettings.albumJsonList.put(folderData);
			} catch (Exception e) {
			}

			// ########################
			// PRE: Load Files to Memory
			// ########################
			if (AppSettings.artistJsonList.length() == 0) {
				// Reading needs the list fields to be non-null JSONArrays already. Lines are
				// joined without separators, which JSON parsing tolerates, then parsed and sorted;
				// a read or parse error jumps to the outer catch, skipping the remaining lists and
				// the artwork setup.
				if (AppSettings.imageDir.exists()) {
					FileReader in = new FileReader(AppSettings.imageDir);
					BufferedReader br = new BufferedReader(in);
					StringBuilder sb = new StringBuilder();
					String sl;
					while ((sl = br.readLine()) != null) {
						sb.append(sl);
					}
					AppSettings.artistJsonList = new JSONArray(sb.toString());
					JsonListSorter sorter = new JsonListSorter();
					AppSettings.artistJsonList = sorter.sort(AppSettings.artistJsonList);
					in.close();
					int length = AppSettings.artistJsonList.length();
				}
			}
			// Same read, parse and sort steps for the loc_, prov_ and city_ files, each filling
			// its own list only while that list is empty.
			if (AppSettings.genreJsonList.length() == 0) {
				if (AppSettings.downloadDir.exists()) {
					FileReader in = new FileReader(AppSettings.downloadDir);
					BufferedReader br = new BufferedReader(in);
					StringBuilder sb = new StringBuilder();
					String sl;
					while ((sl = br.readLine()) != null) {
						sb.append(sl);
					}
					AppSettings.genreJsonList = new JSONArray(sb.toString());
					JsonListSorter sorter = new JsonListSorter();
					AppSettings.genreJsonList = sorter.sort(AppSettings.genreJsonList);
					in.close();
				}
			}
			if (AppSettings.yearJsonList.length() == 0) {
				if (AppSettings.thumbDir.exists()) {
					FileReader in = new FileReader(AppSettings.thumbDir);
					BufferedReader br = new BufferedReader(in);
					StringBuilder sb = new StringBuilder();
					String sl;
					while ((sl = br.readLine()) != null) {
						sb.append(sl);
					}
					AppSettings.yearJsonList = new JSONArray(sb.toString());
					JsonListSorter sorter = new JsonListSorter();
					AppSettings.yearJsonList = sorter.sort(AppSettings.yearJsonList);
					in.close();
				}
			}
			if (AppSettings.trackJsonList.length() == 0) {
				if (AppSettings.dataDir.exists()) {
					FileReader in = new FileReader(AppSettings.dataDir);
					BufferedReader br = new BufferedReader(in);
					StringBuilder sb = new StringBuilder();
					String sl;
					while ((sl = br.readLine()) != null) {
						sb.append(sl);
					}
					AppSettings.trackJsonList = new JSONArray(sb.toString());
					JsonListSorter sorter = new JsonListSorter();
					AppSettings.trackJsonList = sorter.sort(AppSettings.trackJsonList);
					in.close();
				}
			}

			// PRE: Build Image Options
			AppSettings.bitmapOptions = new BitmapFactory.Options();
			// With inJustDecodeBounds false, decoding with these options returns full bitmaps
			// rather than only their dimensions.
			AppSettings.bitmapOptions.inJustDecodeBounds = false;
			AppSettings.defaultArtwork = BitmapFactory.decodeResource(activity.getResources(), R.drawable.img_logo_s);
		} catch (Exception e) {
			// Fields already written keep their new values; the rest keep whatever they held
			// before.
			Log.e("AppSetup", "Setup failed", e);
		};
	}
}
