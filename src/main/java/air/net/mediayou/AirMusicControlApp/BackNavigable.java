package air.net.mediayou.AirMusicControlApp;

/**
 * Implemented by fragments that handle the back action themselves.
 */
public interface BackNavigable {
    void handleBack();  // Handles a back navigation request
}
