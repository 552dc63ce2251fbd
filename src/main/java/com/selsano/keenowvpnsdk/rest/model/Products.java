/*
 * Wraps the product array found under the product key.
 */
package com.selsano.keenowvpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Products {

    @SerializedName("product")
    public List<Product> productList;
}
