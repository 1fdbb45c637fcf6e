/*
 * Callback fired when reader name preferences change, with no details passed.
 */
package listeners;

/**
 * Told by PreferenceObserver that the "ReaderNames" preferences changed; it gets no key or value.
 */
public interface PreferenceChangeCallback {
    void onPreferencesChanged();
}
