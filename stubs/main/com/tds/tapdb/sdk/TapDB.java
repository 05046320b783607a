/*
 * Stand-in for the TapDB analytics SDK, which no registry here serves. It sends nothing: each
 * call is logged under the tag "TapDB" with what it was given.
 */
package com.tds.tapdb.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class TapDB {
    private static final String TAG = "TapDB";

    public static void init(Context context, String appId, String channel, String version) {
        Log.i(TAG, "init " + appId + " channel=" + channel + " version=" + version);
    }

    public static void setUser(String userId) {
        Log.i(TAG, "setUser " + userId);
    }

    public static void setName(String name) {
        Log.i(TAG, "setName " + name);
    }

    public static void setLevel(int level) {
        Log.i(TAG, "setLevel " + level);
    }

    public static void setServer(String server) {
        Log.i(TAG, "setServer " + server);
    }

    public static void trackEvent(String eventName, JSONObject properties) {
        Log.i(TAG, "trackEvent " + eventName + " " + properties);
    }
}
