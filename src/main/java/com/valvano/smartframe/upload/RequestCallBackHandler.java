package com.valvano.smartframe.upload;

import org.xutils.common.Callback;

/**
 * Handle of a running request; stop() cancels it, after which no further callback is made.
 */
public class RequestCallBackHandler {

    private final Callback.Cancelable cancelable;

    /**
     * Package-private: only HttpUtils.send creates handles.
     */
    RequestCallBackHandler(Callback.Cancelable cancelable) {
        this.cancelable = cancelable;
    }

    public void stop() {
        cancelable.cancel();
    }
}
