/*
 * Records one synchronization as a pair of preference values: the server's Date header time and
 * SystemClock.elapsedRealtime() at that moment. The server's current time is rebuilt from that
 * pair. synchronize writes the pair, getRealSyncTime reads it and clearTimeData removes it.
 * doSyncIfNeeded synchronizes on the caller's thread only when no usable pair is recorded, while
 * forceSynchronization always does so on a pool thread.
 */
package net.velberio.plugins.TimeSync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps the time of a time server: a synchronization records the server's time (from the Date
 * header of an HTTP response) together with the elapsed time since boot at that moment, so the
 * server's clock can be derived later whatever the device's wall clock says.
 */
public class TimeSyncUtils {

    private static final String TAG = "TimeSync";
    public static final String SHARED_PREFERENCE_NAME = "net.velberio.plugins.TimeSync";
    /** The setting holding the time server's URL. */
    public static final String SERVER_URL_KEY = SHARED_PREFERENCE_NAME + ".ServerURL";
    private static final String DEFAULT_SERVER_URL = "https://www.google.com/";
    private static final String SERVER_TIME_KEY = SHARED_PREFERENCE_NAME + ".ServerTime";
    private static final String ELAPSED_REALTIME_KEY = SHARED_PREFERENCE_NAME + ".ElapsedRealtime";

    private final SharedPreferences sharedPref;

    public TimeSyncUtils(Context context) {
        sharedPref = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the server's time now, or 0 when nothing is recorded or the record was made before
     * the last reboot
     */
    public long getRealSyncTime() {
        long serverTime = sharedPref.getLong(SERVER_TIME_KEY, 0);
        // elapsedRealtime restarts on boot, so a pair from before a reboot gives a negative
        // difference while the new count is below the recorded one. Example: server time 1,000,000
        // recorded at elapsed 20,000, now 25,000, gives 1,005,000; recorded at 50,000 with now
        // 3,000 gives 0.
        long sinceSync = SystemClock.elapsedRealtime() - sharedPref.getLong(ELAPSED_REALTIME_KEY, 0);
        if (serverTime == 0 || sinceSync < 0) return 0;
        return serverTime + sinceSync;
    }

    public void clearTimeData() {
        // apply changes the in-memory values at once, so getRealSyncTime returns 0 right after
        // this call.
        sharedPref.edit().remove(SERVER_TIME_KEY).remove(ELAPSED_REALTIME_KEY).apply();
    }

    /**
     * Synchronizes on the calling thread when no valid time is recorded.
     */
    public void doSyncIfNeeded() {
        if (getRealSyncTime() == 0) synchronize();
    }

    /**
     * Synchronizes in the background, whatever is recorded.
     */
    public void forceSynchronization() {
        // Calls return at once and may overlap on AsyncTask's shared pool; the last pair written
        // wins.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronize();
            }
        });
    }

    /**
     * A failure or a response without a Date header is logged and leaves the record as it was.
     */
    private void synchronize() {
        String serverUrl = sharedPref.getString(SERVER_URL_KEY, DEFAULT_SERVER_URL);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            // openConnection does not connect; getDate sends the request and returns the Date
            // header in milliseconds, or 0 when there is none.
            long serverTime = connection.getDate();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            if (serverTime == 0) {
                Log.w(TAG, "No Date header from " + serverUrl);
                return;
            }
            // Both values go in one edit, so a new server time is not paired with an old elapsed
            // time.
            sharedPref.edit().putLong(SERVER_TIME_KEY, serverTime).putLong(ELAPSED_REALTIME_KEY, elapsedRealtime).apply();
            Log.i(TAG, "Synchronized with " + serverUrl);
        } catch (IOException e) {
            Log.e(TAG, "Cannot synchronize with " + serverUrl + ": " + e);
        } finally {
            // Also runs on the early return, so every path releases the connection.
            if (connection != null) connection.disconnect();
        }
    }
}
