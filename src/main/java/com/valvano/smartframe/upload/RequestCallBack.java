package com.valvano.smartframe.upload;

/**
 * Callbacks of HttpUtils.send, all run on the main thread. T is the type the response is read as
 * (for example String) and must be given by the subclass, as in new RequestCallBack<String>() {}.
 */
public abstract class RequestCallBack<T> {

    public void onStart() {
    }

    /**
     * isUploading is true while the request body is sent and false while the response is read.
     */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    /**
     * error.getCause() is the xUtils error. msg is its message and may be null.
     */
    public abstract void onFailure(HttpException error, String msg);
}
