/*
 * Before each test a TimeServer listens on a free loopback port, and SERVER_URL_KEY points at it.
 * The tests cover the marker alarm the plug-in's start schedules and its re-arming, and whether a
 * start keeps or clears the recorded time. They also cover the gettime and dosyncifneeded actions
 * and the connectivity broadcast. Background synchronizations are awaited by polling storedTime.
 * Robolectric's clock moves only when a test advances it, so times compare exactly.
 */
package net.velberio.plugins.TimeSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Runs the plug-in as Cordova joins it (see TimeSyncExample), against a time server on this
 * machine whose Date header the test chooses.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {

    private static final long SERVER_TIME = 1782907200000L; // 2026-07-01T12:00:00Z
    /**
     * The request code the marker's PendingIntent must carry, both as its own code and as an
     * extra.
     */
    private static final int MARKER_REQUEST_CODE = 32776;

    private final Context context = RuntimeEnvironment.getApplication();
    private TimeServer server;

    @Before
    public void startServer() throws IOException {
        server = new TimeServer();
        // Port 0 let the system pick the port, so it is read back from the socket; commit makes
        // the URL visible before any start.
        context.getSharedPreferences(TimeSyncUtils.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString(TimeSyncUtils.SERVER_URL_KEY, "http://127.0.0.1:" + server.socket.getLocalPort() + "/").commit();
    }

    @After
    public void stopServer() throws IOException {
        // Closing the socket makes accept throw, which ends the server loop.
        server.socket.close();
    }

    private long storedTime() {
        return new TimeSyncUtils(context).getRealSyncTime();
    }

    /** Waits up to 10 s for what a background thread does. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 1000 tries of 10 ms give 10 s; on timeout it returns quietly, so callers assert
        // afterwards.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
    }

    /** Waits for a background synchronization to record the server's time. */
    private void awaitTime(long expected) throws InterruptedException {
        await(() -> storedTime() == expected);
        assertEquals(expected, storedTime());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    @Test
    public void firstStartAfterBootArmsMarkerAndSyncsLaterStartsKeepTime() throws Exception {
        TimeSyncExample.start();
        // The first start schedules an ELAPSED_REALTIME alarm 10,000 ms ahead. Its intent carries
        // a period of 7,200,000 ms and the request code, and the start also synchronizes in the
        // background.
        ShadowAlarmManager.ScheduledAlarm marker = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, marker.type);
        assertEquals(SystemClock.elapsedRealtime() + 10_000, marker.triggerAtTime);
        ShadowPendingIntent pendingIntent = shadowOf(marker.operation);
        assertEquals(MARKER_REQUEST_CODE, pendingIntent.getRequestCode());
        assertEquals(7_200_000L, pendingIntent.getSavedIntent().getLongExtra("period", 0));
        assertEquals(MARKER_REQUEST_CODE, pendingIntent.getSavedIntent().getIntExtra("requestCode", 0));
        awaitTime(SERVER_TIME);

        // With the server closed, the second start cannot synchronize. The time is still exactly
        // SERVER_TIME because the clock did not move, and the single alarm shows the marker was
        // not scheduled again.
        server.socket.close();
        TimeSyncExample.start();
        assertEquals(SERVER_TIME, storedTime());
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void firstStartAfterBootClearsStoredTime() throws Exception {
        // TimeSyncUtils alone schedules no alarm, so the next start counts as the first since boot
        // and clears the time; the closed server keeps it from syncing again.
        new TimeSyncUtils(context).doSyncIfNeeded();
        assertEquals(SERVER_TIME, storedTime());
        server.socket.close();
        TimeSyncExample.start();
        assertEquals(0, storedTime());
    }

    @Test
    public void getTimeIsServerTimePlusElapsedTime() throws Exception {
        TimeSync plugin = TimeSyncExample.start();
        awaitTime(SERVER_TIME);
        // SystemClock.sleep advances Robolectric's clock by 5000 ms, so the expected time is
        // exactly SERVER_TIME + 5000.
        SystemClock.sleep(5000);
        JSONObject time = new JSONObject(TimeSyncExample.execute(plugin, "gettime").getMessage());
        assertEquals(SERVER_TIME + 5000, time.getLong("currentTime"));
        assertFalse(time.getBoolean("isOutOfSync"));
    }

    @Test
    public void getTimeIsOutOfSyncWithoutServer() throws Exception {
        // With no server nothing is recorded, so gettime reports 0 and flags it out of sync.
        server.socket.close();
        JSONObject time = new JSONObject(TimeSyncExample.execute(TimeSyncExample.start(), "gettime").getMessage());
        assertEquals(0, time.getLong("currentTime"));
        assertTrue(time.getBoolean("isOutOfSync"));
    }

    @Test
    public void doSyncIfNeededSyncsWithoutValidTimeAndUnknownActionIsRefused() throws Exception {
        server.date = null; // the start's own synchronization gets no Date header
        TimeSync plugin = TimeSyncExample.start();
        // Waits until the server has answered the start's request; with no Date header that
        // synchronization records nothing, so the time is still 0.
        await(() -> server.requests.get() > 0);
        assertEquals(0, storedTime());

        server.date = SERVER_TIME;
        PluginResult result = TimeSyncExample.execute(plugin, "dosyncifneeded");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // The time is checked with no waiting, so the OK result must come after the
        // synchronization has recorded it.
        assertEquals(SERVER_TIME, storedTime());
        assertNull(TimeSyncExample.execute(plugin, "sync"));
    }

    @Test
    public void connectivityChangeStartsSync() throws Exception {
        // EXTRA_NO_CONNECTIVITY false announces a connection; idling the main looper delivers the
        // broadcast, and the sync it starts is awaited like the others.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        shadowOf(Looper.getMainLooper()).idle();
        awaitTime(SERVER_TIME);
    }

    @Test
    public void markerAlarmReArmsItselfAfterItsPeriodAlsoWhenTheSystemDropsTheFiredBroadcast() throws Exception {
        TimeSyncExample.start();
        // Two rounds check that an alarm re-armed by a firing re-arms in turn, although each fired
        // PendingIntent is cancelled.
        for (int firing = 0; firing < 2; firing++) {
            PendingIntent fired = alarms().peekNextScheduledAlarm().operation;
            fired.send();
            fired.cancel(); // once fired, nothing holds the broadcast and the system drops it
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowAlarmManager.ScheduledAlarm marker = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, marker.type);
        assertEquals(MARKER_REQUEST_CODE, shadowOf(marker.operation).getRequestCode());
        // The re-armed marker lies a full period, 7,200,000 ms, ahead.
        assertEquals(SystemClock.elapsedRealtime() + 7_200_000L, marker.triggerAtTime);
    }

    /** Answers each request with the Date header of {@link #date}, or none when it is null. */
    private static class TimeServer extends Thread {
        /**
         * Port 0 asks for any free port; the backlog is 50, and only loopback clients can connect.
         */
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final AtomicInteger requests = new AtomicInteger();
        /**
         * volatile, so a value set by the test thread is seen by the server thread.
         */
        volatile Long date = SERVER_TIME;

        TimeServer() throws IOException {
            setDaemon(true);
            // Field initializers ran before this body, so the socket exists when run starts.
            start();
        }

        @Override
        public void run() {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Reads the request up to the blank line that ends its headers before
                    // replying.
                    for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                    }
                    // HTTP expects the Date header in RFC 1123 form in UTC; a null date leaves the
                    // header out.
                    String dateHeader = date == null ? "" : "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME
                            .format(Instant.ofEpochMilli(date).atZone(ZoneOffset.UTC)) + "\r\n";
                    // Content-Length 0 with Connection close lets the client finish without
                    // waiting for a body.
                    client.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + dateHeader
                            + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                    // Counted only after the reply is written, which the await in the
                    // dosyncifneeded test relies on.
                    requests.incrementAndGet();
                } catch (IOException e) {
                    // the socket was closed, or the client went away
                }
            }
        }
    }
}
