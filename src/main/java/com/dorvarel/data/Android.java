/*
 * Holds the Android version record read from JSON (version string, link and update message) and
 * turns a dotted version string into numeric major, minor and revision parts through one shared
 * helper.
 */
package com.dorvarel.data;

import android.text.TextUtils;

import com.elvovia.base.data.Data;

import org.json.JSONObject;

public class Android extends Data {
    private String version;
    private String link;
    private String updateMessage;

    public Android() {

    }

    /**
     * Fills the fields by passing itself and json to the inherited transform.
     */
    public Android(JSONObject json) {
        transform(this, json);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return Major version
     */
    public long getMajor() {
        return getVersionPartition(0);
    }

    /**
     * @return Minor version
     */
    public long getMinor() {
        return getVersionPartition(1);
    }

    /**
     * @return Revision version number
     */
    public long getRevision() {
        return getVersionPartition(2);
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    private long getVersionPartition(int position) {

        // Check if version is available
        if( ! TextUtils.isEmpty(version)) {

            // Split and check version format
            String[] parts = version.split("\\.");
            if(parts.length == 3 && position < 3) {
                return Long.parseLong(parts[position]);
            }
        }

        return 0;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }
}
