package com.melrizo.player.vo;

/** A local file that the current content uses and that must not be cleaned up. */
public class FileUsing {
    public final String path;

    public FileUsing(String path) {
        this.path = path;
    }
}
