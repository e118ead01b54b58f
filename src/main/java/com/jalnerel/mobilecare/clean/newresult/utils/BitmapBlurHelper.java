package com.jalnerel.mobilecare.clean.newresult.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import androidx.annotation.RequiresApi;

public class BitmapBlurHelper {

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Bitmap blurBitmap(Context context, Bitmap bitmap, Float radius) {
        try {
            // Integer division runs before Math.round, so each side is floored: 1080x1920 becomes
            // 108x192. The blur runs on this reduced copy, and the copy is what is returned. A
            // side under 10 px scales to 0, and the method then returns null.
            Bitmap inputBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() / 10), Math.round(bitmap.getHeight() / 10), false);
            //Instantiate a new Renderscript
            RenderScript rs = RenderScript.create(context);
            //Create an Intrinsic Blur Script using the Renderscript
            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            //Create the Allocations (in/out) with the Renderscript and the scaled bitmap
            Allocation allIn = Allocation.createFromBitmap(rs, inputBitmap);
            // A radius outside (0, 25] makes setRadius throw, and the method then returns null.
            Allocation allOut = Allocation.createTyped(rs, allIn.getType());
            //Set the radius of the blur
            blurScript.setRadius(radius);
            //Perform the Renderscript
            blurScript.setInput(allIn);
            blurScript.forEach(allOut);
            //Copy the blurred pixels from the out Allocation back into the scaled bitmap
            allOut.copyTo(inputBitmap);
            //After finishing everything, we destroy the Renderscript.
            allIn.destroy();
            allOut.destroy();
            blurScript.destroy();
            rs.destroy();
            return inputBitmap;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }


    /**
     * 判断某种颜色是否为浅色.
     */
    public boolean isLightColor(int color) {
        // Weighted luminance: white gives a darkness of 0, and pure red gives 0.701. A darkness
        // below 0.4 means luminance above 153, which counts as light.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.4) {
            return true; // It's a light color
        } else {
            return false; // It's a dark color
        }
    }
}
