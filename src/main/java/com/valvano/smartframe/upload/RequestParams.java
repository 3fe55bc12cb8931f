package com.valvano.smartframe.upload;

import java.io.File;

/**
 * Headers and body parts of a request. The body is always sent as multipart/form-data, with each
 * File as a file part.
 */
public class RequestParams {

    /**
     * Package-private so HttpUtils can set the uri and hand these params to xUtils.
     */
    final org.xutils.http.RequestParams params = new org.xutils.http.RequestParams();

    public RequestParams() {
        // Set in the constructor, so even a request with only text fields goes out as form-data.
        params.setMultipart(true);
    }

    public void addHeader(String name, String value) {
        params.addHeader(name, value);
    }

    public void addBodyParameter(String name, String value) {
        params.addBodyParameter(name, value);
    }

    public void addBodyParameter(String name, File file) {
        params.addBodyParameter(name, file);
    }
}
