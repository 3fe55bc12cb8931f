package com.valvano.smartframe.upload;

/**
 * The response of a successful request, read as the callback's result type.
 */
public class ResponseInfo<T> {

    /**
     * Holds whatever xUtils passed to onSuccess, which may be null.
     */
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
