/*
 * Callback interface whose onTrackEnd takes nothing and returns a boolean.
 */
package app.audio;

public interface ReadyCheck {
    boolean onTrackEnd();
}
