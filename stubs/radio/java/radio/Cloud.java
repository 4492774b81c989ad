package radio;

import java.util.Map;

/** The stand-in radio's part for cloud music played through the radio. */
final class Cloud {
    private Cloud() {
    }

    /** The reply to a command of this part, or null when the command is another part's. */
    static String answer(String command, Map<String, String> params) {
        return null;
    }
}
