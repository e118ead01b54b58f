/*
 * Routes account and payment events to helper objects. init subscribes to five event actions and
 * creates the purchase flow, onMessage picks a branch by each intent's action, and destroy
 * unsubscribes the same five and releases billing. The expiration helper is created only on the
 * first check-account event and then reused, so destroy disposes it only if such an event arrived.
 * An account-type change reads the advanced flag from the shared type helper and either records
 * the advanced account or turns off auto-scan, phishing protection and the payment guard.
 */
package account.payment;

import android.content.Intent;

import com.jalnerel.mobilecare.account.helper.AccountTypeHelper;
import com.jalnerel.mobilecare.account.helper.ExpirationCheckHelper;
import com.jalnerel.mobilecare.account.helper.PurchaseFlow;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.framework.service.ServiceComponent;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.security.main.SecurityConfigDao;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardPrefs;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

import clean.store.ScanPreferences;

/**
 * Service component that reacts to payment and account events.
 */
public class AccountPaymentService extends ServiceComponent {

    /**
     * Set in init; before that, payment-commit events skip their branch and onMessage returns
     * false for them.
     */
    private PurchaseFlow commitHelper;
    /**
     * Null until the first check-account event, which is why destroy checks it before disposing
     * billing.
     */
    private ExpirationCheckHelper accountTypeHelper;
    private ScanPreferences commonSettings = ScanPreferences.getInstance();
    private SecurityConfigDao securitySettings = SecurityConfigDao.getInstance();

    /**
     * Updates feature settings after the account type changed.
     *
     * @param isAdvanced true if the new account is an advanced one
     */
    private void applyAccountChange(boolean isAdvanced) {
        LogUtils.logInfo("account change");
        // Only the advanced case writes the account flag; a downgrade leaves that flag as it was
        // and switches the three protection features off instead.
        if (isAdvanced) {
            AppPreferences.getInstance().setAdvancedAccount(true);
        } else {
            commonSettings.setAutoScanEnabled(false);
            securitySettings.setPhishingProtectionEnabled(false);
            PaymentGuardPrefs.getInstance().setPaymentGuardOn(false);
        }
    }

    @Override
    public void init(MobileCareService service) {
        subscribe("com.jalnerel.mobilecare.event.payment_commit_info");
        subscribe("com.jalnerel.mobilecare.event.check_account");
        subscribe("com.jalnerel.mobilecare.event.account_type_change");
        subscribe("com.jalnerel.mobilecare.event.chck_payment_success");
        subscribe("com.jalnerel.mobilecare.event.account_downline");
        commitHelper = new PurchaseFlow();
    }

    @Override
    public void destroy() {
        unsubscribe("com.jalnerel.mobilecare.event.payment_commit_info");
        unsubscribe("com.jalnerel.mobilecare.event.check_account");
        unsubscribe("com.jalnerel.mobilecare.event.account_type_change");
        unsubscribe("com.jalnerel.mobilecare.event.chck_payment_success");
        unsubscribe("com.jalnerel.mobilecare.event.account_downline");

        if (accountTypeHelper != null) {
            accountTypeHelper.disposeBilling();
        }
    }

    @Override
    public boolean onMessage(Intent i) {
        String action = i.getAction();
        LogUtils.logDebugTagged("account PaymentService", "receive msg from accountTypeHelper " + action);
        if ("com.jalnerel.mobilecare.event.payment_commit_info".equals(action)) {
            if (commitHelper != null) {
                commitHelper.startCommit();
                return true;
            }
        } else if ("com.jalnerel.mobilecare.event.check_account".equals(action)) {
            if (accountTypeHelper == null) {
                accountTypeHelper = new ExpirationCheckHelper();
            }
            // getStringExtra returns null when the sender left out "param1", and that null is
            // passed on to checkExpiration unchanged.
            String type = i.getStringExtra("param1");
            LogUtils.logDebugTagged("account PaymentService", "receive msg from accountTypeHelper type " + type);
            accountTypeHelper.checkExpiration(type);
            return true;
        } else if ("com.jalnerel.mobilecare.event.account_type_change".equals(action)) {
            applyAccountChange(AccountTypeHelper.getInstance().isAdvanced());
            // isAdvanced is read a second time for the result, so the event counts as handled only
            // when the account is advanced.
            return AccountTypeHelper.getInstance().isAdvanced();
        }
        else if ("com.jalnerel.mobilecare.event.account_downline".equals(action)) {
            AccountTypeHelper.getInstance().showDownlineDialog();
            return true;
        }

        // Reached for any subscribed action without a branch here, such as the payment-success
        // action, and for commit events arriving before init.
        return false;
    }
}
