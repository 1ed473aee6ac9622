/*
 * One shared instance; the stored customer id only labels later event logs.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

// Stand-in for the AppsFlyer attribution SDK: it only logs what the game SDK reports to it.
public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String customerUserId;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
        Log.i("AppsFlyer", "customer user id: " + id);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyer", "event " + eventName + " " + eventValues + " for " + customerUserId);
    }
}
