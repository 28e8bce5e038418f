// Stands for the result of a Play services call; the stand-ins have it at once.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * The time limit is ignored and the result comes back at once, where the real await blocks
     * until the result arrives or the time runs out.
     */
    public R await(long time, TimeUnit unit) {
        return result;
    }
}
