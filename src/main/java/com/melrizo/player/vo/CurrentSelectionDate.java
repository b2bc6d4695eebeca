package com.melrizo.player.vo;

/** When the current selection started, and when it ends (null: open). */
public class CurrentSelectionDate {
    public String startDate;
    public String endDate;
}
