package com.cyvetix.response.registration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the answer to a taken user name: free names to pick from.
 */
public class UserSuggestion {

    @SerializedName("user_name")
    @Expose
    private List<String> userName;

    public List<String> getUserName() {
        return userName;
    }

}
