// Stand-in for the Capacitor Android runtime, which cannot be built here (see README.md).
package com.getcapacitor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Joins the web layer, the plugins and the host activity. Calls run on a plugin thread of the
 * bridge's own, so a method that waits does not block the caller.
 */
public class Bridge {
    private final Activity activity;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<Integer, Plugin> permissionRequests = new ConcurrentHashMap<>();
    private final AtomicInteger nextRequestCode = new AtomicInteger(1);
    private final ExecutorService pluginThread = Executors.newSingleThreadExecutor();

    public Bridge(Activity activity) {
        this.activity = activity;
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity a) {
                plugins.values().forEach(Plugin::handleOnResume);
            }

            @Override
            public void onActivityPaused(Activity a) {
                plugins.values().forEach(Plugin::handleOnPause);
            }

            @Override
            public void onActivityCreated(Activity a, Bundle state) {}

            @Override
            public void onActivityStarted(Activity a) {}

            @Override
            public void onActivityStopped(Activity a) {}

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle state) {}

            @Override
            public void onActivityDestroyed(Activity a) {}
        });
    }

    public Context getContext() {
        return activity;
    }

    /** Creates the plugin, hands it this bridge and loads it under its @CapacitorPlugin name. */
    public void registerPlugin(Class<? extends Plugin> pluginClass) throws ReflectiveOperationException {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.setBridge(this);
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        plugin.load();
    }

    /** Runs a call of the web layer; the result completes with what the plugin resolved or rejected. */
    public CompletableFuture<JSObject> callPluginMethod(String pluginName, String methodName, JSObject data) {
        PluginCall call = new PluginCall(data);
        pluginThread.execute(() -> {
            Plugin plugin = plugins.get(pluginName);
            if (plugin == null) {
                call.reject("Plugin " + pluginName + " is not registered");
                return;
            }
            try {
                Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
                if (!method.isAnnotationPresent(PluginMethod.class)) {
                    throw new NoSuchMethodException(methodName);
                }
                method.invoke(plugin, call);
            } catch (InvocationTargetException e) {
                call.reject(String.valueOf(e.getCause()));
            } catch (ReflectiveOperationException e) {
                call.reject("Method " + methodName + " is not implemented by plugin " + pluginName);
            }
        });
        return call.getResult();
    }

    void requestPermissions(Plugin plugin, String[] permissions) {
        int requestCode = nextRequestCode.getAndIncrement();
        permissionRequests.put(requestCode, plugin);
        activity.requestPermissions(permissions, requestCode);
    }

    /** The activity's answer to a permission request, handed to the plugin that waits for it. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Plugin plugin = permissionRequests.remove(requestCode);
        if (plugin != null) {
            pluginThread.execute(() -> plugin.onPermissionResult(permissions, grantResults));
        }
    }
}
