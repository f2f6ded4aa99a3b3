/*
 * Holds one reply that Gson parses for the user/device call and the firmware-version check: a
 * response id, current and new version numbers, a description and a zip download URL. Gson matches
 * JSON keys to these field names, so renaming a field changes which key it reads.
 */
package com.valrirel.miops.api;

public class DataFU {
    /**
     * The numeric fields are boxed, so a key missing from the reply leaves null rather than 0, and
     * callers must check for null before unboxing.
     */
    private Integer responseId;
    private Integer currentVersion;
    private Integer newVersion;
    private String description;
    private String downloadZipURL;

    public DataFU(Integer responseId, Integer currentVersion, Integer newVersion, String description, String downloadZipURL) {
        this.responseId = responseId;
        this.currentVersion = currentVersion;
        this.newVersion = newVersion;
        this.description = description;
        this.downloadZipURL = downloadZipURL;
    }

    public Integer getResponseId() {
        return responseId;
    }

    public void setResponseId(Integer responseId) {
        this.responseId = responseId;
    }

    public Integer getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(Integer currentVersion) {
        this.currentVersion = currentVersion;
    }

    public Integer getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(Integer newVersion) {
        this.newVersion = newVersion;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDownloadZipURL() {
        return downloadZipURL;
    }

    public void setDownloadZipURL(String downloadZipURL) {
        this.downloadZipURL = downloadZipURL;
    }

    @Override
    public String toString() {
        return "DataFU{" +
                "responseId=" + responseId +
                ", currentVersion=" + currentVersion +
                ", newVersion=" + newVersion +
                ", description='" + description + '\'' +
                ", downloadZipURL='" + downloadZipURL + '\'' +
                '}';
    }
}
