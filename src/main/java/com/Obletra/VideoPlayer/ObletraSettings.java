package com.Obletra.VideoPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * ObletraSettings allows you to add setting to pass into the player.
 * {@link ObletraSettings#getSettingFor} is used to pull
 * key/value pairs to initialize the player.
 */
public class ObletraSettings {

    /**
     * Keys are unique; storing under an existing key replaces the old value.
     */
    private Map<String, String> _settings = new HashMap<String, String>();

    /**
     * Gets the string associated with the key passed in.
     * @param key name associated with the string
     * @return
     * <p>
     * Returns String or null.
     * </p>
     */
    public String getSettingFor(String key) {
        // A key stored with a null value also returns null, so callers cannot tell it apart from a
        // missing key.
        if (!_settings.containsKey(key)) { return null; }
        return _settings.get(key);
    }

    /**
     * Adds the key-string to our list of settings used to
     * initialize playback in the {@link VideoPlayer}.
     * @param key The name under which you would like the string stored.
     * @param setting The string you would like stored under the passed key.
     */
    public void addSettingFor(String key, String setting) {
        _settings.put(key, setting);
    }

    /**
     * Creates and returns a string that lists our settings and their values, in a
     * human readable list.
     * @return
     * <p>
     * Returns human readable string of the settings we have saved.
     * </p>
     */
    public String asPrintableString() {
        StringBuilder stringBuilder = new StringBuilder();

        // Lines come out in HashMap order, not insertion order. With no settings the result is an
        // empty string.
        for (Map.Entry<String, String> entry : _settings.entrySet()) {
            stringBuilder.append(entry.getKey() + ": " + entry.getValue());
            stringBuilder.append(System.getProperty("line.separator"));
        }

        return stringBuilder.toString();
    }
}
