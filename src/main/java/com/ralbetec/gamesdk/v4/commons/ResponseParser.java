/*
 * Turns JSON replies into values the SDK stores; CheckinListener uses parseLanguages for the
 * check-in's "languages" array.
 */
package com.ralbetec.gamesdk.v4.commons;

import com.ralbetec.gamesdk.v4.model.RalbetecUserLoginResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the parts of the server's replies that the SDK keeps.
 */
public final class ResponseParser {
    private ResponseParser() {
    }

    /** The language codes of the check-in reply's "languages" array. */
    public static List<String> parseLanguages(JSONArray languages) {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < languages.length(); i++) {
            // Entries that are not strings are converted to their text form.
            codes.add(languages.optString(i));
        }
        return codes;
    }

    /** The user of a login reply: "data" holds "user_id" and "access_token". */
    public static RalbetecUserLoginResult parseLoginResult(JSONObject response) throws JSONException {
        // A missing "data", "user_id" or "access_token" throws JSONException to the caller.
        // login_type is not filled here.
        JSONObject data = response.getJSONObject("data");
        RalbetecUserLoginResult result = new RalbetecUserLoginResult();
        result.userId = data.getString("user_id");
        result.accessToken = data.getString("access_token");
        return result;
    }
}
