/*
 * Exercises TicketingUtils on real pixels: the flash-pass drawable mapping, tinting, base64 PNG
 * and JPEG round trips, and QR code generation. Bitmaps are compared pixel by pixel, and QR codes
 * are read back with ZXing.
 */
package net.velberio.plugins.Ticketing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.velberio.atma.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE mode makes Robolectric really draw, compress and decode bitmaps, which the pixel
 * comparisons depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketingUtilsTest {

    private static final int GREY = 0xFF808080;

    /**
     * One black and one white pixel, the two cases painting treats differently.
     */
    private static Bitmap blackAndWhite() {
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(1, 0, Color.WHITE);
        return bitmap;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // A stride equal to the width gives row-major ARGB ints, so index 0 is the left pixel.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void flashPassTypesMapToTheirDrawables() {
        Context context = RuntimeEnvironment.getApplication();
        int[] expected = {R.drawable.mycicero_flashpass_rectangle, R.drawable.mycicero_flashpass_circle,
                R.drawable.mycicero_flashpass_triangle, R.drawable.mycicero_flashpass_zigzag};
        for (int type = 0; type < expected.length; type++) {
            assertEquals(expected[type], TicketingUtils.FlashPassMappings.getResourceIdForFlashPass(type, context));
        }
        // Type 4 is past the four mappings and a null context is refused, each with some
        // exception.
        assertThrows(Exception.class, () -> TicketingUtils.FlashPassMappings.getResourceIdForFlashPass(4, context));
        assertThrows(Exception.class, () -> TicketingUtils.FlashPassMappings.getResourceIdForFlashPass(0, null));
    }

    @Test
    public void paintingTintsBlackAndKeepsWhiteAndTheInput() {
        Bitmap source = blackAndWhite();
        // Black becomes the tint and white stays white.
        int[] painted = {GREY, Color.WHITE};
        // The same result must come from all three entry points: bitmap to bitmap, bitmap to
        // base64, and base64 PNG to base64.
        assertArrayEquals(painted, pixels(TicketingUtils.paintImage(source, GREY)));
        assertArrayEquals(painted, pixels(TicketingUtils.decodeBitmap(TicketingUtils.paintImageToBase64(source, GREY))));
        String png = TicketingUtils.encodeBitmapToPNG(source);
        assertArrayEquals(painted, pixels(TicketingUtils.decodeBitmap(TicketingUtils.paintImage(png, GREY))));
        // The source keeps its pixels, so painting works on a copy.
        assertArrayEquals(new int[]{Color.BLACK, Color.WHITE}, pixels(source));
    }

    @Test
    public void base64RoundTripsAsPngAndJpeg() {
        Bitmap source = blackAndWhite();
        // PNG is lossless, so the pixels match exactly.
        assertArrayEquals(pixels(source), pixels(TicketingUtils.decodeBitmap(TicketingUtils.encodeBitmapToPNG(source))));
        // JPEG is lossy, so only the size is checked.
        Bitmap jpeg = TicketingUtils.decodeBitmap(TicketingUtils.encodeBitmapToJPEG(source));
        assertEquals(2, jpeg.getWidth());
        assertEquals(1, jpeg.getHeight());
        assertThrows(NullPointerException.class, () -> TicketingUtils.decodeBitmap(""));
    }

    @Test
    public void qrCodeReadsBackAsItsText() throws Exception {
        // The QR bitmap is 240 pixels wide whatever the text.
        assertEquals(240, TicketingUtils.generateQrCode("TICKET-42").getWidth());
        Bitmap qrCode = TicketingUtils.decodeBitmap(TicketingUtils.generateBase64QrCode("TICKET-42"));
        assertEquals(240, qrCode.getHeight());
        // RGBLuminanceSource turns the ARGB pixels into grey levels, HybridBinarizer thresholds
        // them, and QRCodeReader decodes the result, so getting the text back shows it was encoded
        // exactly.
        RGBLuminanceSource luminance = new RGBLuminanceSource(240, 240, pixels(qrCode));
        assertEquals("TICKET-42", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(luminance))).getText());
    }
}
