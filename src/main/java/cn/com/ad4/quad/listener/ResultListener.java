/*
 * Callback with one success flag; the loaders report their outcome through it.
 */
package cn.com.ad4.quad.listener;

/** 结果回调 */
public interface ResultListener {
    void onResult(Boolean isSuccess);
}
