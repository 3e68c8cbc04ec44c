/*
 * Decodes image files and drawable resources into bitmaps that fit within requested bounds, and
 * turns a bitmap into a rounded-corner copy, optionally framed by a coloured border. Each decode
 * reads only the image size first, then decodes again with a sample size from
 * calculateInSampleSize. decodeBitmap and both round-bitmap builders hold one static lock, so only
 * one of them runs at a time across threads. They check the caller's cancel flags between steps
 * and return null once any is cancelled.
 */
package com.briveno.framework.memorycache.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.briveno.framework.net.ICancelable;
import com.briveno.framework.net.http.libcore.io.IoUtils;
import com.briveno.framework.support.os.Debug;
import com.briveno.framework.util.CancelUtil;

import java.io.FileInputStream;

public class BitmapUtil {
    private static final String TAG = BitmapUtil.class.getSimpleName();

    /**
     * Adds an extra log when the bounds pass finds no usable size; Debug.enable() must also be
     * true.
     */
    private static final boolean DEBUG_IN_SIMPLE_SIZE = true;

    /**
     * Shared by every decode and drawing method below; createStrokeRoundBitmap holds it while
     * calling createRoundBitmap, which works because Java monitors are reentrant.
     */
    private static final Object BITMAP_DECODE_LOCK = new Object();

    /**
     * Returns null when the file can't be opened or decoded, when the bounds pass reports no
     * positive size, or when cancelled after the bounds pass; url is used as a file path.
     */
    public static Bitmap decodeBitmap(String url, int maxW, int maxH, ICancelable... cancelables) {
        synchronized (BITMAP_DECODE_LOCK) {
            Bitmap bm = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With bounds-only decoding BitmapFactory fills outWidth and outHeight and returns no
            // bitmap, so bm stays null and the check below takes the full-decode branch.
            options.inJustDecodeBounds = true;

            FileInputStream fis = null;

            try {
                fis = new FileInputStream(url);
                bm = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(fis);
            }

            // Checked once, between the two passes; cancelling during the second decode does not
            // stop it.
            if (CancelUtil.isCanceled(cancelables)) {
                return null;
            }

            if (bm == null && options.outWidth > 0 && options.outHeight > 0) {
                options.inSampleSize = 1; // 重新复位
                options.inJustDecodeBounds = false;
                // The sample size is computed from the sizes found by the bounds pass;
                // inJustDecodeBounds must be false here or the second call would again return no
                // pixels.
                options.inSampleSize = calculateInSampleSize(options, maxW, maxH);

                fis = null;

                try {
                    fis = new FileInputStream(url);
                    bm = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    IoUtils.closeQuietly(fis);
                }
            } else if (DEBUG_IN_SIMPLE_SIZE && Debug.enable()) {
                Log.d(TAG, String.format("图片无效 url:%s, w:%s, h:%s, mw:%s, mh:%s", url, options.outWidth, options.outHeight, maxW, maxH));
            }
            if (bm == null && Debug.enable()) {
                Log.d(TAG, String.format("解码图片失败 url:%s, w:%s, h:%s, mw:%s, mh:%s", url, options.outWidth, options.outHeight, maxW, maxH));
            }
            return bm;
        }
    }

    public static Bitmap decodeBitmap(Resources res, int id, int maxW, int maxH, ICancelable... cancelables) {
        synchronized (BITMAP_DECODE_LOCK) {
            Bitmap bm = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // Same two-pass scheme as the file variant, reading the resource twice instead of
            // reopening a stream.
            bm = BitmapFactory.decodeResource(res, id, options);
            if (CancelUtil.isCanceled(cancelables)) {
                return null;
            }

            if (bm == null && options.outWidth > 0 && options.outHeight > 0) {
                options.inSampleSize = 1; // 重新复位
                options.inJustDecodeBounds = false;
                options.inSampleSize = calculateInSampleSize(options, maxW, maxH);

                bm = BitmapFactory.decodeResource(res, id, options);
            } else if (DEBUG_IN_SIMPLE_SIZE && Debug.enable()) {
                Log.d(TAG, String.format("图片无效 id:%s, w:%s, h:%s, mw:%s, mh:%s", id, options.outWidth, options.outHeight, maxW, maxH));
            }
            if (bm == null && Debug.enable()) {
                Log.d(TAG, String.format("解码图片失败 id:%s, w:%s, h:%s, mw:%s, mh:%s", id, options.outWidth, options.outHeight, maxW, maxH));
            }

            return bm;
        }
    }

    // 优化的按比例缩放大小
    public static int calculateInSampleSize(BitmapFactory.Options options, int maxW, int maxH) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images within both bounds keep a sample size of 1; otherwise the larger rounded-up ratio
        // wins so both sides fit. Example: 1000x600 with bounds 300x300 gives ceil(3.33)=4 and
        // ceil(2)=2, so 4.
        if (height > maxH || width > maxW) {
            // A zero bound gives an infinite ratio, which the int cast turns into
            // Integer.MAX_VALUE.
            final int heightRatio = (int)Math.ceil((float) height / maxH);
            final int widthRatio = (int)Math.ceil((float) width / maxW);

            inSampleSize = Math.max(widthRatio, heightRatio);
        }
        // Logged on every call, without the Debug.enable() check used elsewhere in this class.
        Log.d(TAG, String.format("outWidth:%s, outHeight:%s, maxWidth:%s, maxHeight:%s, inSampleSize:%s",
                width, height, maxW, maxH, inSampleSize));
        return inSampleSize;
    }

    /**
     * Scales the input to exactly targetW by targetH, ignoring its aspect ratio, and clips it to a
     * rounded rectangle with corner radii rx and ry; the input bitmap itself is never recycled
     * here.
     */
    public static Bitmap createRoundBitmap(Bitmap bitmap, int targetW, int targetH, int rx, int ry, ICancelable... cancelables) {
        synchronized (BITMAP_DECODE_LOCK) {
            Bitmap output = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);

            if (CancelUtil.isCanceled(cancelables)) {
                return null;
            }
            final Bitmap source = bitmap;
            // Filtering is off, so scaling picks nearest pixels.
            bitmap = Bitmap.createScaledBitmap(bitmap, targetW, targetH, false);
            if (CancelUtil.isCanceled(cancelables)) {
                return null;
            }
            Canvas canvas = new Canvas(output);

            final int color = 0xffffffff;
            final Paint paint = new Paint();
            paint.setColor(color);
            final Rect rect = new Rect(0, 0, targetW, targetH);
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            // The opaque white rounded shape becomes the mask for the next draw.
            canvas.drawRoundRect(rectF, rx, ry, paint);

            // SRC_IN keeps source pixels only where the destination is already opaque, so the
            // bitmap drawn next shows only inside the rounded rectangle and the corners stay
            // transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            if (CancelUtil.isCanceled(cancelables)) {
                return null;
            }
            canvas.drawBitmap(bitmap, rect, rect, paint);
            // createScaledBitmap can hand back the input when no scaling is needed; that instance
            // belongs to the caller and must not be recycled here.
            if (bitmap != source) {
                bitmap.recycle();
            }

            return output;
        }
    }

    /**
     * Fills a targetW by targetH rounded rectangle with strokeColor, then lays a rounded copy of
     * the image, shrunk by strokeW on every side, over its centre. Example: 100x100, radius 10,
     * strokeW 4 gives a 92x92 inner image with radius 6 drawn at (4,4), leaving a 4-pixel border.
     */
    public static Bitmap createStrokeRoundBitmap(Bitmap bitmap, int targetW, int targetH, int rx, int ry, int strokeW, int strokeColor, ICancelable... cancelables) {
        synchronized (BITMAP_DECODE_LOCK) {
            // The inner size must stay positive, since Bitmap.createBitmap rejects zero or
            // negative sizes, so strokeW*2 must be smaller than both target sides.
            int targetWInner = targetW - strokeW * 2;
            int targetHInner = targetH - strokeW * 2;
            int rxInner = rx - strokeW;
            int ryInner = ry - strokeW;

            Bitmap bitmapInner = createRoundBitmap(bitmap, targetWInner, targetHInner, rxInner, ryInner, cancelables);
            Bitmap output;
            if (bitmapInner == null || CancelUtil.isCanceled(cancelables)) {
                return null;
            } else {
                output = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
            }

            if (CancelUtil.isCanceled(cancelables)) {
                return null;
            }

            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            paint.setColor(strokeColor);
            final Rect rect = new Rect(0, 0, targetW, targetH);
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawRoundRect(rectF, rx, ry, paint);

            if (CancelUtil.isCanceled(cancelables)) {
                return null;
            }

            // Drawn at offset (strokeW, strokeW) with the paint's default source-over mode, so the
            // image covers the centre of the coloured shape.
            canvas.drawBitmap(bitmapInner, strokeW, strokeW, paint);
            // The inner bitmap was created by this method, so it is recycled once copied into
            // output.
            bitmapInner.recycle();

            return output;
        }
    }
}
