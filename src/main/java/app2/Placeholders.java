package app2;

/**
 * Holds one static empty string, shared across the whole process.
 */
public class Placeholders {
    public static String placeholder = "";
}
