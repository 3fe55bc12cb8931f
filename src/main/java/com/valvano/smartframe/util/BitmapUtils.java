package com.valvano.smartframe.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Decodes the image at src (EXIF rotation applied), scales it down keeping its aspect ratio
     * so that it fits maxWidth x maxHeight (a smaller image keeps its size), and writes it to
     * dest as a JPEG. With needsDelete the source file is deleted afterwards.
     *
     * @throws IOException when src cannot be decoded or dest cannot be written
     */
    public static void ratioAndGenThumb(String src, String dest, int maxWidth, int maxHeight,
            boolean needsDelete) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, bounds);
        // BitmapFactory leaves the sizes at -1 when it cannot read the file.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Cannot decode " + src);
        }
        // The largest power-of-two subsample that still leaves at least the fitted size; passed
        // to makeBitmap as the pixel count it may decode.
        int sample = 1;
        // Example: 4000x3000 into 800x800 stops at sample 4, because 4000/8 = 500 and 3000/8 = 375
        // are both below 800.
        while (bounds.outWidth / (sample * 2) >= maxWidth
                || bounds.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        long pixels = (long) bounds.outWidth * bounds.outHeight;
        Bitmap bitmap = ScanUtil.makeBitmap(-1,
                (int) ((pixels + (long) sample * sample - 1) / ((long) sample * sample)), src);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + src);
        }
        // Capped at 1 so a small image is never enlarged. Example: a decoded 1000x750 into 800x800
        // gives min(0.8, 1.07) = 0.8, so the output is 800x600.
        float scale = Math.min(1f, Math.min(maxWidth / (float) bitmap.getWidth(),
                maxHeight / (float) bitmap.getHeight()));
        if (scale < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createScaledBitmap may return the same bitmap, and recycling it would destroy the
            // result.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        File destFile = new File(dest);
        File parent = destFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(destFile);
        try {
            // JPEG quality 90 out of 100.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Cannot write " + dest);
            }
        } finally {
            // Closes the stream and frees the bitmap even when compress fails.
            out.close();
            bitmap.recycle();
        }
        if (needsDelete) {
            // Reached only after a successful write, so a failure keeps the source. The delete's
            // result is ignored.
            new File(src).delete();
        }
    }
}
