/*
 * Empty Gson target: the customfields JSON is parsed but keeps no data.
 */
package com.selsano.keenowvpnsdk.rest.model;

public class CustomFields {
}
