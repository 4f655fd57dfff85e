// Stand-in for the Capacitor Android runtime, which cannot be built here (see README.md).
package com.getcapacitor;

/** The state of a permission alias, written to the web layer as a lower-case word. */
public enum PermissionState {
    GRANTED("granted"),
    DENIED("denied"),
    PROMPT("prompt");

    private final String state;

    PermissionState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return state;
    }
}
