/*
 * Settings screen for the task killer. It loads its preferences from XML, gives them localized
 * titles and reacts to changes and clicks. onCreate must run first because it sets killSettings,
 * which onPreferenceChanged writes the show-result setting through. Clicking the add-shortcut item
 * opens a dialog that adds a task killer shortcut through ShortcutHelper. Clicking the ignore-list
 * item opens SettingIgnoreListActivity.
 */
package com.jalnerel.mobilecare.clean.booster.taskkill.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Button;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.activity.TaskOneKeyCleanActivity;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.helper.ShortcutHelper;
import com.jalnerel.mobilecare.framework.preference.BasePreferenceActivity;
import com.jalnerel.mobilecare.framework.util.LanguageManager;
import com.jalnerel.mobilecare.settings.ui.SettingIgnoreListActivity;

import app.taskkill.TaskConfigPrefs;

public class TaskPreferenceActivity extends BasePreferenceActivity{
    /**
     * Null until onCreate assigns it.
     */
    private TaskConfigPrefs killSettings;
    protected LanguageManager preferenceHelper = LanguageManager.getInstance();

    @Override
    protected String getPreferenceName() {
        return "task_config";
    }

    @Override
    protected Object getTitleData() {
        return getLocalizedString("task_killer");
    }

    @Override
    protected boolean onPreferenceChanged(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (getString(R.string.Ke).equals(key) && null != newValue) {
            boolean value = (Boolean) newValue;
            if(value) {
                killSettings.setShowKillResultTip(true);
            }else{
                killSettings.setShowKillResultTip(false);
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.T2);
        addPreferencesFromResource(R.xml.k);
        killSettings = TaskConfigPrefs.getInstance();
        // Titles are set after addPreferencesFromResource, because the preferences are looked up
        // by key in that loaded hierarchy.
        findTogglePreference(getString(R.string.Ke)).setTitle(
                getLocalizedString("setting_task_killer_show_tip"));

        findClickPreference(getString(R.string.Ne)).setTitle(
                getLocalizedString("setting_game_add_shortcut_str"));
        findClickPreference(getString(R.string.Ie)).setTitle(
                getLocalizedString("setting_general_ignorelist"));
    }

    @Override
    protected boolean onPreferenceClicked(Preference preference) {
        String key = preference.getKey();
        if (getString(R.string.Ne).equals(key)) {
            showShortcutDialog();
        } else if (getString(R.string.Ie).equals(key)) {
            openIgnoreList();
        }
        return true;
    }

    protected void openIgnoreList(){
        Intent intent=new Intent();
        intent.putExtra("param1", 0);
        intent.setClass(this, SettingIgnoreListActivity.class);
        startActivity(intent);
    }

    /**
     * Labels are swapped relative to the button slots. The negative button says "ok" and adds the
     * shortcut; the positive one says "cancel" and only dismisses.
     */
    private void showShortcutDialog(){
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(getLocalizedString("task_killer"));
        dialog.setMessageText(getLocalizedString("one_key_task_killer_create_short_cut"));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setNegativeButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                // The dialog is dismissed only after the shortcut call returns.
                ShortcutHelper.addTaskKillerShortcut(getLocalizedString("task_killer"), TaskPreferenceActivity.this,
                        TaskOneKeyCleanActivity.class,
                        R.mipmap.B7);
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(getLocalizedString("cancel"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
