/*
 * Reads one promoted-app entry from a JSON object, taking icon, tags, name and link only where
 * each key exists and leaving the others null; installed starts false. A JSONException is only
 * logged, leaving any later field null.
 */
package com.zenlerel.appmanager;

import org.json.JSONException;
import org.json.JSONObject;

class CrossApp {

    private static final String kIconUrl = "icon";
    private static final String kAppName = "appName";
    private static final String kAppLink = "appLink";
    private static final String kAppTag = "appTags";

    public String iconUri;
    public String tags;
    public String appName;
    public String appUri;
    public boolean installed;

    public CrossApp(JSONObject appObject){

        installed = false;
        try {
            iconUri = appObject.has(kIconUrl) ? appObject.getString(kIconUrl) : null;
            tags = appObject.has(kAppTag) ? appObject.getString(kAppTag) : null;
            appName = appObject.has(kAppName) ? appObject.getString(kAppName) : null;
            appUri = appObject.has(kAppLink) ? appObject.getString(kAppLink) : null;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
