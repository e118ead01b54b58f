/*
 * Game booster settings: a preference list with an add-shortcut entry and a vibration entry.
 * Clicking the shortcut entry opens a dialog. Confirming it marks in GameAppSettings that the
 * shortcut was created by hand, then adds a home-screen shortcut that launches GameBoxActivity.
 */
package com.jalnerel.mobilecare.settings.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.view.Window;
import android.widget.Button;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.activity.GameBoxActivity;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.helper.ShortcutHelper;
import com.jalnerel.mobilecare.framework.preference.BasePreferenceActivity;

import soltezo.storage.GameAppSettings;

public class GamePreferenceActivity extends BasePreferenceActivity {
    
    private void showShortcutDialog(){
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(getLocalizedString("game_booster"));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setMessageText(getLocalizedString("gb_create_short_cut"));
        // OK is placed in the negative slot and Cancel in the positive slot. The listeners, not
        // the slot names, decide what each button does.
        dialog.setNegativeButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener(){
            @Override
            public void onButtonClick(Button button) {
                // The manual creation is recorded before the shortcut is added, and then the
                // dialog closes.
                new GameAppSettings().setManualCreateShortcut();
                ShortcutHelper.addGameShortcut(getLocalizedString("game_booster"), GamePreferenceActivity.this, GameBoxActivity.class, R.mipmap.A7);
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(getLocalizedString("cancel"), new MessageDialog.OnButtonClickListener(){
            @Override
            public void onButtonClick(Button button) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    
    @Override
    protected Object getTitleData() {
        return getLocalizedString("game_booster");
    }
    
    @Override
    protected boolean onPreferenceClicked(Preference preference){
        // Only the shortcut key triggers an action. Any other key, including the vibration entry,
        // is still reported as handled.
        String key = preference.getKey();
        if(getString(R.string.De).equals(key)){
            showShortcutDialog();
        }
        return true;
    }
    
	@SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this call comes ahead of
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        
        setContentLayout(R.layout.R2);
		addPreferencesFromResource(R.xml.d);
		
		Preference classify = findClickablePreference(getString(R.string.De));
		classify.setTitle(getLocalizedString("setting_game_add_shortcut_str"));
		
		Preference enable = findPreference(getString(R.string.Ee));
		enable.setTitle(getLocalizedString("setting_category_vibration_str"));
	}

}
