/*
 * Static helpers for ticket images. They map a small integer shape code to a drawable resource id,
 * tint bitmaps with a color filter, convert bitmaps to and from Base64 text, and draw a 240x240 QR
 * code. The String-based variants chain decodeBitmap, paintImage and encodeBitmapToPNG, so a
 * tinted image goes back out as PNG text whatever its input format was. Checked exceptions are
 * rethrown unchecked through sneakyThrow, so callers need no throws clause. The class holds no
 * state.
 */
package net.velberio.plugins.Ticketing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Objects;

public class TicketingUtils {

    private static final String LOG_TAG = "TicketingUtils";

    /**
     * Private so the class is used only through its static methods.
     */
    private TicketingUtils(){
    }

    public static class FlashPassMappings {

        private static final int FLASH_PASS_RECTANGLE = 0;
        private static final int FLASH_PASS_CIRCLE = 1;
        private static final int FLASH_PASS_TRIANGLE = 2;
        private static final int FLASH_PASS_ZIG_ZAG = 3;

        /**
         * Codes 0 to 3 pick a drawable by name from the context's own package; for example, code 1
         * looks up the circle drawable. Resources.getIdentifier returns 0 when no drawable has
         * that name, so the caller gets 0 rather than an exception. Any other code throws.
         */
        public static int getResourceIdForFlashPass(int flashPassType, Context ctx){
            if (ctx == null) {
                // sneakyThrow itself throws, so this outer throw never runs; it only tells the
                // compiler that control stops here.
                throw sneakyThrow(new Exception("Param 'ctx' cannot be null"));
            }
            int flashPassResourceId;

            Resources resource  = ctx.getResources();
            String pkgName      = ctx.getPackageName();

            switch (flashPassType){
                case FLASH_PASS_RECTANGLE:
                    flashPassResourceId = resource.getIdentifier("mycicero_flashpass_rectangle", "drawable", pkgName);
                    break;
                case FLASH_PASS_CIRCLE:
                    flashPassResourceId = resource.getIdentifier("mycicero_flashpass_circle", "drawable", pkgName);
                    break;
                case FLASH_PASS_TRIANGLE:
                    flashPassResourceId = resource.getIdentifier("mycicero_flashpass_triangle", "drawable", pkgName);
                    break;
                case FLASH_PASS_ZIG_ZAG:
                    flashPassResourceId = resource.getIdentifier("mycicero_flashpass_zigzag", "drawable", pkgName);
                    break;
                default:
                    throw sneakyThrow(new Exception("Cannot find image with id: " + flashPassType));
            }

            return flashPassResourceId;
        }

    }

    // Rethrows a checked exception without declaring it in the signature
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is erased at runtime and T is inferred as RuntimeException at the call site, so
        // the original checked exception propagates unchanged and the method never returns
        // normally.
        throw (T) throwable;
    }

    /**
     * LightingColorFilter computes each RGB channel as min(255, source*color/255 + color) and
     * leaves alpha alone, so the shape is kept. For color 0xFF0000, red becomes 255 for every
     * pixel while green and blue become 0; mid-range channel values still mix with the source.
     */
    public static Bitmap paintImage(Bitmap bitmap, Integer color){
        Objects.requireNonNull(bitmap, "TicketingUtils: Ever painted NULL image?");
        Objects.requireNonNull(color, "TicketingUtils: Ever painted with NULL color?");

        Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imagePaint.setColorFilter(new LightingColorFilter(color, color));

        // The tint is drawn into a new ARGB_8888 bitmap of the same size, leaving the input bitmap
        // untouched.
        Bitmap tintedSrc = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tintedSrc);
        canvas.drawBitmap(bitmap, new Matrix(), imagePaint);

        return tintedSrc;
    }

    /**
     * Base64.decode rejects malformed text with IllegalArgumentException, and BitmapFactory
     * returns null when the bytes are not a decodable image.
     */
    public static Bitmap decodeBitmap(String base64Image){
        if( base64Image == null || base64Image.length() < 1 ){
            throw new NullPointerException("TicketingUtils: Can't decode NULL or EMPTY string");
        }

        byte[] decodedImage = Base64.decode(base64Image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
    }

    public static String encodeBitmap(Bitmap bitmap, Bitmap.CompressFormat compressFormat){
        Objects.requireNonNull(bitmap,          "TicketingUtils: Can't encode NULL image");
        Objects.requireNonNull(compressFormat,  "TicketingUtils: Can't encode NULL format");
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        // The quality value 100 matters only for lossy formats such as JPEG. NO_WRAP keeps the
        // Base64 output on one line with no newlines.
        bitmap.compress(compressFormat, 100, byteArrayBitmapStream);
        return Base64.encodeToString(byteArrayBitmapStream.toByteArray(), Base64.NO_WRAP);
    }

    public static String encodeBitmapToPNG(Bitmap bitmap){
        return encodeBitmap(bitmap, Bitmap.CompressFormat.PNG);
    }

    public static String encodeBitmapToJPEG(Bitmap bitmap){
        return encodeBitmap(bitmap, Bitmap.CompressFormat.JPEG);
    }

    /**
     * The input may be any format BitmapFactory reads; the result is always PNG.
     */
    public static String paintImage(String base64Image, Integer color){
        return encodeBitmapToPNG(
                paintImage(decodeBitmap(base64Image), color)
        );
    }

    public static String paintImageToBase64(Bitmap bitmap, Integer color){
        return encodeBitmapToPNG(
                paintImage(bitmap, color)
        );
    }


    /**
     * Creates QrCode from text String
     * @param barcode text from QR Code
     * @return Bitmap
     * @throws WriterException e
     */
    public static Bitmap generateQrCode(String barcode){
        Log.d(LOG_TAG, "Generating QRCODE");
        // The size is fixed. ZXing scales the modules to fit 240x240, including the quiet-zone
        // margin.
        final int WIDTH = 240;
        final int HEIGHT = 240;

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<EncodeHintType, ErrorCorrectionLevel>();
        // Level L adds the least error-correction data, so more text fits in each module grid.
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        BitMatrix bitMatrix = null;
        try {
            bitMatrix = multiFormatWriter.encode(barcode, BarcodeFormat.QR_CODE, WIDTH, HEIGHT, hintMap);
        } catch (WriterException e) {
            // This surfaces a WriterException, such as for content too long for a QR code, without
            // a throws clause.
            throw sneakyThrow(e);
        }
        // Row-major pixel array: pixel (x=5, y=2) sits at index 2*240+5 = 485. setPixels below
        // reads it with stride WIDTH.
        int[] barcodePixels = new int[WIDTH * HEIGHT];
        for( int y = 0; y < HEIGHT; y++ ){
            int offset = y * WIDTH;
            for( int x = 0; x < WIDTH; x++ ){
                barcodePixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap barcodeBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        barcodeBitmap.setPixels(barcodePixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);

        return barcodeBitmap;
    }

    public static String generateBase64QrCode(String barcode){
        Bitmap bitmap = generateQrCode(barcode);
        // JPEG is used here at quality 100, unlike the PNG used by the tint helpers.
        return encodeBitmapToJPEG(bitmap);
    }

}
