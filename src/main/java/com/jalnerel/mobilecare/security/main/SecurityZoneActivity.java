/*
 * Shows a security status screen built from a list of protection features that are switched off.
 * loadItems fills the shared `items` list, computeLevel maps its size and two settings to a level
 * from 1 to 4, and refreshStatus sets the header colour, icon, title and detail text for that
 * level on every resume. Tapping the detail text either slides down a list of the missing features
 * or, when the title is tagged "risky", runs startAutoFix: a frame-by-frame progress animation
 * that blends the background colour, then turns on some settings and re-evaluates. The `scanning`
 * flag blocks header taps while that runs, and `showingList` tracks whether the list is open so
 * the next tap closes it. The entry cards open each feature's screen directly.
 */
package com.jalnerel.mobilecare.security.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import antitheft.AntiTheftSettings;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.FreeRockSpringProgressView;
import com.jalnerel.mobilecare.framework.customview.lollipop.MarqueeTextView;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleLinearLayout;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleView;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;
import com.jalnerel.mobilecare.framework.model.SimpleAnimationListener;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.security.antiphishing.AntiPhishingActivity;
import com.jalnerel.mobilecare.security.antitheft.ui.AntiTheftActivity;
import com.jalnerel.mobilecare.security.lantavia.ui.LantaViaMainActivity;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardPrefs;
import com.jalnerel.mobilecare.security.paymentsecurity.ui.PaymentGuardActivity;
import com.jalnerel.mobilecare.security.securityguard.SecurityAuditActivity;
import com.jalnerel.mobilecare.security.websecurity.SurfingProtectionActivity;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyLockerActivity;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import wifi.ScanSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the recycler view's item-click listener so that a tap on a whole row reaches
 * onItemClick below, which closes the list and opens that row's target.
 */
public class SecurityZoneActivity extends BaseActivity implements FreeRockRecyclerView.OnItemClickListener {

    /**
     * Binds ZoneItem rows. Its own onItemClick override handles taps on clickable child views of a
     * row rather than on the row as a whole.
     */
    private class ZoneAdapter extends BaseRecyclerAdapter<ZoneItem, ZoneViewHolder> {
        public ZoneAdapter(Context context) {
            super(context);
        }

        @Override
        public void onItemClick(View view, int position) {
            // A tap that isDoubleClick flags is dropped before any close animation or launch
            // starts.
            if (isDoubleClick()) {
                return;
            }
            // A footer tap passes null, so the list only slides closed. A tap on any other
            // clickable child closes the list and then starts that row's target activity.
            if (view.getId() == R.id.R5) {
                openTarget(null);
            } else {
                openTarget(getItem(position));
            }
        }

        @Override
        public void bindItem(ZoneViewHolder holder, int position, ZoneItem item) {
            // Only the last row shows the footer. Every other row hides it with GONE so it takes
            // no space. With three items, only position 2 shows it.
            if (position == getItemCount() - 1) {
                holder.footer.setVisibility(View.VISIBLE);
            } else {
                holder.footer.setVisibility(View.GONE);
            }
            holder.icon.setImageResource(item.iconId);
            holder.titleView.setText(item.title);
            holder.summaryView.setText(item.summary);
            holder.actionButton.setText(item.tip);
        }

        @Override
        public ZoneViewHolder createViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
            // attachToRoot is false because the adapter's recycler attaches the row view itself.
            // The parent is passed only so the layout params resolve.
            View itemView = inflater.inflate(R.layout.U3, parent, false);
            return new ZoneViewHolder(itemView, this);
        }
    }

    /**
     * One switched-off protection as shown in the list. `target` is the activity class that
     * openTarget starts once the close animation ends.
     */
    private static class ZoneItem {
        int iconId;
        String title;
        String summary;
        String tip;
        Class<?> target;
    }

    /**
     * Looks up the row's child views once per inflated row, so bindItem only has to assign values.
     */
    private static class ZoneViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

        public ImageView icon;
        public TextView titleView;
        public TextView summaryView;
        public Button actionButton;
        public View footer;

        public ZoneViewHolder(View view, ZoneAdapter adapter) {
            super(view, adapter);

            View actionRealView = findClickableView(view, R.id.u7);
            // The ripple colour is changed only when the looked-up view really is a RippleView.
            // Resources come from AppEnvironment because this static class holds no activity
            // reference.
            if (actionRealView instanceof RippleView) {
                Resources res = AppEnvironment.getContext().getResources();
                ((RippleView) actionRealView).setRippleColor(res.getColor(R.color.w1));
            }

            icon = (ImageView) findView(view, R.id.J6);
            titleView = (TextView) findView(view, R.id.k8);
            summaryView = (TextView) findView(view, R.id.Q4);
            actionButton = (Button) findClickableView(view, R.id.Md);
            footer = findClickableView(view, R.id.R5);

        }
    }

    /**
     * Cleared and refilled by each loadItems call. Its size drives computeLevel, the count shown
     * in titles, and whether showItemsPanel opens at all.
     */
    private final List<ZoneItem> items = new ArrayList<ZoneItem>();

    private FreeRockRecyclerView recyclerView;
    private ZoneAdapter adapter;

    private FreeRockSpringProgressView progressView;
    private View bgView;
    private ImageView statusIcon;
    private TextSwitcher titleSwitcher;
    private TextView tipText;
    private TextSwitcher detailSwitcher;
    private View listContainer;
    private FrameLayout detailLayout;

    /**
     * True from the start of startAutoFix until its runnable's final step, and checked in
     * viewOnClick to ignore header and detail taps meanwhile.
     */
    private boolean scanning;
    /**
     * Set true only when the list's slide-in animation ends, and false when the slide-out ends.
     */
    private boolean showingList;
    /**
     * Kept so onDestroy can cancel a frame that is still posted.
     */
    private Runnable progressRunnable;

    @Override
    protected Object getTitleData() {
        return getLocalizedString("security_zone_str");
    }

    @Override
    protected void registerEvents() {
        super.registerEvents();
        // Both flags start false on each registration, so the screen begins idle with the list
        // closed.
        scanning = false;
        showingList = false;
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onInitData(Bundle savedInstanceState) {
        initViews(R.layout.V3);
        bgView = findClickableView(R.id.Vf);
        statusIcon = (ImageView) findViewById(R.id.Od);
        titleSwitcher = (TextSwitcher) findViewById(R.id.Nd);
        // The factory must be set before refreshStatus, which runs in onResume, calls
        // setCurrentText. TextSwitcher builds its two child views from this factory.
        titleSwitcher.setFactory(() -> createTitleView());
        // The same in and out animation objects are shared by both switchers.
        Animation in = AnimationUtils.loadAnimation(this, R.anim.A);
        Animation out = AnimationUtils.loadAnimation(this, R.anim.B);
        titleSwitcher.setInAnimation(in);
        titleSwitcher.setOutAnimation(out);

        tipText = (TextView) findViewById(R.id.Gf);

        detailSwitcher = (TextSwitcher) findClickableView(R.id.Tg);
        detailSwitcher.setFactory(() -> createDetailView());
        detailSwitcher.setInAnimation(in);
        detailSwitcher.setOutAnimation(out);

        listContainer = findClickableView(R.id.kc);
        // The list stays hidden until showItemsPanel slides it in.
        listContainer.setVisibility(View.GONE);
        recyclerView = (FreeRockRecyclerView) listContainer.findViewById(R.id.lc);
        recyclerView.setAdapter(adapter = new ZoneAdapter(this));
        // Mode 2 is View.OVER_SCROLL_NEVER, so no overscroll glow is drawn.
        ViewCompat.setOverScrollMode(recyclerView, 2);
        recyclerView.setOnItemClickListener(this);

        setupEntryCards();
        progressView = (FreeRockSpringProgressView) findViewById(R.id.mc);
        detailLayout = (FrameLayout) findViewById(R.id.oc);
        // updateLayoutSizes needs the measured height of detailLayout, which is 0 before layout,
        // so the work is deferred to the first layout pass.
        ViewUtils.runOnceOnLayout(detailLayout, () -> updateLayoutSizes());
    }

    @Override
    public void onItemClick(FreeRockRecyclerView parent, View view, int position, long id) {
        // A whole-row tap closes the list with the slide-up animation and then launches that row's
        // target.
        openTarget(adapter.getItem(position));

    }

    @Override
    protected void onDestroy() {
        // Removes a frame still queued on progressView, so the fix runnable cannot run against
        // views after the activity is destroyed.
        if (progressRunnable != null) {
            progressView.removeCallbacks(progressRunnable);
        }
        progressRunnable = null;
        items.clear();
        recyclerView = null;
        adapter = null;
        titleSwitcher = null;
        detailSwitcher = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so returning from a feature screen shows the updated state.
        refreshStatus();
    }

    @Override
    protected void viewOnClick(View v) {
        if (isDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.q0:
                // Records a statistic with a numeric code and a key before launching, as the next
                // two cases also do.
                InstallTracker.recordInstallResult(12, "security_anti_phishing");
                startActivity(new Intent(this, AntiPhishingActivity.class));
                break;
            case R.id.Ha:
                InstallTracker.recordInstallResult(15, "security_payment_guard");
                startActivity(new Intent(this, PaymentGuardActivity.class));
                break;
            case R.id.gb:
                InstallTracker.recordInstallResult(24, "privacy_lock");
                startActivity(new Intent(this, PrivacyLockerActivity.class));
                break;
            case R.id.Yd:
                startActivity(new Intent(this, SurfingProtectionActivity.class));
                break;
            case R.id.Yc:
                startActivity(new Intent(this, SecurityAuditActivity.class));
                break;
            case R.id.security_zone_anti_theft:
                startActivity(new Intent(this, AntiTheftActivity.class));
                break;
            case R.id.security_zone_virus_scan:
                startActivity(new Intent(this, LantaViaMainActivity.class));
                break;
            // Ignored while the fix runs. When the title tag is "risky" (level 4), starts the auto
            // fix; otherwise it toggles the list.
            case R.id.Tg:
                if (scanning) {
                    break;
                }
                if ("risky".equals(titleSwitcher.getTag())) { // auto fix
                    startAutoFix();
                } else {
                    showItemsPanel();
                }
                break;
            // Header taps are ignored while the fix runs; otherwise they toggle the list.
            case R.id.Vf:
                if (scanning) {
                    break;
                }
                showItemsPanel();
                break;
            // Taps on the list container or the recycler itself close the list without launching
            // anything.
            case R.id.kc:
                openTarget(null);
                break;
            case R.id.lc:
                openTarget(null);
                break;
        }
    }

    /**
     * Rebuilds the items, then configures every header view for the computed level. The tag stored
     * on titleSwitcher is what viewOnClick reads to pick between auto fix and the list.
     */
    private void refreshStatus() {
        loadItems();
        int level = computeLevel(items);
        switch (level) {
            // Nothing is missing. The background click is removed, the detail box is hidden and
            // only the tip text is shown.
            case 1: // good
                statusIcon.setImageResource(R.mipmap.z6);
                bgView.setBackgroundColor(getThemeColor(R.color.z1));
                bgView.setOnClickListener(null);
                titleSwitcher.setCurrentText(getLocalizedString("perfect"));
                titleSwitcher.setTag("perfect");
                detailLayout.setVisibility(View.INVISIBLE);
                tipText.setText(getLocalizedString("security_tip_2"));
                tipText.setVisibility(View.VISIBLE);
                break;
            case 2: // safe
                statusIcon.setImageResource(R.mipmap.z6);
                bgView.setBackgroundColor(getThemeColor(R.color.B1));
                bgView.setOnClickListener(clickListener);
                titleSwitcher.setCurrentText(getLocalizedString("safe"));
                titleSwitcher.setTag("safe");
                tipText.setVisibility(View.GONE);
                detailLayout.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                detailSwitcher.setCurrentText(getLocalizedString("security_show_detail"));
                break;
            // The title shows the number of missing items. For example, three items give the
            // formatted string with 3.
            case 3: // low risk
                statusIcon.setImageResource(R.mipmap.n6);
                bgView.setBackgroundColor(getThemeColor(R.color.C1));
                bgView.setOnClickListener(clickListener);
                titleSwitcher.setCurrentText(formatLocalizedString("security_zone_found_problem", items.size()));
                titleSwitcher.setTag("security_tip_1");
                tipText.setVisibility(View.GONE);
                detailLayout.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                detailSwitcher.setCurrentText(getLocalizedString("security_show_detail"));
                break;
            // The progress bar is shown at 0 here and is driven later by startAutoFix. The header
            // background is not clickable at this level.
            case 4: // risk
                statusIcon.setImageResource(R.mipmap.n6);
                bgView.setBackgroundColor(getThemeColor(R.color.A1));
                bgView.setOnClickListener(null);
                titleSwitcher.setCurrentText(getLocalizedString("risky"));
                titleSwitcher.setTag("risky");
                tipText.setVisibility(View.GONE);
                detailLayout.setVisibility(View.VISIBLE);
                detailSwitcher.setCurrentText(getLocalizedString("security_zone_tip_str"));
                progressView.setVisibility(View.VISIBLE);
                progressView.setProgress(0f);
                break;
            // computeLevel only returns 1 to 4, so this branch leaves the views unchanged.
            default:
                break;
        }

    }

    /**
     * Maps the item count to a level. 0 gives 1. 1 gives 2 when payment guard or phishing
     * protection is off, because then the single missing item is one of those two; otherwise 3. 2
     * gives 2 only when both are off, otherwise 3. 5 (every check failing) gives 4, and 3 or 4
     * give 3. Example: only payment guard off gives one item, so level 2.
     */
    private int computeLevel(List<ZoneItem> items) {
        switch (items.size()) {
            case 0:
                return 1; // good
            case 1:
                if (!PaymentGuardPrefs.getInstance().isPaymentGuardOn()) {
                    return 2; // safe
                }
                if (!SecurityConfigDao.getInstance().isPhishingProtectionEnabled()) {
                    return 2; // safe
                }
                return 3; // low risk
            case 2:
                if (!PaymentGuardPrefs.getInstance().isPaymentGuardOn()
                        && !SecurityConfigDao.getInstance().isPhishingProtectionEnabled()) {
                    return 2; // safe
                }
                return 3; // low risk
            case 5:
                return 4; // risk
            default:
                return 3; // low risk
        }
    }

    /**
     * Chooses the end colour of the auto-fix blend. It uses the level-3 colour when anti-theft is
     * not open, the level-2 colour when payment guard or phishing protection is off, and the
     * level-1 colour otherwise.
     */
    private int getFixColor() {
        if (!new AntiTheftSettings().isOpen()) {
            return getThemeColor(R.color.C1);
        } else if (!PaymentGuardPrefs.getInstance().isPaymentGuardOn()
                || !SecurityConfigDao.getInstance().isPhishingProtectionEnabled()) {
            return getThemeColor(R.color.B1);
        } else {
            return getThemeColor(R.color.z1);
        }
    }

    /**
     * Starts the animated fix. The progress bar counts 0 to 100 while the background fades from
     * the risk colour to getFixColor's colour; then settings are written and the header is
     * re-evaluated.
     */
    private void startAutoFix() {
        scanning = true;
        progressView.setVisibility(View.VISIBLE);
        final int startColor = getThemeColor(R.color.A1);
        final int endColor = getFixColor();
        progressView.setMax(100f);
        progressView.setProgress(0);
        progressView.setProgressColor(endColor);
        bgView.setBackgroundColor(startColor);
        titleSwitcher.setCurrentText(getLocalizedString("risky"));
        titleSwitcher.setTag("risky");
        detailSwitcher.setCurrentText(getLocalizedString("security_zone_auto_fix_tip"));
        // Each run adds 1 to the progress and reposts itself after 16 ms, so the bar needs 100
        // frames (about 1.6 s or more). The 101st run takes the else branch and finishes.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                float progress = progressView.getProgress() + 1;
                if (progress <= 100f) {
                    progressView.setProgress(progress);
                    // The ratio is progress over 100. At progress 50 each colour channel sits
                    // halfway between the start and end colours.
                    bgView.setBackgroundColor(blendColor(startColor, endColor, progress / 100f));
                    progressView.postDelayed(this, 16);
                } else {
                    // The first-entry flag is cleared so updateLayoutSizes does not start the fix
                    // again on a later visit. Turning SMS protection on and marking the audit done
                    // removes those two entries from the next loadItems.
                    SecurityConfigDao configDao = SecurityConfigDao.getInstance();
                    configDao.setFirstEnterySecurityZone(false);
                    configDao.setSmsProtectionEnabled(true);
                    new ScanSettings().setSecurityAuditDone(true);

                    loadItems();
                    int level = computeLevel(items);
                    // Only levels 1 and 2 animate the header to its final state. Any other level
                    // falls to the else branch, which just shows the fixed text.
                    if (level == 1 || level == 2) {
                        if (level == 1) {
                            bgView.setBackgroundColor(SecurityZoneActivity.this.getThemeColor(R.color.z1));
                        } else {
                            bgView.setBackgroundColor(SecurityZoneActivity.this.getThemeColor(R.color.B1));
                        }
                        bgView.setOnClickListener(null);

                        final Context context = SecurityZoneActivity.this;
                        Animation statusIconAnim = AnimationUtils.loadAnimation(context, R.anim.w);
                        statusIconAnim.setDuration(500);
                        // Two-phase swap: animation w plays first, then on its end the icon
                        // changes and animation x plays.
                        statusIconAnim.setAnimationListener(new SimpleAnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                statusIcon.setImageResource(R.mipmap.z6);
                                Animation statusIconAnim = AnimationUtils.loadAnimation(context, R.anim.x);
                                statusIconAnim.setDuration(500);
                                statusIcon.startAnimation(statusIconAnim);
                            }
                        });
                        statusIcon.startAnimation(statusIconAnim);

                        Animation titleAnim = AnimationUtils.loadAnimation(context, R.anim.w);
                        titleAnim.setDuration(500);
                        // Copied into a final local so the anonymous listener can read it.
                        final int lvl = level;
                        titleAnim.setAnimationListener(new SimpleAnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (lvl == 1) {
                                    titleSwitcher.setCurrentText(getLocalizedString("perfect"));
                                    titleSwitcher.setTag("perfect");
                                } else {
                                    titleSwitcher.setCurrentText(getLocalizedString("safe"));
                                    titleSwitcher.setTag("safe");
                                }
                                Animation titleAnim = AnimationUtils.loadAnimation(context, R.anim.x);
                                titleAnim.setDuration(500);
                                titleSwitcher.startAnimation(titleAnim);
                            }
                        });
                        titleSwitcher.startAnimation(titleAnim);

                        // At level 1 the detail box fades out and is left INVISIBLE, matching how
                        // refreshStatus shows level 1.
                        if (level == 1) {
                            Animation detailAnim = AnimationUtils.loadAnimation(context, R.anim.w);
                            detailAnim.setAnimationListener(new SimpleAnimationListener() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    detailLayout.setVisibility(View.INVISIBLE);
                                }
                            });
                            detailLayout.startAnimation(detailAnim);
                        }

                        if (level == 1) {
                            tipText.setText(getLocalizedString("security_tip_2"));
                            tipText.setVisibility(View.VISIBLE);
                            Animation tipAnim = AnimationUtils.loadAnimation(context, R.anim.x);
                            tipText.startAnimation(tipAnim);
                        }
                    } else {
                        // Fewer items remain but the level is still 3 or 4, so the background
                        // keeps the final blend colour and the detail shows the remaining count.
                        bgView.setBackgroundColor(endColor);
                        titleSwitcher.setText(getLocalizedString("security_zone_fixed"));
                        titleSwitcher.setTag("security_zone_fixed");
                        detailSwitcher.setText(formatLocalizedString("security_tip_1", items.size()));
                    }

                    // Cleared only after the final frame, so header and detail taps stay blocked
                    // for the whole animation.
                    scanning = false;
                }
            }
        };
        // The first frame runs after 10 ms, and later frames repost themselves.
        progressView.postDelayed(progressRunnable, 10);
    }

    /**
     * Interpolates each RGB channel linearly. Color.rgb produces an opaque colour, so any alpha in
     * the inputs is dropped.
     */
    private int blendColor(int color1, int color2, float ratio) {
        return Color.rgb(blendChannel(Color.red(color1), Color.red(color2), ratio), blendChannel(Color.green(color1),
                Color.green(color2), ratio), blendChannel(Color.blue(color1), Color.blue(color2), ratio));
    }

    private int blendChannel(int color1, int color2, float ratio) {
        // Example: 200 to 0 at ratio 0.25 gives 200 + (0 − 200) × 0.25 = 150. The int cast
        // truncates toward zero.
        return (int) (color1 + (color2 - color1) * ratio);
    }

    /**
     * Rebuilds the list in a fixed order (payment, phishing, SMS check shown as surfing guard,
     * privacy, audit), which is also the row order shown. At most five entries can be added, so a
     * size of 5 means every check failed.
     */
    private void loadItems() {
        items.clear();
        if (!PaymentGuardPrefs.getInstance().isPaymentGuardOn()) {
            ZoneItem item = new ZoneItem();
            item.iconId = R.mipmap.m6;
            item.title = getLocalizedString("payment_protection");
            item.summary = getLocalizedString("security_item_enable_tips_3");
            item.tip = getLocalizedString("accessibility_service_click_settings");
            item.target = PaymentGuardActivity.class;
            items.add(item);
        }
        SecurityConfigDao configDao = SecurityConfigDao.getInstance();
        if (!configDao.isPhishingProtectionEnabled()) {
            ZoneItem item = new ZoneItem();
            item.iconId = R.mipmap.j6;
            item.title = getLocalizedString("anti_phishing");
            item.summary = getLocalizedString("security_item_enable_tips_3");
            item.tip = getLocalizedString("accessibility_service_click_settings");
            item.target = AntiPhishingActivity.class;
            items.add(item);
        }
        // The SMS protection flag decides this entry, which is titled and routed as surfing guard.
        if (!configDao.isSmsProtectionEnabled()) {
            ZoneItem item = new ZoneItem();
            item.iconId = R.mipmap.p6;
            item.title = getLocalizedString("surfing_guard");
            item.summary = getLocalizedString("security_item_enable_tips_2");
            item.tip = getLocalizedString("accessibility_service_click_settings");
            item.target = SurfingProtectionActivity.class;
            items.add(item);
        }
        // The privacy entry appears while no password info is stored.
        if (PrivacyFileDao.getInstance().getPasswordInfo() == null) {
            ZoneItem item = new ZoneItem();
            item.iconId = R.mipmap.y6;
            item.title = getLocalizedString("privacy");
            item.summary = getLocalizedString("security_item_enable_tips_3");
            item.tip = getLocalizedString("accessibility_service_click_settings");
            item.target = PrivacyLockerActivity.class;
            items.add(item);
        }
        if (!new ScanSettings().isSecurityAuditDone()) {
            ZoneItem item = new ZoneItem();
            item.iconId = R.mipmap.o6;
            item.title = getLocalizedString("security_audit_str");
            item.summary = getLocalizedString("security_item_enable_tips_3");
            item.tip = getLocalizedString("accessibility_service_click_settings");
            item.target = SecurityAuditActivity.class;
            items.add(item);
        }
    }

    /**
     * Each card gets a container id, a localized title key and an icon. Their taps are routed by
     * id in viewOnClick.
     */
    private void setupEntryCards() {
        setupEntryCard(R.id.Ha, "security_zone_payment_security", R.mipmap.m6);
        setupEntryCard(R.id.q0, "anti_phishing", R.mipmap.j6);
        setupEntryCard(R.id.gb, "privacy", R.mipmap.y6);
        setupEntryCard(R.id.Yd, "surfing_guard", R.mipmap.p6);
        setupEntryCard(R.id.Yc, "security_audit_str", R.mipmap.o6);
        setupEntryCard(R.id.security_zone_anti_theft, "phone_protect", R.mipmap.m);
        setupEntryCard(R.id.security_zone_virus_scan, "anti_virus", R.mipmap.S5);
    }

    /**
     * The container must be a RippleLinearLayout, or the cast fails. Title and icon are found
     * inside it by the same child ids the list rows use.
     */
    private void setupEntryCard(int containerId, String titleKey, int iconId) {
        RippleLinearLayout container = (RippleLinearLayout) findClickableView(containerId);
        container.setRippleColor(getThemeColor(R.color.w1));

        TextView titleView = (TextView) ViewUtils.findViewAs(container, R.id.k8);
        titleView.setText(getLocalizedString(titleKey));
        ImageView iconView = (ImageView) ViewUtils.findViewAs(container, R.id.J6);
        iconView.setImageResource(iconId);
    }

    private View createTitleView() {
        return createTipView(R.dimen.F0);
    }

    private View createDetailView() {
        return createTipView(R.dimen.B0);
    }

    private MarqueeTextView createTipView(int textSizeRes) {
        MarqueeTextView title = new MarqueeTextView(this);
        title.setGravity(Gravity.CENTER);
        // getDimension already returns pixels, so the size is set in PX units to avoid scaling it
        // twice.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(textSizeRes));
        title.setTextColor(getThemeColor(R.color.B));
        title.setSingleLine();
        // Marquee scrolling in a single-line TextView runs only when the view is focused or
        // selected, hence the focus settings that follow.
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        title.setFocusable(true);
        title.setFocusableInTouchMode(true);
        title.setTypeface( Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        return title;
    }

    private void updateLayoutSizes() {
        loadItems();
        TextView title = (TextView) detailSwitcher.getCurrentView();
        TextPaint pt = title.getPaint();
        int height = detailLayout.getHeight();
        // Each candidate string is measured with the detail view's own paint, so the widths match
        // how the text will be drawn.
        int minWidth = (int) Layout.getDesiredWidth(getLocalizedString("security_show_detail"), pt);
        int minWidth2 = (int) Layout.getDesiredWidth(getLocalizedString("security_tip_1"), pt);
        int minWidth3 = (int) Layout.getDesiredWidth(getLocalizedString("security_zone_fix_tip"), pt);
        minWidth = Math.max(minWidth, minWidth2);
        // Takes the widest of the three strings plus the switcher's horizontal padding. Example:
        // widths 180, 220 and 200 with 16 px of padding on each side give 252.
        minWidth3 = Math.max(minWidth, minWidth3);
        minWidth3 += detailSwitcher.getPaddingLeft() + detailSwitcher.getPaddingRight();

        // The width is capped at the screen width so the box never exceeds the display.
        int displayWidth = DeviceUtils.getScreenSize(this).x;
        if (minWidth3 > displayWidth) {
            minWidth3 = displayWidth;
        }

        FrameLayout.LayoutParams lpParentDynamic = (FrameLayout.LayoutParams) detailLayout.getLayoutParams();
        lpParentDynamic.width = minWidth3;

        FrameLayout.LayoutParams lpProgress = (FrameLayout.LayoutParams) progressView.getLayoutParams();
        // The progress bar and the text each fill the box minus their own margins. The height
        // comes from the measured height read above.
        lpProgress.width = minWidth3 - lpProgress.leftMargin - lpProgress.rightMargin;
        lpProgress.height = height - lpProgress.topMargin - lpProgress.bottomMargin;

        FrameLayout.LayoutParams lpText = (FrameLayout.LayoutParams) detailSwitcher.getLayoutParams();
        lpText.width = minWidth3 - lpText.leftMargin - lpText.rightMargin;
        lpText.height = height - lpText.topMargin - lpText.bottomMargin;

        // On a first entry with missing items the fix starts by itself. This happens here, after
        // sizing, so the bar has its final dimensions.
        if (items.size() > 0 && SecurityConfigDao.getInstance().isFirstEnterySecurityZone()) {
            startAutoFix();
        } else {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * If the list is already open, a tap closes it instead. With no items, nothing opens.
     */
    private synchronized void showItemsPanel() {
        LogUtils.logError("open");
        if (showingList) {
            openTarget(null);
            return;
        }
        if (items.size() > 0) {
            LogUtils.logError("" + items.size());
            adapter.addAll(items);
            recyclerView.clearAnimation();
            listContainer.setVisibility(View.VISIBLE);
            listContainer.setBackgroundColor(getThemeColor(R.color.O1));
            // Moves the list on Y from one own height above (−1) to its place (0), so it slides
            // down into view over 300 ms.
            Animation rvAnim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                    Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
            rvAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            rvAnim.setDuration(300);
            rvAnim.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    showingList = true;
                }
            });
            recyclerView.startAnimation(rvAnim);
        }
    }

    private void openTarget(final ZoneItem item) {
        TranslateAnimation rvAnim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        rvAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        rvAnim.setDuration(300);
        rvAnim.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                showingList = false;
                listContainer.setVisibility(View.GONE);
                if (item != null) {
                    startActivity(new Intent(SecurityZoneActivity.this, item.target));
                }
            }
        });
        // The backdrop colour set when opening is removed at once, so only the list itself
        // animates away.
        ViewUtils.setBackgroundDrawable(listContainer, null);
        recyclerView.startAnimation(rvAnim);
    }

}
