/*
 * Drives the promotion buttons and images on the main screen from promotion items in
 * ProductPromotionDao. The constructor clears the container, subscribes to the promotion-update
 * event and immediately sends a promotion-check event. Each update event, and each account change,
 * runs refreshButtons, which hides every slot and then fills slot 1 and slot 2 from the item types
 * and the account type. unregister removes the subscription made in the constructor, so it is the
 * matching teardown call. toggleWave separately shows or hides the wave view according to
 * AdSwitchChecker.
 */
package com.jalnerel.mobilecare.main.helper;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.helper.PremiumGate;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.main.ui.MainActivity;
import com.jalnerel.mobilecare.main.view.BearWaveView;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;
import com.jalnerel.mobilecare.pruductpromotion.dao.ProductPromotionDao;
import com.jalnerel.mobilecare.pruductpromotion.dao.ProductPromotionDao.PromotionItem;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.system.dao.NewFeatureTipPreferences;
import app.account.AccountConfig;
import recommend.AdSwitchChecker;
import language.LanguageSettings;

import java.util.ArrayList;

public class ProductPromotionHelper implements MessageListener {

    public static final String LOG_TAG = "PPH-->";

    /**
     * Two slots: group 1 uses the primary button and image, any other group uses the secondary
     * ones.
     */
    private Button primaryButton, secondaryButton;
    private ImageView primaryImage, secondaryImage, waveIcon;
    private ViewGroup container;
    private MainActivity activity;
    private Animation animation;
    private BearWaveView waveView;
    /**
     * Last visibility applied to the wave view; toggleWave acts only when the desired state
     * differs from it.
     */
    private boolean waveShown = false;

    public ProductPromotionHelper(BaseActivity activity, Button button1, Button button2,
            ImageView image1, ImageView image2, BearWaveView bearWaveView, ImageView icon,
            ViewGroup container) {
        this.activity = (MainActivity) activity;
        this.primaryButton = button1;
        this.secondaryButton = button2;
        this.primaryImage = image1;
        this.secondaryImage = image2;
        this.waveView = bearWaveView;
        this.waveIcon = icon;
        this.container = container;
        container.removeAllViews();
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.addListener("com.jalnerel.mobilecare.event.product_promotion_update", this);
        eventCenter.sendEvent("com.jalnerel.mobilecare.event.product_promotion_check");
    }


    private void onStart() {
    }

    private void onStop() {
    }

    /**
     * The click starts the purchase check through PremiumGate.
     */
    private void configureButton(int groupId) {
        Button button = groupId == 1 ? primaryButton : secondaryButton;
        button.setVisibility(View.VISIBLE);
        button.setBackgroundResource(R.drawable.T0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PremiumGate.getInstance().checkPurchase();
            }
        });

        final Button target = button;
        // The width is set after layout so the button's paint and padding are available; width =
        // measured text + left and right padding + 10, so a 120px label with 16px padding on each
        // side gives 162px.
        ViewUtils.runOnceOnLayout(button, new Runnable() {
            @Override
            public void run() {
                String newLabel = activity.getLocalizedString("get_more");
                int textWidth = (int) Layout.getDesiredWidth(newLabel, target.getPaint());
                ViewGroup.LayoutParams params = target.getLayoutParams();
                params.width = textWidth + target.getPaddingLeft() + target.getPaddingRight() + 10;
                target.setLayoutParams(params);
                target.setText(newLabel);
            }
        });

        // Requests a layout pass so the one-shot layout callback above can run.
        button.requestLayout();
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings("unused")
    private void showGiftButton() {
        LogUtils.logInfo("ad showGiftBtn");
        ImageView image = primaryImage;
        image.setVisibility(View.VISIBLE);
    }

    /**
     * The click records install result 46, then opens the URL of the first type-0 promotion item;
     * it does nothing if there are no items or no type-0 item.
     */
    private void configurePromotionImage(int groupId) {
        ImageView icon = (groupId == 1 ? primaryImage : secondaryImage);
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(R.mipmap.e);

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstallTracker.recordInstallResult(46, "main_click_hidden_btn");
                ArrayList<PromotionItem> promotionItems = ProductPromotionDao.getInstance().getPromotions();
                if (promotionItems == null || promotionItems.isEmpty()) {
                    return;
                }
                PromotionItem clickTarget = null;
                for (PromotionItem item : promotionItems) {
                    if (item.getType() == 0) {
                        clickTarget = item;
                        break;
                    }
                }
                if (clickTarget == null) {
                    return;
                }
                String lan = LanguageSettings.getInstance().getLanguageCode();
                // Takes everything after the first hyphen of the language code as the lan
                // parameter.
                String[] lans = lan.split("-", 2);
                lan = lans[1];
                String url = clickTarget.getUrl();
                // Adds the parameter with "&" when the URL already has a query string, and with
                // "?" otherwise.
                if (url.contains("?")) {
                    url += "&lan=" + lan;
                } else {
                    url += "?lan=" + lan;
                }
                IntentLauncher.openUrl(url);
            }
        });
    }

    /**
     * Same slot rule as configurePromotionImage, but with the gift icon and a purchase check on
     * click.
     */
    private void configureGiftImage(int groupId) {
        ImageView icon = (groupId == 1 ? primaryImage : secondaryImage);
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(R.mipmap.t4);

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PremiumGate.getInstance().checkPurchase();
            }
        });
    }


    /**
     * Does nothing when start is false or the view is null.
     */
    private void toggleWave(final BearWaveView waveView, Boolean start) {
        if (start) {
            boolean shouldShow = new AdSwitchChecker().isEnabled();
            if (shouldShow == waveShown || waveView == null) {
                return;
            }

            // The assignment flips the stored state; the earlier return ensures it differed from
            // shouldShow, so after the flip waveShown equals shouldShow.
            if (waveShown = !waveShown) {
                // Animations restart only when the view was GONE, so an already visible wave is
                // not reset.
                if (waveView.getVisibility() == View.GONE) {
                    waveView.setVisibility(View.VISIBLE);
                    waveView.restartAnimations();
                }
                final NewFeatureTipPreferences newFeatureTipPreferences = new NewFeatureTipPreferences();
                // The icon background is cleared only when both the swipe-menu tip and the cleaner
                // tip are off.
                if (!newFeatureTipPreferences.isSwipeMenuTip() && !newFeatureTipPreferences.isCleanerTipEnabled()) {
                    ViewUtils.setBackgroundDrawable(waveIcon, null);
                }

            } else {
                waveView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onMessageReceived(Intent intent) {
        String action = intent.getAction();
        if ("com.jalnerel.mobilecare.event.product_promotion_update".equals(action)) {
            LogUtils.logInfo(LOG_TAG + "PRODUCT_PROMOTION_UPDATE");
            refreshButtons();
        }

    }

    /**
     * Reads all items, with later items of the same type overriding earlier ones: type 0 controls
     * the hidden promotion image, and types 2 and 3 control the button and gift, which only free
     * (type-zero) accounts get.
     */
    public void refreshButtons() {
        LogUtils.logInfo(LOG_TAG + "buttonStatusCheck");
        boolean isFreeUser = AccountConfig.getInstance().isTypeZero();
        boolean showHidden = false;
        boolean showPrimaryButton = false;
        boolean showGift = false;
        ArrayList<PromotionItem> promotions = ProductPromotionDao.getInstance().getPromotions();
        if (promotions != null) {
            for (PromotionItem item : promotions) {
                switch (item.getType()) {
                    case 0:
                        showHidden = item.isVisible();
                        break;
                    case 2:
                        showPrimaryButton = isFreeUser && item.isVisible();
                        break;
                    case 3:
                        showGift = isFreeUser && item.isVisible();
                        break;
                    case 6:
                        item.isVisible();
                        break;
                    case 7:
                        item.isVisible();
                        break;
                }
            }
        }
        // Every slot and the container start hidden, so anything not reconfigured below stays
        // hidden; the container is not shown again here.
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        primaryImage.setVisibility(View.GONE);
        secondaryImage.setVisibility(View.GONE);
        container.setVisibility(View.GONE);
        // group records whether slot 1 is taken. With button and gift both on and no hidden
        // promotion, the button takes slot 1 and the gift slot 2; with all three on, the hidden
        // promotion takes slot 2 and the gift is not shown.
        int group = 0;
        if (showPrimaryButton) {
            group = 1;
            configureButton(group);
        } else if (showGift) {
            group = 1;
            configureGiftImage(group);
        }

        if (showHidden) {
            configurePromotionImage(group == 0 ? 1 : 2);
        } else if (showPrimaryButton && showGift) {
            // the gift image only takes the second slot when the button holds the first
            configureGiftImage(group == 0 ? 1 : 2);
        }
    }

    /**
     * Cancels only an animation that exists and has not ended.
     */
    public void cancelAnimation() {
        if (animation != null && !animation.hasEnded()) {
            animation.cancel();
        }
    }

    /**
     * The cache is cleared before refreshing so slots are recomputed from fresh items and the new
     * account type.
     */
    public void onAccountChanged() {
        ProductPromotionDao.getInstance().clearCache();
        LogUtils.logInfo(LOG_TAG + "onAccountChanged");
        refreshButtons();
    }

    public void unregister() {
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.product_promotion_update", this);
    }
}
