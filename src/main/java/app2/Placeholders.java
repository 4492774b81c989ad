package app2;

/**
 * Holds the sync URL that LoginService picks and UpdateService fetches (empty until then).
 */
public class Placeholders {
    public static String syncUrl = "";
}
