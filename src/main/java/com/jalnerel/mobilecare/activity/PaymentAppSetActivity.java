/*
 * Shows the installed payment apps that the payment cache reports as signed, in a popup grid that
 * scales and fades in and out over a mask view. onCreate first sends the user to
 * PaymentGuardActivity when the guard is off. Otherwise it wires up the grid, registers as a cache
 * listener and waits for the first global layout before loading. loadApps filters the cache's list
 * in a BackgroundTask, then refills the shared entries list, sizes the container from its count
 * and plays the enter animation. Tapping a signed app records it as pending with the protection
 * service and launches it, while back or a tap on the mask plays the exit animation before
 * finishing.
 */
package com.jalnerel.mobilecare.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.helper.PackageManagerHelper;
import com.jalnerel.mobilecare.framework.helper.BaseItemAdapter;
import com.jalnerel.mobilecare.framework.model.SimpleAnimationListener;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.main.ui.WelcomeActivity;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardPrefs;
import com.jalnerel.mobilecare.security.paymentsecurity.helper.PaymentAppCache;
import com.jalnerel.mobilecare.security.paymentsecurity.helper.PaymentProtectionService;
import com.jalnerel.mobilecare.security.paymentsecurity.ui.PaymentGuardActivity;
import com.jalnerel.mobilecare.security.paymentsecurity.ui.PaymentProtectSubmitActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The listener is added in onCreate and removed in onDestroy, so cache changes reach this activity
 * only while it is alive.
 */
public class PaymentAppSetActivity extends BaseActivity implements PaymentAppCache.AppsChangeListener {
    private View maskView;
    private LinearLayout gridContainer;
    private GridView appGrid;
    private AppAdapter adapter;
    private TextView emptyView;
    /**
     * Refilled in onPostExecute and passed to the adapter; resizeGrid reads its size to choose how
     * many rows to show.
     */
    private final List<PaymentAppCache.AppEntry> entries = new ArrayList<>();
    /**
     * One third of the container's usable width, set in resizeGrid; it stays zero until the first
     * resize, and while it is zero new item views keep their inflated height.
     */
    private int itemHeight;

    /**
     * Shrinks the container to nothing around its centre while fading it out; fillAfter keeps it
     * hidden, and finish runs only when the animation ends so the user sees it play.
     */
    private void exitAnimation(){
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0F, 0.0F, 1.0F,  0.0F, Animation.RELATIVE_TO_SELF,0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(300);
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet.setFillAfter(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setAnimationListener(new SimpleAnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                maskView.setVisibility(View.GONE);
                finish();
            }
        });
        gridContainer.startAnimation(animationSet);
    }

    @Override
    protected void onHomeKeyPressed() {
        // Leaves at once, without the exit animation that back uses.
        finish();
    }

    @Override
    public void onAppsChanged() {
        // Called by PaymentAppCache after registration; reloading also reruns resizeGrid and the
        // enter animation for the new list.
        loadApps(false);
    }

    @Override
    public void finish() {
        super.finish();
        // gridContainer is still null when onCreate redirected before setContentView, so the check
        // is needed on that path.
        if(gridContainer != null){
            gridContainer.clearAnimation();
        }
        // Passing 0, 0 turns off the window transition, since the container already plays its own
        // exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // Unregister before tearing down so the cache cannot call onAppsChanged on a destroyed
        // activity.
        PaymentAppCache.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        exitAnimation();
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PaymentGuardPrefs pgPrefs = PaymentGuardPrefs.getInstance();
        // When the guard is off, the user goes to the guard screen instead; the return skips all
        // view setup, so no listener is registered on this path.
        if(!pgPrefs.isPaymentGuardOn()) {
            Intent intent = new Intent(this, PaymentGuardActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.q, R.anim.r);
            return;
        }
        setContentView(R.layout.y2);
        setThemeColor(0);
        ((TextView)findViewById(R.id.If)).setText(getLocalizedString("app_name"));
        ((TextView)findViewById(R.id.Jf)).setText(getLocalizedString("payment_protection"));
        findClickableView(R.id.T);

        gridContainer = (LinearLayout)findViewById(R.id.A4);
        emptyView = (TextView)findViewById(R.id.A5);
        appGrid = (GridView)findViewById(R.id.z6);
        appGrid.setEmptyView(findViewById(R.id.A5));
        appGrid.setAdapter(adapter = new AppAdapter(this));
        // 2 is View.OVER_SCROLL_NEVER, so the grid shows no overscroll glow.
        ViewCompat.setOverScrollMode(appGrid, 2);
        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Checks the position against the count and skips null items, so a click that
                // arrives as the list changes does nothing.
                if (adapter.getCount() > position) {
                    PaymentAppCache.AppEntry info = adapter.getItem(position);
                    if (info != null) {
                        // A signed entry launches straight away; any other entry first gets a
                        // dialog that offers launch or uninstall.
                        if(info.signed){
                            launchApp(info.packageName);
                        } else {
                            showStartDialog(info.label, info.packageName);
                        }
                    }
                }
            }
        });
        PaymentAppCache.addListener(this);
        maskView = findClickableView(R.id.wc);
        // The container has no width until layout, and resizeGrid needs that width, so loading
        // waits for the first global layout pass.
        final ViewTreeObserver observer = maskView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the load run only once, even though global
                // layout fires again on later passes.
                maskView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Keeps the mask hidden until enterAnimation shows it along with the grid.
                maskView.setVisibility(View.INVISIBLE);
                loadApps(true);
            }
        });
    }

    private void loadApps(final boolean animation){
        new BackgroundTask<Void, Void, List<PaymentAppCache.AppEntry>>(){
            @Override
            protected void onPreExecute() {
                // Hides the empty view while loading, so it does not flash before the result is
                // known.
                emptyView.setVisibility(View.GONE);
            }

            @Override
            protected List<PaymentAppCache.AppEntry> doInBackground(Void... params) {
                List<PaymentAppCache.AppEntry> entries = PaymentAppCache.getInstance().getPaymentApps();
                if(entries != null){
                    // Walks backwards so each removal only shifts indices already checked; walking
                    // forwards over [unsigned a, unsigned b] would remove a and then skip b.
                    for(int i = entries.size() - 1; i >= 0; i--){
                        if(!entries.get(i).signed){
                            entries.remove(i);
                        }
                    }
                }
                return entries;
            }

            @Override
            protected void onPostExecute(List<PaymentAppCache.AppEntry> appEntries) {
                // Replaces the list as a whole, and treats a null result from the cache the same
                // as an empty one.
                entries.clear();
                if(appEntries != null){
                    entries.addAll(appEntries);
                }
                if(entries.isEmpty()){
                    appGrid.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(buildTipText());
                    // A ClickableSpan responds to taps only when the TextView has
                    // LinkMovementMethod set.
                    emptyView.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    adapter.setItems(entries);
                }
                // Sizing comes before the animation, so the container scales in at its final
                // height.
                resizeGrid();
                enterAnimation();
            }
        }.execute();
    }

    /**
     * Builds tip1 + " " + submit and makes only the last submit.length() characters clickable; for
     * example, a 7-character tip and the 6-character "Submit" give 14 characters, with the span at
     * 8 to 14.
     */
    private SpannableString buildTipText() {
        String submit = getLocalizedString("click_submit");
        String tips = getLocalizedString("payment_protection_tip1")+" "+submit;
        SpannableString span = new SpannableString(tips);
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The link opens the submit screen and closes this popup with the same transition
                // the guard redirect uses.
                Intent intent = new Intent(PaymentAppSetActivity.this, PaymentProtectSubmitActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.q, R.anim.r);
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                // Draws the link in the theme colour and underlined, so it stands out from the
                // rest of the tip.
                textPaint.setColor(getThemeColor(R.color.B));
                textPaint.setUnderlineText(true);
            }
        }, tips.length() - submit.length(),tips.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return span;
    }

    // Sizes the container to hold up to three rows of square items.
    private void resizeGrid(){
        final int padding = DeviceUtils.dpToPx(10.0F);
        int width = gridContainer.getWidth() - gridContainer.getPaddingLeft() - gridContainer.getPaddingRight();
        // Treats the width as three columns with two padding gaps between them; for example, a
        // 1000 px width with 30 px padding gives (1000 - 60) / 3 = 313 px per item.
        itemHeight = (width - 2 * padding) / 3;
        int height = gridContainer.getPaddingTop() + gridContainer.getPaddingBottom();
        View header = findViewById(R.id.Kf);
        LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams)header.getLayoutParams();
        // The header's margins count toward the height, and the cast means the header must sit in
        // a LinearLayout.
        height += header.getHeight() + headerParams.topMargin + headerParams.bottomMargin;
        int count = entries.size();
        // Rows are capped at three: 0 to 3 apps give one row, 4 to 6 give two rows plus one gap,
        // and 7 or more give three rows plus two gaps (with 313 and 30, that is 999 px). An empty
        // list still gets one row of height for the tip text.
        if(count <= 3){
            height += itemHeight;
        } else if(count <= 6){
            height += 2*itemHeight + padding;
        } else {
            height += 3*itemHeight + 2*padding;
        }
        RelativeLayout.LayoutParams gridParams = (RelativeLayout.LayoutParams) gridContainer.getLayoutParams();
        gridParams.height = height;
        gridContainer.setLayoutParams(gridParams);
    }

    private void enterAnimation(){
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1.0F);
        // Mirrors exitAnimation: it grows from the centre while fading in, and fillAfter keeps the
        // final state.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0F, 1.0F, 0.0F,  1.0F, Animation.RELATIVE_TO_SELF,0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(300);
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet.setFillAfter(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        gridContainer.startAnimation(animationSet);
        maskView.setVisibility(View.VISIBLE);
    }

    /**
     * A cancelable dialog for an app not marked as signed; launch follows the normal launch path,
     * and uninstall passes the package to PackageUtils.
     */
    public void showStartDialog(String label, final String packageName){
        MessageDialog dialog = new MessageDialog(this);
        dialog.setCancelable(true);
        dialog.applyThemeColor();
        dialog.setMessageText(formatLocalizedString("payment_menace_app_start_tips", label));
        dialog.setPositiveButton(getLocalizedString("launch"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                launchApp(packageName);
            }
        });
        dialog.setNegativeButton(getLocalizedString("uninstall"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                PackageUtils.uninstallPackage(packageName);
            }
        });
        dialog.show();
    }

    private void launchApp(String pkg){
        // The package is recorded as pending before the launch intent is looked up, so it stays
        // recorded even when no intent is found.
        PaymentProtectionService.addPendingPackage(pkg);
        Intent intent = null;
        try {
            intent = PackageManagerHelper.getLaunchIntent(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // With no launch intent, nothing starts and the popup stays open.
        if(intent != null) {
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.J, R.anim.K);
        }
    }

    @Override
    public void viewOnClick(View v) {
        int vid = v.getId();
        // A tap on the mask closes the popup with the exit animation, the header opens
        // WelcomeActivity, and R.id.T opens the submit screen; the last two finish without
        // animation.
        if(vid == R.id.wc){
            onBackPressed();
        } else if(vid == R.id.Kf){
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        } else if(vid == R.id.T){
            Intent intent = new Intent(this, PaymentProtectSubmitActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Binds each entry to an icon and label cell, and sizes each new cell from the activity's
     * itemHeight.
     */
    class AppAdapter extends BaseItemAdapter<PaymentAppCache.AppEntry>{
        private PackageManager packageManager;
        public AppAdapter(Context ctx) {
            super(ctx);
            packageManager = PackageManagerHelper.getPackageManager();
        }

        @SuppressLint("InflateParams")
        @Override
        public View createView(int i, View view, ViewGroup viewGroup, LayoutInflater layoutInflater) {
            ViewHolder holder = null;
            // A recycled view keeps its ViewHolder in its tag, so inflation and view lookups only
            // run when there is no holder.
            if(view != null){
                holder = (ViewHolder)view.getTag();
            }
            if(holder == null){
                holder = new ViewHolder();
                // The view is inflated with a null parent, so AbsListView layout params are set
                // explicitly to give the grid cell its computed height.
                view = layoutInflater.inflate(R.layout.w2, null);
                holder.icon = (ImageView)findView(view, R.id.J6);
                holder.label = (TextView)findView(view, R.id.ha);
                view.setTag(holder);
                if(itemHeight > 0) {
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
                }
            }
            PaymentAppCache.AppEntry info = getItem(i);
            try {
                // The icon is looked up by package name; if the package is gone, the exception
                // skips both setters and the cell keeps whatever it showed before.
                holder.icon.setImageDrawable(packageManager.getApplicationIcon(info.packageName));
                holder.label.setText(info.label);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return view;
        }

        class ViewHolder{
            ImageView icon;
            TextView label;
        }
    }
}
