/*
 * Holds key names for stored VPN credentials and account details, plus a process name and a
 * maximum latency value. The fields are static but not final, so any code can reassign them.
 */
package com.selsano.keenowvpnsdk;

public class Constants {
    public static String VPN_USER_NAME = "vpn_user_name";
    public static String VPN_USER_PASSWORD = "vpn_user_password";

    public static String ACCOUNT_DETAILS = "account_details";
    public static String ACCOUNT_TYPE = "account_type";
    public static String ACCOUNT_STATUS = "account_status";
    public static String ACCOUNT_EXP_DATE = "account_exp_date";
    public static String ACCOUNT_EMAIL = "account_email";

    public static String PROCESS_NAME = "ixnoza_core";

    public static double MAX_LATENCY = 100000.0;
}
