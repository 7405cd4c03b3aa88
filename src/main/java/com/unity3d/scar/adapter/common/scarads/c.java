package com.unity3d.scar.adapter.common.scarads;

/**
 * An ad's metadata: the placement it is shown for and its ad unit.
 */
public class c {
    private final String placementId;
    private final String adUnitId;

    public c(String placementId, String adUnitId) {
        this.placementId = placementId;
        this.adUnitId = adUnitId;
    }

    public String c() {
        return placementId;
    }

    public String d() {
        return adUnitId;
    }
}
