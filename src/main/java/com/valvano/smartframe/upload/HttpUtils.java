/*
 * Adapts the app's RequestCallBack and RequestParams API to xUtils. send sets the URL on the
 * wrapped xUtils params, works out the result type from the callback's class, starts the request
 * and returns a handle that can cancel it. XCallback forwards xUtils events to the app callback:
 * start, progress, success wrapped in ResponseInfo and errors wrapped in HttpException, while
 * waiting, cancel and finish reach nothing.
 */
package com.valvano.smartframe.upload;

import org.xutils.common.Callback;
import org.xutils.common.util.ParameterizedTypeUtil;
import org.xutils.http.HttpMethod;
import org.xutils.x;

import java.lang.reflect.Type;

/**
 * Sends requests through xUtils (x.http(), initialised by x.Ext.init in the application). xUtils
 * runs the request in the background and delivers every callback on the main looper.
 */
public class HttpUtils {

    public <T> RequestCallBackHandler send(HttpRequest.HttpMethod method, String url,
            RequestParams params, final RequestCallBack<T> callBack) {
        // Writes the URL into the params object itself, so reusing one RequestParams for another
        // send replaces it.
        params.params.setUri(url);
        // The response is read as the type argument the callback's class gives RequestCallBack.
        final Type loadType = ParameterizedTypeUtil.getParameterizedType(callBack.getClass(),
                RequestCallBack.class, 0);
        // The app enum maps to xUtils' HttpMethod by constant name, so each app constant needs an
        // xUtils value of the same name (here POST).
        Callback.Cancelable cancelable = x.http().request(HttpMethod.valueOf(method.name()),
                params.params, new XCallback<T>(loadType, callBack));
        return new RequestCallBackHandler(cancelable);
    }

    private static class XCallback<T> implements Callback.ProgressCallback<T>,
            Callback.TypedCallback<T> {
        private final Type loadType;
        private final RequestCallBack<T> callBack;

        XCallback(Type loadType, RequestCallBack<T> callBack) {
            this.loadType = loadType;
            this.callBack = callBack;
        }

        @Override
        public Type getLoadType() {
            return loadType;
        }

        @Override
        public void onWaiting() {
        }

        @Override
        public void onStarted() {
            callBack.onStart();
        }

        @Override
        public void onLoading(long total, long current, boolean isDownloading) {
            // The flag is inverted: xUtils reports isDownloading, while the app callback expects
            // isUploading.
            callBack.onLoading(total, current, !isDownloading);
        }

        @Override
        public void onSuccess(T result) {
            callBack.onSuccess(new ResponseInfo<T>(result));
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // The error message is passed twice, inside the exception and as msg; isOnCallback is
            // not forwarded.
            callBack.onFailure(new HttpException(ex), ex.getMessage());
        }

        @Override
        public void onCancelled(CancelledException cex) {
        }

        @Override
        public void onFinished() {
        }
    }
}
