package radio;

import java.util.Map;

/** The stand-in radio's part for the main screen and internet radio: playing a station (/play_url, /play_stn), /PlayOP, /stop, presets. */
final class Browse {
    private Browse() {
    }

    /** The reply to a command of this part, or null when the command is another part's. */
    static String answer(String command, Map<String, String> params) {
        return null;
    }
}
