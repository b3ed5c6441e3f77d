/*
 * Digests the text's UTF-8 bytes with SHA-1 and appends each of the 20 digest bytes as two hex
 * digits.
 */
package net.velberio.plugins.DeviceInformation;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AeSimpleSHA1 {

    /**
     * @return the SHA-1 of the text's UTF-8 bytes, as 40 lowercase hex characters
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : sha1) {
            // A negative byte prints as its unsigned value, so -1 gives ff, and the 02 width pads
            // 10 to 0a, so the result is always exactly 40 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
