package com.melrizo.player.vo;

import java.util.List;

public class FeatureData {
    public ContentTagRule contentTagRule;

    /** Which tagged content the device plays; lastUpdatedDate moves on every rule edit. */
    public static class ContentTagRule {
        public List<String> tags;
        public String lastUpdatedDate;
    }
}
