/*
 * Clock-state codes 0 to 4 used by EventStateTrip7605. getStateClock scans the values in order and
 * returns NONE for unmatched input, so 0 and unknown codes look the same.
 */
package com.peltafen.android.ble.message.recv;

public enum StateClock {
    NONE(0),
    ON(1),
    STOP(2),
    OFF(3),
    STOP_AGAIN(4);

    private int stateTrip;
    StateClock(int tripState){
        this.stateTrip = tripState;
    }

    public final int getState(){
        return stateTrip;
    }

    public static StateClock getStateClock(int val){
        for (StateClock as : StateClock.values()) {
            if(as.stateTrip == val){
                return as;
            }
        }
        return NONE;
    }
}
