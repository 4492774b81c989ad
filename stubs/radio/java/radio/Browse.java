package radio;

import java.util.Map;

/** The stand-in radio's part for browsing and playing its menu: /gochild, /back, /play_url, /play_stn, /playinfo, /PlayOP, /stop, presets, search, added stations. */
final class Browse {
    private Browse() {
    }

    /** The reply to a command of this part, or null when the command is another part's. */
    static String answer(String command, Map<String, String> params) {
        return null;
    }
}
