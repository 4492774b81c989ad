package radio;

import java.util.Map;

/** The stand-in radio's part for music, intercom and multi-room streams played from the phone. */
final class PhoneMusic {
    private PhoneMusic() {
    }

    /** The reply to a command of this part, or null when the command is another part's. */
    static String answer(String command, Map<String, String> params) {
        return null;
    }
}
