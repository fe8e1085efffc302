/*
 * Encodes a string with ZXing's MultiFormatWriter into a BitMatrix, then copies each module into a
 * row-major pixel array that becomes the bitmap. No state is kept between calls.
 */
package au.com.mivonix.franchise;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws ZXing barcodes as bitmaps.
 */
public class BarcodeUtils {

    /**
     * Returns the barcode of contents as a black-on-white bitmap of ZXing's matrix size.
     */
    public static Bitmap encodeAsBitmap1D(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        // The bitmap is sized from this matrix rather than from width and height, because the
        // writer may size the matrix differently from the request.
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height);
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            for (int x = 0; x < matrixWidth; x++) {
                // Row-major index: in a 100-wide matrix, module (3, 2) goes to 2 * 100 + 3 = 203,
                // which is the order createBitmap reads.
                pixels[y * matrixWidth + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
    }
}
