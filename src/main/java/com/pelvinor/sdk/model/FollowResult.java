package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

public class FollowResult {
    @SerializedName("code")
    public String code;
    @SerializedName("errMsg")
    public String errMsg;

    /**
     * Valid only when code is exactly "0"; a missing code is invalid.
     */
    public boolean isValid() {
        if (this.code == null) {
            return false;
        } else if (!this.code.equals("0")) {
            return false;
        } else {
            return true;
        }
    }
}
