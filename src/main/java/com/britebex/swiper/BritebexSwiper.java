/*
 * Base for card readers: a subclass implements getType, beginSwipe and endSwipe, and reports
 * through setStatus and the listener's onCardData. The lifecycle hooks do nothing unless a reader
 * overrides them.
 */
package com.britebex.swiper;

import android.content.Context;

import com.britebex.models.BritebexCard;

/**
 * A card reader. The host forwards its lifecycle and starts each swipe; the reader reports its
 * status and every card it reads to the listener.
 */
public abstract class BritebexSwiper {

    protected Context context;
    protected Listener listener;
    /**
     * The last status passed to setStatus; null until a reader first sets one.
     */
    protected Status status;

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public abstract Type getType();

    public abstract void beginSwipe();

    public abstract void endSwipe();

    protected void setStatus(Status status) {
        // The status is stored even when no listener is set, so a listener set later gets no
        // callback for that change.
        this.status = status;
        if (listener != null) {
            listener.onStatusChange(status);
        }
    }

    public enum Status {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        READY_FOR_CARD,
        PROCESSING,
        ERROR
    }

    public enum Type {
        UNI_MAG
    }

    public interface Listener {
        void onStatusChange(Status status);
        void onCardData(BritebexCard card);
    }
}
