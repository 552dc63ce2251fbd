/*
 * Result and message fields shared by the API reply models.
 */
package com.selsano.keenowvpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class CommonResponse {
    @SerializedName("result")
    public String result;

    @SerializedName("message")
    public String message;
}
