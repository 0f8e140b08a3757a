package views.SwipeListView;

/**
 * Swipelistview settings manager, a single shared instance
 */
public class SettingsManager {

    private static SettingsManager instance;

    private SettingsManager() {
    }

    /**
     * Returns the shared instance, creating it on the first call
     * @return the settings manager
     */
    public static SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }
}
