/*
 * Account lookup reply that extends CommonResponse's result and message. It adds client, service
 * and paging fields plus the product list, each filled from the JSON key in its SerializedName.
 * The int fields stay 0 when their key is absent.
 */
package com.selsano.keenowvpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class AccountDetailsResponse extends CommonResponse {
    @SerializedName("clientid")
    public String clientId;

    @SerializedName("pid")
    public String pid;

    @SerializedName("domain")
    public String domain;

    @SerializedName("serviceid")
    public String serviceId;

    @SerializedName("totalresults")
    public int totalResults;

    @SerializedName("startnumber")
    public int startNumber;

    @SerializedName("numreturned")
    public int numReturned;

    @SerializedName("products")
    public Products products;

    @SerializedName("debug")
    public String debug;
}
