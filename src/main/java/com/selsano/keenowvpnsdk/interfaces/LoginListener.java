package com.selsano.keenowvpnsdk.interfaces;

import com.selsano.keenowvpnsdk.AccountDetails;

public interface LoginListener {

    void onLoginSuccess(AccountDetails accountDetails);
    /**
     * requestFailed is true when the request failed or was refused, and false when the account has
     * no usable product.
     */
    void onLoginFailed(boolean requestFailed);
}
