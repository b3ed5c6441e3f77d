/*
 * Cordova plugin with two actions, "gettime" and "DoSyncIfNeeded". Each runs on Cordova's thread
 * pool and answers through its callback. On initialization it builds the shared TimeSyncUtils from
 * the application context. If no marker alarm is registered, it clears the stored time data, then
 * forces a sync. The marker is a DummyAlarmReceiver pending intent with request code 32776. Once
 * armed, the receiver keeps re-arming itself, so its absence means the plugin has not yet armed it
 * since the device last started.
 */
package net.velberio.plugins.TimeSync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class TimeSync extends CordovaPlugin {

    /**
     * Action names are matched case-insensitively in execute.
     */
    public static final String getTime = "gettime";
    public static final String syncIfNeeded = "DoSyncIfNeeded";
    private static final String TAG = "TimeSync";
    private static final long minute = 60 * 1000;
    private static final long hour = 60 * minute;
    /**
     * Shared by both actions and set in pluginInitialize.
     */
    private TimeSyncUtils mTimeSyncUtils;

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        mTimeSyncUtils = new TimeSyncUtils(getApplicationContext());
        // Clearing comes before forceSynchronization, so after a reboot the sync starts from empty
        // data.
        if(isFirstRunAfterReboot()) {
            Log.v(TAG, "isFirstRunAfterReboot == true => clearTimeData() ");
            mTimeSyncUtils.clearTimeData();
        }
        mTimeSyncUtils.forceSynchronization();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (getTime.equalsIgnoreCase(action)) {
            getTime(callbackContext);
            return true;
        } else if (syncIfNeeded.equalsIgnoreCase(action)) {
            doSyncIfNeeded(callbackContext);
            return true;
        } else {
            // Returning false lets Cordova report the action as unknown.
            return false;
        }
    }

    private void doSyncIfNeeded(final CallbackContext callbackContext){
        // Runs off the WebView thread because syncing may block.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mTimeSyncUtils.doSyncIfNeeded();
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                } catch (Exception e) {
                    // Any exception becomes an ERROR result with a fixed message; the exception
                    // detail is not passed back.
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Method doSyncIfNeeded from TimeSync plugin resulted in an error"));
                }
            }
        });
    }

    private void getTime(final CallbackContext callbackContext){
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    final JSONObject data = new JSONObject();
                    long time = mTimeSyncUtils.getRealSyncTime();
                    data.put("currentTime",time);
                    // isOutOfSync is true exactly when getRealSyncTime returned 0.
                    data.put("isOutOfSync", time == 0);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, data));
                } catch (Exception e){
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Method getTime from TimeSync plugin resulted in an error"));
                }

            }
        });

    }

    private Context getApplicationContext() {
        // The application context is used so TimeSyncUtils does not hold the activity.
        return this.cordova.getActivity().getApplicationContext();
    }

    private Context getContext() {
        return this.cordova.getActivity();
    }

    private boolean isFirstRunAfterReboot() {
        PendingIntent pendingIntent;
        Intent someIntent = new Intent(getContext(), DummyAlarmReceiver.class);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_NO_CREATE returns null instead of creating the intent when no matching one
            // exists; the match is by component and request code.
            pendingIntent = PendingIntent.getBroadcast(getContext(), 32776, someIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(getContext(), 32776, someIntent, PendingIntent.FLAG_NO_CREATE);
        }

        if (pendingIntent == null) {

            // The period is 2 hours (7,200,000 ms). The request code travels in the intent so the
            // receiver re-arms under the same code.
            someIntent.putExtra("period", hour * 2);
            someIntent.putExtra("requestCode", 32776);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getBroadcast(getContext(), 32776, someIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(getContext(), 32776, someIntent, 0);
            }

            AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            // The first broadcast fires 10 seconds from now; later ones follow every 2 hours
            // through the receiver.
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10 * 1000, pendingIntent);

            // This is also true on the very first run after install, not only after a reboot.
            return true;
        }
        return false;
    }
}
