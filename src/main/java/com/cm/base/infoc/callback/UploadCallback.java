/*
 * Signals only that an upload attempt ended, not whether it succeeded.
 */
package com.cm.base.infoc.callback;

/**
 * 缓存上报结束(成功或失败)时回调
 */
public interface UploadCallback {
    void onComplete();
}
