/*
 * Reacts to connectivity broadcasts. When the active network is connected or connecting, it starts
 * a background task that asks TimeSyncUtils to sync if needed; otherwise it only logs.
 */
package net.velberio.plugins.TimeSync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String TAG = "TimeSync";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Network connectivity change");
        // Broadcasts without extras are ignored entirely.
        if (intent.getExtras() != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                Log.i(TAG, "Network " + networkInfo.getTypeName() + " connected");
                // onReceive runs on the main thread, so the sync is moved to an AsyncTask.
                new SyncTime().execute(context);
            } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                Log.d(TAG, "There's no network connectivity");
            }
        }
    }

    /**
     * Static nested, so it holds no reference to the receiver; the context comes in as the first
     * parameter.
     */
    static class SyncTime extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... context) {
            new TimeSyncUtils(context[0]).doSyncIfNeeded();
            return null;
        }
    }
}
