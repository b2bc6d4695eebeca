/*
 * Turns a device record's feature settings into an immutable background-music configuration. It
 * chooses between an OptiSound V2 schedule, a V2 playlist or station, and the older single-asset
 * setup, or gives null when none applies. fromDevice walks a fixed gate order and builds the value
 * through a chain of constructors, with shorter ones filling the extra fields with null, false or
 * "station". Callers compare two configurations with matchesPlayback, which looks only at fields
 * that change what is played, or with equals, which also covers priority, cross-fade and the
 * update date.
 */
package app.audio;

import android.text.TextUtils;

import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.FeatureRest;
import com.melrizo.player.vo.OptiSoundV2Playlist;

import java.util.List;
import java.util.Objects;

/**
 * Snapshot of the background-music settings extracted from a {@link Device}.
 * Use {@link #getCrossFadeDuration()} to get the effective cross-fade duration.
 */
public class BackgroundMusicDevice {

  public final boolean priorityBackgroundMusic;
  public final String assetId;
  public final boolean syncPlay;
  public final boolean shuffle;
  public final boolean crossFade;
  /** Cross-fade duration in milliseconds; use getCrossFadeDuration() for the effective value. */
  public final long crossFadeDuration;
  /**
   * Boxed, so matchesPlayback compares it with Objects.equals; every constructor fills it from a
   * primitive boolean.
   */
  public final Boolean enableStream;
  public final boolean isV2;
  public final String mode;           // "station" or "schedule"
  public final String stationId;
  public final String scheduleId;
  public final String stationName;
  public final String scheduleName;
  public final String accountId;
  public final String locationId;
  public final String zoneId;
  public final String massiveMusicUserId;
  public final String lastUpdateDate;
  public final boolean allowExplicit;
  public final OptiSoundV2Playlist playlist;
  /**
   * Raw list of schedule entries, set only on the V2 schedule path and null otherwise.
   */
  public final List scheduleItems;

  /** Creates settings for the non-OptiSound V2 background music. */
  public BackgroundMusicDevice(boolean priorityBackgroundMusic, String assetId,
                                boolean syncPlay, boolean shuffle, boolean crossFade,
                                long crossFadeDuration, boolean enableStream) {
    // Legacy values: V2 off, mode "station", every V2 id and name null, explicit content
    // disallowed, and no playlist or schedule.
    this(priorityBackgroundMusic, assetId, syncPlay, shuffle, crossFade,
        crossFadeDuration, enableStream, false, "station", null, null,
        null, null, null, null, null, false, null, null);
  }

  // -------------------------------------------------------------------------
  // Static factory / helpers
  // -------------------------------------------------------------------------

  /** Converts cross-fade seconds (capped at 12) into milliseconds; null or non-positive gives 0. */
  static long toCrossFadeMillis(Integer crossFadeSeconds) {
    // Example: 5 gives 5000, 20 is capped to 12000, and null, 0 or -3 give 0.
    return (crossFadeSeconds != null && crossFadeSeconds > 0)
        ? Math.min(crossFadeSeconds, 12) * 1000L : 0;
  }

  /**
   * Extracts {@link BackgroundMusicDevice} from the given device.
   *
   * <p>Returns {@code null} when background music is disabled (gate off, no device,
   * no feature, device on-hold, or neither OptiSound V1 nor V2 is active).</p>
   *
   * @param device       source device; may be {@code null}
   * @param musicEnabled the background-music feature gate
   */
  static BackgroundMusicDevice fromDevice(Device device, boolean musicEnabled) {
    // Each gate returns null on its own. Checks go from the caller's flag to the device, its
    // feature and the on-hold flag, with on-hold compared against Boolean.TRUE so a null value
    // counts as not on hold.
    if (!musicEnabled) return null;
    if (device == null) return null;
    FeatureRest feature = device.feature;
    if (feature == null) return null;
    if (Boolean.TRUE.equals(feature.isOnHold)) return null;

    // OptiSound V2 takes priority over V1 when both are present.
    FeatureRest.OptiSoundV2 optiSoundV2 = feature.optisoundV2;
    if (optiSoundV2 != null && optiSoundV2.enabled) {
      boolean priorityBgm = device.priorityBackgroundMusic();
      boolean enableStream = feature.backgroundMusicEnableStream;
      // A zero duration here also switches cross-fade off, since the V2 paths pass
      // crossFadeDuration > 0 as the crossFade flag.
      long crossFadeDuration = toCrossFadeMillis(optiSoundV2.crossFadeSeconds);

      // Schedule mode needs both the type "schedule", in any letter case, and a schedule id. The
      // schedule id then doubles as assetId and the station fields stay null. Sync play is always
      // false on V2 paths.
      if ("schedule".equalsIgnoreCase(optiSoundV2.currentType)
          && !TextUtils.isEmpty(optiSoundV2.scheduleId)) {
        // A missing schedule object leaves scheduleItems null rather than empty.
        List scheduleItems = optiSoundV2.schedule != null
            ? optiSoundV2.schedule.scheduleItems : null;
        return new BackgroundMusicDevice(priorityBgm, optiSoundV2.scheduleId, false,
            optiSoundV2.shuffle, crossFadeDuration > 0, crossFadeDuration, enableStream,
            true, "schedule", null, null,
            optiSoundV2.scheduleId, optiSoundV2.scheduleName,
            optiSoundV2.accountId, optiSoundV2.massiveMusicUserId,
            optiSoundV2.lastUpdateDate, optiSoundV2.allowExplicit, null, scheduleItems,
            optiSoundV2.zoneId, optiSoundV2.locationId);
      }

      // An empty type, "asset" or "playlist" all map to station mode keyed by the playlist id; any
      // other type, or a matching type with no id, falls through to the null below.
      if ((TextUtils.isEmpty(optiSoundV2.currentType)
              || "asset".equalsIgnoreCase(optiSoundV2.currentType)
              || "playlist".equalsIgnoreCase(optiSoundV2.currentType))
          && !TextUtils.isEmpty(optiSoundV2.playlistId)) {
        return new BackgroundMusicDevice(priorityBgm, optiSoundV2.playlistId, false,
            optiSoundV2.shuffle, crossFadeDuration > 0, crossFadeDuration, enableStream,
            true, "station", optiSoundV2.stationId, optiSoundV2.stationName,
            null, null,
            optiSoundV2.accountId, optiSoundV2.massiveMusicUserId,
            optiSoundV2.lastUpdateDate, optiSoundV2.allowExplicit, optiSoundV2.playlist, null,
            optiSoundV2.zoneId, optiSoundV2.locationId);
      }

      // An enabled V2 config that fits neither branch returns null without trying the V1 fields.
      return null;
    }

    // The V1 path runs only when V2 is absent or disabled, and needs the background-music flag
    // plus an asset id.
    if (!feature.backgroundMusic || TextUtils.isEmpty(feature.backgroundMusicAssetId)) {
      return null;
    }
    // The V1 value uses a fixed 3000 ms duration with no seconds setting, so its effective
    // cross-fade is 3000 or 0 depending on the feature's crossFade flag; sync play comes from the
    // device.
    return new BackgroundMusicDevice(
        device.priorityBackgroundMusic(),
        feature.backgroundMusicAssetId,
        device.syncPlay,
        feature.backgroundMusicShuffle,
        feature.backgroundMusicCrossFade,
        3_000,
        feature.backgroundMusicEnableStream);
  }

  public BackgroundMusicDevice(boolean priorityBackgroundMusic, String assetId,
                                 boolean syncPlay, boolean shuffle, boolean crossFade,
                                 long crossFadeDuration, boolean enableStream,
                                 boolean isV2, String mode,
                                 String stationId, String stationName,
                                 String scheduleId, String scheduleName,
                                 String accountId, String massiveMusicUserId,
                                 String lastUpdateDate, boolean allowExplicit,
                                 OptiSoundV2Playlist playlist, List scheduleItems) {
    // Delegates with null zone and location ids.
    this(priorityBackgroundMusic, assetId, syncPlay, shuffle, crossFade, crossFadeDuration,
        enableStream, isV2, mode, stationId, stationName, scheduleId, scheduleName,
        accountId, massiveMusicUserId, lastUpdateDate, allowExplicit, playlist, scheduleItems,
        null, null);
  }

  public BackgroundMusicDevice(boolean priorityBackgroundMusic, String assetId,
                                 boolean syncPlay, boolean shuffle, boolean crossFade,
                                 long crossFadeDuration, boolean enableStream,
                                 boolean isV2, String mode,
                                 String stationId, String stationName,
                                 String scheduleId, String scheduleName,
                                 String accountId, String massiveMusicUserId,
                                 String lastUpdateDate, boolean allowExplicit,
                                 OptiSoundV2Playlist playlist,
                                 List scheduleItems, String zoneId, String locationId) {
    this.priorityBackgroundMusic = priorityBackgroundMusic;
    this.assetId = assetId;
    this.syncPlay = syncPlay;
    this.shuffle = shuffle;
    this.crossFade = crossFade;
    this.crossFadeDuration = crossFadeDuration;
    this.enableStream = enableStream;
    this.isV2 = isV2;
    this.mode = mode;
    this.stationId = stationId;
    this.stationName = stationName;
    this.scheduleId = scheduleId;
    this.scheduleName = scheduleName;
    this.accountId = accountId;
    this.massiveMusicUserId = massiveMusicUserId;
    this.lastUpdateDate = lastUpdateDate;
    this.allowExplicit = allowExplicit;
    this.playlist = playlist;
    this.scheduleItems = scheduleItems;
    this.zoneId = zoneId;
    this.locationId = locationId;
  }

  // -------------------------------------------------------------------------
  // Accessors
  // -------------------------------------------------------------------------

  /** Effective cross-fade duration: {@code 0} when cross-fade is disabled. */
  public long getCrossFadeDuration() {
    // Example: crossFade false with a stored 5000 gives 0; crossFade true gives 5000.
    return crossFade ? crossFadeDuration : 0;
  }

  public boolean isScheduleMode() {
    // Only a V2 value with mode exactly "schedule" counts; a V1 value never does.
    return isV2 && "schedule".equals(mode);
  }

  /**
   * Returns {@code true} when the playback fields (sync, shuffle, explicit content, V2 flag,
   * stream flag, mode, asset, station and schedule ids) are identical to {@code o}.
   * A null {@code o} always returns {@code false}.
   */
  public boolean matchesPlayback(BackgroundMusicDevice o) {
    if (o == null) return false;
    // Two values that differ only in priority, cross-fade, names, account data, playlist or
    // schedule items still match. Example: the same schedule with a new lastUpdateDate matches
    // here but is not equal.
    return syncPlay == o.syncPlay
        && shuffle == o.shuffle
        && allowExplicit == o.allowExplicit
        && isV2 == o.isV2
        && Objects.equals(enableStream, o.enableStream)
        && Objects.equals(mode, o.mode)
        && Objects.equals(assetId, o.assetId)
        && Objects.equals(stationId, o.stationId)
        && Objects.equals(scheduleId, o.scheduleId);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    BackgroundMusicDevice that = (BackgroundMusicDevice) o;
    // Equality does not look at station id, enable-stream, the explicit flag or names, so two V2
    // station values with different station ids but the same playlist asset compare equal.
    return priorityBackgroundMusic == that.priorityBackgroundMusic
        && syncPlay == that.syncPlay
        && shuffle == that.shuffle
        && crossFade == that.crossFade
        && crossFadeDuration == that.crossFadeDuration
        && isV2 == that.isV2
        && Objects.equals(mode, that.mode)
        && Objects.equals(assetId, that.assetId)
        && Objects.equals(scheduleId, that.scheduleId)
        && Objects.equals(lastUpdateDate, that.lastUpdateDate);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal values always share a hash.
    return Objects.hash(priorityBackgroundMusic, assetId, syncPlay, shuffle,
        crossFade, crossFadeDuration, isV2, mode, scheduleId, lastUpdateDate);
  }

  @Override
  public String toString() {
    // Omits names, account data, playlist and schedule items.
    return "BackgroundMusicDevice{"
        + "priorityBackgroundMusic=" + priorityBackgroundMusic
        + ", assetId='" + assetId + '\''
        + ", syncPlay=" + syncPlay
        + ", shuffle=" + shuffle
        + ", crossFade=" + crossFade
        + ", crossFadeDuration=" + crossFadeDuration
        + ", isV2=" + isV2
        + ", mode='" + mode + '\''
        + ", stationId='" + stationId + '\''
        + ", scheduleId='" + scheduleId + '\''
        + '}';
  }
}
