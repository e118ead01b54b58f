/*
 * TextView that animates its text from the last shown number to a new target with a ValueAnimator.
 * setRiseText parses the input into targetValue, rounds it to two decimals and calls
 * startAnimation. startAnimation picks an integer animation or a one-decimal float animation from
 * the two type flags and the target's digit count. Each frame writes the value into the text, and
 * the final value is stored as the next start. Flags and duration are read when the animation is
 * built, so set them before setRiseText.
 */
package com.jalnerel.mobilecare.clean.booster.taskkill.ui;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

@SuppressLint("AppCompatCustomView")
public class RiseNumTextVew extends TextView {

    /**
     * Applies only when allIntegerType is false. Targets with three or more integer digits then
     * animate as whole numbers; smaller ones animate as floats.
     */
    private boolean integerType = true;
    /**
     * Forces the integer animation for every target.
     */
    private boolean allIntegerType = false;

    /**
     * Start points for the next integer and float animations. Each is updated only by its own
     * animation's last frame.
     */
    private int currentInt = 0;
    private float currentFloat = 0;
    /**
     * Milliseconds per animation.
     */
    private long duration = 1000;//持续时间
    private float targetValue = 0;//最终值

    public RiseNumTextVew(Context context) {
        super(context);
        initView();
    }

    public RiseNumTextVew(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RiseNumTextVew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {

    }

    /**
     * Each frame is rounded to one decimal. A target of 12.34 therefore ends showing 12.3, and a
     * target of 5 ends showing 5.0.
     */
    private void animateFloat() {
        LogUtils.logVerbose("initFloat");
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentFloat, targetValue);
        valueAnimator.setDuration(duration);//动画持续时间
        valueAnimator.setInterpolator(new DecelerateInterpolator());

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = ((float) animation.getAnimatedValue());

                BigDecimal decimal = new BigDecimal(value);
                float rounded = (float) decimal.setScale(1, RoundingMode.HALF_UP).doubleValue();
                //改变控件的显示内容
                RiseNumTextVew.this.setText(String.format("%s", rounded));

                // The fraction reaches 1 only on the last frame, so the stored start equals the
                // target.
                if (animation.getAnimatedFraction() >= 1){
                    // 动画完成时记录当前值
                    currentFloat = ((float) animation.getAnimatedValue());
                }
            }
        });
        valueAnimator.start();
    }

    /**
     * (int)targetValue truncates toward zero: a target of 123.75 animates to 123.
     */
    private void animateInteger() {
        LogUtils.logVerbose("initInteger");
        ValueAnimator valueAnimator = ValueAnimator.ofInt(currentInt, (int)targetValue);
        if (Integer.parseInt("0") <= 10)
            duration = 500;
        else
            valueAnimator.setInterpolator(new DecelerateInterpolator());

        valueAnimator.setDuration(duration);//动画持续时间
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = ((int) animation.getAnimatedValue());
                RiseNumTextVew.this.setText(String.format("%s", value));
                if (animation.getAnimatedFraction() >= 1){
                    // 动画完成时记录当前整型值
                    currentInt = ((int) animation.getAnimatedValue());
                }
            }
        });
        valueAnimator.start();
    }

    private void startAnimation() {
        if (allIntegerType) {
            animateInteger();
        } else {
            if (integerType) {
                // Example: 123.4 gives "123", which has three digits, so the integer animation
                // runs. 45.6 gives "45", so the float animation runs. Math.abs keeps a minus sign
                // out of the count.
                String temp = "" + (int)Math.abs(targetValue);
                if (temp.length() > 2) {
                    animateInteger();
                } else {
                    animateFloat();
                }
            } else {
                animateFloat();
            }
        }
    }

    /**
     * 设置同意使用整形参数
     * @param allIntegerType
     */
    public void setAllIntegerType(boolean allIntegerType) {
        this.allIntegerType = allIntegerType;
    }

    /**
     * 动画持续时间
     * @param duration
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * 大于两位数的整型是否采用同意的Int类型
     * @param integerType
     */
    public void setIntegerType(boolean integerType) {
        this.integerType = integerType;
    }

    /**
     * 设置Text内容，位置参数类型（Int、Long、Float、String）
     * @param obj
     */
    public void setRiseText(Object obj) {
        // val ends up as either the cleaned string or a log prefix, and only the final log line
        // reads it.
        String val = "";

        if (obj instanceof String) {
            val = (String)obj;
            // A percent sign is dropped and a comma is read as a decimal point, so "45,6%" parses
            // as 45.6.
            val = val.replace("%", "");
            val = val.replace(",", ".");
            LogUtils.logVerboseTagged("setRiseText--", "String, Num: " + val);

            // Check Persian language
            if (val.indexOf("\u066b") != -1) {
                val = val.replace("\u066b", "");
                val = val.replace("\u0660", "0");
                val = val.replace("\u0661", "1");
                val = val.replace("\u0662", "2");
                val = val.replace("\u0663", "3");
                val = val.replace("\u0664", "4");
                val = val.replace("\u0665", "5");
                val = val.replace("\u0666", "6");
                val = val.replace("\u0667", "7");
                val = val.replace("\u0668", "8");
                val = val.replace("\u0669", "9");
            }

            LogUtils.logVerboseTagged("setRiseText--", "String, Num: " + val);

            // A string that still isn't a number throws NumberFormatException here, and no
            // animation starts.
            targetValue = Float.parseFloat(val);
            LogUtils.logVerboseTagged("setRiseText--", "String, Num: " + targetValue);
            val = "setRiseText--String, Num: " + targetValue;
        }
        // Types not matched below, such as Double, leave targetValue unchanged, so the previous
        // target is animated again. Long values are widened to float, so large ones lose low
        // digits.
        if (obj instanceof Integer) {
            targetValue = (Integer)obj;
            LogUtils.logVerboseTagged("setRiseText--", "Integer, Num: " + targetValue);
            val = "setRiseText--Integer, Num: " + targetValue;
        }
        if (obj instanceof Long) {
            targetValue = (Long)obj;
            LogUtils.logVerboseTagged("setRiseText--", "Long, Num: " + targetValue);
            val = "setRiseText--Long, Num: " + targetValue;
        }
        if (obj instanceof Float) {
            targetValue = (Float)obj;
            LogUtils.logVerboseTagged("setRiseText--", "Float, Num: " + targetValue);
            val = "setRiseText--Float, Num: " + targetValue;
        }

        // Fix the float precision
        BigDecimal decimal = new BigDecimal(targetValue);
        float rounded = decimal.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        targetValue = rounded;

        LogUtils.logVerbose(val + "\nLast Num: " + targetValue);
        startAnimation();
    }

}
