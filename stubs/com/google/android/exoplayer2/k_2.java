// Stand-in for ExoPlayer 2's ExoPlayer under its obfuscated name (b_2 is its Builder): a
// clock-driven player on the main looper. It reads the media's length from a WAV header (a local
// file or an http URL), else takes a fixed length; it reports READY after prepare, advances the
// position on the uptime clock while playing, and ENDED at the length. Missing or unreadable local
// media, unreachable hosts and http error answers are reported as errors. It makes no sound.
package com.google.android.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.a_2;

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

public class k_2 {
    static final long FIXED_LENGTH_MS = 180_000;
    private static final int IDLE = 1;
    private static final int BUFFERING = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<z0_2.d_2> listeners = new ArrayList<>();
    private final Runnable endTask = this::onEnded;
    private a0_2 media;
    private int state = IDLE;
    private long length = C.TIME_UNSET;
    private long position;       // at anchorMs
    private long anchorMs;
    private boolean playWhenReady;
    private boolean released;

    public static final class b_2 {
        public b_2(Context context) {
        }

        // build
        public k_2 h() {
            return new k_2();
        }
    }

    // setAudioAttributes; the player makes no sound, so attributes, repeat mode and volume are not kept.
    public void w0(a_2 attributes, boolean handleAudioFocus) {
    }

    // addListener
    public void S(z0_2.d_2 listener) {
        listeners.add(listener);
    }

    // removeListener
    public void y(z0_2.d_2 listener) {
        listeners.remove(listener);
    }

    // setRepeatMode
    public void e0(int mode) {
    }

    // setVolume
    public void h(float volume) {
    }

    // setMediaItem
    public void n(a0_2 item) {
        setMediaItem(item, 0);
    }

    public void setMediaItem(MediaItem item, long startPositionMs) {
        setMediaItem((a0_2) item, startPositionMs);
    }

    private void setMediaItem(a0_2 item, long startPositionMs) {
        if (released) return;
        handler.removeCallbacksAndMessages(null);
        media = item;
        state = IDLE;
        length = C.TIME_UNSET;
        position = Math.max(0, startPositionMs);
        anchorMs = SystemClock.uptimeMillis();
    }

    // setPlayWhenReady
    public void O(boolean play) {
        if (released) return;
        position = u0();
        anchorMs = SystemClock.uptimeMillis();
        playWhenReady = play;
        armEnd();
    }

    // prepare: the media is opened now, READY (or the error) is reported from the main looper.
    public void g() {
        if (released || media == null || state != IDLE) return;
        state = BUFFERING;
        long len;
        try {
            len = readLength(media.uri);
        } catch (PlaybackException e) {
            handler.post(() -> {
                state = IDLE;
                for (z0_2.d_2 l : new ArrayList<>(listeners)) l.T(e);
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

    // getCurrentPosition
    public long u0() {
        if (state != Player.STATE_READY || !playWhenReady) return position;
        return Math.min(length, position + SystemClock.uptimeMillis() - anchorMs);
    }

    // getDuration
    public long j0() {
        return length;
    }

    // release
    public void a() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        released = true;
        state = IDLE;
    }

    private void armEnd() {
        handler.removeCallbacks(endTask);
        if (state == Player.STATE_READY && playWhenReady) {
            handler.postDelayed(endTask, Math.max(0, length - u0()));
        }
    }

    private void onEnded() {
        position = length;
        state = Player.STATE_ENDED;
        notifyState();
    }

    private void notifyState() {
        for (z0_2.d_2 l : new ArrayList<>(listeners)) l.f0(state);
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
