package com.jalnerel.mobilecare.framework.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.CustomToast;
import com.jalnerel.mobilecare.framework.dao.BasePreferences;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.LanguageManager;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

import language.LanguageSettings;

/**
 * Base of the settings screens: a preference list from R.xml.* under the app's title bar. The
 * rows keep their values in the SharedPreferences file getPreferenceName() names; row clicks go to
 * onPreferenceClicked and value changes to onPreferenceChanged.
 */
public class BasePreferenceActivity extends PreferenceActivity
    implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

  private static final String LANGUAGE_CHANGE = "com.jalnerel.mobilecare.event.language_change";

  protected LanguageSettings languageSettings = LanguageSettings.getInstance();
  protected LanguageManager languageManager = LanguageManager.getInstance();
  protected AppPreferences settingsManager = AppPreferences.getInstance();

  protected TextView titleText;
  protected int summaryColor;
  private CustomToast toast;

  protected final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      onViewClick(v);
    }
  };

  private final MessageListener languageListener = new MessageListener() {
    @Override
    public void onMessageReceived(Intent intent) {
      onLanguageChange(intent);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    getPreferenceManager().setSharedPreferencesName(getPreferenceName());
    summaryColor = getResources().getColor(R.color.V);
    EventCenter.getInstance().addListener(LANGUAGE_CHANGE, languageListener);
  }

  @Override
  protected void onDestroy() {
    EventCenter.getInstance().removeListener(LANGUAGE_CHANGE, languageListener);
    super.onDestroy();
  }

  /**
   * The layout holds the title bar (back kg, title sg) and the list (android:id/list).
   */
  protected void setContentLayout(int layoutId) {
    setContentView(layoutId);
    titleText = (TextView) findViewById(R.id.sg);
    ViewUtils.setTextSafely(titleText, getTitleData());
    findClickableView(getWindow().getDecorView(), R.id.kg);
  }

  protected Object getTitleData() {
    return null;
  }

  /** The SharedPreferences file of the rows. */
  protected String getPreferenceName() {
    return BasePreferences.DEFAULT_PREFS_NAME;
  }

  protected <T extends View> T findClickableView(View parent, int id) {
    T view = (T) parent.findViewById(id);
    view.setOnClickListener(clickListener);
    return view;
  }

  /** The back key of the title bar closes the screen. */
  protected void onViewClick(View view) {
    if (view.getId() == R.id.kg) {
      finish();
    }
  }

  protected void onLanguageChange(Intent intent) {
  }

  /**
   * The row of the key, with its clicks and value changes routed to this screen.
   */
  protected Preference findPreferenceItem(String key) {
    Preference preference = findPreference(key);
    preference.setOnPreferenceClickListener(this);
    preference.setOnPreferenceChangeListener(this);
    return preference;
  }

  protected Preference findTextPreference(String key) {
    return findPreferenceItem(key);
  }

  protected Preference findTogglePreference(String key) {
    return findPreferenceItem(key);
  }

  protected Preference findClickPreference(String key) {
    return findPreferenceItem(key);
  }

  protected Preference findClickablePreference(String key) {
    return findPreferenceItem(key);
  }

  protected Preference findPreferenceByKey(String key) {
    return findPreferenceItem(key);
  }

  protected Preference findCustomPreference(String key) {
    return findPreferenceItem(key);
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    return onPreferenceClicked(preference);
  }

  protected boolean onPreferenceClicked(Preference preference) {
    return false;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    return onPreferenceChanged(preference, newValue);
  }

  protected boolean onPreferenceChanged(Preference preference, Object newValue) {
    return true;
  }

  public String getLocalizedString(String key) {
    return LanguageResourceLoader.getString(key);
  }

  public String getLocalizedText(String key) {
    return getLocalizedString(key);
  }

  protected void openActivity(Class<?> activityClass) {
    startActivity(new Intent(this, activityClass));
  }

  protected void showToast(String message) {
    showToast(message, false);
  }

  protected void showToast(String message, boolean longDuration) {
    if (isFinishing()) {
      return;
    }
    if (toast != null) {
      toast.cancel();
    }
    toast = new CustomToast(getApplicationContext());
    toast.setMessageText(message);
    toast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    toast.showBottom(50);
  }
}
