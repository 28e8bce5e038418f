/*
 * A callback with no arguments and no result, invoked through call.
 */
package com.mivitra.taxidriver.client.core.app.event;

/**
 * An action without arguments, run later by postAction.
 */
public interface Action0 {
    void call();
}
