/*
 * Collects media and phone helpers: dial and SMS intents, write-access probing, thumbnail
 * creation, phone-number matching, contact lookup and a reversible tag encoding. buildEncodedTag
 * puts a random prefix and a tag header before the content, interleaves the content with UUID
 * characters, runs it through CryptoApi.rc4_2 and Base64, reverses the whole string and
 * Base64-encodes it again with URL-safe flags. checkTag undoes those steps in reverse order and
 * compares the recovered content with a tag. The three thumbnail builders share one scheme: read
 * the bounds first, pick a sample size from them, decode, then center-crop to the exact size.
 */
package com.jalnerel.mobilecare.framework.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.jalnerel.mobilecare.jni.CryptoApi;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;
import java.util.UUID;

public class MediaHelper {

    /**
     * Tag values checked through checkTag by isRootTagged, isAbTagged and isMfTagged.
     */
    public static final String ROOT_TAG = "tagroot";
    public static final String AB_TAG = "tagab";
    public static final String MF_TAG = "tagmf";

    public static void dialNumber(Context context, String phoneNumber) {
        try {
            // Opens the dialer with the number filled in rather than placing a call. A failure,
            // such as no activity to handle the intent, is only printed.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                    + phoneNumber));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断给出路径是否可以写
     */

    public static boolean canWriteDir(File path) {
        // The given path itself must exist and be readable and writable before any probe is made.
        if (path == null || !path.exists() || !path.canRead()
                || !path.canWrite()) {
            return false;
        }
        // For a file, the probe goes into its parent directory.
        if (path.isDirectory() == false) {
            path = path.getParentFile();
            if (path == null) {
                return false;
            }
        }
        // Write access is tested by actually creating a file. The timestamp makes a clash with an
        // existing name unlikely.
        File writableTestFile = new File(path, "writableTest_"
                + System.currentTimeMillis());
        boolean bret = false;
        try {
            bret = writableTestFile.createNewFile();
            if (bret) {
                writableTestFile.delete();
            }
        } catch (Exception e) {
            PrivacyFileDao.logMessage("This Sdcard can't write, reson:"
                    + LogUtils.stackTraceToString(e));
        }
        // True only when the probe file was created. An exception is logged and yields false.
        return bret;
    }

    public static boolean canWritePath(String path) {
        boolean can = false;
        if (path == null) {
            can = false;
        } else {
            can = canWriteDir(new File(path));
        }
        return can;
    }

    private static String base64Transform(String text, boolean isEncode) {
        byte[] result = text.getBytes();
        // URL_SAFE: the result names files and folders, where '/' would nest them
        if (isEncode) {
            result = Base64.encode(result, Base64.NO_PADDING | Base64.URL_SAFE);
        } else {
            result = Base64.decode(result, Base64.NO_PADDING | Base64.URL_SAFE);
        }
        String ret = new String(result);
        // Without NO_WRAP the encoder breaks its output into lines, so newlines are stripped to
        // keep a single line.
        return ret.replace("\n", "");
    }

    private static String rc4Transform(String text, boolean isEncode) {
        // Loads the native library before rc4_2 is called.
        CryptoApi.loadLibraries();
        byte[] btxt =  text.getBytes();
        if (!isEncode) {
            // When decoding, the input is Base64 text, so it is turned back into raw bytes before
            // the cipher step.
            btxt = Base64.decode(btxt, Base64.NO_PADDING);
        }
        // The result is read back from btxt, so rc4_2 is relied on to transform the array in
        // place. The same call serves both directions.
        CryptoApi.rc4_2(btxt, btxt.length);
        byte[] result = btxt;
        String ret = "";
        if (isEncode) {
            // Only encoding Base64-wraps the cipher output. Decoding returns the cipher output
            // directly as text.
            result = Base64.encode(btxt, Base64.NO_PADDING);
        }
        ret = new String(result);
        return ret.replace("\n", "");
    }

    /*****
     * 为给定的数据加入特定的Tag,并反转数据
     */
    public static String buildEncodedTag(String content, String tag) {
        StringBuilder sb = new StringBuilder();
        // The 32 hex characters of a dash-free UUID supply both the random prefix and the filler
        // characters interleaved with the content.
        String uuid = UUID.randomUUID().toString().replaceAll("-", "");
        int start = 0;
        int end = uuid.length();
        // step is 1 to 5, so the prefix length fits in the single digit that decodeSegment reads
        // back.
        int step = new Random(System.currentTimeMillis()).nextInt(5) + 1 + start;
        String fieldstr = uuid.substring(start, step);
        // Layout before reversal is: prefix length, prefix, tag length, tag, then the ciphered
        // content. For example, step 3 gives "3" followed by three UUID characters.
        sb.append(fieldstr.length()).append(fieldstr);
        sb.append(tag.length()).append(tag);
        // These are the remaining 27 to 31 UUID characters. interleave needs one per content
        // character, so content must be no longer than this.
        String interleaves = uuid.substring(step, end);
        sb.append(rc4Transform(interleave(content, interleaves), true));
        // Reversing puts the ciphered content first. checkTag reverses again before parsing.
        sb = sb.reverse();
        String result = base64Transform(sb.toString(), true);
        return result;
    }

    public static Bitmap createThumbnailFromBitmap(Bitmap bmp, int width,
            int height) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bitmap is round-tripped through PNG bytes so that BitmapFactory can read its bounds
        // and decode it with a sample size.
        bmp.compress(CompressFormat.PNG, 100, baos);
        Bitmap thumbBitmap = null;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.decodeStream(bais, null, opts);
        IoUtils.closeQuietly(bais);
        int h = opts.outHeight;
        int w = opts.outWidth;
        int wt = width;
        int ht = height;
        // width and height must be above zero, since they are divisors here. The smaller ratio is
        // kept so that neither side drops below the request. A 4000x3000 source asked for at
        // 200x200 gives ratios 20 and 15, so 15, which the decoder rounds down to the power of two
        // 8.
        int widthratio = w / wt;
        int heightratio = h / ht;
        int ratio = widthratio >= heightratio ? heightratio : widthratio;
        // A source smaller than the request gives ratio 0, which is raised to 1 so the image is
        // decoded at full size.
        if (!(ratio > 0)) {
            ratio = 1;
        }
        opts.inSampleSize = ratio;
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        DisplayMetrics metrics = AppEnvironment.getContext().getResources()
                .getDisplayMetrics();
        int density = metrics.densityDpi;
        opts.inTargetDensity = density;
        bais = new ByteArrayInputStream(baos.toByteArray());
        thumbBitmap = BitmapFactory.decodeStream(bais, null, opts);
        IoUtils.closeQuietly(bais);
        // extractThumbnail scales and center-crops to exactly width by height, and recycles the
        // decoded bitmap.
        return ThumbnailUtils.extractThumbnail(thumbBitmap, width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    public static Bitmap createThumbnailFromFile(String file, int width,
            int height) {
        Bitmap bitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // decoded.
        bitmap = BitmapFactory.decodeFile(file, opts);
        int h = opts.outHeight;
        int w = opts.outWidth;
        int wt = width;
        int ht = height;
        int widthratio = w / wt;
        int heightratio = h / ht;
        int ratio = widthratio >= heightratio ? heightratio : widthratio;
        if (!(ratio > 0)) {
            ratio = 1;
        }
        opts.inSampleSize = ratio;
        opts.inJustDecodeBounds = false;
        // ARGB_4444 uses half the memory per pixel of the ARGB_8888 used in
        // createThumbnailFromBitmap.
        opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
        DisplayMetrics metrics = AppEnvironment.getContext().getResources()
                .getDisplayMetrics();
        int density = metrics.densityDpi;
        opts.inTargetDensity = density;
        bitmap = BitmapFactory.decodeFile(file, opts);
        return ThumbnailUtils.extractThumbnail(bitmap, width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    public static Bitmap createThumbnailFromBytes(byte[] data, int width,
            int height) {
        Bitmap thumbBitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        thumbBitmap = BitmapFactory.decodeStream(bais, null, opts);
        IoUtils.closeQuietly(bais);
        int h = opts.outHeight;
        int w = opts.outWidth;
        int wt = width;
        int ht = height;
        int widthratio = w / wt;
        int heightratio = h / ht;
        int ratio = widthratio >= heightratio ? heightratio : widthratio;
        if (!(ratio > 0)) {
            ratio = 1;
        }
        opts.inSampleSize = ratio;
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
        DisplayMetrics metrics = AppEnvironment.getContext().getResources()
                .getDisplayMetrics();
        int density = metrics.densityDpi;
        opts.inTargetDensity = density;
        // A fresh stream is needed because the bounds pass consumed the first one.
        bais = new ByteArrayInputStream(data);
        thumbBitmap = BitmapFactory.decodeStream(bais, null, opts);
        IoUtils.closeQuietly(bais);
        return ThumbnailUtils.extractThumbnail(thumbBitmap, width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    public static Bitmap createVideoThumbnail(String filePath, int width,
            int height) {
        Bitmap bitmap = null;
        // bitmap is null when no frame could be extracted, and is then returned as is.
        bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
        if (bitmap != null) {
            int originalWidth = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();
            // The frame is only ever shrunk: each target side is clamped to the frame's size. A
            // 512x384 frame asked for at 640x200 is cropped to 512x200, and a frame already within
            // bounds is returned unchanged.
            if (originalWidth > width || originalHeight > height) {
                int thumbWidth = width >= originalWidth ? originalWidth : width;
                int thumbHeight = height >= originalHeight ? originalHeight
                        : height;
                return ThumbnailUtils.extractThumbnail(bitmap, thumbWidth,
                        thumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
        }
        return bitmap;
    }

    public static boolean isAbTagged(String content) {
        return checkTag(content, AB_TAG);
    }

    public static boolean isRootTagged(String content) {
        return checkTag(content, ROOT_TAG);
    }

    public static boolean isMfTagged(String content) {
        return checkTag(content, MF_TAG);
    }

    /**
     * Undoes buildEncodedTag in order: outer Base64, reversal, prefix segment, tag segment, then
     * the ciphered part. Any parsing error is caught and returns false.
     */
    public static boolean checkTag(String content, String tag) {
        try {
            String result = base64Transform(content, false);
            StringBuffer sb = (new StringBuffer(result)).reverse();
            result = sb.toString();
            int start = 0;
            result = decodeSegment(result, start);
            if (result == null || result.length() == 0) {
                return false;
            }
            // Skips the length digit and the prefix to reach the tag segment.
            start = start + result.length() + 1;
            String embeddedTag = decodeSegment(sb.toString(), start);
            if (result.length() == 0) {
                return false;
            }

            // The embedded tag is only skipped; the comparison uses the recovered content.
            start = start + embeddedTag.length() + 1;
            result = sb.toString().substring(start);
            result = rc4Transform(result, false);
            start = 1;
            sb = new StringBuffer();
            // With i = i + 1 plus the loop's i++, only odd indices are read. This drops the filler
            // characters that interleave put at even ones, so "XaYbZc" yields "abc".
            for (int i = start, len = result.length(); i < len; i++) {
                sb.append(result.charAt(i));
                i = i + 1;
            }
            String realTag = sb.toString();
            return realTag.equals(tag);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isSamePhoneNumber(String phoneNumber1,
            String phoneNumber2) {
        boolean isSame = false;
        phoneNumber1 = normalizePhoneNumber(phoneNumber1);
        phoneNumber2 = normalizePhoneNumber(phoneNumber2);
        // Null or empty numbers never match, not even each other.
        if (TextUtils.isEmpty(phoneNumber1) || TextUtils.isEmpty(phoneNumber2)) {
            return false;
        }
        int length1 = phoneNumber1.length();
        int length2 = phoneNumber2.length();
        // Two numbers longer than seven characters with different lengths match when the longer
        // contains the shorter, so "12345678" matches "0012345678". Otherwise they must be equal
        // after normalization.
        if (length1 > 7 && length2 > 7 && length1 != length2) {
            if (length1 < length2) {
                isSame = phoneNumber2.contains(phoneNumber1);
            } else {
                isSame = phoneNumber1.contains(phoneNumber2);
            }
        } else {
            isSame = phoneNumber1.equals(phoneNumber2);
        }
        return isSame;
    }

    public static String normalizePhoneNumber(String phoneNumber) {
        // Only spaces and hyphens are removed. Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(phoneNumber)) {
            return phoneNumber;
        }
        String destPhoneNumber = phoneNumber;
        if (destPhoneNumber.contains(" ")) {
            destPhoneNumber = destPhoneNumber.replaceAll(" ", "");
        }
        if (destPhoneNumber.contains("-")) {
            destPhoneNumber = destPhoneNumber.replaceAll("-", "");
        }
        return destPhoneNumber;
    }

    public static String getContactName(String phoneNumber) {
        // PhoneLookup's filter URI lets the contacts provider do the number matching. The first
        // row's display name is returned, or null when there is no match or on error.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Context context = AppEnvironment.getContext();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null,
                            null);
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                return name;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including the early return.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    private static String decodeSegment(String text, int start) {
        // The length is a single character. 0 and anything above 5 return null, and a non-digit
        // throws NumberFormatException, which checkTag catches.
        int len = Integer.parseInt(text.substring(start, start + 1));
        if (len == 0 || len > 5) {
            return null;
        }
        start = start + 1;
        text = text.substring(start, start + len);
        return text;
    }

    private static String interleave(String core, String interleaves) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0, size = core.length(); i < size; i++) {
            // Each content character is preceded by one filler character, so "abc" with "XYZW"
            // gives "XaYbZc".
            sb.append(interleaves.charAt(i));
            sb.append(core.charAt(i));
        }
        return sb.toString();
    }

    public static void sendSms(Context context, String phoneNumber) {
        try {
            // ACTION_SENDTO with an smsto: URI opens a message composer addressed to the number
            // without sending anything.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + phoneNumber));
            context.startActivity(intent);
       
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
