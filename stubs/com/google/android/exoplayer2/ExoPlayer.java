// Stand-in for ExoPlayer 2's ExoPlayer and its Builder: a clock-driven player on the main looper.
// It reads the media's length from a WAV header (a local file or an http URL), else takes a fixed
// length; it reports READY after prepare, advances the position on the uptime clock while playing,
// and ENDED at the length. Missing or unreadable local media, unreachable hosts and http error
// answers are reported as errors. It makes no sound.
package com.google.android.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioAttributes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ExoPlayer {
    static final long FIXED_LENGTH_MS = 180_000;
    private static final int IDLE = 1;
    private static final int BUFFERING = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new ArrayList<>();
    private final Runnable endTask = this::onEnded;
    private MediaItem media;
    private int state = IDLE;
    private long length = C.TIME_UNSET;
    private long position;       // at anchorMs
    private long anchorMs;
    private boolean playWhenReady;
    private boolean released;

    public static final class Builder {
        public Builder(Context context) {
        }

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }

    // The player makes no sound, so attributes, repeat mode and volume are not kept.
    public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.Listener listener) {
        listeners.remove(listener);
    }

    public void setRepeatMode(int mode) {
    }

    public void setVolume(float volume) {
    }

    public void setMediaItem(MediaItem item) {
        setMediaItem(item, 0);
    }

    public void setMediaItem(MediaItem item, long startPositionMs) {
        if (released) return;
        handler.removeCallbacksAndMessages(null);
        media = item;
        state = IDLE;
        length = C.TIME_UNSET;
        position = Math.max(0, startPositionMs);
        anchorMs = SystemClock.uptimeMillis();
    }

    public void setPlayWhenReady(boolean play) {
        if (released) return;
        position = getCurrentPosition();
        anchorMs = SystemClock.uptimeMillis();
        playWhenReady = play;
        armEnd();
    }

    // The media is opened now, READY (or the error) is reported from the main looper.
    public void prepare() {
        if (released || media == null || state != IDLE) return;
        state = BUFFERING;
        long len;
        try {
            len = readLength(media.uri);
        } catch (PlaybackException e) {
            handler.post(() -> {
                state = IDLE;
                for (Player.Listener l : new ArrayList<>(listeners)) l.onPlayerError(e);
            });
            return;
        }
        handler.post(() -> {
            length = len;
            position = Math.min(position, len);
            anchorMs = SystemClock.uptimeMillis();
            state = Player.STATE_READY;
            notifyState();
            armEnd();
        });
    }

    public long getCurrentPosition() {
        if (state != Player.STATE_READY || !playWhenReady) return position;
        return Math.min(length, position + SystemClock.uptimeMillis() - anchorMs);
    }

    public long getDuration() {
        return length;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        released = true;
        state = IDLE;
    }

    private void armEnd() {
        handler.removeCallbacks(endTask);
        if (state == Player.STATE_READY && playWhenReady) {
            handler.postDelayed(endTask, Math.max(0, length - getCurrentPosition()));
        }
    }

    private void onEnded() {
        position = length;
        state = Player.STATE_ENDED;
        notifyState();
    }

    private void notifyState() {
        for (Player.Listener l : new ArrayList<>(listeners)) l.onPlaybackStateChanged(state);
    }

    private static long readLength(Uri uri) throws PlaybackException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            File file = new File(uri.getPath() != null ? uri.getPath() : uri.toString());
            if (!file.isFile() || !file.canRead() || file.length() == 0) {
                throw new PlaybackException("Source error: " + file, null, "ERROR_CODE_IO_FILE_NOT_FOUND");
            }
            try (InputStream in = new FileInputStream(file)) {
                return wavLength(in);
            } catch (IOException e) {
                throw new PlaybackException("Source error", e, "ERROR_CODE_IO_UNSPECIFIED");
            }
        }
        if (!"http".equals(scheme) && !"https".equals(scheme)) return FIXED_LENGTH_MS;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            if (conn.getResponseCode() >= 400) {
                throw new PlaybackException("Response code: " + conn.getResponseCode(), null,
                        "ERROR_CODE_IO_BAD_HTTP_STATUS");
            }
            try (InputStream in = conn.getInputStream()) {
                return wavLength(in);
            }
        } catch (IOException e) {
            // The host cannot be reached, or the stream breaks off: a source error.
            throw new PlaybackException("Source error: " + uri, e, "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // The length of a RIFF/WAVE stream from its fmt and data chunks; the fixed length for other
    // formats. A WAV header without them is a malformed source.
    private static long wavLength(InputStream in) throws IOException, PlaybackException {
        byte[] head = new byte[4096];
        int n = 0;
        for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; ) n += r;
        ByteBuffer b = ByteBuffer.wrap(head, 0, n).order(ByteOrder.LITTLE_ENDIAN);
        if (n < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) return FIXED_LENGTH_MS;
        long byteRate = 0;
        for (int p = 12; p + 8 <= n; ) {
            int id = b.getInt(p);
            long size = b.getInt(p + 4) & 0xffffffffL;
            if (id == 0x20746d66 && p + 20 <= n) byteRate = b.getInt(p + 16) & 0xffffffffL;  // "fmt "
            if (id == 0x61746164 && byteRate > 0) return size * 1000 / byteRate;              // "data"
            if (size > n) break;
            p += 8 + size + (size & 1);
        }
        throw new PlaybackException("Malformed WAV header", null, "ERROR_CODE_PARSING_CONTAINER_MALFORMED");
    }
}
