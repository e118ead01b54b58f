/*
 * Draws a FrameLayout clipped to a rounded rectangle with 4 dp corner radii. Each constructor
 * calls initDefaults, which sets the radii, switches the view to a software layer and prepares an
 * anti-aliasing draw filter. onDraw lazily fills in any missing objects, adds the rounded
 * rectangle to the path, applies the filter and clip, and then lets FrameLayout draw.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.chargingscreen.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.jalnerel.mobilecare.framework.util.DeviceUtils;

public class RoundFrameLayout extends FrameLayout {

    private float cornerRadiusX;
    private float cornerRadiusY;
    private Path clipPath;
    private Rect bounds;
    private RectF boundsF;
    private PaintFlagsDrawFilter drawFilter;

    public RoundFrameLayout(Context context) {
        super(context);
        initDefaults();
    }

    private void initDefaults() {
        cornerRadiusX = DeviceUtils.dpToPx(4.0F);
        cornerRadiusY = DeviceUtils.dpToPx(4.0F);
        // Renders this view through a software layer, so the canvas passed to onDraw is a software
        // canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        clipPath = new Path();

        // The clear mask is 0 and the set mask is anti-alias plus bitmap filtering, which smooths
        // the clipped rounded edge.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // An UnsupportedOperationException thrown while clipping is caught, so super.onDraw still
        // runs, just without the rounded clip.
        try {
            if (clipPath == null) {
                clipPath = new Path();
            }
            // bounds is captured from the size at the first draw and is not recomputed if the view
            // is later resized.
            if (bounds == null) {
                bounds = new Rect(0, 0, getWidth(), getHeight());
            }
            if (boundsF == null) {
                boundsF = new RectF(bounds);
            }
            clipPath.addRoundRect(boundsF, cornerRadiusX, cornerRadiusY, Path.Direction.CCW);

            if (drawFilter == null) {
                drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            }
            canvas.setDrawFilter(drawFilter);
            // REPLACE discards any clip already on the canvas and uses only the rounded path.
            canvas.clipPath(clipPath, Region.Op.REPLACE);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();

    }

    public RoundFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDefaults();
    }
}
