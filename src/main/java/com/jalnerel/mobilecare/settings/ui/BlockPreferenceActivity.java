/*
 * Presents the anti-spam settings under the block_config preference name: a mode entry, two
 * toggles, and entries for the black and white lists. Clicking a list entry opens
 * BlackWhiteListActivity with param1 set to 1 for the black list or 0 for the white list. The mode
 * entry opens BlockModeSettingActivity. Each onResume rereads the mode from BlockConfig, so a
 * change made on the mode screen greys out or restores the other entries when the user comes back.
 */
package com.jalnerel.mobilecare.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.preference.BasePreferenceActivity;
import com.jalnerel.mobilecare.framework.preference.CustomImagePreference;
import com.jalnerel.mobilecare.framework.preference.CustomTogglePreference;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlockConfig;
import com.jalnerel.mobilecare.slidemenu.blocker.ui.BlackWhiteListActivity;

public class BlockPreferenceActivity extends BasePreferenceActivity {
	/**
	 * This name is handed to the base class through getPreferenceName.
	 */
	private static final String TAG = "block_config";
	
	private CustomImagePreference blackListPref;
	private CustomImagePreference whiteListPref;
	
	private BlockConfig blockerDao;
	
	private CustomTogglePreference tipShowPref;
	private CustomTogglePreference pushPref;

	@Override
	protected String getPreferenceName() {
		return TAG;
	}

	@Override
	protected Object getTitleData() {
		return getLocalizedString("anti_spam_str");
	}
	
	@Override
	protected boolean onPreferenceClicked(Preference preference){
		// The key is compared against resource strings. The key bound to whiteListPref sends
		// param1 0, and the key bound to blackListPref sends param1 1. Any unmatched key falls
		// through and is still reported as handled.
		String key = preference.getKey();
		if(getString(R.string.de).equals(key)){
			Intent intent = new Intent();
			intent.setClass(BlockPreferenceActivity.this, BlackWhiteListActivity.class);
			intent.putExtra("param1", 0);
			startActivity(intent);
		}else if(getString(R.string.ge).equals(key)){
			Intent intent = new Intent();
			intent.setClass(BlockPreferenceActivity.this, BlackWhiteListActivity.class);
			intent.putExtra("param1", 1);
			startActivity(intent);
		}else if(getString(R.string.fe).equals(key)){
			openActivity(BlockModeSettingActivity.class);
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentLayout(R.layout.T2);
		addPreferencesFromResource(R.xml.b);
		
		blockerDao = new BlockConfig();
		
		// These casts assume the XML resource declares each key with the matching preference
		// class. A mismatch throws ClassCastException here.
		Preference mode = findClickablePreference(getString(R.string.fe));
		mode.setTitle(getLocalizedString("block_mode_str"));
		
		tipShowPref = (CustomTogglePreference) findTogglePreference(getString(R.string.ee));
		tipShowPref.setTitle(getLocalizedString("block_tip_show_str"));
		
		pushPref = (CustomTogglePreference) findTogglePreference(getString(R.string.he));
		pushPref.setTitle(getLocalizedString("block_push_switch"));
		
		blackListPref = (CustomImagePreference) findClickablePreference(getString(R.string.ge));
		blackListPref.setTitle(getLocalizedString("anti_harass_black_list"));
		
		whiteListPref = (CustomImagePreference) findClickablePreference(getString(R.string.de));
		whiteListPref.setTitle(getLocalizedString("anti_harass_white_list"));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume, not only in onCreate, picks up a mode chosen on
		// BlockModeSettingActivity.
		updatePrefStates();
	}

	public void updatePrefStates(){
		// Mode 3 means blocking is disabled
		if(blockerDao.getMode() == 3){
			// While blocking is off, the toggle summaries are cleared and their switches hidden,
			// so those entries show neither a state nor a control.
			blackListPref.setEnabled(false);
			whiteListPref.setEnabled(false);
			tipShowPref.setEnabled(false);
			tipShowPref.setSummary("");
			tipShowPref.setToggleVisible(false);
			
			pushPref.setEnabled(false);
			pushPref.setSummary("");
			pushPref.setToggleVisible(false);
		}else{
			// Turns every entry back on, shows the switches again and sets the list title colour.
			blackListPref.setEnabled(true);
			whiteListPref.setEnabled(true);
			
			blackListPref.setTitleColor(R.color.B);
			whiteListPref.setTitleColor(R.color.B);
			
			tipShowPref.setEnabled(true);
			tipShowPref.setToggleVisible(true);
			pushPref.setEnabled(true);
			pushPref.setToggleVisible(true);
		}
	}

}
