// Stand-in for the Capacitor Android runtime, which cannot be built here (see README.md).
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

/**
 * One call of the web layer: its arguments, and the promise it settles once. The caller holds
 * {@link #getResult()}, which completes with the resolved data or fails with the rejection.
 */
public class PluginCall {
    private final JSObject data;
    private final CompletableFuture<JSObject> result = new CompletableFuture<>();

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public CompletableFuture<JSObject> getResult() {
        return result;
    }

    public String getString(String name) {
        return data.optString(name, null);
    }

    public Double getDouble(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        result.complete(data);
    }

    public void reject(String message) {
        result.completeExceptionally(new Exception(message));
    }
}
