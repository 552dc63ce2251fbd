package com.selsano.keenowvpnsdk.interfaces;

import com.selsano.keenowvpnsdk.AccountDetails;

public interface LoginListener {

    void onLoginSuccess(AccountDetails accountDetails);
    /**
     * The notinternetError flag lets callers separate one kind of failure from the others.
     */
    void onLoginFailed(boolean notinternetError);
}
