package radio;

import java.io.IOException;
import java.util.Map;

/** The stand-in radio's part for setup: Wi-Fi provisioning on UDP 10000, the radio's own Wi-Fi, system info, firmware update, SMS, start-up logo. */
final class Setup {
    private Setup() {
    }

    static void start() throws IOException {
    }

    static void stop() {
    }

    /** The reply to a command of this part, or null when the command is another part's. */
    static String answer(String command, Map<String, String> params) {
        return null;
    }
}
