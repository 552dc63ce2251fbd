/*
 * Callback that reports only the success or failure of an operation, without data.
 */
package com.selsano.keenowvpnsdk.interfaces;

public interface ResultListener {
    void onSuccess();
    void onFailed();
}
