/*
 * Persists the account as one JSON string under Constants.ACCOUNT_DETAILS in a preferences file
 * named after the package, opened in multi-process mode. Clearing stores null for that key, which
 * SharedPreferences treats as removal, so the getter then returns null.
 */
package com.selsano.keenowvpnsdk;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    static SharedPreferences getSharedPreferencesMulti(
            String name, Context context) {

        // MODE_MULTI_PROCESS makes getSharedPreferences reload the file if another process changed
        // it.
        return context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {

        return Preferences.getSharedPreferencesMulti(context.getPackageName() + "_preferences", context);
    }

    public static void setAccountDetails(Context context, AccountDetails accountDetails){

        SharedPreferences.Editor preferences = Preferences.getDefaultSharedPreferences(context).edit();

        preferences.putString(Constants.ACCOUNT_DETAILS, accountDetails.toJSON());


        // apply updates the in-memory copy at once and writes to disk in the background.
        preferences.apply();

    }

    public static void clearAccountDetails(Context context){
        SharedPreferences.Editor preferences = Preferences.getDefaultSharedPreferences(context).edit();

        preferences.putString(Constants.ACCOUNT_DETAILS, null);

        preferences.apply();
    }

    public static AccountDetails getAccountDetails(Context context){

        SharedPreferences sharedPreferences = Preferences.getDefaultSharedPreferences(context);

        String jsonData = sharedPreferences.getString(Constants.ACCOUNT_DETAILS, null);

        if(jsonData != null){
            return AccountDetails.fromJSON(jsonData);
        }
        else{
            return null;
        }

    }



}
