/*
 * Re-arming one-shot alarm. Each broadcast reads its period and request code from the intent and
 * schedules the next broadcast to this same receiver after that period. The pending intent
 * therefore stays registered until the chain is broken; TimeSync checks for it to detect a fresh
 * start.
 */
package net.velberio.plugins.TimeSync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

public class DummyAlarmReceiver extends BroadcastReceiver {

    private static final int minute = 1000 * 60;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The default is 60 minutes, in milliseconds, when the intent has no period.
        long delay = intent.getLongExtra("period", 60L * minute);
        int requestCode = intent.getIntExtra("requestCode", 0);
        Log.d("DummyAlarmReceiver", "DummyAlarmReceiver onReceive period:" + delay + "  reqCode:" + requestCode);


        PendingIntent pendingIntent;
        // Same component and request code, so the new PendingIntent matches the one TimeSync looks
        // up. Extras are not part of intent matching.
        Intent outIntent = new Intent(context, DummyAlarmReceiver.class);
        outIntent.putExtra("period", delay);
        outIntent.putExtra("requestCode", requestCode);
        int flags;
        // FLAG_IMMUTABLE exists only from API 23.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = 0;
        }
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, outIntent, flags);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // ELAPSED_REALTIME counts from boot, sleep included, and does not wake the device; an
        // alarm due during sleep fires at the next wake.
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, pendingIntent);
    }
}
