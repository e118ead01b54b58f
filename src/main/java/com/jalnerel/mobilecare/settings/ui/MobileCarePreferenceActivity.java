/*
 * Builds the main settings screen from a preference XML, gives each entry a localized title, and
 * routes taps and value changes to sub-screens, dialogs or stored flags. onResume and the
 * language-change handler both refresh the language row: its summary shows the current language
 * name, and its indicator appears only for a language that is not built in and has an update
 * flagged. One view click starts LanguagePkgUpgradeActivity with autoDown for the current code.
 * onActivityResult then checks that the package is on disk before it clears the update flag and
 * broadcasts a language change. Restoring defaults resets the settings, re-registers the battery
 * notifier's receivers and restarts this screen.
 */
package com.jalnerel.mobilecare.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.Button;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.booster.taskkill.ui.TaskPreferenceActivity;
import com.jalnerel.mobilecare.clean.scan.ui.ScanPreferenceActivity;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.preference.BasePreferenceActivity;
import com.jalnerel.mobilecare.framework.preference.CustomTextPreference;
import com.jalnerel.mobilecare.framework.preference.CustomTogglePreference;
import com.jalnerel.mobilecare.framework.util.LanguageManager;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.pruductpromotion.dao.NewProductPreferences;
import com.jalnerel.mobilecare.security.lantavia.ui.LantaViaPreferenceActivity;
import com.jalnerel.mobilecare.security.paymentsecurity.ui.PaymentProtectionPreferenceActivity;
import com.jalnerel.mobilecare.slidemenu.batterysaver.ui.BatteryTipActivity;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.ui.PrivacyAdvisorActivity;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.statusbar.BatteryNotifyController;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

public class MobileCarePreferenceActivity extends BasePreferenceActivity {

    private CustomTogglePreference realtimeUpdateToggle;
    private BatteryNotifyController statusBarManager;
    private Preference languagePref;
	private PreferenceCategory generalCategory;
	private PreferenceCategory functionCategory;
    /**
     * Request code for the package download screen; onActivityResult treats a result as a download
     * success only when the code matches and the result is OK.
     */
    private int requestCode = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.T2);
        addPreferencesFromResource(R.xml.h);

        statusBarManager = BatteryNotifyController.getInstance();

		// Both categories are kept as fields because onLanguageChange retitles them and the
		// screen-lock entry is removed from functionCategory.
		generalCategory = (PreferenceCategory) findPreference(getString(R.string.Ge));
		functionCategory = (PreferenceCategory) findPreference(getString(R.string.te));

        generalCategory.setTitle(getLocalizedText("setting_category_general"));
        functionCategory.setTitle(getLocalizedText("setting_category_function_str"));
        findTextPreference(getString(R.string.Ie)).setTitle(getLocalizedText("setting_general_ignorelist"));
        findTextPreference(getString(R.string.He)).setTitle(getLocalizedText("setting_notification_bar"));
        languagePref = findTextPreference(getString(R.string.Le));
        languagePref.setTitle(getLocalizedText("setting_other_language"));
        realtimeUpdateToggle = (CustomTogglePreference) findTogglePreference(getString(R.string.se));
        realtimeUpdateToggle.setTitle(getLocalizedText("virus_realtime_update"));
        // The result is not used here; value changes for this key arrive in onPreferenceChange.
        findTogglePreference(getString(R.string.Me));
        // The restore-defaults entry runs an action instead of opening a screen, so its arrow is
        // hidden.
        Preference preference = findTextPreference(getString(R.string.Re));
        preference.setTitle(getLocalizedText("setting_restore_default"));
        ((CustomTextPreference)preference).setArrowVisibility(View.GONE);
        findTextPreference(getString(R.string.ze)).setTitle(getLocalizedText("privacy_advisor"));
        findTextPreference(getString(R.string.Ae)).setTitle(getLocalizedText("setting_scan"));
        findTextPreference(getString(R.string.xe)).setTitle(getLocalizedText("game_booster"));
        findTextPreference(getString(R.string.ye)).setTitle(getLocalizedText("setting_category_privacy"));
        findTextPreference(getString(R.string.Ce)).setTitle(getLocalizedText("task_killer"));
        findTextPreference(getString(R.string.ve)).setTitle(getLocalizedText("battery"));
        findTextPreference(getString(R.string.we));


        // Removed when present, so this entry is not shown; the null check keeps the repeated
        // removal in onLanguageChange harmless.
        Preference screenLock = findPreference(getString(R.string.Be));
        if (screenLock != null){
        	functionCategory.removePreference(screenLock);
        }
        findTextPreference(getString(R.string.Pe)).setTitle(getLocalizedText("payment_protection"));
        findTextPreference(getString(R.string.Fe)).setTitle(getLocalizedText("gcm_enable_msg"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on each resume because LanguageSettingActivity, opened from here, can change
        // the stored language code.
        refreshLanguageItem();
    }

    @Override
    protected Object getTitleData() {
        return getLocalizedText("menu_settings");
    }

    @Override
    protected void onViewClick(View view) {
        super.onViewClick(view);
        // Only this view id starts the package download; the base class handles the rest.
        if (view.getId() == R.id.p8) {
            // open download activity
            downloadLanguagePackage();
        }
    }

    private void downloadLanguagePackage() {
        // Requests the package for the currently stored code; for example, code de gives zip name
        // de.zip, with autoDown set to true.
        String currentCode = languageSettings.getLanguageCode();
        String zipName = currentCode+".zip";
        Intent intent = new Intent(this, LanguagePkgUpgradeActivity.class);
        intent.putExtra("autoDown", true);
        intent.putExtra("zipName", zipName);
        startActivityForResult(intent, requestCode);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result that is not an OK for this request code, including a cancel, shows the
        // download-failed toast.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            // An OK result alone is not enough: the pack for the current code must also be present
            // before the update flag is cleared and listeners are told of the change.
            if (LanguageManager.isLanguagePackPresent(languageSettings.getLanguageCode())) {
                languageSettings.setPackageUpdateAvailable(false);
                EventCenter.getInstance().sendStringEvent("com.jalnerel.mobilecare.event.language_change", "change_language_code", languageSettings.getLanguageCode());
            } else {
                String tips = getLocalizedText("language_change_failed");
                showToast(tips,true);
            }
        } else {
            String tips = getLocalizedText("language_download_failed");
            showToast(tips,true);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A null value is rejected before the Boolean unboxing below.
        if (newValue == null) {
            return false;
        }
        String prefKey = preference.getKey();
        // The cast requires a Boolean value for every key routed here.
        boolean bNewValue = (Boolean) newValue;
        if (getString(R.string.se).equals(prefKey)) {
            // Switching realtime update off needs confirmation: returning false keeps the toggle
            // on, and the dialog's OK action unchecks it itself.
            if (bNewValue == false) {
                showAutoDownloadCloseDialog();
                return false;
            } else {
                // Switching realtime update on is accepted at once and stored through
                // setLoggedIn(true).
                AppPreferences.getInstance().setLoggedIn(true);
            }
        } else if(getString(R.string.Me).equals(prefKey)){
            // The new toggle state is copied into NewProductPreferences.
            NewProductPreferences.getInstance().setShow(bNewValue);
        }
        // Returning true lets the preference keep the new value.
        return true;
    }

    @Override
    public boolean onPreferenceClicked(Preference preference) {
        // Dispatch compares against key strings from resources; a key with no branch still returns
        // true.
        String prefKey = preference.getKey();
        if (getString(R.string.ze).equals(prefKey)) {
            // Records a statistic entry before opening the privacy advisor.
            InstallTracker.recordInstallResult(25, "privacy_advisor");
            openActivity(PrivacyAdvisorActivity.class);
        } else if (getString(R.string.Ae).equals(prefKey)) {
            openActivity(ScanPreferenceActivity.class);
        } else if (getString(R.string.Be).equals(prefKey)) {
            openActivity(LantaViaPreferenceActivity.class);
        } else if (getString(R.string.xe).equals(prefKey)) {
            openActivity(GamePreferenceActivity.class);
        } else if (getString(R.string.ye).equals(prefKey)) {
            openActivity(PrivacyPreferenceActivity.class);
        } else if (getString(R.string.Ce).equals(prefKey)) {
            openActivity(TaskPreferenceActivity.class);
        } else if (getString(R.string.we).equals(prefKey)) {
            openActivity(BlockPreferenceActivity.class);
        } else if (getString(R.string.Ie).equals(prefKey)) {
            openActivity(SettingIgnoreListActivity.class);
        } else if (getString(R.string.Le).equals(prefKey)) {
            openLanguageSettings();
        } else if (getString(R.string.Re).equals(prefKey)) {
            showRestoreDefaultDialog();
        } else if (getString(R.string.He).equals(prefKey)) {
            openActivity(BatteryTipActivity.class);
        } else if (getString(R.string.ve).equals(prefKey)) {
            openActivity(BatteryPreferenceActivity.class);
        } else if (getString(R.string.Pe).equals(prefKey)) {
            openActivity(PaymentProtectionPreferenceActivity.class);
        } else if (getString(R.string.Fe).equals(prefKey)) {
            // This entry starts its screen with a plain Intent instead of openActivity.
            startActivity(new Intent(MobileCarePreferenceActivity.this, GCMPrivacyActivity.class));
        }
        return true;
    }

    private void refreshLanguageItem() {
        String languageName = languageManager.getNameForCode(languageSettings.getLanguageCode());
        // A built-in language never shows the indicator. Otherwise the indicator shows only when
        // an update is flagged and the current code equals the last code. For example, current es,
        // last es and flag set gives visible, while last fr gives hidden.
        boolean available =languageManager.isSupportedLanguage(languageSettings.getLanguageCode());
        if (available) {
            ((CustomTextPreference)languagePref).setIndicatorVisibility(View.GONE);
        } else {
            String lastLanguage = languageSettings.getLastLanguageCode();
            if (languageSettings.isPackageUpdateAvailable() && languageSettings.getLanguageCode().equals(lastLanguage)) {
                ((CustomTextPreference)languagePref).setIndicatorVisibility(View.VISIBLE);
            } else {
                ((CustomTextPreference)languagePref).setIndicatorVisibility(View.GONE);
            }
        }
        ((CustomTextPreference)languagePref).setSummaryColor(summaryColor);
        // The summary is the display name looked up for the stored code.
        languagePref.setSummary(languageName);
    }

    private void openLanguageSettings() {
        Intent intent = new Intent();
        intent.setClass(this, LanguageSettingActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP makes an existing LanguageSettingActivity instance in the task
        // come to the front, with the activities above it closed, instead of a second copy being
        // stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void showRestoreDefaultDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessageText(getLocalizedText("setting_restore_default_tip"));
        // The confirm action is on the negative button, labelled ok; the positive button, labelled
        // cancel, only closes the dialog.
        dialog.setNegativeButton(getLocalizedText("ok"), (dialogButton) -> restoreDefaults(dialogButton));
        dialog.setPositiveButton(getLocalizedText("cancel"), null);
        dialog.show();
    }

    private void restoreDefaults(Button button) {
        // Settings are reset first, then the notifier's receivers and the notification start event
        // follow, and finally this screen is relaunched so every entry shows its reset value.
        settingsManager.resetSettings();
        statusBarManager.registerReceivers();
        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.notification_start");
        restartSettings();
        overridePendingTransition(R.anim.l, R.anim.l);
    }

    private void showAutoDownloadCloseDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessageText(getLocalizedText("antivirus_db_auto_download_close_tip"));
        dialog.setNegativeButton(getLocalizedText("ok"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                // Unchecks the toggle by hand because onPreferenceChange returned false and left
                // it checked.
                realtimeUpdateToggle.setChecked(false);
                AppPreferences.getInstance().setLoggedIn(false);
            }
        });
        dialog.setPositiveButton(getLocalizedText("cancel"), null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void restartSettings() {
        Intent intent = new Intent(this, MobileCarePreferenceActivity.class);
        // Relaunches this screen with CLEAR_TOP so that no duplicate settings screen stays on the
        // back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onLanguageChange(Intent intent) {
        super.onLanguageChange(intent);
        // Only the language-change action is handled here; other actions get only the base class
        // behaviour.
        if ("com.jalnerel.mobilecare.event.language_change".equals(intent.getAction())) {
            Object data = getTitleData();
            if (data != null) {
                // Title data may be a string resource id, given as an Integer, or text; each form
                // goes to the matching setText overload.
                if (data instanceof Integer) {
                    titleText.setText(Integer.parseInt(data.toString()));
                } else {
                    titleText.setText(data.toString());
                }
            }
			generalCategory.setTitle(getLocalizedText("setting_category_general"));
			functionCategory.setTitle(getLocalizedText("setting_category_function_str"));
			findTextPreference(getString(R.string.Ie)).setTitle(getLocalizedText("setting_general_ignorelist"));
			realtimeUpdateToggle.setTitle(getLocalizedText("virus_realtime_update"));
			findTextPreference(getString(R.string.ze)).setTitle(getLocalizedText("privacy_advisor"));
			findTextPreference(getString(R.string.Ae)).setTitle(getLocalizedText("setting_scan"));
			findTextPreference(getString(R.string.xe)).setTitle(getLocalizedText("game_booster"));
			findTextPreference(getString(R.string.ye)).setTitle(getLocalizedText("setting_category_privacy"));
			findTextPreference(getString(R.string.Ce)).setTitle(getLocalizedText("task_killer"));
			findTextPreference(getString(R.string.ve)).setTitle(getLocalizedText("battery"));
			findTextPreference(getString(R.string.He)).setTitle(getLocalizedText("setting_general_notification"));
			findTextPreference(getString(R.string.Re)).setTitle(getLocalizedText("setting_restore_default"));
			// Repeats the screen-lock removal from onCreate; the null check skips it when the
			// entry is already gone.
			Preference screenLock = findPreference(getString(R.string.Be));
			if (screenLock != null){
				functionCategory.removePreference(screenLock);
			}
			findTextPreference(getString(R.string.Pe)).setTitle(getLocalizedText("payment_protection"));
			findTogglePreference(getString(R.string.Fe)).setTitle(getLocalizedText("gcm_enable_msg"));
            // The language row is fetched again and retitled, and refreshLanguageItem then updates
            // its summary and indicator for the new language.
            languagePref = findTextPreference(getString(R.string.Le));
            languagePref.setTitle(getLocalizedText("setting_other_language"));
            refreshLanguageItem();
        }
    }

}
