package com.ralbetec.gamesdk.v4.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class SayHelloErrorListener implements Response.ErrorListener {
    final RalbetecGameSDK this$0;

    SayHelloErrorListener(RalbetecGameSDK sdk) {
        this.this$0 = sdk;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // error must be non-null here; a missing message is logged as "No message" before
        // resetState.
        this.this$0.logger.error(this.this$0.errorTag, error.getMessage() == null?"No message":error.getMessage());
        this.this$0.resetState();
    }
}
