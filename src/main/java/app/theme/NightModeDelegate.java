package app.theme;

/**
 * Subscribed to a NightModeListener through register, and taken off through unregister.
 */
public interface NightModeDelegate {
}
