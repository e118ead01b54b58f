/*
 * Decides, from the stored account type, expiry time and subscription id, which account prompt or
 * check event to raise, and shows the matching dialogs. checkAccount is the entry point. It may
 * post a check_account event with a code of 0 to 3 through EventCenter and stop. Otherwise it
 * falls through to the upgrade dialog or to checkOrder, which hands off to AccountCheckHelper or
 * shows the trial-end dialog. One lazily created instance holds the shared state: AccountConfig,
 * PurchaseConfigStore and TrialConfig, the last dialog built, and an optional Activity from
 * setActivity that some dialogs prefer over the environment context.
 */
package com.jalnerel.mobilecare.account.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.jalnerel.mobilecare.account.ui.AccountManagerActivity;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import app.account.AccountConfig;
import app.account.PurchaseConfigStore;
import app.account.TrialConfig;

public class AccountTypeHelper {
    private static AccountTypeHelper instance = null;
    private AccountConfig accountInfo;
    /**
     * Shared by showUpgradeDialog, showDownlineDialog and blockPurchase; their button handlers
     * dismiss whatever dialog this field holds at click time, while showTrialEndDialog keeps its
     * own local dialog.
     */
    private MessageDialog dialog;
    private Context context;
    /**
     * Null until setActivity is called; dialogs that check it fall back to context while it is
     * null.
     */
    private Activity activity;
    private final long dayMillis = 24 * 60 * 60 * 1000;
    private final long oneDayMillis = 24 * 60 * 60 * 1000;//一天的毫秒数
    /**
     * 345,600,000 ms; the product stays within int range, so the int multiplication gives the
     * right value before it is widened to long.
     */
    private final long fourDaysMillis = 4 * 24 * 60 * 60 * 1000;//四天的毫秒数
    /**
     * 172,800,000 ms, the minimum gap between periodic order checks in checkAccount.
     */
    private final long twoDaysMillis = 2 * 24 * 60 * 60 * 1000;//两天的毫秒数
    /**
     * Holds the last periodic-check time and the flag that lets the four-day pre-expiry notice
     * fire only once.
     */
    private PurchaseConfigStore accountPrefs;
    /**
     * Decides whether the trial-end dialog may show; both of that dialog's buttons write -1 as the
     * tip time.
     */
    private TrialConfig trialState;

    /**
     * Runs once, from getInstance; the context captured here is used by showUpgradeDialog and
     * showDownlineDialog and is the fallback for the dialogs that prefer an Activity.
     */
    private AccountTypeHelper() {
        accountPrefs = new PurchaseConfigStore();
        trialState = new TrialConfig();
        context = AppEnvironment.getContext();
        accountInfo = AccountConfig.getInstance();
    }

    /**
     * Double-checked: the unlocked null test skips locking on later calls, and the second test
     * inside the lock stops two threads from both building the helper.
     */
    public static AccountTypeHelper getInstance() {
        if (instance == null) {
            synchronized (AccountTypeHelper.class) {
                if (instance == null) {
                    instance = new AccountTypeHelper();
                }
            }
        }
        return instance;
    }


    /**
     * Only a signed-out account of type one gets past the guards. The account type is set to 3
     * before the user is asked, so that change holds whichever button is pressed. Reached from
     * checkAccount when the upgrade tag is set.
     */
    private void showUpgradeDialog() {
        if (accountInfo.isLoggedIn()) {
            return;
        }
        if (!isPro()) {
            return;
        }
        accountInfo.setAccountType(3);
        dialog = new MessageDialog(context);
        dialog.setCancelable(false);
        dialog.setTitle(LanguageResourceLoader.getString("app_name"));
        dialog.setMessageText(LanguageResourceLoader
                .getString("update_pro_tip"));
        dialog.setNegativeButton(LanguageResourceLoader.getString("yes"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(context, AccountManagerActivity.class);
                // setFlags replaces the whole flag set, so after the next line only
                // FLAG_ACTIVITY_NEW_TASK remains; NEW_TASK lets startActivity be called from a
                // context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        dialog.setPositiveButton(LanguageResourceLoader.getString("no"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reached from checkAccount when no periodic check is due and no upgrade is pending;
     * AccountCheckHelper decides whether its own account check runs, and otherwise the trial-end
     * dialog is considered.
     */
    public void checkOrder() {
        AccountCheckHelper check = AccountCheckHelper.getInstance();
        if (check.shouldCheckAccount()) {
            LogUtils.logDebugTagged("account AccountTypeHelper", "account check-- need check");
            check.checkAccount();
        } else {
            LogUtils.logDebugTagged("account AccountTypeHelper", "trial tip");
            showTrialEndDialog();
        }
    }

    /**
     * Three guards must all pass: trial status is not two, the account is type two or signed in,
     * and TrialConfig allows the tip. Example: a signed-in type-one account whose trial status is
     * not two, with the tip allowed, reaches the dialog.
     */
    private void showTrialEndDialog() {
        LogUtils.logDebugTagged("account AccountTypeHelper", "isTrialAdd");
        if (accountInfo.isTrialStatusTwo()) {
            return;
        }

        LogUtils.logDebugTagged("account AccountTypeHelper", "isTrial && isSignIn");
        if (!accountInfo.isTypeTwo() && !(accountInfo.isLoggedIn())) {
            return;
        }

        LogUtils.logDebugTagged("account AccountTypeHelper", "isNeedShow");
        if (!trialState.canShowTrialTip()) {
            return;
        }
        LogUtils.logErrorTagged("mActivity == null", (activity == null) + "");
        LogUtils.logErrorTagged("mContext == null", (context == null) + "");
        // Prefers the Activity from setActivity and otherwise uses the stored context.
        final MessageDialog dialog = new MessageDialog(activity == null ? context : activity);
        dialog.setCancelable(false);
        dialog.setMessageText(LanguageResourceLoader.getString("trial_end_description"));
        dialog.setNegativeButton(LanguageResourceLoader.getString("trial_end_keep_pro"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                // Both buttons store -1 as the trial tip time first, whatever else they do.
                trialState.setTrialTipTime(-1);
                // Records install-result event 127 and starts the purchase check only when the
                // account is neither type one nor type three; this button does not dismiss the
                // dialog itself.
                if (!accountInfo.isTypeOne() && !accountInfo.isTypeThree()) {
                    InstallTracker.recordInstallResult(127, "trial_will_end_pro_click");
                    PremiumGate.getInstance().checkPurchase();
                }
            }
        });

        dialog.setPositiveButton(LanguageResourceLoader.getString("trial_end_give_up"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                trialState.setTrialTipTime(-1);
                dialog.dismiss();
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                LogUtils.logDebugTagged("account AccountTypeHelper", "show trial will end dialog and send analytics tracker event");
                // Event 126 is recorded when the dialog is actually displayed, not when it is
                // built.
                InstallTracker.recordInstallResult(126, "on_trial_will_end");
            }
        });
        dialog.show();
        LogUtils.logDebugTagged("account AccountTypeHelper", "trial show");
    }

    /**
     * Runs in order. First an expiry rule may post a check_account event and return. Otherwise a
     * periodic check fires at most once per two days. Failing that, the upgrade dialog or
     * checkOrder runs. The expiry rules apply only when isAdvanced holds, that is type one or type
     * two.
     */
    public void checkAccount() {

        //现在的系统时间
        long localNowMillis = System.currentTimeMillis();

        //获取subscriptionId
        String subId = accountInfo.getSubscriptionId();
        LogUtils.logDebugTagged("account AccountTypeHelper", "subid: " + subId);

        //需要检查当前订单状态
        boolean shouldCheck = false;

        /*
         *	subid不为空，订阅版，超过1天过期弹框提示，否则过期前1-4天提示，过期后1天弹框提示
         * */
        if (subId != null && !"".equals(subId)) {
            long expiredTime = accountInfo.getExpireTime();
            //duration大于0：过期；小于0：没过期
            long duration = localNowMillis - expiredTime;
            if (duration > oneDayMillis && isAdvanced()) {
                EventCenter.getInstance().sendStringEvent("com.jalnerel.mobilecare.event.check_account", "param1", "2");
                return;
            }
        } else {
            //到期时间
            long localExpiredTime = accountInfo.getExpireTime();

            long resultTime = localExpiredTime - localNowMillis;//大于0--没过期

            LogUtils.logDebugTagged("account AccountTypeHelper", "现在时间：" + DateHelper.formatMillis(localNowMillis, "yyyy-MM-dd"));
            LogUtils.logDebugTagged("account AccountTypeHelper", "过期时间：" + DateHelper.formatMillis(accountInfo.getExpireTime(), "yyyy-MM-dd"));
            LogUtils.logDebugTagged("account AccountTypeHelper", "过期时间：" + accountInfo.getExpireTime());
            LogUtils.logDebugTagged("account AccountTypeHelper", "现在时间：" + localNowMillis);
            LogUtils.logDebugTagged("account AccountTypeHelper", "resultTime " + resultTime);
            LogUtils.logDebugTagged("account AccountTypeHelper", "isAdvanced " + isAdvanced());
            // Pre-expiry window of more than 0 and at most four days. Example: expiry 3 days away
            // gives resultTime 259,200,000 ms, inside the 345,600,000 ms limit.
            if (resultTime > 0 && resultTime <= fourDaysMillis && isAdvanced()) {
                //过期前4天trial提示
                if (!accountPrefs.isOthersExpiredTimeShow()) {
                    accountPrefs.setOthersExpiredTimeShow(true);
                    LogUtils.logDebugTagged("account AccountTypeHelper", "过期前4天trial");
                    // Code 0 is posted only for type two; type one still sets the flag and returns
                    // without an event.
                    if (isSubscribed()) {
                        LogUtils.logDebugTagged("account AccountTypeHelper", "checkAccount pro");
                        EventCenter.getInstance().sendStringEvent("com.jalnerel.mobilecare.event.check_account", "param1", "0");
                    }

                    return;
                }
            } else {
                //过期后一天Pro弹框提示
                LogUtils.logDebugTagged("account AccountTypeHelper", "过期前1天pro");
                // Reached when expiry is more than four days away, already past, or the account is
                // not advanced; only an advanced account more than one day past expiry posts code
                // 1. Expired 12 hours ago gives 43,200,000 ms, below one day, so it falls through.
                boolean isOutofDate = localNowMillis - accountInfo.getExpireTime() > oneDayMillis && isAdvanced();
                LogUtils.logDebugTagged("account AccountTypeHelper", "现在时间：" + DateHelper.formatMillis(localNowMillis, "yyyy-MM-dd"));
                LogUtils.logDebugTagged("account AccountTypeHelper", "过期时间：" + DateHelper.formatMillis(accountInfo.getExpireTime(), "yyyy-MM-dd"));
                LogUtils.logDebugTagged("account AccountTypeHelper", "过期时间：" + accountInfo.getExpireTime());
                LogUtils.logDebugTagged("account AccountTypeHelper", "现在时间：" + localNowMillis);
                LogUtils.logDebugTagged("account AccountTypeHelper", "result " + (localNowMillis - accountInfo.getExpireTime() > oneDayMillis));
                LogUtils.logDebugTagged("account AccountTypeHelper", "isAdvanced " + isAdvanced());
                if (isOutofDate) {
                    EventCenter.getInstance().sendStringEvent("com.jalnerel.mobilecare.event.check_account", "param1", "1");
                    return;
                }
            }
        }

        // If the stored time is 0, the check is due at once, since now minus 0 exceeds two days.
        long lastCheckTime = accountPrefs.getAccountTypeStatusTime();
        //间隔大于两天需要去检查当前订单状态
        if ((localNowMillis - lastCheckTime) > twoDaysMillis) {
            shouldCheck = true;
        }
        LogUtils.logDebugTagged("account AccountTypeHelper", "account check--check info: " + shouldCheck);
        if (shouldCheck) {
            // The time is saved before code 3 is posted, so the next due check is two days from
            // now however the posted check turns out.
            accountPrefs.setAccountTypeStatusTime(localNowMillis);
            //需要检查当前订单状态的，直接抛事件出去
            EventCenter.getInstance().sendStringEvent("com.jalnerel.mobilecare.event.check_account", "param1", "3");
        } else {
            // The upgrade tag is cleared after showUpgradeDialog returns, whether or not that
            // method showed anything.
            if (accountInfo.isUpgradeTag()) {
                LogUtils.logDebugTagged("account AccountTypeHelper", "account check--need upgrade: ");
                showUpgradeDialog();
                accountInfo.setUpgradeTag(false);
            } else {
                LogUtils.logDebugTagged("account AccountTypeHelper", "account check--checkOrderInfo");
                checkOrder();
            }
        }
    }

    /**
     * Same layout as the upgrade dialog but shown without any guard and without changing the
     * account type; its yes button opens AccountManagerActivity.
     */
    public void showDownlineDialog() {
        dialog = new MessageDialog(context);
        dialog.setCancelable(false);
        dialog.setTitle(LanguageResourceLoader.getString("app_name"));
        dialog.setMessageText(LanguageResourceLoader
                .getString("account_downline_str"));
        dialog.setNegativeButton(LanguageResourceLoader.getString("yes"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(context, AccountManagerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        dialog.setPositiveButton(LanguageResourceLoader.getString("no"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns AccountConfig's account type value unchanged.
     */
    public int getRemainDays() {
        return accountInfo.getAccountType();
    }

    /**
     * True for type one or type two; gates every expiry rule in checkAccount.
     */
    public boolean isAdvanced() {
        return accountInfo.isTypeOne()
                || accountInfo.isTypeTwo();
    }

    public boolean isExpired() {
        return accountInfo.isTypeZero();
    }

    public boolean isPro() {
        return accountInfo.isTypeOne();
    }

    public boolean isSignedIn() {
        return accountInfo.isLoggedIn();
    }

    public boolean needsSignUp() {
        return accountInfo.isTypeThree();
    }

    public boolean isSubscribed() {
        return accountInfo.isTypeTwo();
    }

    /**
     * Dialogs that prefer an Activity use this one until another call replaces it.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true and shows a dialog when the purchase is blocked: type one gets an info dialog
     * and type three a sign-up prompt; any other type returns false with no dialog. Goes through
     * getInstance, which is this same object.
     */
    boolean blockPurchase() {
        if (AccountTypeHelper.getInstance().isPro()) {
            LogUtils.logDebugTagged("account AccountTypeHelper", "is pro can not buy");
            dialog = new MessageDialog(activity == null ? context : activity);
            dialog.setMessageText(LanguageResourceLoader.getString("is_pro_account_str"));
            dialog.setNegativeButton(LanguageResourceLoader.getString("ok"), new MessageDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(Button button) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            return true;
        } else if (AccountTypeHelper.getInstance().needsSignUp()) {
            dialog = new MessageDialog(activity == null ? context : activity);
            dialog.setMessageText(LanguageResourceLoader.getString("is_pro_signup_str"));
            dialog.setNegativeButton(LanguageResourceLoader.getString("sign_up"), new MessageDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(Button button) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    // The intent's component uses the Activity when one is set, but startActivity
                    // is always called on the stored context, which is why NEW_TASK is added.
                    intent.setClass(activity == null ? context : activity, AccountManagerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            });
            dialog.setPositiveButton(LanguageResourceLoader.getString("cancel"), new MessageDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(Button button) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            return true;
        }
        return false;
    }


}
