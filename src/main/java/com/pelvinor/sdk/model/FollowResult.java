/*
 * Gson-mapped reply holding a status code and error text, where only code "0" counts as valid.
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

public class FollowResult {
    @SerializedName("code")
    public String code;
    @SerializedName("errMsg")
    public String errMsg;

    public boolean isValid() {
        return "0".equals(code);
    }
}
