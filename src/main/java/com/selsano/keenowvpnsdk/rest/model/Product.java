/*
 * One product entry from the account reply, filled by Gson from the JSON key named in each
 * SerializedName. String fields are null when their key is absent. Int fields stay 0 when absent,
 * and a value that cannot be read as an int makes parsing fail. The configoptions and customfields
 * keys map to empty classes, so their contents are dropped.
 */
package com.selsano.keenowvpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class Product {

    @SerializedName("id")
    public int id;

    @SerializedName("pid")
    public int pid;

    @SerializedName("clientid")
    public int clientId;

    @SerializedName("orderid")
    public int orderId;

    @SerializedName("name")
    public String name;

    @SerializedName("groupname")
    public String groupName;

    @SerializedName("translated_name")
    public String translatedName;

    @SerializedName("translated_groupname")
    public String translatedGroupName;

    @SerializedName("domain")
    public String domain;

    @SerializedName("dedicatedip")
    public String dedicatedIp;

    @SerializedName("serverid")
    public String serverId;

    @SerializedName("servername")
    public String serverName;

    @SerializedName("serverip")
    public String serverIp;

    @SerializedName("serverhostname")
    public String serverHostName;

    @SerializedName("subscriptionid")
    public String subscriptionId;

    @SerializedName("promoid")
    public String promoId;

    @SerializedName("firstpaymentamount")
    public String firstPaymentAmount;

    @SerializedName("recurringamount")
    public String recurringAmount;

    @SerializedName("paymentmethod")
    public String paymentMethod;

    @SerializedName("paymentmethodname")
    public String paymentMethodName;

    @SerializedName("regdate")
    public String regDate;

    @SerializedName("nextduedate")
    public String nextDueDate;

    @SerializedName("billingcycle")
    public String billingCycle;

    /**
     * Bandwidth and disk limits and usages are ints, so a reply value above Integer.MAX_VALUE
     * cannot be parsed into them.
     */
    @SerializedName("bwlimit")
    public int bwLimit;

    @SerializedName("disklimit")
    public int diskLimit;

    @SerializedName("bwusage")
    public int bwUsage;

    @SerializedName("diskusage")
    public int diskUsage;

    @SerializedName("status")
    public String status;

    @SerializedName("assignedips")
    public String assignedIPs;

    @SerializedName("notes")
    public String notes;

    @SerializedName("ns1")
    public String ns1;

    @SerializedName("ns2")
    public String ns2;

    @SerializedName("lastupdate")
    public String lastUpdate;

    @SerializedName("suspensionreason")
    public String suspensionReason;

    /**
     * The key is spelled overideautosuspend, and the field follows that spelling.
     */
    @SerializedName("overideautosuspend")
    public int overideAutoSuspend;

    @SerializedName("overidesuspenduntil")
    public String overideSuspendUntil;

    /**
     * Holds the product's own username key, not the email sent in the login request.
     */
    @SerializedName("username")
    public String vpnUserName;

    /**
     * Holds the product's own password key, not the password sent in the login request.
     */
    @SerializedName("password")
    public String vpnUserPassword;

    @SerializedName("configoptions")
    public ConfigOptions configOptions;

    @SerializedName("customfields")
    public CustomFields customFields;


}
