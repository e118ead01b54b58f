/*
 * A Dialog that builds its content from one of several inflated layouts and can open either from
 * an Activity or, as an overlay window, from a non-Activity context. Every constructor sets the
 * window type, chooses the content layout params, gets an inflater and inflates rootView. onCreate
 * then attaches rootView with those params, so rootView must be set before the dialog is shown.
 * Setters fill in the title, the message, custom content and two buttons. show counts the visible
 * buttons to pick their backgrounds or hide the button bar. show, dismiss and cancel do nothing
 * while the owning Activity is finishing.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NotificationUtils;
import com.jalnerel.mobilecare.framework.util.ViewUtils;

public class MessageDialog extends Dialog {

    protected Context context;

    /**
     * Set only by the boolean-layout constructor: 0 for the main layout and 1 for the alternate
     * one, the same codes getCustomContainer accepts.
     */
    public int variant;

    public View headerView;
    public View divider;
    protected TextView titleView;
    protected TextView messageView;
    protected Button positiveButton;
    protected Button negativeButton;
    protected ViewGroup buttonContainer;
    protected ViewGroup messageContainer;
    protected ViewGroup mainContainer;
    protected ViewGroup alternateContainer;
    protected ViewGroup customContainer;
    protected View customView;

    public View rootView;
    private View buttonBar;
    /**
     * Read by both button click handlers at click time, so changing it after the buttons are set
     * still takes effect.
     */
    public boolean dismissOnClick = true;

    protected LayoutInflater inflater;

    /**
     * Read only by applyWindowType, which runs inside the constructors, so calling setInsideApp
     * after construction does not change the window type that was already applied.
     */
    private boolean insideApp;

    /**
     * Passed to setContentView in onCreate; it is either built from the screen size or supplied by
     * the caller.
     */
    protected ViewGroup.LayoutParams layoutParams;

    /**
     * Picks the window type. insideApp selects an application panel. A non-Activity context gets
     * an overlay type: the application-overlay type on Android O and later, and before that the
     * toast type without overlay permission or the system-alert type with it. An Activity context
     * with insideApp false keeps the style's default type.
     */
    private void applyWindowType() {
        Window w = getWindow();
        if(w==null) {
            return;
        }
        LogUtils.logErrorTagged("FreeRockDialog","isInsideApp "+insideApp);
        if(insideApp) {
            w.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        }
        else if(!(context instanceof Activity)) {
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                w.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
            else if(!NotificationUtils.canDrawOverlays(context)) {
                w.setType(WindowManager.LayoutParams.TYPE_TOAST);
            }
            else {
                w.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
    }

    public MessageDialog(Context context) {
        super(context, R.style.L);
        this.context = context;
        applyWindowType();
        Point r = DeviceUtils.getScreenSize(context);
        // Width is 80% of the shorter screen side; for example, a 1080 by 2340 screen gives 864
        // pixels, with the height wrapping the content.
        int width = (int) (Math.min(r.x, r.y) * 0.8f);
        layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflateDefaultLayout();
    }

    /**
     * Same setup as the single-argument constructor but with the titled layout.
     */
    public MessageDialog(Context context, String title) {
        super(context, R.style.L);
        this.context = context;
        applyWindowType();
        Point r = DeviceUtils.getScreenSize(context);
        int width = (int) (Math.min(r.x, r.y) * 0.8f);
        layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflateTitledLayout(title);
    }

    public MessageDialog(Context context, ViewGroup.LayoutParams layoutParams) {
        super(context, R.style.L);
        this.context = context;
        // The caller's params are used as they are, with no screen-size lookup.
        this.layoutParams = layoutParams;
        applyWindowType();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflateDefaultLayout();
    }

    /**
     * Use this constructor to create an explicitly styled MessageDialog
     */
    public MessageDialog(Context context, int layout, int style) {
        // Uses the caller's style, and the width is 90% of the shorter side (1080 gives 972). Only
        // rootView is set here, so titleView, messageView, the buttons and the containers stay
        // null.
        super(context, style);
        this.context = context;
        applyWindowType();
        Point r = DeviceUtils.getScreenSize(context);
        int width = (int) (Math.min(r.x, r.y) * 0.9f);
        layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            rootView = inflater.inflate(layout, null);
        }
    }

    public MessageDialog(Context context, int layout) {
        super(context, R.style.L);
        this.context = context;
        applyWindowType();
        Point r = DeviceUtils.getScreenSize(context);
        int width = (int) (Math.min(r.x, r.y) * 0.8f);
        layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Unlike the other constructors, this one gets the inflater through LayoutInflater.from
        // and inflates without a null check.
        inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(layout, null);
    }

    public MessageDialog(Context context, int layout, ViewGroup.LayoutParams layoutParams) {
        super(context, R.style.L);
        this.context = context;
        this.layoutParams = layoutParams;
        applyWindowType();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            rootView = inflater.inflate(layout, null);
        }
    }

    public MessageDialog(Context context, ViewGroup.LayoutParams layoutParams, boolean useMainLayout) {
        super(context, R.style.L);
        this.context = context;
        this.layoutParams = layoutParams;
        applyWindowType();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The chosen layout only fills customContainer; the title, message and button fields stay
        // null for both variants.
        if (useMainLayout) {
            inflateMainLayout();
            variant = 0;
        }
        else {
            inflateAltLayout();
            variant = 1;
        }
    }

    /**
     * Static entry point used by the button click handlers.
     */
    static void hideKeyboard(MessageDialog messageDialog) {
        messageDialog.hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        // Acts only when a view in the dialog has focus, because the keyboard is hidden through
        // that view's window token.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Inflates the MessageDialog with the alternate layout
     */
    @SuppressLint("InflateParams")
    private void inflateAltLayout() {
        Window w = getWindow();
        if (w != null) {
            WindowManager.LayoutParams l = w.getAttributes();
            if (l != null) {
                if (isUseSlideAnimation()) {
                    l.windowAnimations = R.style.I;
                } else {
                    l.windowAnimations = R.style.H;
                }
            }
        }
        // Assigns rootView and looks up customContainer inside it in one expression.
        customContainer = (ViewGroup) (rootView = inflater.inflate(R.layout.H4, null)).findViewById(R.id.ue);
    }

    /**
     * Inflates the MessageDialog with the default layout
     */
    @SuppressLint("InflateParams")
    private void inflateDefaultLayout() {
        // The default layout shows the main container and hides the alternate one. It also hides
        // the button container, the divider and both buttons until setPositiveButton or
        // setNegativeButton reveals them.
        if (isUseSlideAnimation()) {
            getWindow().getAttributes().windowAnimations = R.style.I;
        } else {
            getWindow().getAttributes().windowAnimations = R.style.H;
        }
        mainContainer = (ViewGroup) (rootView = inflater.inflate(R.layout.k1, null)).findViewById(R.id.D8);
        alternateContainer = (ViewGroup) rootView.findViewById(R.id.E8);
        alternateContainer.setVisibility(View.GONE);
        mainContainer.setVisibility(View.VISIBLE);
        headerView = rootView.findViewById(R.id.Z4);
        divider = rootView.findViewById(R.id.Xh);
        buttonBar = rootView.findViewById(R.id.X4);
        messageContainer = (ViewGroup) rootView.findViewById(R.id.C8);
        titleView = (TextView) rootView.findViewById(R.id.ji);
        titleView.setVisibility(View.VISIBLE);
        // If the lookup throws InflateException, the stack trace is printed and messageView stays
        // null; the message setters that check for null then do nothing.
        try {
            messageView = (TextView) messageContainer.findViewById(R.id.ii);
        }
        catch (InflateException e) {
            e.printStackTrace();
        }
        buttonContainer = (ViewGroup) rootView.findViewById(R.id.B8);
        positiveButton = (Button) rootView.findViewById(R.id.J3);
        negativeButton = (Button) rootView.findViewById(R.id.L3);
        buttonContainer.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
    }

    @SuppressLint("InflateParams")
    private void inflateTitledLayout(String title) {
        if (isUseSlideAnimation()) {
            getWindow().getAttributes().windowAnimations = R.style.I;
        } else {
            getWindow().getAttributes().windowAnimations = R.style.H;
        }
        // Same lookups and initial visibility as inflateDefaultLayout, but with the titled layout
        // resource.
        mainContainer = (ViewGroup) (rootView = inflater.inflate(R.layout.j1, null)).findViewById(R.id.D8);
        alternateContainer = (ViewGroup) rootView.findViewById(R.id.E8);
        alternateContainer.setVisibility(View.GONE);
        mainContainer.setVisibility(View.VISIBLE);
        headerView = rootView.findViewById(R.id.Z4);
        divider = rootView.findViewById(R.id.Xh);
        buttonBar = rootView.findViewById(R.id.X4);
        messageContainer = (ViewGroup) rootView.findViewById(R.id.C8);
        titleView = (TextView) rootView.findViewById(R.id.ji);
        titleView.setVisibility(View.VISIBLE);
        try {
            messageView = (TextView) messageContainer.findViewById(R.id.ii);
        }
        catch (InflateException e) {
            e.printStackTrace();
        }
        buttonContainer = (ViewGroup) rootView.findViewById(R.id.B8);
        positiveButton = (Button) rootView.findViewById(R.id.J3);
        negativeButton = (Button) rootView.findViewById(R.id.L3);
        buttonContainer.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
    }

    /**
     * Inflates the MessageDialog with the main layout
     */
    @SuppressLint("InflateParams")
    private void inflateMainLayout() {
        Window w = getWindow();
        if (w != null) {
            WindowManager.LayoutParams l = w.getAttributes();
            if (l != null) {
                if (isUseSlideAnimation()) {
                    l.windowAnimations = R.style.I;
                } else {
                    l.windowAnimations = R.style.H;
                }
            }
        }
        // Same pattern as inflateAltLayout, with the main layout and its own container id.
        customContainer = (ViewGroup) (rootView = inflater.inflate(R.layout.B4, null)).findViewById(R.id.Gj);
    }

    public void setMessageTextSize(float textSize) {
        if (messageView != null) {
            messageView.setTextSize(textSize);
        }
    }

    public void setMessageAutoLinkMask(int mask) {
        if (messageView != null) {
            messageView.setAutoLinkMask(mask);
        }
    }

    public void setTitleText(Object title) {
        if (titleView == null) {
            return;
        }
        // A null title hides the title view instead of showing empty text; anything else goes
        // through ViewUtils.setTextSafely.
        if (title == null) {
            titleView.setVisibility(View.GONE);
        }
        else {
            titleView.setVisibility(View.VISIBLE);
            ViewUtils.setTextSafely(titleView, title);
        }
    }

    public void setPositiveButton(Object buttonText, final OnButtonClickListener listener) {
        ViewUtils.setTextSafely(positiveButton, buttonText);
        // The divider is shown only when the other button is already visible, so the second call
        // decides it. Calling setPositiveButton first leaves the divider hidden; the later
        // setNegativeButton call sees the positive button visible and shows it.
        if (negativeButton.getVisibility() == View.VISIBLE) {
            divider.setVisibility(View.VISIBLE);
        }
        else {
            divider.setVisibility(View.GONE);
        }
        positiveButton.setVisibility(View.VISIBLE);
        buttonContainer.setVisibility(View.VISIBLE);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            // A one-shot flag for this listener instance. After the first click, later clicks are
            // ignored even if the dialog is shown again, until setPositiveButton installs a new
            // listener.
            boolean clicked = false;

            @Override
            public void onClick(View v) {
                // Locking on the dialog lets both buttons share one lock, so the check-and-set of
                // the flag and the callback run one at a time.
                synchronized (MessageDialog.this) {
                    if(clicked){
                        return;
                    }
                    clicked = true;
                    hideKeyboard(MessageDialog.this);
                    // Dismissal comes before the callback, so the listener runs with the dialog
                    // already closing unless dismissOnClick is false.
                    if (isShowing() && dismissOnClick) {
                        dismiss();
                    }
                    if (listener != null) {
                        listener.onButtonClick(positiveButton);
                    }
                }
            }
        });
    }

    public void setPositiveTextSize(float textSize) {
        positiveButton.setTextSize(textSize);
    }

    /**
     * Mirrors setPositiveButton: same divider rule, same one-shot click guard, and the callback
     * receives the negative button.
     */
    public void setNegativeButton(Object buttonText, final OnButtonClickListener listener) {
        ViewUtils.setTextSafely(negativeButton, buttonText);
        if (positiveButton.getVisibility() == View.VISIBLE) {
            divider.setVisibility(View.VISIBLE);
        }
        else {
            divider.setVisibility(View.GONE);
        }
        negativeButton.setVisibility(View.VISIBLE);
        buttonContainer.setVisibility(View.VISIBLE);
        negativeButton.setOnClickListener(new View.OnClickListener() {

            boolean clicked = false;

            @Override
            public void onClick(View v) {
                synchronized (MessageDialog.this) {
                    if(clicked){
                        return;
                    }
                    clicked = true;
                    hideKeyboard(MessageDialog.this);
                    if (isShowing() && dismissOnClick) {
                        dismiss();
                    }
                    if (listener != null) {
                        listener.onButtonClick(negativeButton);
                    }
                }
            }
        });
    }

    public void setNegativeTextSize(float textSize) {
        negativeButton.setTextSize(textSize);
    }

    public void setTitleTextSize(float textSize) {
        if (titleView != null) {
            titleView.setTextSize(textSize);
        }
    }

    /**
     * Called from the constructors while the layout is inflated, so a subclass override runs
     * before that subclass's own fields are initialized.
     */
    protected boolean isUseSlideAnimation(){
        return true;
    }

    public void applyThemeColor() {
        // Uses the theme's primary color for both the header background and the negative button's
        // text.
        int colorPrimary = ViewUtils.getColorCompat(R.color.I, context.getTheme());
        if (headerView != null) {
            headerView.setBackgroundColor(colorPrimary);
        }
        if (negativeButton != null) {
            negativeButton.setTextColor(colorPrimary);
        }
    }

    @Override
    public void cancel() {
        // Cancelling a dialog that is not showing, or whose Activity is finishing, is a no-op.
        if (context != null && isShowing()) {
            if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
                return;
            }
            super.cancel();
        }
    }

    public void dismissWithAnimation(View view, int animId) {

        // With no view to animate, the dialog is dismissed immediately.
        if(view==null) {
            dismiss();
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(AppEnvironment.getContext(), animId);
        view.setAnimation(animation);
        view.startAnimation(animation);
        // The dialog is dismissed only when the animation ends, so it stays on screen for the
        // animation's full length.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void dismiss() {
        // Same guards as cancel, so dismiss can be called repeatedly or after the Activity starts
        // finishing.
        if (context != null && isShowing()) {
            if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
                return;
            }
            super.dismiss();
        }
    }

    /**
     * Shows the view in place of the message text.
     */
    public void setCustomView(View view) {
        // Keeps the view for getCustomView and puts it in the message container with the default
        // side margins, replacing whatever was there.
        customView = view;
        setMessageContent(view);
    }

    public View getCustomView() {
        return customView;
    }

    /**
     * Inflates the layout in place of the message text and returns the container holding it.
     */
    protected View inflateContentView(int layoutId) {
        // Returns the message container, not the inflated view.
        return setMessageContent(layoutId);
    }

    public ViewGroup getMessageContainer() {
        return messageContainer;
    }

    public ViewGroup getCustomContainer(int resourceId) {
        // Caches the first container found. Code 0 looks up the main layout's container id and
        // code 1 the alternate layout's, matching variant; other codes, or a missing rootView,
        // give null.
        if (customContainer != null) {
            return customContainer;
        }
        else if (rootView != null) {
            if (resourceId == 0) {
                return customContainer = (ViewGroup) rootView.findViewById(R.id.Gj);
            }
            else if (resourceId == 1) {
                return customContainer = (ViewGroup) rootView.findViewById(R.id.ue);
            }
        }
        return null;
    }

    public View getRootView() {
        return rootView;
    }

    @NonNull
    @Override
    public LayoutInflater getLayoutInflater() {
        // Returns the inflater chosen at construction instead of the one Dialog would supply.
        return inflater;
    }

    public View getInflatedView() {
        return rootView;
    }

    public Button getPositiveButton() {
        return positiveButton;
    }

    public Button getNegativeButton() {
        return negativeButton;
    }

    protected String translate(String key) {
        return LanguageResourceLoader.getString(key);
    }

    public View getMainContainer() {
        return mainContainer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attaches the view inflated in the constructor, sized by layoutParams.
        setContentView(rootView, layoutParams);
    }

    public void setInsideApp(boolean insideApp) {
        this.insideApp = insideApp;
    }

    public ViewGroup setButtonContent(Object content) {
        View contentView = null;
        // An Integer is treated as a layout resource id and a View is used directly. Any other
        // type leaves the button container untouched and returns null.
        if (content instanceof Integer) {
            contentView = inflater.inflate(Integer.valueOf(content.toString()), null);
        }
        else if (content instanceof View) {
            contentView = (View) content;
        }
        if (contentView == null) {
            return null;
        }
        // The container's children are replaced. show still counts positiveButton and
        // negativeButton by their visibility flags.
        buttonContainer.removeAllViews();
        buttonContainer.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return buttonContainer;
    }

    @Override
    public void setTitle(CharSequence title) {
        setTitleText(title);
    }

    @Override
    public void show() {
        if (context != null && !isShowing()) {
            if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
                return;
            }
            // Counts the visible buttons to pick the bar's look. One button gets the single-button
            // background; two get separate positive and negative backgrounds. For example, only
            // setPositiveButton gives a count of 1.
            int buttonCount = 0;
            if (positiveButton != null && positiveButton.getVisibility() == View.VISIBLE) {
                ++buttonCount;
            }
            if (negativeButton != null && negativeButton.getVisibility() == View.VISIBLE) {
                ++buttonCount;
            }
            if (buttonCount == 1) {
                buttonBar.setVisibility(View.VISIBLE);
                if (positiveButton != null && positiveButton.getVisibility() == View.VISIBLE) {
                    positiveButton.setBackgroundResource(R.drawable.W);
                }
                if (negativeButton != null && negativeButton.getVisibility() == View.VISIBLE) {
                    negativeButton.setBackgroundResource(R.drawable.W);
                }
            }
            else if (buttonCount == 2) {
                buttonBar.setVisibility(View.VISIBLE);
                if (positiveButton != null && positiveButton.getVisibility() == View.VISIBLE) {
                    positiveButton.setBackgroundResource(R.drawable.U);
                }
                if (negativeButton != null && negativeButton.getVisibility() == View.VISIBLE) {
                    negativeButton.setBackgroundResource(R.drawable.V);
                }
            }
            // With both buttons gone, the button bar is hidden and the message container gets its
            // own background so that it closes off the dialog.
            if ((negativeButton != null || positiveButton != null) && (negativeButton != null && negativeButton.getVisibility() == View.GONE) && positiveButton.getVisibility() == View.GONE) {
                buttonBar.setVisibility(View.GONE);
                messageContainer.setBackgroundResource(R.drawable.X);
            }
            // Any exception from showing the window is printed rather than thrown, so a failed
            // show leaves the dialog hidden without crashing the caller.
            try {
                super.show();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public ViewGroup setMessageContent(Object content) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The default content has 14 dp side margins, converted to pixels by DeviceUtils, with no
        // vertical margin.
        int padding = DeviceUtils.dpToPx(14.0F);
        layoutParams.setMargins(padding, 0, padding, 0);
        return setMessageWithParams(content, layoutParams);
    }

    public ViewGroup setMessageWithParams(Object content, LinearLayout.LayoutParams params) {
        View contentView = null;
        if (content instanceof Integer) {
            contentView = inflater.inflate(Integer.valueOf(content.toString()), null);
        }
        else if (content instanceof View) {
            contentView = (View) content;
        }
        // Content that is neither an Integer layout id nor a View leaves the current content in
        // place.
        if (contentView == null) {
            return messageContainer;
        }
        messageContainer.removeAllViews();
        // Null params fall back to the same full-width, 14 dp side-margin params that
        // setMessageContent builds.
        if (params == null) {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int padding = DeviceUtils.dpToPx(14.0F);
            params.setMargins(padding, 0, padding, 0);
        }
        messageContainer.addView(contentView, params);
        return messageContainer;
    }

    /**
     * Switches the default layout from its main container to its alternate one; the containers are
     * null in the other layouts, so there this does nothing.
     */
    public void showAlternateContainer() {
        if (alternateContainer != null) {
            alternateContainer.setVisibility(View.VISIBLE);
        }
        if (mainContainer != null) {
            mainContainer.setVisibility(View.GONE);
        }
    }

    public void setHeaderColor(int color) {
        if (headerView != null) {
            headerView.setBackgroundColor(color);
        }
    }

    public void setMessageText(Object message) {
        ViewUtils.setTextSafely(messageView, message);
    }

    public void setMessageGravity(int gravity) {
        if(messageView==null){
            return;
        }
        messageView.setGravity(gravity);
    }

    public void setMessageTextColor(int color){
        if(messageView!=null){
            messageView.setTextColor(color);
        }
    }

    @Override
    public void setTitle(int titleId) {
        // The resource id is passed as an Integer to setTitleText, so both setTitle overrides
        // write to titleView instead of the window title.
        setTitleText(titleId);
    }

    public interface OnButtonClickListener {
        void onButtonClick(Button button);
    }

}
