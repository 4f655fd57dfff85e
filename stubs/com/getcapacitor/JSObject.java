// Stand-in for the Capacitor Android runtime, which cannot be built here (see README.md).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object passed across the bridge; its puts throw no checked exception. */
public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
