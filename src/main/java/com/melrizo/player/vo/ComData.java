package com.melrizo.player.vo;

import java.util.List;

/** A serial link of the device and the commands sent over it. */
public class ComData {
    public ComConnection comConnection;
    public List<String> commands;
}
