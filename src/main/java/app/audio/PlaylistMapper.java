/*
 * Copies a playlist's id, name and per-track fields into a new background-music asset, leaving out
 * tracks flagged explicit unless they are allowed.
 */
package app.audio;

import com.melrizo.player.vo.BackgroundMusicAsset;
import com.melrizo.player.vo.OptiSoundV2Playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps an {@link OptiSoundV2Playlist} to a {@link BackgroundMusicAsset}. When
 * {@code allowExplicit} is false, items flagged {@code meta.explicit} are left out.
 */
public abstract class PlaylistMapper {

  public static BackgroundMusicAsset toAsset(OptiSoundV2Playlist playlist, boolean allowExplicit) {
    BackgroundMusicAsset asset = new BackgroundMusicAsset();
    asset.assetId = playlist._id;
    asset.playlistName = playlist.name;
    asset.songs = new ArrayList<>();
    List<OptiSoundV2Playlist.PlaylistAsset> assets = playlist.assets;
    // A null asset list yields an asset whose song list is empty but not null.
    if (assets != null) {
      for (OptiSoundV2Playlist.PlaylistAsset pa : assets) {
        // Only a flag that is exactly TRUE leaves a track out; a missing meta or a null or false
        // flag keeps it.
        if (!allowExplicit && pa.meta != null && Boolean.TRUE.equals(pa.meta.explicit)) {
          continue;
        }
        BackgroundMusicAsset.Item item = new BackgroundMusicAsset.Item();
        item.path = pa.AWSS3ID;
        item.trackAssetId = pa._id;
        item.filename = pa.filename;
        item.meta = pa.meta;
        item.metadata = new BackgroundMusicAsset.ItemMeta();
        // The track's duration becomes the item's metadata length.
        item.metadata.length = pa.duration;
        asset.songs.add(item);
      }
    }
    return asset;
  }
}
