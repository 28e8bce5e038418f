/*
 * Holds the fleet's cancellation fee rule as immutable values set once in the constructor. The
 * class is Serializable so it can travel with the other settings.
 */
package com.mivitra.taxidriver.client.core.model.setting;

import java.io.Serializable;

/**
 * The fleet's cancellation fee: value charged, after how many cancellations (times) within
 * which duration.
 */
public class CancellationPolicy implements Serializable {
    private double value;
    private int times;
    private int duration;

    /**
     * Arguments are taken in the order value, times, duration; the two ints are easy to swap by
     * mistake.
     */
    public CancellationPolicy(double value, int times, int duration) {
        this.value = value;
        this.times = times;
        this.duration = duration;
    }

    public double getValue() {
        return value;
    }

    public int getTimes() {
        return times;
    }

    public int getDuration() {
        return duration;
    }
}
