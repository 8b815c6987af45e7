package com.cyvetix.response.editinfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the edit-info answer when a changed phone or e-mail needs a code first.
 */
public class EditInfoOTPResponse {

    @SerializedName("verification_code")
    @Expose
    private String verificationCode;

    public String getVerificationCode() {
        return verificationCode;
    }

}
