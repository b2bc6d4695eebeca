package app.audio;

public interface ReadyCheck {
    boolean isBgMusicReady();
}
