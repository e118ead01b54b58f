/*
 * Applies alpha, rotation about three axes, scale, pivot and translation to a view by attaching a
 * zero-length Animation that keeps its transformation after it ends. One instance is cached per
 * view. Each geometry setter first records the view's current transformed bounds. It then stores
 * the new value and invalidates the union of old and new bounds on the parent, so both the vacated
 * and the newly covered areas redraw. On each frame applyTransformation computes the matrix from
 * the stored fields, so those fields are the whole transform state.
 */
package com.jalnerel.mobilecare.framework.customview.lollipop.nineoldandroids.view.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ViewTransformAnimation extends Animation {
    public static final boolean DEBUG = false;
    /**
     * Keys are held weakly, so a cached instance does not keep its view alive; the instance itself
     * reaches its view only through viewRef.
     */
    private static final WeakHashMap<View, ViewTransformAnimation> INSTANCES = new WeakHashMap<>();
    private float alpha;
    private final RectF currentBounds;
    private boolean hasPivot;
    private final Matrix matrix;
    private final RectF previousBounds;
    private float rotationX;
    private float rotationY;
    private float scaleX;
    private float scaleY;
    private final WeakReference<View> viewRef;
    /**
     * Reused for every matrix build; the save and restore around each use keep one call's rotation
     * from carrying into the next.
     */
    private final Camera camera = new Camera();
    private float pivotX = 0.0f;
    private float pivotY = 0.0f;
    private float rotation = 0.0f;
    private float translationX = 0.0f;
    private float translationY = 0.0f;

    /**
     * Zero duration with fill-after keeps the transformation from applyTransformation applied
     * after the animation finishes. setAnimation replaces whatever animation the view already had.
     */
    private ViewTransformAnimation(View target) {
        this.alpha = 1.0f;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.previousBounds = new RectF();
        this.currentBounds = new RectF();
        this.matrix = new Matrix();
        setDuration(0L);
        setFillAfter(true);
        target.setAnimation(this);
        this.viewRef = new WeakReference<>(target);
    }

    /**
     * Builds the transform in the order rotate, scale, translate. Without an explicit pivot the
     * view's center is used. Once either pivot setter has run, both stored pivot coordinates are
     * used, so setting only pivotX leaves pivotY at 0.
     */
    private void computeMatrix(Matrix m, View v) {
        float width = v.getWidth();
        float height = v.getHeight();
        boolean pivotSet = this.hasPivot;
        float px = pivotSet ? this.pivotX : width / 2.0f;
        float py = pivotSet ? this.pivotY : height / 2.0f;
        float rX = this.rotationX;
        float rY = this.rotationY;
        float z = this.rotation;
        // Rotation is skipped when all three angles are zero. The camera matrix rotates about the
        // origin, so pre-translating by minus the pivot and post-translating back makes it turn
        // about the pivot. The Z angle is negated before it reaches the camera.
        if (rX != 0.0f || rY != 0.0f || z != 0.0f) {
            Camera camera = this.camera;
            camera.save();
            camera.rotateX(rX);
            camera.rotateY(rY);
            camera.rotateZ(-z);
            camera.getMatrix(m);
            camera.restore();
            m.preTranslate(-px, -py);
            m.postTranslate(px, py);
        }
        float scaleX = this.scaleX;
        float scaleY = this.scaleY;
        // postScale scales about the origin, and the following translate moves the pivot back to
        // where it was. Example: width 100, px 50, scaleX 2 gives a shift of -(0.5)*(200-100) =
        // -50, so x=50 maps to 100 and then back to 50.
        if (scaleX != 1.0f || scaleY != 1.0f) {
            m.postScale(scaleX, scaleY);
            m.postTranslate((-(px / width)) * ((scaleX * width) - width), (-(py / height)) * ((scaleY * height) - height));
        }
        // Translation is applied last, so it is neither scaled nor rotated.
        m.postTranslate(this.translationX, this.translationY);
    }

    /**
     * A new instance is made when none is cached or when the view's current animation is no longer
     * the cached one, for example after other code called setAnimation on the view. The new
     * instance re-attaches itself, replaces the cache entry and starts from default values rather
     * than the old ones.
     */
    public static ViewTransformAnimation getInstance(View target) {
        ViewTransformAnimation input = INSTANCES.get(target);
        if (input == null || input != target.getAnimation()) {
            input = new ViewTransformAnimation(target);
            INSTANCES.put(target, input);
        }
        return input;
    }

    /**
     * Maps the view's local rectangle through a freshly reset matrix and offsets it by left and
     * top, giving bounds in the parent's coordinates. The shared matrix field is overwritten on
     * each call.
     */
    private void calculateBounds(RectF bounds, View object) {
        bounds.set(0.0f, 0.0f, object.getWidth(), object.getHeight());
        Matrix m = this.matrix;
        m.reset();
        computeMatrix(m, object);
        m.mapRect(bounds);
        bounds.offset(object.getLeft(), object.getTop());
        // Swaps edges so that left <= right and top <= bottom, for example after a negative scale.
        if (bounds.right < bounds.left) {
            float f = bounds.left;
            bounds.left = bounds.right;
            bounds.right = f;
        }
        if (bounds.bottom < bounds.top) {
            float f = bounds.top;
            bounds.top = bounds.bottom;
            bounds.bottom = f;
        }
    }

    /**
     * Must run after the property has changed, because it computes the new bounds; previousBounds
     * must already hold the old ones from updateBounds. Nothing happens when the view is gone or
     * has no parent.
     */
    private void invalidateParent() {
        View view = this.viewRef.get();
        if (view != null && view.getParent() != null) {
            RectF bounds = this.currentBounds;
            calculateBounds(bounds, view);
            // The union covers both the old and the new position. Floor and ceil round outward, so
            // partly covered pixels are included in the invalidated area.
            bounds.union(this.previousBounds);
            ((View) view.getParent()).invalidate((int) Math.floor(bounds.left), (int) Math.floor(bounds.top), (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom));
        }
    }

    private void updateBounds() {
        View view = this.viewRef.get();
        if (view != null) {
            calculateBounds(this.previousBounds, view);
        }
    }

    /**
     * The first call runs even when the value is unchanged, because it switches from the centered
     * default to the explicit pivot.
     */
    public void setPivotY(float pivotY) {
        if (!this.hasPivot || this.pivotY != pivotY) {
            updateBounds();
            this.hasPivot = true;
            this.pivotY = pivotY;
            invalidateParent();
        }
    }

    public void setRotation(float rotation) {
        // An unchanged value returns early, so no redraw is requested. Otherwise the bounds are
        // recorded before the field changes, which invalidateParent relies on; the other geometry
        // setters follow the same order.
        if (this.rotation != rotation) {
            updateBounds();
            this.rotation = rotation;
            invalidateParent();
        }
    }

    public void setRotationX(float rotationX) {
        if (this.rotationX != rotationX) {
            updateBounds();
            this.rotationX = rotationX;
            invalidateParent();
        }
    }

    public void setRotationY(float rotationY) {
        if (this.rotationY != rotationY) {
            updateBounds();
            this.rotationY = rotationY;
            invalidateParent();
        }
    }

    public void setScaleX(float scaleX) {
        if (this.scaleX != scaleX) {
            updateBounds();
            this.scaleX = scaleX;
            invalidateParent();
        }
    }

    public void setScaleY(float scaleY) {
        if (this.scaleY != scaleY) {
            updateBounds();
            this.scaleY = scaleY;
            invalidateParent();
        }
    }

    /**
     * Scroll is not stored here. It is passed straight to the view, and the other axis keeps its
     * current value.
     */
    public void setScrollX(int scrollX) {
        View view = this.viewRef.get();
        if (view != null) {
            view.scrollTo(scrollX, view.getScrollY());
        }
    }

    public void setScrollY(int scrollY) {
        View view = this.viewRef.get();
        if (view != null) {
            view.scrollTo(view.getScrollX(), scrollY);
        }
    }

    public void setTranslationX(float translationX) {
        if (this.translationX != translationX) {
            updateBounds();
            this.translationX = translationX;
            invalidateParent();
        }
    }

    public void setTranslationY(float translationY) {
        if (this.translationY != translationY) {
            updateBounds();
            this.translationY = translationY;
            invalidateParent();
        }
    }

    /**
     * Converts an absolute x in the parent into a translation from the layout position: left 20
     * and x 50 give translationX 30. getX reverses this.
     */
    public void setX(float x) {
        View view = this.viewRef.get();
        if (view != null) {
            setTranslationX(x - view.getLeft());
        }
    }

    public void setY(float y) {
        View view = this.viewRef.get();
        if (view != null) {
            setTranslationY(y - view.getTop());
        }
    }

    /**
     * interpolatedTime is ignored. Every frame gets the stored alpha and a matrix computed from
     * the current fields, written into the matrix the framework passes in.
     */
    @Override // android.view.animation.Animation
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        View view = this.viewRef.get();
        if (view != null) {
            t.setAlpha(this.alpha);
            computeMatrix(t.getMatrix(), view);
        }
    }

    public float getAlpha() {
        return this.alpha;
    }

    public float getPivotX() {
        return this.pivotX;
    }

    public float getPivotY() {
        return this.pivotY;
    }

    public float getRotation() {
        return this.rotation;
    }

    public float getRotationX() {
        return this.rotationX;
    }

    public float getRotationY() {
        return this.rotationY;
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public float getScaleY() {
        return this.scaleY;
    }

    /**
     * Returns 0 once the view has been collected.
     */
    public int getScrollX() {
        View view = this.viewRef.get();
        if (view == null) {
            return 0;
        }
        return view.getScrollX();
    }

    public int getScrollY() {
        View view = this.viewRef.get();
        if (view == null) {
            return 0;
        }
        return view.getScrollY();
    }

    public float getTranslationX() {
        return this.translationX;
    }

    public float getTranslationY() {
        return this.translationY;
    }

    /**
     * Returns the layout left plus the translation, or 0 when the view is gone.
     */
    public float getX() {
        View view = this.viewRef.get();
        if (view == null) {
            return 0.0f;
        }
        return view.getLeft() + this.translationX;
    }

    public float getY() {
        View view = this.viewRef.get();
        if (view == null) {
            return 0.0f;
        }
        return view.getTop() + this.translationY;
    }

    /**
     * Alpha does not move the bounds, so only the view itself is invalidated, not a region of the
     * parent.
     */
    public void setAlpha(float alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            View view = this.viewRef.get();
            if (view != null) {
                view.invalidate();
            }
        }
    }

    public void setPivotX(float pivotX) {
        if (!this.hasPivot || this.pivotX != pivotX) {
            updateBounds();
            this.hasPivot = true;
            this.pivotX = pivotX;
            invalidateParent();
        }
    }
}
