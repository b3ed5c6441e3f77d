/*
 * Runs as a JUnit test driven by the server and actions system properties. A given server URL is
 * written into TimeSyncUtils' preferences before the plug-in starts, so the start's
 * synchronization uses it. Then each comma-separated action is executed in turn, and its status
 * and message are printed. start and execute are also the harness TimeSyncTest uses.
 */
package net.velberio.plugins.TimeSync;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Does Cordova's part for the TimeSync plug-in: an activity with Cordova's own CordovaInterfaceImpl,
 * the plug-in initialised as Cordova's PluginManager does, and execute for each action.
 * mvn -q test -Dtest=TimeSyncExample -Dserver=http://127.0.0.1:8000/ -Dactions=DoSyncIfNeeded,gettime
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncExample {

    /**
     * buildActivity(...).get() creates the activity without running its lifecycle, so an empty
     * subclass is enough.
     */
    public static class HostActivity extends AppCompatActivity {
    }

    /** Starts the plug-in as Cordova does. */
    static TimeSync start() {
        AppCompatActivity activity = Robolectric.buildActivity(HostActivity.class).get();
        TimeSync plugin = new TimeSync();
        // No web view is passed, so the plug-in gets only the service name, the interface and
        // empty preferences.
        plugin.privateInitialize("TimeSync", new CordovaInterfaceImpl(activity), null, new CordovaPreferences());
        return plugin;
    }

    /** @return the action's result, or null when the plug-in does not know the action */
    static PluginResult execute(TimeSync plugin, String action) throws Exception {
        // A queue, because the result may be sent from another thread after execute has returned.
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        CallbackContext callbackContext = new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                results.add(pluginResult);
            }
        };
        // execute returns false for an unknown action, which then returns null without waiting.
        if (!plugin.execute(action, new JSONArray(), callbackContext)) return null;
        // Also null when no result arrives within 30 seconds.
        return results.poll(30, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception {
        String server = System.getProperty("server");
        if (server != null) {
            // commit writes synchronously, so the URL is in place before start reads it.
            RuntimeEnvironment.getApplication().getSharedPreferences(TimeSyncUtils.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
                    .edit().putString(TimeSyncUtils.SERVER_URL_KEY, server).commit();
        }
        TimeSync plugin = start();
        for (String action : System.getProperty("actions", "gettime").split(",")) {
            PluginResult result = execute(plugin, action);
            // StatusMessages is indexed by the status ordinal.
            System.out.println(action + " -> " + (result == null ? "unknown action"
                    : PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage()));
        }
    }
}
