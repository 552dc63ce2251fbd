/*
 * Empty Gson target: the configoptions JSON is parsed but keeps no data.
 */
package com.selsano.keenowvpnsdk.rest.model;

public class ConfigOptions {
}
