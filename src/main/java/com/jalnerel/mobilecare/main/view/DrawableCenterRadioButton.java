/*
 * Radio button that shifts its drawing to the right so a left compound drawable sits near the
 * horizontal center instead of at the left edge.
 */
package com.jalnerel.mobilecare.main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class DrawableCenterRadioButton extends RadioButton {

    private Drawable leftDrawable;
    private Drawable topDrawable;
    private Drawable rightDrawable;
    private Drawable bottomDrawable;

    public DrawableCenterRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DrawableCenterRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableCenterRadioButton(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Read again on every draw, so drawables changed after construction are picked up.
        Drawable[] drawables = getCompoundDrawables();
        //取得四个方向的图片，左为0，上为1，右为2，下为3
        leftDrawable = drawables[0];
        topDrawable = drawables[1];
        rightDrawable = drawables[2];
        bottomDrawable = drawables[3];
        //平移画板，实现居中效果

        if (leftDrawable != null) {//判断左侧图片是否为空，若为空则说明未设置
            int drawablePadding = getCompoundDrawablePadding();
            float contentWidth = drawablePadding + leftDrawable.getIntrinsicWidth();
            // Shifts by half the width left after the drawable and its padding; for example, width
            // 200, drawable 24 and padding 8 give (200 - 32) / 2 = 84 pixels. Text width is not
            // counted.
            canvas.translate((this.getWidth() - contentWidth) / 2, 0);//画板向右平移
        }
        super.onDraw(canvas);
    }
}
