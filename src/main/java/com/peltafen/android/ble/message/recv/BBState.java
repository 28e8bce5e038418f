/*
 * Names the clock states 0, 1 and 3 for logging. getStateClock scans every value and returns NONE
 * for unmatched numbers, such as 2.
 */
package com.peltafen.android.ble.message.recv;

public enum BBState {
    NONE(0),
    HAS_USER(1),
    STOP_WAIT(3);

    private int stateTrip;
    BBState(int tripState){
        this.stateTrip = tripState;
    }

    public final int getState(){
        return stateTrip;
    }

    public static BBState getStateClock(int val){
        for (BBState as : BBState.values()) {
            if(as.stateTrip == val){
                return as;
            }
        }
        return NONE;
    }
}
