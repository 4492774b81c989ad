package radio;

import java.util.Map;

/** The stand-in radio's part for the list screens: /gochild, /back, /list pages, search and added stations. */
final class Lists {
    private Lists() {
    }

    /** The reply to a command of this part, or null when the command is another part's. */
    static String answer(String command, Map<String, String> params) {
        return null;
    }
}
