// Stand-in for the Capacitor Android runtime, which cannot be built here (see README.md).
package com.getcapacitor;

import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Base class of a plugin: its bridge, life cycle and permission aliases. */
public class Plugin {
    private Bridge bridge;
    // Permission strings the user has refused, which makes their aliases DENIED rather than PROMPT.
    private final Set<String> refused = ConcurrentHashMap.newKeySet();
    private PluginCall permissionCall;
    private String permissionCallbackName;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public void load() {}

    protected void handleOnResume() {}

    protected void handleOnPause() {}

    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject ret = new JSObject();
        for (Permission permission : permissions()) {
            ret.put(permission.alias(), getPermissionState(permission.alias()));
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void requestPermissions(PluginCall call) {
        List<String> strings = new ArrayList<>();
        for (Permission permission : permissions()) {
            strings.addAll(List.of(permission.strings()));
        }
        requestPermissions(strings.toArray(new String[0]), call, "checkPermissions");
    }

    /** GRANTED when the app holds every string of the alias, DENIED when the user refused one. */
    public PermissionState getPermissionState(String alias) {
        String[] strings = permissionStrings(alias);
        if (strings == null) {
            return null;
        }
        PermissionState state = PermissionState.GRANTED;
        for (String permission : strings) {
            if (bridge.getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                if (refused.contains(permission)) {
                    return PermissionState.DENIED;
                }
                state = PermissionState.PROMPT;
            }
        }
        return state;
    }

    /** Asks the user for the alias's permissions, then calls the named method with the call. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        requestPermissions(permissionStrings(alias), call, callbackName);
    }

    private void requestPermissions(String[] strings, PluginCall call, String callbackName) {
        permissionCall = call;
        permissionCallbackName = callbackName;
        bridge.requestPermissions(this, strings);
    }

    void onPermissionResult(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                refused.add(permissions[i]);
            }
        }
        try {
            Method callback = findMethod(getClass(), permissionCallbackName);
            callback.setAccessible(true);
            callback.invoke(this, permissionCall);
        } catch (ReflectiveOperationException e) {
            permissionCall.reject("Permission callback " + permissionCallbackName + " failed: " + e);
        }
    }

    private static Method findMethod(Class<?> cls, String name) throws NoSuchMethodException {
        try {
            return cls.getDeclaredMethod(name, PluginCall.class);
        } catch (NoSuchMethodException e) {
            if (cls.getSuperclass() == null) {
                throw e;
            }
            return findMethod(cls.getSuperclass(), name);
        }
    }

    private Permission[] permissions() {
        return getClass().getAnnotation(CapacitorPlugin.class).permissions();
    }

    private String[] permissionStrings(String alias) {
        for (Permission permission : permissions()) {
            if (permission.alias().equals(alias)) {
                return permission.strings();
            }
        }
        return null;
    }
}
