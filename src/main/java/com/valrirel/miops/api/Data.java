package com.valrirel.miops.api;

/**
 * Response body of the account calls (register, login, reset password, statistics, upgrade);
 * Gson fills the fields by name.
 */
public class Data {
    /**
     * Gson leaves a field null when the JSON lacks it. Integer keeps that case visible.
     */
    private Integer responseId;
    private String responseString;

    public Integer getResponseId() {
        return responseId;
    }

    public String getResponseString() {
        return responseString;
    }

    @Override
    public String toString() {
        return "Data{" +
                "responseId=" + responseId +
                ", responseString='" + responseString + '\'' +
                '}';
    }
}
