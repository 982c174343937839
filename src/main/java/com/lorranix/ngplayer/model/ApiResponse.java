/*
 * Gson-bound reply holding a success text under "success" or an integer code under "error".
 * isSuccess looks only at whether the success text arrived and ignores the code.
 */
package com.lorranix.ngplayer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiResponse {
    @SerializedName("success")
    @Expose
    private String successMessage;

    @SerializedName("error")
    @Expose
    private Integer errorCode;

    public String getSuccessMessage() {
        return successMessage;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public boolean isSuccess() {
        return successMessage != null;
    }
}
