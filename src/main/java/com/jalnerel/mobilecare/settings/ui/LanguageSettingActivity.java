/*
 * Shows the available languages with a mark on the current one, and switches the app language when
 * a row is tapped. The tap handler applies a built-in language, or a language whose zip already
 * sits in the log directory's res folder, at once. Otherwise it launches
 * LanguagePkgUpgradeActivity for a result. applyLanguage either stores the code, broadcasts a
 * language-change event and closes the screen, or starts the same download screen when the package
 * cannot be applied. onActivityResult applies the language again after a successful download;
 * after any other result it restores the stored selection and unlocks the list.
 */
package com.jalnerel.mobilecare.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.newresult.utils.ResultConfigLoader;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.framework.util.LanguageManager;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.statusbar.BatteryNotifyController;

import language.LanguageSettings;

import java.io.File;

public class LanguageSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	protected LanguageManager langPackManager = LanguageManager.getInstance();
	/**
	 * Position of the marked row in both arrays; it stays -1 when no language code matches, and
	 * then no row shows the mark.
	 */
	private int selectedIndex = -1;
	/**
	 * languageNames and languageCodes are parallel: index i of each describes the same language,
	 * so loops bounded by the names length also index the codes.
	 */
	private String[] languageNames;
	private String[] languageCodes;
	private LanguageAdapter adapter;
	private ListView languageList;
	private LayoutInflater inflater;
	/**
	 * Shared by every launch of the download screen so that onActivityResult can recognise its
	 * result.
	 */
	private int requestCode = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews(R.layout.b4);
		leftImage.setVisibility(View.GONE);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        languageList = (ListView) findViewById(R.id.y9);
        languageList.setDividerHeight(0);
		findViewById(R.id.p6).setOnClickListener(feedbackClickListener);
		languageNames = langPackManager.names;
		languageCodes = LanguageManager.codes;

		LanguageSettings settings = LanguageSettings.getInstance();
		String savedCode = settings.getLanguageCode();
		// Finds the row whose code equals the stored one; the first match wins.
		for (int i = 0, len = languageNames.length; i < len; i++) {
			String code = languageCodes[i];
			if (savedCode.equals(code)) {
				selectedIndex = i;
				break;
			}
		}
		// A restored index takes precedence over the stored code, so a tap made before the
		// activity was recreated is kept.
		if (savedInstanceState != null) {
			selectedIndex = savedInstanceState.getInt("selectedIndex", selectedIndex);
		}
		adapter = new LanguageAdapter();
		languageList.setAdapter(adapter);
		languageList.setOnItemClickListener(this);
		// Scrolls to the marked row, or to the top when nothing matched.
		languageList.setSelection(selectedIndex >= 0 ? selectedIndex : 0);
	}

	@Override
	protected Object getTitleData() {
		return getLocalizedString("setting_other_language");
	}

	@Override
	protected void onBackClick() {
		onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectedIndex", selectedIndex);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LanguageSettings settings = LanguageSettings.getInstance();
		if (requestCode == this.requestCode && resultCode == RESULT_OK) {
			String lastCode = settings.getLastLanguageCode();
			// When the downloaded language is the one recorded as the last code, its
			// pending-update flag is cleared before the language is applied.
			if (languageCodes[selectedIndex].equals(lastCode)) {
				settings.setPackageUpdateAvailable(false);
			}
			applyLanguage(languageCodes[selectedIndex]);
		}else {
			// The download was cancelled or failed: unlock the list that onItemClick locked and
			// move the mark back to the stored language.
			languageList.setEnabled(true);
			String savedCode = settings.getLanguageCode();
			for (int i = 0, len = languageNames.length; i < len; i++) {
				String code = languageCodes[i];
				if (savedCode.equals(code)) {
					selectedIndex = i;
					break;
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		// Back always reports RESULT_OK to the caller.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through onBackPressed so that the result is set the same way.
		if(keyCode== KeyEvent.KEYCODE_BACK){
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		selectedIndex = position;
		// Stays disabled until the download screen returns, so a second tap cannot start another
		// switch meanwhile.
		languageList.setEnabled(false);
		String zipName = languageCodes[selectedIndex] + ".zip";
		// Expected package location is <log dir>/res/<code>.zip; for example, code fr gives
		// .../res/fr.zip.
		String path = new File(LogUtils.getLogDirectory(), "res").getAbsolutePath() + "/" + zipName;
		File zipFile = new File(path);

		if (!LanguageManager.getInstance().isSupportedLanguage(languageCodes[selectedIndex])) {

			if (!zipFile.exists()) {
				Intent intent = new Intent(this, LanguagePkgUpgradeActivity.class);
				intent.putExtra("zipName", zipName);
				intent.putExtra("title", getLocalizedString("language_pkg_not_exist_tips"));
				startActivityForResult(intent, requestCode);
				overridePendingTransition(0, 0);

			} else {
				applyLanguage(languageCodes[selectedIndex]);
			}
		} else {
			applyLanguage(languageCodes[selectedIndex]);
		}
		// Redraws the rows so that the mark moves to the tapped position.
		adapter.notifyDataSetChanged();
	}

	class LanguageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return languageNames.length;
		}

		@Override
		public Object getItem(int position) {
			return languageNames[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.a4, parent, false);
			}

			TextView langNameText = (TextView) convertView.findViewById(R.id.Qi);
			langNameText.setText(languageNames[position]);

			// Both branches set visibility because a recycled row may still carry the mark from
			// another position.
			if (selectedIndex == position) {
				convertView.findViewById(R.id.ei).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.ei).setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}


	private void applyLanguage(String languageCode) {
		// On success the code is stored before the config reload and the change event, and the
		// screen then closes with RESULT_OK through onBackClick.
		if (langPackManager.applyLanguage(languageCode)) {
			LanguageSettings settings = LanguageSettings.getInstance();
			settings.setLanguageCode(languageCode);
			ResultConfigLoader.reloadAsync();
			settings.setLanguageChangePending(false);
			EventCenter.getInstance().sendStringEvent("com.jalnerel.mobilecare.event.language_change", "change_language_code", languageCode);
			BatteryNotifyController.getInstance().start();
			onBackClick();
		} else {
			// package could not be applied, download it again
			String zipName = languageCode +".zip";
			Intent intent = new Intent(this, LanguagePkgUpgradeActivity.class);
			intent.putExtra("zipName", zipName);
			intent.putExtra("title", getLocalizedString("lan_pkg_parse_failed"));
			startActivityForResult(intent, requestCode);
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Bound in onCreate to the feedback view; it opens an external form.
	 */
	View.OnClickListener feedbackClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			IntentLauncher.openUrl("https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/viewform");
		}
	};
}
