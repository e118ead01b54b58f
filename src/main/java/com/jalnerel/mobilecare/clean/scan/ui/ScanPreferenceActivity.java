/*
 * Settings screen for scheduled automatic scans: a toggle preference turns the schedule on or off,
 * and a footer view holds seven weekday rows and a time row whose choices are written to
 * ScanPreferences. The scanEnabled flag, set from stored config and then by the toggle, controls
 * whether rows are clickable and how bright they are drawn. Every change is gated on
 * AccountTypeHelper.isAdvanced(); otherwise the toggle goes to PremiumGate.checkPurchase() and
 * clicks are ignored. An account-type-change listener is registered in onCreate, rebuilds the
 * weekday rows when it fires, and is removed in onDestroy.
 */
package com.jalnerel.mobilecare.clean.scan.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.helper.AccountTypeHelper;
import com.jalnerel.mobilecare.account.helper.PremiumGate;
import com.jalnerel.mobilecare.clean.scan.helper.AutoScanHelper;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.preference.BasePreferenceActivity;
import com.jalnerel.mobilecare.framework.preference.CustomProTogglePreference;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;

import java.util.ArrayList;
import java.util.Calendar;

import clean.store.ScanPreferences;

public class ScanPreferenceActivity extends BasePreferenceActivity {

    private ScanPreferences scanConfig = ScanPreferences.getInstance();
    private TextView timeText;
    private CustomProTogglePreference schedulePreference;
    /**
     * Rebuilt by refreshWeekdays in Sunday-to-Saturday order, which is also the order of the day
     * list that onViewClick saves.
     */
    private ArrayList<WeekdayRow> weekdayRows = new ArrayList<>();

    private View headerView;
    private TextView hintText;
    /**
     * Mirrors the schedule toggle; weekday rows and the time row are enabled only while this is
     * true.
     */
    private boolean scanEnabled = false;
    private AccountTypeHelper accountManager = AccountTypeHelper.getInstance();
    private View timeRow;
    /**
     * Rebuilding the rows recomputes each row's selection, so an account upgrade or downgrade
     * shows up without reopening the screen.
     */
    private MessageListener accountChangeListener = new MessageListener() {
        @Override
        public void onMessageReceived(Intent intent) {
            refreshWeekdays();
        }
    };


    /**
     * State for one weekday row: dayValue is the Calendar constant as text (Sunday "1" through
     * Saturday "7"), and enabled is whether that day is selected for scanning.
     */
    class WeekdayRow {
        public boolean enabled;
        public String dayValue;
        public View indicatorView;
        public TextView labelText;
        public View rowView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this comes
        // ahead of super.onCreate and setContentLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.W2);

        addPreferencesFromResource(R.xml.i);

        LayoutInflater inflater = LayoutInflater.from(this);
        headerView = inflater.inflate(R.layout.O2, null);
        timeText = (TextView) headerView.findViewById(R.id.Ke);
        hintText = ((TextView) headerView.findViewById(R.id.Y0));
        hintText.setText(getLocalizedString("auto_scan_time"));
        timeRow = findClickableView(headerView, R.id.s8);
        // Added as a list footer, so the weekday and time controls scroll below the preferences.
        getListView().addFooterView(headerView);

        schedulePreference = (CustomProTogglePreference) findCustomPreference(getString(R.string.Ue));
        schedulePreference.setTitle(getLocalizedString("scheduled_eraser"));
        findPreferenceItem(getString(R.string.Se)).setTitle(getLocalizedString("scan_log"));
        scanEnabled = scanConfig.isAutoScanEnabled();
        timeText.setText(scanConfig.getAutoScanTime());

        // Only an enabled schedule on an advanced account gets a full-opacity, clickable time row;
        // otherwise the whole footer is hidden. INVISIBLE keeps its space in the list.
        if (scanEnabled && accountManager.isAdvanced()) {
            setTextAlphaRecursive(timeRow,255);
            timeRow.setEnabled(true);
        } else {
            headerView.setVisibility(View.INVISIBLE);
        }

        // Must run after scanEnabled is loaded, because createWeekdayRow reads it to set each
        // row's clickable state and alpha.
        refreshWeekdays();

        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.account_type_change",accountChangeListener);
    }

    /**
     * Walks the view tree depth first and sets text alpha on each TextView. A TextView stops the
     * descent, and leaves that are neither TextViews nor ViewGroups are left unchanged.
     */
    private void setTextAlphaRecursive(View v, int alpha){
        if (v instanceof TextView) {
            ViewUtils.setTextAlpha((TextView) v, alpha);
        }else {
            if (v instanceof ViewGroup) {
                ViewGroup p = (ViewGroup) v;
                int count = p.getChildCount();
                for (int i = 0; i < count; i++) {
                    View cv = p.getChildAt(i);
                    setTextAlphaRecursive(cv, alpha);
                }
            }
        }
    }
    private void refreshWeekdays(){
        String weekDays = scanConfig.getAutoScanWeek();
        // Cleared first because the account listener calls this again; without it the list would
        // hold duplicate rows for the same views.
        weekdayRows.clear();
        createWeekdayRow(weekDays, headerView.findViewById(R.id.f9), Calendar.SUNDAY);
        createWeekdayRow(weekDays, headerView.findViewById(R.id.P8), Calendar.MONDAY);
        createWeekdayRow(weekDays, headerView.findViewById(R.id.k9), Calendar.TUESDAY);
        createWeekdayRow(weekDays, headerView.findViewById(R.id.l9), Calendar.WEDNESDAY);
        createWeekdayRow(weekDays, headerView.findViewById(R.id.g9), Calendar.THURSDAY);
        createWeekdayRow(weekDays, headerView.findViewById(R.id.G8), Calendar.FRIDAY);
        createWeekdayRow(weekDays, headerView.findViewById(R.id.d9), Calendar.SATURDAY);
    }

    private WeekdayRow createWeekdayRow(String weekDays, View rowView, int dayValue) {
        final WeekdayRow row = new WeekdayRow();
        row.dayValue = String.valueOf(dayValue);
        row.indicatorView = rowView.findViewById(R.id.Yh);
        row.labelText = (TextView) rowView.findViewById(R.id.Je);
        switch (dayValue) {
            case Calendar.SUNDAY:
                row.labelText.setText(getLocalizedString("sunday"));
                break;
            case Calendar.MONDAY:
                row.labelText.setText(getLocalizedString("monday"));
                break;
            case Calendar.TUESDAY:
                row.labelText.setText(getLocalizedString("tuesday"));
                break;
            case Calendar.WEDNESDAY:
                row.labelText.setText(getLocalizedString("wednesday"));
                break;
            case Calendar.THURSDAY:
                row.labelText.setText(getLocalizedString("thursday"));
                break;
            case Calendar.FRIDAY:
                row.labelText.setText(getLocalizedString("friday"));
                break;
            case Calendar.SATURDAY:
                row.labelText.setText(getLocalizedString("saturday"));
                break;
        }

        // A day counts as selected only if its number appears in the stored string and the account
        // is advanced. For example, with "2,4" stored, Monday's "2" matches. For a non-advanced
        // account every row shows unselected.
        row.enabled = weekDays.contains(row.dayValue) && accountManager.isAdvanced();
        row.rowView = rowView;
        updateRowState(row);

        rowView.setOnClickListener(this.clickListener);
        // Rows accept clicks only while the schedule is on; onViewClick also checks the account
        // type.
        rowView.setEnabled(scanEnabled);
        weekdayRows.add(row);

        return row;
    }


    @Override
    protected Object getTitleData() {
        return getLocalizedString("setting_scan");
    }

    @Override
    protected boolean onPreferenceChanged(Preference preference, Object newValue) {
        String key = preference.getKey();
        // Every preference routed here must carry a Boolean value, or this cast throws.
        boolean isChecked = (Boolean) newValue;
        // Only the schedule toggle on an advanced account is handled. Any other key, or any
        // non-advanced account, falls through to the purchase check and returns false.
        if (accountManager.isAdvanced() && getString(R.string.Ue).equals(key)) {
            if (isChecked) {
                headerView.setVisibility(View.VISIBLE);
                scanEnabled = true;
                for (WeekdayRow row : weekdayRows) {
                    row.rowView.setEnabled(scanEnabled);
                    updateRowState(row);
                }
               this.timeRow.setEnabled(scanEnabled);
               setTextAlphaRecursive(this.timeRow,255);
                // Schedules from the stored week and time, not from the on-screen state.
                AutoScanHelper.scheduleAutoScan(scanConfig.getAutoScanWeek(), scanConfig.getAutoScanTime());
            } else {
                headerView.setVisibility(View.INVISIBLE);
                scanEnabled = false;
                for (WeekdayRow row : weekdayRows) {
                    row.rowView.setEnabled(scanEnabled);
                    // Disabling dims every row straight to 100 instead of going through
                    // updateRowState, so selection indicators keep their visibility.
                    setRowAlpha(row,100);
                }
                this.timeRow.setEnabled(scanEnabled);
                setTextAlphaRecursive(this.timeRow,100);
                AutoScanHelper.cancelAutoScan();
            }
            return true;
        }
        PremiumGate.getInstance().checkPurchase();
        return false;
    }

    // All preferences of this screen live in the shared "config" file.
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return super.getSharedPreferences("config", mode);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        // Runs on each start, so the lock follows the account type after returning from another
        // screen.
        if (accountManager.isAdvanced()) {
            schedulePreference.setLocked(false);
        }else {
            schedulePreference.setLocked(true);
        }
        super.onStart();
    }

    @Override
    protected boolean onPreferenceClicked(Preference preference) {
        String key = preference.getKey();
        if (getString(R.string.Se).equals(key)) {
            openActivity(ScanLogActivity.class);
        }
        return super.onPreferenceClicked(preference);
    }

    private void showTimePicker() {
        // Seeds the picker from the displayed "HH:mm" text rather than re-reading preferences.
        String time = timeText.getText().toString().trim();
        Calendar calendar = DateHelper.parseCalendar(time, "HH:mm");
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        final TimePicker timePicker = new TimePicker(this);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);

        MessageDialog dialog = new MessageDialog(this);
        dialog.setCustomView(timePicker);
        dialog.setNegativeButton(getLocalizedString("cancel"), null);
        dialog.setPositiveButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                timePicker.clearFocus();
                int hour = timePicker.getCurrentHour();
                int min = timePicker.getCurrentMinute();
                // Zero-pads both parts to keep the "HH:mm" format that the parser above expects.
                // For example, hour 7 and minute 5 give "07:05".
                String time = hour < 10 ? "0" + hour : hour + "";
                time += ":";
                time += min < 10 ? "0" + min : min + "";

                // An unchanged time skips the preference write.
                if (timeText.getText().toString().equals(time)) return;
                timeText.setText(time);
                scanConfig.setAutoScanTime(time);
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so the listener stops calling into this activity
        // once it is destroyed.
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.account_type_change", accountChangeListener);
        super.onDestroy();
    }

    @Override
    protected void onViewClick(View v) {
        // Non-advanced accounts cannot change the time or the days.
        if (!accountManager.isAdvanced()) {
            return;
        }
        if (v.getId() == R.id.s8) {
            showTimePicker();
            return;
        }
        // One pass toggles the clicked row and builds a comma-separated list from every selected
        // row in Sunday-to-Saturday order. For example, with Monday and Wednesday selected,
        // clicking Friday gives "2,4,6".
        WeekdayRow modifyRow = null;
        String day = "";
        for (WeekdayRow row : weekdayRows) {
            if (row.rowView == v) {
                row.enabled = !row.enabled;
                modifyRow = row;
            }
            if (row.enabled) {
                if (day.trim().length() == 0) {
                    day = row.dayValue;
                } else {
                    day += "," + row.dayValue;
                }
            }
        }

        // The click came from a view that is not a weekday row, so nothing changed.
        if (modifyRow == null) {
            return;
        }

        // At least one weekday has to stay selected; undo the toggle otherwise.
        if (day.trim().length() == 0) {
            // Reverting the flag is enough: updateRowState was not called, so the row's look never
            // changed.
            modifyRow.enabled = !modifyRow.enabled;
            showToast(getLocalizedString("auto_scan_week_no_choose"));
        } else {
            scanConfig.setAutoScanWeek(day);
            updateRowState(modifyRow);
        }
    }

    /**
     * Shows the indicator only for selected rows. After the branches, alpha is 255 only when
     * scanning is on and the row is selected, and 100 in every other case; the values set before
     * the scanEnabled check are always overwritten.
     */
    private void updateRowState(WeekdayRow row){
        int selectedAlpha = 100;
        int unSelectedAlpha = 100;
        if (row.enabled) {
            row.indicatorView.setVisibility(View.VISIBLE);
            selectedAlpha = 255;
        } else {
            row.indicatorView.setVisibility(View.INVISIBLE);
        }
        if (scanEnabled) {
            if (row.enabled) {
                selectedAlpha = 255;
            } else {
                selectedAlpha = 100;
            }
        } else {
            selectedAlpha = unSelectedAlpha;
        }
        setRowAlpha(row, selectedAlpha);
    }

    /**
     * The label takes the given alpha and the row background is always the R.color.V color. At 255
     * a selected row's indicator gets R.color.Q; at any other alpha it takes the background color,
     * so it blends in. Unselected indicators are hidden in both cases.
     */
    public void setRowAlpha(WeekdayRow row, int alpha) {
        ViewUtils.setTextAlpha(row.labelText, alpha);
        int backgroundColor = ViewUtils.getColorCompat(R.color.V, getTheme());
        if (alpha == 255) {
            row.rowView.setBackgroundColor(backgroundColor);
            if (row.enabled) {
                row.indicatorView.setBackgroundColor(getResources().getColor(R.color.Q));
            } else {
                row.indicatorView.setVisibility(View.INVISIBLE);
            }
        } else {
            row.rowView.setBackgroundColor(backgroundColor);
            if (row.enabled) {
                row.indicatorView.setBackgroundColor(backgroundColor);
            } else {
                row.indicatorView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
