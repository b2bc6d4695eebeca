package com.melrizo.player.vo;

import java.util.List;

/** The zone's message queue, oldest first. */
public class OptiSoundQueueResponse {
    public List<FeatureRest.AssetQueueItemRest> assetQueue;
}
