package cn.com.brivotia.http;

/**
 * The callbacks of an HttpRequest.
 */
public interface HttpCallback {

    interface SuccessCallback<T> {
        void onSuccess(T response);
    }

    interface FailureCallback {
        void onFailure(ResponseError error);
    }
}
