/*
 * Resolves a string resource by name at run time through getIdentifier, so the SDK can read texts
 * such as "com_ralbetec_update_notice" from the host app's package.
 */
package com.ralbetec.gamesdk.v4.commons;

import android.content.Context;

/**
 * Looks the SDK's string resources up by name in the game's package.
 */
public class ResourceHelper {
    private final Context context;

    public ResourceHelper(Context context) {
        this.context = context;
    }

    public String getString(String name) {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
