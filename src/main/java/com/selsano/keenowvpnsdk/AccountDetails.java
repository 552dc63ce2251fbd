/*
 * Holds a user's account fields as a Serializable value with read-only getters, and converts it to
 * and from JSON with Gson. Gson reads and writes the fields by their names, so renaming a field
 * changes the JSON keys. The fields are package-private, so classes in this package can change
 * them directly.
 */
package com.selsano.keenowvpnsdk;

import com.google.gson.Gson;

import java.io.Serializable;

public class AccountDetails implements Serializable {
    String email;
    String userName;
    String password;
    String accountType;
    String expDate;
    String accountStatus;
    boolean isFree;
    boolean isDebug;

    public AccountDetails(String email, String userName, String password, String accountType,
                          String expDate, String accountStatus, boolean isFree, boolean isDebug) {
        this.email = email;
        this.userName = userName;
        this.password = password;
        this.accountType = accountType;
        this.expDate = expDate;
        this.accountStatus = accountStatus;
        this.isFree = isFree;
        this.isDebug = isDebug;
    }

    public String getEmail() {
        return email;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getExpDate() {
        return expDate;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    /**
     * @return True if the account type is free, and False otherwise.
     */
    public boolean isFree() {
        return isFree;
    }

    /**
     * @return True if the debug flag is set, and False otherwise.
     */
    public boolean isDebug() {
        return isDebug;
    }

    public String toJSON () {
        // The JSON includes every field, the password among them.
        return new Gson().toJson(this);
    }

    /**
     * Fields missing from the JSON keep Java defaults: null for strings and false for the flags.
     */
    public static AccountDetails fromJSON (String json) {
        return new Gson().fromJson(json, AccountDetails.class);
    }
}
