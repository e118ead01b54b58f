/*
 * Supplies static helpers that turn bitmaps into other bitmaps or bytes (alpha, circle and
 * rounded-corner masks, overlays, rotation, scaling), decode files and resources at reduced size,
 * capture views, and remove image or video entries from the media store. Most drawing helpers
 * follow one pattern: create a new ARGB_8888 bitmap, wrap it in a Canvas and draw the source into
 * it. Several helpers recycle bitmaps passed in, so callers must not reuse those inputs. Resource
 * and density lookups go through a context read once when the class loads.
 */
package com.jalnerel.mobilecare.framework.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.MediaStore.Video;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * <b>BitmapUtils - 统一应用Bitmap相关方法的提供者.</b>
 *
 * @see android.graphics.Bitmap
 */

public class BitmapUtils {
    /**
     * Read once during class initialisation, so AppEnvironment must already hold a context the
     * first time this class is touched; a null seen then stays null for dipToPx and
     * loadResourceBitmap.
     */
    private static Context appContext = AppEnvironment.getContext();

    // 编码为PNG格式的字节数据，并回收原位图
    public static byte[] toPngBytes(Bitmap b) {
        // The input is recycled after encoding, so the caller must not draw or read it again. PNG
        // is lossless, so the quality argument of 100 has no effect on the output.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        b.compress(Bitmap.CompressFormat.PNG, 100, baos);

        b.recycle();

        return baos.toByteArray();
    }

    public static Bitmap applyAlpha(Bitmap bitmap, int alpha) {
        // The copy is always ARGB_8888 and starts fully transparent, so the paint alpha passed
        // below decides how opaque the copied pixels end up; the source bitmap is left untouched.
        Bitmap cBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        if (cBitmap != null) {
            Canvas canvas = new Canvas(cBitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAlpha(alpha);
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
        return cBitmap;
    }

    /**
     * Averages the colour of the pixels at (i, i) for i below the smaller side, so a 100x40 bitmap
     * samples 40 points. Pixels equal to 0 are skipped and alpha is ignored, so three counted reds
     * of 90, 100 and 110 give R = 300 / 3 = 100.
     */
    public static int averageDiagonalColor(Bitmap bitmap) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int i = 0, n = 0, pixel, R = 0, G = 0, B = 0;
            while (i < width && i < height) {
                pixel = bitmap.getPixel(i, i);
                if (pixel == 0) {
                    i++;
                    continue;
                }
                R += (pixel >> 16) & 0xFF;
                G += (pixel >> 8) & 0xFF;
                B += (pixel >> 0) & 0xFF;
                n++;
                i++;
            }
            // When no pixel is counted, n stays 0 and this divides by zero. The catch then returns
            // opaque white.
            R /= n;
            G /= n;
            B /= n;
            return Color.rgb(R, G, B);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Color.WHITE;
    }

    /**
     * Returns the distinct opaque RGB values found on the diagonal, padded to at least colorSize
     * entries. Padding adds color + 1, color + 2 and so on, where color is the last counted pixel,
     * until the set is large enough. With found values {A, B}, B last and colorSize 4, the result
     * holds A, B, B+1 and B+2. If nothing is counted, color stays 0 and the padding is 1, 2, 3 and
     * so on. The order follows the HashSet, not the diagonal.
     */
    public static Integer[] getDiagonalColors(Bitmap bitmap, final int colorSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int i = 0, pixel, R = 0, G = 0, B = 0;
        int color = 0;
        int ccolorSize = 0;
        Set<Integer> set = new HashSet<Integer>();
        while (i < width && i < height) {
            pixel = bitmap.getPixel(i, i);
            if (pixel == 0) {
                i++;
                continue;
            }
            R = (pixel >> 16) & 0xFF;
            G = (pixel >> 8) & 0xFF;
            B = (pixel >> 0) & 0xFF;
            // Rebuilding with Color.rgb forces alpha to 0xFF, so pixels that differ only in alpha
            // collapse into one set entry.
            color = Color.rgb(R, G, B);
            set.add(color);
            new StringBuilder().append("pixel: ").append(Color.rgb(R, G, B));
            i++;
        }
        ccolorSize = set.size();
        if (ccolorSize < colorSize) {
            int diff = colorSize - set.size();
            ccolorSize += diff;
            for (int j = 1; set.size() < ccolorSize; j++)
                set.add(color + j);
        }
        Integer colors[] = new Integer[ccolorSize];
        // The array is sized to ccolorSize, which always equals the final set size, so toArray
        // fills it in place.
        Integer ret[] = set.toArray(colors);
        set.clear();
        return ret;
    }

    /**
     * convert bitmap to a circle bitmap.
     *
     * @param bitmap
     * @return
     */
    public static Bitmap toCircle(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // The shorter side becomes the output edge, so a 200x120 source gives a 120x120 circle
        // taken from its top-left 120x120 region.
        return drawCircle(bitmap, width < height ? width : height);
    }

    /**
     * draw circle raw
     *
     * @param bitmap bitmap
     * @param radius 输出位图的边长
     *
     */
    private static Bitmap drawCircle(Bitmap bitmap, int radius) {
        // Fills a square of side radius with an opaque disc, then draws the source with SRC_IN so
        // only source pixels inside the disc survive. The corner radius equals the side, so the
        // rounded rectangle fills as the circle inscribed in the square. The src and dst rects are
        // the same, so the source is cropped from its top-left corner, not scaled.
        Bitmap output = Bitmap.createBitmap(radius, radius, Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = 0xff424242;// 默认颜色
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, radius, radius);
        final RectF rectF = new RectF(rect);
        final float roundPx = radius;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    // dip -> px
    public static int dipToPx(int dip) {
        // The result is truncated toward zero: 3 dip at a density of 1.5 gives 4.5, returned as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                appContext.getResources().getDisplayMetrics());
    }

    // File -> delete image file
    public static boolean deleteImageFile(File file) {
        // Deletes the thumbnail rows for every image row whose DATA column equals this path, then
        // the image rows themselves. Returns true only when at least one image row was removed;
        // any exception returns false. The cursor is closed in finally on every path.
        if (file == null) {
            return false;
        }

        Cursor mediaCur = null;
        int affecteds = 0;
        String imgPath = file.getPath();
        try {
            String MEDIA_ID = Media._ID;

            String MEDIA_DATA = Media.DATA;

            String[] MEDIA_PROJECTION = {MEDIA_ID};

            String THUMB_IMAGE_ID = Thumbnails.IMAGE_ID;

            String condition = MEDIA_DATA + " = ?";

            String[] conditionArgs = {imgPath};

            ContentResolver resolver = AppEnvironment.getContext().getContentResolver();

            mediaCur = resolver.query(Media.EXTERNAL_CONTENT_URI, MEDIA_PROJECTION, condition, conditionArgs, null);

            if (mediaCur != null) {
                while (mediaCur.moveToNext()) {
                    long mediaID = mediaCur.getLong(mediaCur.getColumnIndex(MEDIA_ID));

                    String thumbCondition = THUMB_IMAGE_ID + " = ?";

                    resolver.delete(Thumbnails.EXTERNAL_CONTENT_URI, thumbCondition,
                            new String[]{String.valueOf(mediaID)});
                }

            }
            // Runs after the cursor loop, because the thumbnail deletes need the image IDs that
            // this delete removes.
            affecteds = resolver.delete(Media.EXTERNAL_CONTENT_URI, condition, conditionArgs);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (mediaCur != null) {
                mediaCur.close();
            }
        }

        return affecteds > 0 ? true : false;
    }

    // File -> delete video file
    public static boolean deleteVideoFile(File file) {
        // Same sequence as deleteImageFile, applied to the video tables: video thumbnails are
        // matched on VIDEO_ID, then the video rows are matched on their DATA path.
        if (file == null) {
            return false;
        }

        Cursor mediaCur = null;
        int affecteds = 0;
        String imgPath = file.getPath();
        try {
            String MEDIA_ID = Video.VideoColumns._ID;

            String MEDIA_DATA = Video.VideoColumns.DATA;

            String[] MEDIA_PROJECTION = {MEDIA_ID};

            String THUMB_IMAGE_ID = Video.Thumbnails.VIDEO_ID;

            String condition = MEDIA_DATA + " = ?";

            String[] conditionArgs = {imgPath};

            ContentResolver resolver = AppEnvironment.getContext().getContentResolver();
            mediaCur = resolver.query(Video.Media.EXTERNAL_CONTENT_URI, MEDIA_PROJECTION, condition, conditionArgs, null);
            if (mediaCur != null) {
                while (mediaCur.moveToNext()) {
                    long mediaID = mediaCur.getLong(mediaCur.getColumnIndex(MEDIA_ID));

                    String thumbCondition = THUMB_IMAGE_ID + " = ?";

                    resolver.delete(Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbCondition,
                            new String[]{String.valueOf(mediaID)});
                }

            }
            affecteds = resolver.delete(Video.Media.EXTERNAL_CONTENT_URI, condition, conditionArgs);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (mediaCur != null) {
                mediaCur.close();
            }
        }

        return affecteds > 0 ? true : false;
    }

    /**
     * The result has the size of bproto, with tooverlay centred on top. An overlay larger than the
     * base gets negative offsets and is cropped on both sides. tooverlay is recycled, but bproto
     * is not.
     */
    public static Bitmap overlayCentered(Bitmap bproto, Bitmap tooverlay) {
        int width = bproto.getWidth();
        int height = bproto.getHeight();
        Bitmap overlayed = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas canvas = new Canvas(overlayed);
        canvas.drawBitmap(bproto, 0, 0, null);
        canvas.drawBitmap(tooverlay, (width - tooverlay.getWidth()) / 2, (height - tooverlay.getHeight()) / 2, null);
        canvas.save();
        canvas.restore();
        tooverlay.recycle();
        return overlayed;
    }

    /**
     * drawable -> bitmap
     *
     * @param drawable
     * @return
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Returns null when the drawable reports no positive intrinsic size, as drawables without
        // their own dimensions do.
        if (drawable == null)
            return null;
        Bitmap bitmap = null;
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width > 0 && height > 0) {
            // An opaque drawable needs no alpha channel, so it uses RGB_565 at 2 bytes per pixel
            // instead of 4.
            bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888
                    : Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Reads from given File into a {@link Bitmap}, subsampled according to the given
     * width and height before returning it to the caller.
     */
    public static Bitmap decodeSampledFile(File f, int width, int height) {
        FileInputStream fis = null;
        try {
            // Decode image size only
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            fis = new FileInputStream(f);
            // The first pass only fills outWidth and outHeight. The stream is then closed, and a
            // new one is opened for the real decode because this one has been consumed.
            BitmapFactory.decodeStream(fis, null, o);

            fis.close();

            // Parse image size
            int currentWidth = o.outWidth;
            int currentHeight = o.outHeight;

            // Prepare options
            o.inJustDecodeBounds = false;
            int destWidth = width;
            int destHeight = height;
            int scale = 1;
            // Integer ratios with the smaller one chosen, so both sides stay at least the
            // requested size: 4000x3000 toward 800x800 gives min(5, 3) = 3. A width or height of 0
            // throws ArithmeticException, which is caught and leads to null.
            scale = Math.min(currentWidth / destWidth, currentHeight / destHeight);
            if (scale < 1) {
                scale = 1;
            }
            o.inSampleSize = scale;

            // Decode to bitmap at target size
            fis = new FileInputStream(f);
            return BitmapFactory.decodeStream(fis, null, o);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        } finally {
            // recycle resource
            IoUtils.closeQuietly(fis);
        }
        return null;
    }

    /**
     * Any failure, including a missing file or an undecodable stream, returns null; the stream is
     * closed in finally either way.
     */
    public static Bitmap decodeFile(String path) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            return BitmapFactory.decodeStream(fis);
        } catch (Exception e) {
            return null;
        } finally {
            IoUtils.closeQuietly(fis);
        }
    }

    /**
     * <b>加载资源图片，高密度屏幕上按资源自身的密度解码</b>
     *
     * @param resId
     * @return
     */
    public static Bitmap loadResourceBitmap(int resId) {
        // openRawResource fills value with the density the resource was stored for, which the
        // high-density branch below uses.
        final int density = appContext.getResources().getDisplayMetrics().densityDpi;
        final TypedValue value = new TypedValue();
        appContext.getResources().openRawResource(resId, value);

        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Set to ALPHA_8 to reduce memory footprint:
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;

        // Above high density, inTargetDensity is set to the resource's own density so the decoder
        // does not scale it up to the screen. Only this branch passes the ALPHA_8 options; the
        // other branch decodes with default options and normal density scaling.
        if (density > DisplayMetrics.DENSITY_HIGH) {
            options.inTargetDensity = value.density;
            bitmap = BitmapFactory.decodeResource(appContext.getResources(), resId, options);
        } else {
            bitmap = BitmapFactory.decodeResource(appContext.getResources(), resId);
        }

        return bitmap;
    }

    /**
     * <b>取得activity的bitmap</b>
     *
     * @param activity
     * @return
     */
    public static Bitmap captureActivity(Activity activity) {
        // Enables the decor view's drawing cache, takes the cached bitmap and reconfigures it to
        // the default display's size as ARGB_8888.
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        Bitmap bmp = view.getDrawingCache();
        Display display = activity.getWindowManager().getDefaultDisplay();
        bmp.reconfigure(display.getWidth(), display.getHeight(), Config.ARGB_8888);
        return bmp;
    }

    public static Bitmap captureView(View view, int width, int height) {
        // Destroying the old cache first makes getDrawingCache render the current content. When
        // the cache comes back null, the view is drawn into a new bitmap of the given width and
        // height instead.
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(true);
        Bitmap bmp = view.getDrawingCache();
        if (bmp == null) {
            bmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            view.draw(canvas);
        }

        return bmp;
    }

    public static int getScaledHeight(Drawable d, int parent) {
        int w = d.getMinimumWidth();
        int h = d.getMinimumHeight();
        // Keeps the drawable's aspect ratio with integer math: a 100x50 minimum size in a 300-wide
        // parent gives 300 * 50 / 100 = 150. A minimum width of 0 throws.
        return parent * h / w;
    }

    /**
     * decode thumbnail
     *
     * @param path file path
     * @param expectWidth width of the thumbnail
     * @param expectHeight height of the thumbnail
     * @return
     */
    public static Bitmap decodeThumbnail(String path, int expectWidth, int expectHeight) {
        Bitmap bitmap = null;
        try {
            // Decode image size only
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);

            // Parse image size
            final int currentWidth = o.outWidth;
            final int currentHeight = o.outHeight;

            o.inJustDecodeBounds = false;

            // Samples at 1 only when both requested sides exceed the image. Otherwise the larger
            // integer ratio is used, so the result tends to fit within the request: 4000x3000
            // toward 200x200 gives max(20, 15) = 20. A requested side of 0 on this path throws, is
            // caught, and null is returned.
            if (expectWidth > currentWidth && expectHeight > currentHeight) {
                o.inSampleSize = 1;
            } else {
                o.inSampleSize = Math.max(currentWidth / expectWidth, currentHeight / expectHeight);
            }

            // Prepare options
            o.inPreferredConfig = Bitmap.Config.ARGB_4444;

            // Decode to bitmap at target size
            bitmap = BitmapFactory.decodeFile(path, o);
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // If the decoded bitmap still exceeds the request on either side, it is
                // centre-cropped and scaled to the requested size, with each side capped at the
                // bitmap's own size. The recycle flag frees the intermediate bitmap.
                if (width > expectWidth || height > expectHeight) {
                    if (expectWidth > width) {
                        expectWidth = width;
                    }
                    if (expectHeight > height) {
                        expectHeight = height;
                    }
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, expectWidth, expectHeight,
                            ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap compositeAvatar(Bitmap back, Bitmap avatar) {
        // The avatar area is the background minus a 6dp inset on each side. If the inset would
        // leave no room on an axis, that axis uses the full background size.
        int insetWidth = DeviceUtils.dpToPx(6.0F);
        int backBitmapWidth = back.getWidth();
        int backBitmapHeight = back.getHeight();

        int avatarWidthInBackBitmap = backBitmapWidth - insetWidth * 2;

        int avatarHeightInBackBitmap = backBitmapHeight - insetWidth * 2;

        if (avatarWidthInBackBitmap <= 0) {
            avatarWidthInBackBitmap = backBitmapWidth;
        }
        if (avatarHeightInBackBitmap <= 0) {
            avatarHeightInBackBitmap = backBitmapHeight;
        }

        // The avatar is scaled to exactly the inner area. The original is recycled right after, so
        // from here on avatar refers to the scaled copy.
        if (avatarWidthInBackBitmap != avatar.getWidth() || avatarHeightInBackBitmap != avatar.getHeight()) {
            Bitmap scaleAvatar = BitmapUtils.scaleToSize(avatar, avatarWidthInBackBitmap, avatarHeightInBackBitmap);
            if (!avatar.isRecycled()) {
                avatar.recycle();
            }
            avatar = scaleAvatar;
        }

        // The circle's edge is the inner area's shorter side, so a non-square inner area is
        // cropped from its top-left to a square.
        int radius = Math.min(avatarWidthInBackBitmap, avatarHeightInBackBitmap);

        Bitmap composite = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Config.ARGB_8888);

        Canvas canvas = new Canvas(composite);
        Paint paint = new Paint();

        // 设置抗锯齿
        paint.setAntiAlias(true);
        // 位图过滤
        paint.setFilterBitmap(true);

        // draw background
        canvas.drawBitmap(back, 0, 0, paint);

        // process circle avatar by create a circle avatar from the raw avatar.
        Bitmap circleAvatar = BitmapUtils.drawCircle(avatar, radius);

        if (!avatar.isRecycled()) {
            avatar.recycle();
        }

        // draw circle avatar
        float left = (backBitmapWidth - circleAvatar.getWidth()) / 2.0f;
        float top = (backBitmapHeight - circleAvatar.getHeight()) / 2.0f;
        // The same offset is used for x and y. For a 120x100 background with an 18px inset, the
        // inner area is 84x64, so the radius is 64, left is 28 and top is 18. The circle is then
        // drawn at (18, 18).
        float minShift = Math.min(left, top);

        if (minShift < 0) {
            minShift = 0;
        }

        canvas.drawBitmap(circleAvatar, minShift, minShift, paint);
        if (!circleAvatar.isRecycled()) {
            circleAvatar.recycle();
        }

        // back, the scaled avatar and the intermediate circle are all recycled, so the caller gets
        // only the composite and must not reuse either input.
        if (!back.isRecycled()) {
            back.recycle();
        }
        return composite;
    }

    public static Bitmap roundCornersDefault(Bitmap raw) {
        return roundCornersWithRadius(raw, 12);
    }

    public static Bitmap roundCornersWithRadius(Bitmap raw, float cornerRadius) {
        Config config = raw.getConfig();
        // RGB_565 has no alpha channel, and getConfig can return null, so both cases switch to
        // ARGB_8888 to keep the cut-away corners transparent.
        if (config == null || config == Config.RGB_565) {
            config = Config.ARGB_8888;
        }
        Bitmap bitmap2Process = Bitmap.createBitmap(raw.getWidth(), raw.getHeight(), config);
        Canvas canvas = new Canvas(bitmap2Process);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, raw.getWidth(), raw.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = cornerRadius;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        // Same mask technique as drawCircle, but sized to the whole source and using the given
        // corner radius instead of a full circle.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawBitmap(raw, rect, rect, paint);
        return bitmap2Process;
    }

    /**
     * get thumbnail of the video
     *
     * @param vidPath
     * @param width
     * @param height
     * @return thumbnail, or null if it is not larger than the given size
     */
    public static Bitmap videoThumbnail(String vidPath, int width, int height) {
        Bitmap bitmap = null;
        try {
            bitmap = ThumbnailUtils.createVideoThumbnail(vidPath, Thumbnails.MINI_KIND);
            if (bitmap != null) {
                int currentWidth = bitmap.getWidth();
                int currentHeight = bitmap.getHeight();
                // Only a thumbnail larger than the request on some side is cropped and returned,
                // with each target side capped at the thumbnail's own size.
                if (currentWidth > width || currentHeight > height) {
                    if (width > currentWidth) {
                        width = currentWidth;
                    }
                    if (height > currentHeight) {
                        height = currentHeight;
                    }
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    return bitmap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap loadRotatedResource(int resId, float degree) {
        Resources res = AppEnvironment.getContext().getResources();
        // Decodes at the default density scaling, then returns a rotated copy; the decoded bitmap
        // is not recycled here.
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
        return rotate(bitmap, degree);
    }

    /**
     * rotate bitmap
     *
     * @param bitmap
     * @param degree
     * @return
     */
    public static Bitmap rotate(Bitmap bitmap, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The matrix form of createBitmap sizes the result to the rotated bounds, so 90 degrees
        // swaps width and height. The true flag enables filtering.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * <b>缩放位图<b/>
     *
     * @param bitmap
     * @param scaleX 水平方向缩放率
     * @param scaleY 竖直方向缩放率
     * @return
     */
    public static Bitmap scale(Bitmap bitmap, float scaleX, float scaleY) {
        // Identity scaling returns an immutable copy, so callers always receive a bitmap separate
        // from the input. A null config falls back to RGB_565, which drops alpha.
        if (scaleY == 1f && scaleX == 1f) {
            Config config = bitmap.getConfig();
            if (config == null) {
                config = Config.RGB_565;
            }
            return bitmap.copy(config, false);
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    public static Bitmap scaleToSize(Bitmap bitmap, int w, int h) {
        // Computes factors that map the bitmap onto exactly w by h, without keeping aspect ratio:
        // 200x100 to 50x50 gives 0.25 and 0.5.
        float verticalP = ((float) (w * 1.0)) / bitmap.getWidth();
        float horizontalP = ((float) (h * 1.0)) / bitmap.getHeight();
        return scale(bitmap, verticalP, horizontalP);
    }
}
