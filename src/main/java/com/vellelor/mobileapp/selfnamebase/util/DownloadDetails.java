/*
 * Holds one download request: comma-separated filename and blob lists split into arrays, plus a
 * type, action and optional callback name set afterwards.
 */
package com.vellelor.mobileapp.selfnamebase.util;

public class DownloadDetails {

    private String[] filenames;
    private String[] blobs;
    private String type;
    private String action;
    private String callback;

    public DownloadDetails(String filenames, String blobs) {
        // split drops trailing empty strings, so "a,b," gives two entries, while "" gives one
        // empty entry. A null argument throws.
        this.filenames = filenames.split(",");
        this.blobs = blobs.split(",");
    }

    public void release() {
        filenames = null;
        blobs = null;
        type = null;
        action = null;
        callback = null;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public String[] getFilenames() {
        return filenames;
    }

    public String[] getBlobs() {
        return blobs;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for a position outside the split list, and
     * NullPointerException after release.
     */
    public String getBlob(int position) {
        return blobs[position];
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public String getCallback() {
        return callback;
    }

    /**
     * False until setCallback receives a non-null name, and false again after release.
     */
    public boolean hasCallback() {
        return callback != null;
    }
}
