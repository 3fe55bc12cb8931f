package com.valvano.smartframe.upload;

/**
 * Failure of a request sent by HttpUtils; the cause is the underlying error.
 */
public class HttpException extends Exception {

    public HttpException(Throwable cause) {
        // The cause must not be null. Its message, which may be null, becomes this exception's
        // message.
        super(cause.getMessage(), cause);
    }
}
