package com.valvano.smartframe.upload;

/**
 * Holds the HTTP methods HttpUtils.send accepts.
 */
public class HttpRequest {

    public enum HttpMethod {
        /**
         * send converts by name, so each constant must have an xUtils HttpMethod of the same name.
         */
        POST
    }
}
