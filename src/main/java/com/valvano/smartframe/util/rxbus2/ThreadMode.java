package com.valvano.smartframe.util.rxbus2;

/**
 * The thread a @Subscribe method is called on.
 */
public enum ThreadMode {
    /** The main thread. */
    MAIN
}
