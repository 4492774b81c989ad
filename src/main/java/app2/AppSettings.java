package app2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide state shared by every screen and background task. All fields are static with no
 * synchronization, so every reader and writer works on one copy for the life of the process.
 */
public class AppSettings {

    public static BitmapFactory.Options bitmapOptions;
    public static Bitmap artworkBitmap;
    public static Bitmap defaultArtwork;
    public static String lastSongTitle;
    public static boolean isAutoPlay;
    public static String lastResponse            = "";
    public static String userName                = "";
    /**
     * This is the app's own package name and matches the package of the activity classes.
     */
    public static String appPackage              = "air.net.mediayou.AirMusicControlApp";
    public static String userEmail               = "";
    public static String serverHost              = "";
    public static String userRegion              = "";
    public static String languageFallback        = "eng";
    public static String accountName;
    public static String sessionToken;
    public static String refreshToken;
    public static int durationSeconds;
    public static String tokenUrl;
    public static int errorCode;
    public static int progressSeconds;
    public static String authUrl;
    public static int serverPort;
    public static int connectionAttempts;
    public static String downloadUrl;
    public static int volumeLevel;
    public static String downloadState;
    public static Locale appLocale;
    public static String helpText;
    public static String statusText;
    public static String lyricsText;
    public static String albumUri;
    public static String folderPath;
    public static int currentIndex;
    public static File musicDir;
    public static File cacheDir;
    public static File logDir;
    public static File thumbDir;
    public static String codeField;
    public static File backupDir;
    public static File exportDir;
    public static File downloadDir;
    public static File imageDir;
    public static File tempDir;
    public static File dataDir;
    /**
     * These two are read once, when the class first loads. A later change of the device locale is
     * not picked up until the process restarts.
     */
    public static String languageCode            = Locale.getDefault().getLanguage();
    public static String localeTag               = Locale.getDefault().toString();
    public static String defaultLanguage         = "eng";
    public static String searchHintText          = "";
    public static String statusMessage           = "";
    /**
     * Lists start as empty arrays, so callers can read length() without a null check. The pending*
     * arrays further down start as null and do need one.
     */
    public static JSONArray foundDevices         = new JSONArray();

    public static boolean isLoggedIn             = false;
    public static boolean isConnected            = false;
    public static boolean isServerOnline         = false;

    /**
     * AlexaFlowActivity.submitPin polls this value. "Y" means accepted, "P" asks for the PIN
     * again, "E" restarts the app, and anything else keeps polling.
     */
    public static String pinState                = "";
    public static String deviceId                = "";
    public static String userToken               = "";
    public static String sessionId               = "";
    public static String lastError               = "";

    public static String wifiSsid                = "";
    public static String macAddress              = "";
    public static String ipAddress               = "";
    public static String hostName                = "";
    public static String playerState             = "";
    public static String lastCommand             = "";

    public static String currentTitle            = "";
    public static String currentArtist           = "";
    public static String currentAlbum            = "";
    public static String currentGenre            = "";
    public static String currentYear             = "";
    public static String streamUrl               = "";
    public static String serverAddress           = "";
    public static String shareUrl                = "";
    /**
     * Unlike most text fields here, this starts as null rather than empty, so string calls on it
     * need a null check.
     */
    public static String errorMessage            = null;
    public static String shuffleFlag             = "N";
    public static String pinPreferenceKey        = "";
    public static String pinCode                 = "";
    public static String pinLabel                = "";
    public static String serverResponse          = "";
    /**
     * The Authorization header value that every request to the radio carries.
     */
    public static String authorizationHeader     = "";
    /**
     * Single-letter state flags start at "N".
     */
    public static String loginState              = "N";
    public static String pinHint                 = "";

    public static int firmwareVersion            = 0;
    public static int selectedIndex              = 0;
    /**
     * The PIN dialog shows its wrong-PIN message only when this is exactly 2.
     */
    public static int pinAttempts                = 0;
    public static int retryCount                 = 0;
    public static int pageNumber                 = 1;
    public static int totalPages                 = 0;

    /**
     * Codes are held as strings, so lookups must compare against values like "4", not ints.
     */
    public static String[] commandCodesFull      = {"4", "51", "52", "59", "71", "77", "87", "153", "154", "168", "169", "170"};
    public static String[] commandCodesShort     = {"4", "52", "59", "71", "87", "100"};
    public static String[] alertCodes            = {"191", "193", "194", "199", "200"};
    public static String[] volumeCodes           = {"7", "8", "122", "146"};
    public static String[] playCodes             = {"7", "122"};
    public static String[] skipCodes             = {"7", "122", "146"};
    public static String searchText              = "";

    public static int connectionRetries          = 0;
    public static int recordOp                   = 1;
    public static int recordStatus               = 0;

    public static String cacheKey                = "";
    public static String updatingLabel           = "Updating";
    public static String coverArtPath            = "";
    public static String lyricsPath              = "";
    public static String playlistPath            = "";

    public static JSONArray albumJsonList        = new JSONArray();
    public static JSONArray artistJsonList       = new JSONArray();
    public static JSONArray genreJsonList        = new JSONArray();
    public static JSONArray yearJsonList         = new JSONArray();
    public static JSONArray trackJsonList        = new JSONArray();

    public static int durationMs                 = 0;
    public static int queueId                    = 0;
    public static String pendingCommand          = "";
    /**
     * Every polling loop in AlexaFlowActivity re-posts itself until this is true. If it never
     * becomes true, those loops never stop.
     */
    public static boolean isSessionReady         = false;
    public static boolean isUpdating             = false;
    public static boolean isSearching            = false;
    public static boolean isFirstRun             = true;

    public static JSONArray queueItems           = new JSONArray();
    public static JSONArray historyItems         = new JSONArray();
    public static JSONArray favoriteItems        = new JSONArray();
    public static JSONArray recentItems          = new JSONArray();
    public static JSONArray playlistItems        = new JSONArray();
    public static JSONArray searchResults        = new JSONArray();
    public static JSONArray deviceList           = new JSONArray();
    public static JSONArray serviceList          = new JSONArray();

    public static boolean isMuted                = false;
    public static int uiVisibilityFlags          = 5888;
    public static ArrayList<String> multiRoomIps = new ArrayList<>();
    public static boolean isPaused               = false;
    public static boolean isShuffled             = false;
    public static boolean playbackActive         = false;

    public static int historyQueueId             = 0;
    public static int currentPage                = 1;
    public static int listOffset                 = 0;
    public static int listLimit                  = 0;
    public static int maxItems                   = 0;
    public static int minItems                   = 0;
    public static int retryDelay                 = 0;
    public static int eventCount                 = 0;

    public static String songTitle               = "";
    public static String artistName              = "";
    public static String albumName               = "";
    public static String durationText            = "";
    public static String timeText                = "";
    public static String positionText            = "";
    public static String remainingText           = "";
    public static String volumeText              = "";
    public static String artworkUrl              = "";
    public static String genreFilter             = "";
    public static String yearFilter              = "";
    public static String currentPlayUrl          = "";
    public static String nextPlayId              = "";
    public static String nextPlayName            = "";
    public static String nextPlayUrl             = "";
    public static String queueFilter             = "";
    public static String deviceFilter            = "";
    public static String serviceFilter           = "";
    public static int repeatMode                 = 0;
    public static String sortOrder               = "";
    public static String artistKey               = "";
    public static String albumKey                = "";
    public static String trackKey                = "";
    /**
     * These start as null, not empty.
     */
    public static String authCode                = null;
    public static String accessToken             = null;

    public static Bitmap avatarBitmap            = null;

    public static boolean isListening            = false;
    public static boolean isLinkingInProgress    = false;
    public static boolean permissionGranted      = false;

    public static String clientIdText            = "";
    public static String productIdText           = "";
    public static String deviceSerial            = "";
    public static String scopeText               = "";
    public static String authCodeText            = "";
    public static String redirectUri             = "";
    public static String authParams              = "";

    public static String productIdValue          = "";
    public static String deviceSerialValue       = "";
    /**
     * productIdValue, deviceSerialValue and this verifier must all be non-empty before sign-in can
     * be built. The verifier is sent as the proof-key value with method S256.
     */
    public static String codeVerifier            = "";
    /**
     * "Y" means signed in and shows the sign-out layout. "N" means signed out. "E" means the last
     * step failed, so the screen stays put and shows an error.
     */
    public static String alexaAuthState          = "N";
    public static String clientKey               = "YOUR_CLIENT_KEY";
    public static String apiKey                  = "YOUR_API_KEY";
    public static String deviceName              = "";
    public static boolean isDebugMode            = false;
    public static String notificationText        = "";
    public static String lastSyncTime            = "";
    public static String lastSyncDate            = "";
    public static String nextSyncToken           = "";
    public static String browserPath             = "";
    public static String browserClass            = "";
    public static String lastAuthUrl             = null;
    public static String lastDownloadUrl         = null;
    public static String cacheDirName            = "";
    public static String tokenCache              = null;
    public static String backupName              = "";
    public static String quickActionItem         = "";

    public static Bitmap thumbnailBitmap         = null;

    /**
     * These arrays and the two JSON objects below start as null.
     */
    public static JSONArray pendingSongs         = null;
    public static JSONArray pendingAlbums        = null;
    public static JSONArray pendingArtists       = null;
    public static JSONArray pendingPlaylists     = null;

    public static JSONObject requestJson         = null;
    public static JSONObject productInstanceJson = null;

    public static int chunkSize                  = 0;
    public static int pageSize                   = 20;
    public static boolean isSearchPending        = false;
    /**
     * Two-digit day, two-digit month, four-digit year, separated by dashes. Uppercase MM is month;
     * lowercase mm would be minutes.
     */
    public static String dateFormat              = "dd-MM-yyyy";
    public static String dateText                = "";
    public static String albumYear               = "";
    public static String yearText                = "";
    public static String genreName               = "";
    public static String selectedGenre           = "";
    public static String selectedYear            = "";
    public static Bitmap placeholderBitmap       = null;
    /**
     * The current volume level, from the device <vol> element or half of volumeLevel.
     */
    public static int shuffleMode                = 0;
    /**
     * The device <mute> value; 1 means muted.
     */
    public static int scanProgress               = 0;
    /**
     * Menu id of what plays now (cur_play_id / cur_play_menu_id); its part before "_" names the source.
     */
    public static String albumArtPath            = "";
    /**
     * The device PlayMode value from /init.
     */
    public static int scanStep                   = 0;
    /**
     * Number of preset slots the device reports in <item_return>, capped at 5 by the lists that read it.
     */
    public static int presetCount                = 0;
    /**
     * The phone maker (Build.MANUFACTURER), set by DeviceActivity; "HUAWEI" selects the plain-service playback path.
     */
    public static String alexaRegion             = "";
    /**
     * "Y" while the device reports <in_cd_menu>1</in_cd_menu> (its CD menu is open), else "N".
     */
    public static String alexaLinked             = "N";
    /**
     * Three-letter language code that LanguageSetter computes from the locale; used in lan= parameters and data file names.
     */
    public static String langCode                = "eng";
    /**
     * True while a track is being started or changed; the play and track-change paths set it and resuming the poll loop clears it.
     */
    public static boolean isAuthorized           = false;
    /**
     * Stream URL of the previous track (prev_url from /AirableGetPrevNextSong, or the pagination prev page in flow mode).
     */
    public static String lastCommandSent         = "";
    /**
     * Cover image URL of the cloud track that plays now.
     */
    public static String downloadStatus          = "";
    /**
     * Stream URL that the last /AirablePlay request sent.
     */
    public static String sortKey                 = "";
    /**
     * Total entries of the cloud list that plays now (collection size, or the entries loaded).
     */
    public static int requestCount               = 0;
    /**
     * Token from the Airable sign-in; empty when the sign-in failed.
     */
    public static String genreKey                = "";
    /**
     * Authorization header value (Basic) for direct Airable requests, derived from genreKey.
     */
    public static String yearKey                 = "";
    /**
     * The device MAC from /init, sent as the device name in the Airable sign-in.
     */
    public static String playlistName            = "";
    /**
     * The device software version (SW_Ver from /GetSystemInfo); empty until read. Sent as version= in the contact and search forms.
     */
    public static String trackUri                = "";
    /**
     * This app's version name, read from the package info at launch.
     */
    public static String versionName             = "";
    /**
     * The isfav value of the last play reply; 1 means the playing station is already a preset.
     */
    public static int bufferCount                = 0;
    /**
     * Discovery log: ScanService appends what each search saw and LaunchActivity appends the scan result.
     */
    public static String pendingPinInput         = "";
    /**
     * The device network status (status from /GetSystemInfo), shown as the connect mode.
     */
    public static String coverUrl                = "";
    /**
     * The device second DNS server (DNS2 from /GetSystemInfo).
     */
    public static String queueName               = "";
    /**
     * The device Wi-Fi signal (Signal from /GetSystemInfo).
     */
    public static String searchQuery             = "";
    /**
     * Where discovery sends its SSDP M-SEARCH (the SSDP multicast group).
     */
    public static String ssdpAddress             = "239.255.255.250";
    /**
     * Where the Wi-Fi provisioning packets go (the LAN broadcast address).
     */
    public static String broadcastAddress        = "255.255.255.255";
}
