package app.theme;

public interface NightModeListener {
    /**
     * The resolved mode comes back as an int, not a NightMode.
     */
    int getResolvedUiNightMode();

    void register(NightModeDelegate nightModeDelegate);

    void unregister(NightModeDelegate nightModeDelegate);
}
