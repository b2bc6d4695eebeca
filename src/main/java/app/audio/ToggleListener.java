/*
 * Callback interface whose onToggle receives a boolean playing flag.
 */
package app.audio;

public interface ToggleListener {
    void onToggle(boolean playing);
}
