package com.tencent.mm.opensdk.a;

import org.json.JSONObject;

/**
 * One payment event, sent as the JSON it was made with.
 */
public final class f {
    private final JSONObject json;

    public f(JSONObject json) {
        this.json = json;
    }

    JSONObject b() {
        return json;
    }
}
