/*
 * Checks DeviceIdProvider's two hashed ids against values rebuilt here: one from
 * FirebaseInstanceId's id, and one from the Android id and IMEI that giveDeviceIds plants in
 * Robolectric. Each expected value is a UUID built from string hash codes and then hashed with the
 * local sha1. Preferences start empty in every test.
 */
package net.velberio.plugins.DeviceInformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {

    private static final String ANDROID_ID = "9774d56d682e549c";
    private static final String IMEI = "490154203237518";

    private final Application context = RuntimeEnvironment.getApplication();

    private static String sha1(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, ...) reads the digest as positive and %040x pads leading zeros, so a
        // digest starting with 00 still gives 40 lowercase digits.
        return String.format("%040x", new BigInteger(1, digest));
    }

    /** Android id and IMEI as a device of Android 9 gives them. */
    private void giveDeviceIds() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
    }

    @Test
    public void hashedInstanceIdIsSha1OfUuidFromInstanceId() throws Exception {
        String instanceId = FirebaseInstanceId.getInstance().getId();
        // The high bits are the id's hash code, sign-extended, and the low bits are the same hash
        // shifted left by 32, leaving the low half zero; the UUID string, not the id, is hashed.
        String uuid = new UUID(instanceId.hashCode(), (long) instanceId.hashCode() << 32).toString();
        assertEquals(sha1(uuid), DeviceIdProvider.getHashedInstanceID());
        assertEquals(sha1(uuid), DeviceIdProvider.getHashedInstanceID());
    }

    @Test
    @Config(sdk = 28)
    public void hashedDeviceIdOnAndroid9WithPermissionIsStored() throws Exception {
        giveDeviceIds();
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Nothing is stored before the first getHashedDeviceID call.
        assertNull(DeviceIdProvider.getHashedDeviceIDFromPreferences(context));

        // Here the high bits come from the Android id's hash and the low bits from the IMEI's
        // hash.
        String uuid = new UUID(ANDROID_ID.hashCode(), (long) IMEI.hashCode() << 32).toString();
        String hashed = DeviceIdProvider.getHashedDeviceID(context);
        assertEquals(sha1(uuid), hashed);
        assertEquals(hashed, DeviceIdProvider.getHashedDeviceIDFromPreferences(context));
    }

    @Test
    @Config(sdk = 28)
    public void hashedDeviceIdWithoutPermissionIsNull() throws Exception {
        // READ_PHONE_STATE is not granted, so having the ids is not enough.
        giveDeviceIds();
        assertNull(DeviceIdProvider.getHashedDeviceID(context));
        assertNull(DeviceIdProvider.getHashedDeviceIDFromPreferences(context));
    }

    @Test
    public void hashedDeviceIdAfterAndroid9IsNull() throws Exception {
        // Without @Config this runs at the test setup's default SDK; the permission is granted,
        // and still the result must be null.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertNull(DeviceIdProvider.getHashedDeviceID(context));
    }
}
