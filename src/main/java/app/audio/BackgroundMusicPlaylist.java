package app.audio;

import com.google.android.exoplayer2.MediaItem;
import com.melrizo.player.util.SignatureUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Description of a background music asset version.
 * Contains an ordered list of playable {@link Item}s and overall metadata.
 */
public class BackgroundMusicPlaylist {

  /** A single playable music segment within a {@link BackgroundMusicPlaylist}. */
  public abstract static class Item {
    public String title;
    public String id;
    public String signature;
    public String artist;
    public String album;
    public String artwork;
    public String genre;
    public boolean isLocal;
    public String massiveMusicTrackId, massiveMusicReleaseId;
    /**
     * Fixed at construction; addItem adds it to the asset's totalDuration.
     */
    public final long duration;

    Item(long duration) {
      this.duration = duration;
    }

    String getTitle() { return title; }

    String getId() { return id; }

    /** Converts this item to an ExoPlayer {@link MediaItem} for playback. */
    abstract MediaItem toMediaItem();
  }

  /** Segment played from an ordinary URL. */
  public static class PlainUrlItem extends Item {
    final String url;

    PlainUrlItem(long duration, String url) {
      super(duration);
      this.url = url;
    }

    @Override
    MediaItem toMediaItem() {
      return MediaItem.fromUri(url);
    }
  }

  /** Segment whose URL is signed before playback; falls back to the plain URL on failure. */
  public static class SignedUrlItem extends Item {
    final String url;

    SignedUrlItem(long duration, String url, String signature) {
      super(duration);
      this.url = url;
      this.signature = signature;
    }

    @Override
    MediaItem toMediaItem() {
      // Catches every exception type, not only signing errors.
      try {
        return MediaItem.fromUri(SignatureUtil.sign(url, false, false, signature));
      } catch (Exception e) {
        return MediaItem.fromUri(url);
      }
    }
  }

  /** Segment played from a locally cached file. */
  public static class FileItem extends Item {
    final File file;

    FileItem(long duration, File file) {
      super(duration);
      this.file = file;
      // Only file items are marked local; the other item kinds leave it false.
      this.isLocal = true;
    }

    @Override
    MediaItem toMediaItem() {
      return MediaItem.fromUri(file.getAbsolutePath());
    }
  }

  final boolean isShuffle;
  final long id;
  final List items;
  long totalDuration;
  boolean hasDownloadFailed;
  final boolean isV2;

  protected BackgroundMusicPlaylist(BackgroundMusicDevice device,
                                  long id, List items, long totalDuration) {
    this(device, id, items, totalDuration, false);
  }

  /**
   * device must be non-null; only its isV2 and shuffle flags are read and the device itself is
   * not kept.
   */
  protected BackgroundMusicPlaylist(BackgroundMusicDevice device,
                                  long id, List items, long totalDuration,
                                  boolean hasDownloadFailed) {
    this.isShuffle = device.shuffle && items.size() > 2;
    this.id = id;
    // Copies the caller's list so later addItem calls leave it untouched.
    this.items = new ArrayList<>(items);
    this.totalDuration = totalDuration;
    this.hasDownloadFailed = hasDownloadFailed;
    this.isV2 = device.isV2;
  }

  void addItem(Item item) {
    // Keeps totalDuration equal to the starting total plus each added item's duration.
    totalDuration += item.duration;
    items.add(item);
  }

  boolean hasItems() {
    return !items.isEmpty();
  }

  /** Returns true when this asset differs from {@code other} in id or item count. */
  boolean differsFrom(BackgroundMusicPlaylist other) {
    // other must be non-null; assets with the same id and item count compare as equal even if
    // their items differ.
    return id != other.id || items.size() != other.items.size();
  }

  @Override
  public String toString() {
    return "BackgroundMusicAssetData{"
        + "isShuffle=" + isShuffle
        + ", sid=" + id
        + ", items=" + items.size()
        + ", totalDuration=" + totalDuration
        + ", hasDownloadFailed=" + hasDownloadFailed
        + ", isV2=" + isV2
        + '}';
  }
}
