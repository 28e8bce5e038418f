// Stands for Google Analytics' tracker; it keeps the screen name and the hits sent, as nothing leaves the device.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<>();

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Unlike the real Tracker, which sends each hit with the screen name set before it, this stub
     * only keeps the map in its list and adds no screen name.
     */
    public void send(Map<String, String> hit) {
        hits.add(hit);
    }
}
