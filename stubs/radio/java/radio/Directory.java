package radio;

import java.util.Map;

/** The stand-in radio's part for the station directory's stations played and kept as presets. */
final class Directory {
    private Directory() {
    }

    /** The reply to a command of this part, or null when the command is another part's. */
    static String answer(String command, Map<String, String> params) {
        return null;
    }
}
