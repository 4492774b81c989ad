/*
 * Swaps one fixed spelling in the source for its paired variant and reports a match when the
 * result and the target contain one another; if no listed spelling occurs, it returns false. A
 * later swap overrides an earlier one.
 */
package air.net.mediayou.AirMusicControlApp;

class NameVariantMatcher {
    String tag = "##PlusCompare";

    public boolean matches(String source, String target) {
        String transformed = "";
        if (source.contains("pink"))
            transformed = source.replace("pink", "p!nk");
        if (source.contains("p!nk"))
            transformed = source.replace("p!nk", "pink");
        if (source.contains("ke$ha"))
            transformed = source.replace("ke$ha", "kesha");
        if (source.contains("kesha"))
            transformed = source.replace("kesha", "ke$ha");

        return !transformed.equals("") && (transformed.contains(target) || target.contains(transformed));
    }
}
