package com.cyvetix.response.otp.signin;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the sign-in answer of an account whose code is not yet verified.
 */
public class OTPPending {

    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("data")
    @Expose
    private Data data;

    public String getToken() {
        return token;
    }

    public Data getData() {
        return data;
    }

}
