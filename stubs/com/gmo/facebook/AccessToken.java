package com.gmo.facebook;

// Stand-in for the Facebook SDK's access token: it only holds the current token.
public class AccessToken {
    private static AccessToken currentAccessToken;

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Unlike the Facebook SDK, this stub neither stores the token beyond this field nor announces
     * the change.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        currentAccessToken = token;
    }
}
