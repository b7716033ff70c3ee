/*
 * Base RxJava observer that hands results and failures to two subclass hooks. onNext passes each
 * item to handleResult. onError sorts the throwable by type: some types show a toast through
 * showError, and others pass server text to handleErrorMessage. onSubscribe adds each Disposable
 * to the CompositeDisposable given to the constructor, so the owner can cancel all of its requests
 * together. With the no-argument constructor nothing is tracked.
 */
package com.meltatec.CPC.base;

import com.google.gson.JsonParseException;
import com.meltatec.CPC.R;
import com.meltatec.CPC.networks.ServerResponseException;
import com.meltatec.CPC.utlis.NetworkUtils;

import app.bootstrap.ToastUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.ParseException;

import org.json.JSONException;

import retrofit2.HttpException;

public abstract class BaseObserver<T> implements Observer<T> {
    /**
     * Owned by the caller. It stays null when the no-argument constructor is used, and then
     * subscriptions are never added.
     */
    public CompositeDisposable disposables;
    
    public BaseObserver() {
    }
    
    public enum ExceptionReason {
        /**
         * 解析数据失败
         */
        PARSE_ERROR,
        /**
         * 网络问题
         */
        BAD_NETWORK,
        /**
         * 连接错误
         */
        CONNECT_ERROR,
        /**
         * 连接超时
         */
        CONNECT_TIMEOUT,
        /**
         * 未知错误
         */
        UNKNOWN_ERROR,
    }
    
    /**
     * 处理错误信息
     *
     * @param message 错误信息
     */
    public abstract void handleErrorMessage(String message);
    
    /**
     * 按错误类型显示提示
     *
     * @param reason 错误类型
     */
    public void showError(ExceptionReason reason) {
        switch (reason) {
            case CONNECT_ERROR:
            	ToastUtils.show(R.string.connect_error);
                break;
            case CONNECT_TIMEOUT:
            	ToastUtils.show(R.string.connect_timeout);
                break;
            case BAD_NETWORK:
            	ToastUtils.show(R.string.bad_network);
                break;
            case PARSE_ERROR:
            	ToastUtils.show(R.string.parse_error);
                break;
            // UNKNOWN_ERROR shares the default branch, so any reason without its own case gets the
            // unknown-error message.
            case UNKNOWN_ERROR:
            default:
            	ToastUtils.show(R.string.unknown_error);
                break;
        }
    }
    
    @Override
    public void onError(Throwable e) {
        // Checks run in order and the first match wins. HTTP 400 and 401 bodies go raw to
        // handleErrorMessage. Any other status, e.g. 500, only shows the bad-network toast.
        if (e instanceof HttpException) {     //   HTTP错误
            if (((HttpException) e).code() == 401 || ((HttpException) e).code() == 400) {
                try {
                    handleErrorMessage(((HttpException) e).response().errorBody().string());
                } catch (IOException ex) {
                    // If the error body cannot be read, only a stack trace is printed: no toast
                    // and no handler call.
                    ex.printStackTrace();
                }
            } else {
                showError(ExceptionReason.BAD_NETWORK);
            }
        } else if (e instanceof ConnectException || e instanceof UnknownHostException) {   //   连接错误
            // A connection failure shows a toast only when NetworkUtils.isConnected() returns
            // true. Otherwise the error is dropped without any message.
            if (NetworkUtils.isConnected())
                showError(ExceptionReason.CONNECT_ERROR);
        } else if (e instanceof InterruptedIOException) {   //  连接超时
            // InterruptedIOException also covers SocketTimeoutException, so read and connect
            // timeouts both end here.
            showError(ExceptionReason.CONNECT_TIMEOUT);
        } else if (e instanceof JsonParseException || e instanceof JSONException || e instanceof ParseException) {   //  解析错误
            showError(ExceptionReason.PARSE_ERROR);
        } else if (e instanceof ServerResponseException) {
            // The server's message reaches the handler without any toast.
            handleErrorMessage(e.getMessage());
        } else {   //  未知错误
            showError(ExceptionReason.UNKNOWN_ERROR);
            // Unknown errors get both the toast and the handler call. The message passed may be
            // null.
            handleErrorMessage(e.getMessage());
        }
    }

    @Override
    public void onComplete() {
    }
    
    @Override
    public void onNext(T t) {
        handleResult(t);
    }
    
    @Override
    public void onSubscribe(Disposable d) {
        // When offline at subscribe time, the onComplete hook runs and a toast asks for the
        // network. The subscription itself goes on, and the Disposable is still registered below.
        if (!NetworkUtils.isConnected()) {
            onComplete();
            ToastUtils.show(R.string.please_open_the_network);
        }

        if (disposables != null) {
            disposables.add(d);
        }
    }

    public abstract void handleResult(T t);
    
    public BaseObserver(CompositeDisposable disposables) {
        this.disposables = disposables;
    }
}
