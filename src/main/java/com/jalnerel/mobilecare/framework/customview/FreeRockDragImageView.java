/*
 * Shows an image through a matrix that the user can pan with one finger and pinch-zoom with two,
 * centering the scaled image on an axis where it is smaller than the view and closing edge gaps
 * where it is larger. setViewSize has to be called before an image is set, since setImageSize uses
 * the view size for the starting fit scale, the zoom limits and the diagonal that normalizes pinch
 * distance. onTouchEvent runs a small state machine (none, drag, zoom): each gesture starts from a
 * snapshot in savedMatrix, handleTouchMove builds currentMatrix from it, and clampScale snaps the
 * scale into range when a finger lifts. A long one-finger swipe against an image edge is reported
 * to OnMoveStateListener, which can consume it.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.jalnerel.mobilecare.framework.util.DeviceUtils;

public class FreeRockDragImageView extends ImageView {

    /**
     * Told about a swipe of at least a third of the view toward an image edge that is already
     * inside the view; returning true resets the matrix state and consumes the release.
     */
    public static interface OnMoveStateListener {

        public static final int EDGE_RIGHT = 1;
        public static final int EDGE_BOTTOM = 2;
        public static final int EDGE_LEFT = 3;
        public static final int EDGE_TOP = 4;

        public boolean onEdgeReached(int edge);
    }

    private int viewWidth;
    private int viewHeight;

    private int imageWidth;
    private int imageHeight;

    private float minScale;
    private float maxScale;

    private final int MODE_NONE = 0;
    private final int MODE_DRAG = 1;
    private final int MODE_ZOOM = 2;

    private Point screenSize;
    private Matrix savedMatrix;
    private Matrix currentMatrix;

    /**
     * One of the MODE_ constants; set by touch down, second-finger down and the release events.
     */
    private int mode;
    private PointF startPoint;
    private PointF midPoint;
    /**
     * Finger spacing when the pinch began; scale is measured against it, while lastDistance is the
     * spacing at the last applied zoom step.
     */
    private float oldDistance;
    /**
     * View diagonal in pixels, used to turn a change in finger spacing into a scale factor.
     */
    private float viewDiagonal;
    private float[] matrixValues;
    /**
     * Scale reached by the last accepted pinch step; clampScale snaps to it or to a limit.
     */
    private float currentScale;
    private float lastDistance;

    /**
     * False until an image size has been processed, and again after resetMatrix; two-finger
     * gestures are ignored while it is false.
     */
    private boolean initialized;

    private OnMoveStateListener moveListener;

    public FreeRockDragImageView(Context context) {
        super(context);
        savedMatrix = new Matrix();
        currentMatrix = new Matrix();
        mode = MODE_NONE;
        startPoint = new PointF();
        midPoint = new PointF();
        oldDistance = 1f;
        viewDiagonal = 1f;
        matrixValues = new float[9];
        currentScale = 1f;
        lastDistance = 0f;

        initialized = false;
    }

    public FreeRockDragImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        savedMatrix = new Matrix();
        currentMatrix = new Matrix();
        mode = MODE_NONE;
        startPoint = new PointF();
        midPoint = new PointF();
        oldDistance = 1f;
        viewDiagonal = 1f;
        matrixValues = new float[9];
        currentScale = 1f;
        lastDistance = 0f;

        initialized = false;
    }

    /**
     * Keep the image inside bounds
     */
    private void constrainImage() {
        applyConstraints(true, true);
    }

    /**
     * Maps the image bounds through currentMatrix and translates so that an axis smaller than the
     * view is centered and a larger one leaves no gap at either edge. Example: view height 800,
     * scaled height 600, top 50 gives dy = 100 - 50 = 50, putting the top at 100.
     */
    private void applyConstraints(boolean allowHorizontal, boolean allowVertical) {
        float dx = 0, dy = 0;

        RectF rect = new RectF(0, 0, imageWidth, imageHeight);
        currentMatrix.mapRect(rect);

        float height = rect.height();
        float width = rect.width();

        if (allowVertical) {
            if (height < viewHeight) {
                dy = (viewHeight - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = getHeight() - rect.bottom;
            }
        }

        if (allowHorizontal) {
            if (width < viewWidth) {
                dx = (viewWidth - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            }
        }
        currentMatrix.postTranslate(dx, dy);
    }

    /**
     * Replaces both matrices and restores defaults with both scale limits at 1, without pushing
     * the matrix to the view; setImageSize recomputes the limits afterwards.
     */
    private void resetMatrix() {
        savedMatrix = new Matrix();
        currentMatrix = new Matrix();
        mode = MODE_NONE;
        startPoint = new PointF();
        midPoint = new PointF();
        oldDistance = 1f;
        minScale = 1;
        maxScale = 1;
        viewDiagonal = 1f;
        currentScale = 1f;
        lastDistance = 0f;

        initialized = false;
    }

    /**
     * Calculate the midpoint
     */
    private void computeMidPoint(PointF pf, MotionEvent event) {
        // Screen size is fetched once and cached.
        if (screenSize == null) {
            screenSize = DeviceUtils.getScreenSize(getContext());
        }

        RectF rectF = new RectF(0, 0, imageWidth, imageHeight);
        currentMatrix.mapRect(rectF);

        // On an axis where the scaled image fits in the view, the zoom center is half the screen
        // size (a screen 1080 wide gives x 540); on an axis where it overflows, it is the average
        // of the two pointers.
        float totalX = rectF.width() <= viewWidth ? screenSize.x : event.getX(0)
                + event.getX(1);
        float totalY = rectF.height() <= viewHeight ? screenSize.y : event.getY(0)
                + event.getY(1);

        pf.set(totalX / 2, totalY / 2);
    }

    /**
     * Keep the scale value between min and max scale value
     */
    private void clampScale() {
        // Rescales around midPoint so the x scale becomes minScale, maxScale or currentScale: the
        // factor is target over present scale, e.g. present 2.05 with max 2 gives 2 / 2.05. A zero
        // scale entry uses the target itself as the factor. The branch is chosen from
        // currentScale, not from the matrix.
        currentMatrix.getValues(matrixValues);
        if (currentScale <= minScale) {
            currentMatrix.postScale(
                    (matrixValues[0] != 0) ? minScale / matrixValues[0]
                            : minScale, (matrixValues[0] != 0) ? minScale
                            / matrixValues[0] : minScale, midPoint.x, midPoint.y);
        } else if (currentScale >= maxScale) {
            currentMatrix.postScale(
                    (matrixValues[0] != 0) ? maxScale / matrixValues[0]
                            : maxScale, (matrixValues[0] != 0) ? maxScale / matrixValues[0]
                            : maxScale, midPoint.x, midPoint.y);
        } else {
            currentMatrix.postScale(
                    (matrixValues[0] != 0) ? currentScale / matrixValues[0]
                            : currentScale, (matrixValues[0] != 0) ? currentScale
                            / matrixValues[0] : currentScale, midPoint.x, midPoint.y);
        }
    }

    /**
     * Calculate new Matrix for translations when user is dragging (with one
     * finger) or zooming (with two fingers)
     *
     * @return true if the touch should be absorbed, false if it can be used for
     * other handlers like viewpager
     */
    private boolean handleTouchMove(MotionEvent event) {
        // Dragging restarts from the snapshot taken at touch down, so dx and dy are totals since
        // then, not per-event steps.
        if (mode == MODE_DRAG) {
            currentMatrix.set(savedMatrix);

            float dx = event.getX() - startPoint.x;
            float dy = event.getY() - startPoint.y;
            // A move with no change on either axis is absorbed.
            if (dx == 0 && dy == 0) {
                return true;
            }
            RectF rectF = new RectF(0, 0, imageWidth, imageHeight);
            currentMatrix.mapRect(rectF);

            // Only vertical motion is limited here: dy is zero when the image fits the height, and
            // otherwise is shortened so the top stops at 0 or the bottom at the view height, e.g.
            // top -50 with dy 80 becomes 50. Horizontal limits come from constrainImage after the
            // move.
            if (viewHeight >= rectF.height()) {
                dy = 0;
            } else if (dy > 0) {
                if (rectF.top >= 0) {
                    dy = 0;
                } else if (rectF.top + dy > 0) {
                    dy = -rectF.top;
                }
            } else {
                if (rectF.bottom <= viewHeight) {
                    dy = 0;
                } else if (rectF.bottom + dy < viewHeight) {
                    dy = viewHeight - rectF.bottom;
                }

            }

            currentMatrix.postTranslate(dx, dy);
        } else if (mode == MODE_ZOOM) {
            float newDistance = getFingerSpacing(event);
            // Spacings of 10 px or less, and changes of 10 px or less since the last applied step,
            // are absorbed without redrawing.
            if (newDistance > 10f) {
                if (Math.abs(newDistance - lastDistance) <= 10) {
                    return true;
                }
                lastDistance = newDistance;
                currentMatrix.set(savedMatrix);

                // Worked example: diagonal 1000, start spacing 200, current 400 gives (400 - 200 +
                // 1000) / 1000 = 1.2.
                float tScale = (newDistance - oldDistance + viewDiagonal)
                        / viewDiagonal;
                currentMatrix.getValues(matrixValues);
                float vscale = matrixValues[Matrix.MSCALE_X] * tScale;
                // A result more than 0.1 outside the limits is dropped; inside that margin it is
                // applied and later snapped back by clampScale.
                if (vscale < minScale - 0.1f || vscale > maxScale + 0.1f) {
                    return true;
                }
                currentScale = vscale;

                currentMatrix.postScale(tScale, tScale, midPoint.x, midPoint.y);
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Check swipe to top, bottom, left, right border
     *
     * @return true: accept the swipe or false: reject the swipe
     */
    private boolean checkEdgeSwipe(MotionEvent event) {
        // Horizontal swipes are checked first: at least a third of the view width, dragging right
        // with the image's left edge at or inside 0 reports EDGE_LEFT, dragging left with the
        // right edge inside the width reports EDGE_RIGHT. Only a shorter horizontal move lets a
        // vertical third report EDGE_TOP or EDGE_BOTTOM. No listener or no match returns false.
        boolean result = false;
        if (moveListener == null) {
            return result;
        }
        float dx = event.getX() - startPoint.x;
        float dy = event.getY() - startPoint.y;

        RectF rectF = new RectF(0, 0, imageWidth, imageHeight);
        currentMatrix.mapRect(rectF);

        if (Math.abs(dx) >= viewWidth / 3f) {
            if (dx > 0 && rectF.left >= 0) {
                result = moveListener
                        .onEdgeReached(OnMoveStateListener.EDGE_LEFT);
            } else if (dx < 0 && rectF.right <= viewWidth) {
                result = moveListener
                        .onEdgeReached(OnMoveStateListener.EDGE_RIGHT);
            }
        } else if (Math.abs(dy) >= viewHeight / 3f) {
            if (dy > 0 && rectF.top >= 0) {
                result = moveListener.onEdgeReached(OnMoveStateListener.EDGE_TOP);
            } else if (dy < 0 && rectF.bottom <= viewHeight) {
                result = moveListener
                        .onEdgeReached(OnMoveStateListener.EDGE_BOTTOM);
            }
        }

        return result;
    }

    private float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void setImageSize(int w, int h) {
        imageWidth = w;
        imageHeight = h;
        resetMatrix();

        screenSize = DeviceUtils.getScreenSize(getContext());
        // A 1080 x 1920 view gives a diagonal of about 2203.
        viewDiagonal = (float) Math.sqrt(viewWidth * viewWidth + viewHeight
                * viewHeight);

        // An image that fits both ways starts at scale 1 with limits 1 to 2; otherwise it starts
        // scaled to the smaller fit ratio, which becomes the minimum, e.g. view 1080 x 1920 and
        // image 2160 x 1920 give ratios 0.5 and 1, so min 0.5.
        if (viewWidth >= imageWidth && viewHeight >= imageHeight) {
            minScale = 1;
            maxScale = 2;
        } else {
            maxScale = 2;

            float fitWidth = viewWidth / (float) imageWidth;
            float fitHeight = viewHeight / (float) imageHeight;

            float minFitScale = Math.min(fitWidth, fitHeight);

            if (minFitScale < 1) {// the image size larger than screen
                currentMatrix.postScale(minFitScale, minFitScale);
                minScale = minFitScale;
            } else {
                minScale = 1;
            }
        }

        // Centers the fitted image before the matrix is shown.
        constrainImage();

        setImageMatrix(currentMatrix);

        initialized = true;
    }

    /**
     * Only stores the size; it takes effect at the next image set.
     */
    public void setViewSize(int w, int h) {
        this.viewWidth = w;
        this.viewHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing errors are printed and not rethrown.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Snapshot for the gesture: drag math is relative to this matrix and point.
                savedMatrix.set(currentMatrix);
                startPoint.set(event.getX(), event.getY());
                mode = MODE_DRAG;
                return true;

            case MotionEvent.ACTION_UP:
                if (mode == MODE_DRAG) {
                    // A consumed edge swipe resets state and returns before the matrix is applied
                    // or constrained.
                    if (checkEdgeSwipe(event)) {
                        resetMatrix();
                        return true;
                    }
                }
                mode = MODE_NONE;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (!initialized) {
                    return true;
                }
                // Lifting one of two fingers snaps the scale into range and ends the zoom; later
                // moves of the remaining finger do not pan until the next touch down.
                clampScale();
                mode = MODE_NONE;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (!initialized) {
                    return true;
                }

                // Both spacings start equal, so the first move has to differ by more than 10 px to
                // zoom; zoom mode starts only when the fingers are more than 10 px apart.
                lastDistance = oldDistance = getFingerSpacing(event);
                if (getFingerSpacing(event) > 10f) {

                    savedMatrix.set(currentMatrix);
                    computeMidPoint(midPoint, event);
                    mode = MODE_ZOOM;
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (handleTouchMove(event)) {
                    return true;
                }
                break;

            default:
                return true;
        }

        // Reached after release, pointer up or an accepted move; the matrix is handed to the view
        // and then constrained in place.
        setImageMatrix(currentMatrix);
        constrainImage();
        return true;
    }

    // --------------------------Override----------------------//
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (bm != null) {
            setImageSize(bm.getWidth(), bm.getHeight());
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null) {
            setImageSize(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
        }
    }

    @Override
    public void setImageResource(int resId) {
        // Routed through setImageDrawable so the image size setup runs.
        Drawable drawable = getResources().getDrawable(resId);
        setImageDrawable(drawable);
    }

    // -----------------------Set listener-----------------------//
    public void setOnMoveStateListener(OnMoveStateListener listener) {
        this.moveListener = listener;
    }
}
