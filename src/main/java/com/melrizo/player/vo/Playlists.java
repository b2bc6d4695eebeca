package com.melrizo.player.vo;

import java.util.List;

/** Playlists the device downloads ahead of their selection. */
public class Playlists {
    public List<String> playlistIds;
    public String lastUpdatedDate;
}
