/*
 * Sends an alarm, location or wipe SMS command to another phone and, in location mode, lists
 * location records. The func_type extra (0, 1 or 2) is read once in onCreate and drives the
 * layout, the title and the command keyword. The action button is enabled only while both number
 * and password are non-blank. When pressed, it builds "<number>#<command>#<password>", passes it
 * through PrivacyFileCrypter and, after a confirm dialog, hands it to SmsSender. Outcomes arrive
 * as registered messages: a send-success event runs showSendResult, and in location mode a
 * location-result event reloads rows from LocationInfoDao. In the list, tapping a row opens a
 * successful result and a long press offers to delete the row.
 */
package com.jalnerel.mobilecare.security.antitheft.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.helper.AccountTypeHelper;
import com.jalnerel.mobilecare.account.helper.PremiumGate;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.InputValidator;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;
import com.jalnerel.mobilecare.framework.util.SmsSender;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.jni.CryptoApi;
import com.jalnerel.mobilecare.security.antitheft.model.LocationInfo;
import com.jalnerel.mobilecare.security.antitheft.services.AntiTheftCommandService;
import com.jalnerel.mobilecare.slidemenu.blocker.ui.ImportNumFromContacts;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyFileCrypter;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyHelperBase;

import antitheft.LocationInfoDao;

import java.util.ArrayList;
import java.util.List;

public class AntiTheftCommandActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    static {
        // Runs once when the class is initialised, so the native libraries are loaded before any
        // instance uses the crypter.
        CryptoApi.loadLibraries();
    }

    private ViewGroup locationLayout;
    private ViewGroup wipeLayout;

    private EditText phoneEdit;
    private EditText passwordEdit;

    private Button actionButton;

    private RelativeLayout proTipLayout;
    private View emptyView;
    private ListView recordList;
    private RecordAdapter recordAdapter;
    private boolean loadingFlag;

    /**
     * 0 = alarm, 1 = location, 2 = wipe; set from the func_type extra in onCreate.
     */
    private int commandType;
    /**
     * Number of the last command built in viewOnClick; showSendResult stamps it on the pending
     * location record.
     */
    private String pendingPhone;

    private List<LocationInfo> locationRecords;
    LocationInfoDao locationStore;
    /**
     * Set by setupViews, and checked by onCreate to decide whether the record list is built.
     */
    private boolean locationMode;
    public static final String FUNC_TYPE_KEY = "func_type";
    public final int contactRequestCode = 200;

    public AntiTheftCommandActivity() {
        commandType = 0;
        pendingPhone = "";
        this.locationRecords = new ArrayList<>();
        this.locationStore = LocationInfoDao.getInstance(this);
        this.locationMode = false;
    }

    /**
     * setCancelable(false) keeps back and outside touches from closing the dialog; the ok button's
     * listener does nothing itself.
     */
    private void showNetworkError() {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setCancelable(false);
        messageDialog.setMessageText(getLocalizedString("network_unavailable_desc"));
        messageDialog.setNegativeButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
            }
        });
        messageDialog.show();
    }

    /**
     * Location keeps the screen open: it clears both inputs and reports a LocationInfo with status
     * 2, which the adapter shows as in progress, carrying pendingPhone and the current time. Alarm
     * and wipe show a toast and close the screen.
     */
    private void showSendResult() {
        LogUtils.logDebugTagged("AntiTheftCommandActivity", "showResults type " + commandType);
        if (commandType == 1) {
            this.phoneEdit.setText("");
            this.passwordEdit.setText("");
            Toast.makeText(AppEnvironment.getContext(), getLocalizedString("command_alerm_sent_tips"), Toast.LENGTH_LONG).show();
            LocationInfo loc = new LocationInfo();
            loc.setLoc_phone(pendingPhone);
            loc.setLoc_status(2);
            loc.setLoc_time(System.currentTimeMillis());
            AntiTheftCommandService.reportLocation(loc);
        } else if (commandType == 0) {
            Toast.makeText(AppEnvironment.getContext(), getLocalizedString("command_alerm_sent_tips"), Toast.LENGTH_LONG).show();
            finish();
        } else if (commandType == 2) {
            Toast.makeText(AppEnvironment.getContext(), getLocalizedString("command_wipe_data_sent_tips"), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * The SMS goes out only when the ok button is pressed; the cancel button has no listener. The
     * success toast comes later, from the send-success message, not from here.
     */
    private void confirmSend(final String phone, final String cmd) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessageText(getLocalizedString("anti_theft_send_cmd_tip_up4.4"));
        dialog.setNegativeButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                SmsSender.send(phone, cmd);
            }
        });
        dialog.setPositiveButton(getLocalizedString("cancel"), null);
        dialog.applyThemeColor();
        dialog.show();

    }

    /**
     * Called only in location mode. It wires the adapter and both listeners, copies the stored
     * rows into locationRecords (a null result leaves the list empty), then refreshes.
     */
    private void setupLocationList() {
        this.recordAdapter = new RecordAdapter(this);
        this.recordList.setAdapter(this.recordAdapter);
        this.recordList.setOnItemClickListener(this);
        this.recordList.setOnItemLongClickListener(this);
        List<LocationInfo> all = this.locationStore.getAllLocations();
        this.locationRecords.clear();
        if (all != null) {
            this.locationRecords.addAll(all);
        }
        refreshList();
    }

    /**
     * Must run after initViews and after commandType is read, because the switch below sets
     * locationMode, which onCreate checks right after.
     */
    private void setupViews() {

        locationLayout = (ViewGroup) findViewById(R.id.T9);
        wipeLayout = (ViewGroup) findViewById(R.id.Qj);

        phoneEdit = (EditText) findViewById(R.id.w0);
        passwordEdit = (EditText) findViewById(R.id.y0);
        phoneEdit.setHint(getLocalizedString("anti_theft_cmd_num_hint"));
        passwordEdit.setHint(getLocalizedString("anti_theft_cmd_pwd_hint"));

        actionButton = (Button) findViewById(R.id.u0);
        // Starts disabled; inputWatcher turns it on once both fields hold non-blank text.
        actionButton.setEnabled(false);

        // Both ids are fetched through findClickableView, and viewOnClick handles them: t0 opens
        // the contact picker and u0 sends.
        findClickableView(R.id.t0);
        findClickableView(R.id.u0);

        phoneEdit.addTextChangedListener(inputWatcher);
        passwordEdit.addTextChangedListener(inputWatcher);

        emptyView = findViewById(R.id.v0);
        recordList = (ListView) findViewById(R.id.S9);
        recordList.setDividerHeight(0);

        switch (commandType) {
            case 0: {
                locationMode = false;
                actionButton.setText(getLocalizedString("anti_theft_func_alerm"));
                wipeLayout.setVisibility(View.GONE);
                locationLayout.setVisibility(View.GONE);
                break;
            }
            case 1: {
                locationMode = true;
                actionButton.setText(getLocalizedString("anti_theft_func_location"));
                wipeLayout.setVisibility(View.GONE);
                locationLayout.setVisibility(View.VISIBLE);
                break;
            }
            // In wipe mode the pro tip shows unless the account isAdvanced; onAccountTypeChanged
            // keeps it in step later.
            case 2: {
                locationMode = false;
                actionButton.setText(getLocalizedString("anti_theft_func_delete"));
                wipeLayout.setVisibility(View.VISIBLE);
                locationLayout.setVisibility(View.GONE);
                ((TextView) wipeLayout.findViewById(R.id.Pj)).setText(getLocalizedString("anti_theft_wipe_data_desc"));
                this.proTipLayout = (RelativeLayout) wipeLayout.findViewById(R.id.l6);
                ((RippleButton) findClickableView(R.id.F3)).setText(getLocalizedString("get_pro_now_str"));
                if (AccountTypeHelper.getInstance().isAdvanced()) {
                    proTipLayout.setVisibility(View.GONE);
                }else {
                    proTipLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
            default:
                locationMode = false;
                actionButton.setText(getLocalizedString("anti_theft_func_alerm"));
                wipeLayout.setVisibility(View.GONE);
                locationLayout.setVisibility(View.GONE);
        }

    }

    private void refreshList() {
        if (!this.locationRecords.isEmpty()) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }
        // The adapter is null until setupLocationList creates it, so refreshes before then only
        // update emptyView.
        if (this.recordAdapter != null) {
            this.recordAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The row is removed from locationRecords only when deleteByPhone reports success, so the list
     * does not drift from the store on a failed delete.
     */
    private void confirmDeleteRecord(final LocationInfo record) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessageText(getLocalizedString("location_record_delete_tips"));
        dialog.setPositiveButton(getLocalizedString("cancel"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
            }
        });
        dialog.setNegativeButton(getLocalizedString("delete"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                if (AntiTheftCommandActivity.this.locationStore.deleteByPhone(record.getLoc_phone())) {
                    AntiTheftCommandActivity.this.locationRecords.remove(record);
                    refreshList();
                }
            }
        });
        dialog.applyThemeColor();
        dialog.show();
    }

    @Override
    protected Object getTitleData() {
        // Unknown values fall back to the alarm title, matching the default layout in setupViews.
        switch (this.commandType) {
            case 0:
                return getLocalizedString("anti_theft_func_alerm");
            case 1:
                return getLocalizedString("anti_theft_func_location");
            case 2:
                return getLocalizedString("anti_theft_func_delete");
            default:
                return getLocalizedString("anti_theft_func_alerm");
        }
    }

    @Override
    protected void onMessageReceived(Intent intent) {
        super.onMessageReceived(intent);
        String action = intent.getAction();
        if (action != null) {
            if ("com.jalnerel.mobilecare.event.command_send_success".equals(action)) {
                showSendResult();
            } else if ("com.jalnerel.mobilecare.event.location_result".equals(action)) {
                // Location results reload the whole list from the store, and only on the location
                // screen.
                if (this.commandType == 1) {
                    List<LocationInfo> all = this.locationStore.getAllLocations();
                    this.locationRecords.clear();
                    if (all != null) {
                        this.locationRecords.addAll(all);
                    }
                    refreshList();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String num;
        // On RESULT_OK the picker's "num" extra fills the number field, or "" when no data intent
        // comes back; the cursor is moved to the end of the text.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                num = data.getStringExtra("num");
            } else {
                num = "";
            }
            this.phoneEdit.setText(num);
            this.phoneEdit.setSelection(this.phoneEdit.getText().toString().length());

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra defaults to 0, the alarm screen.
            this.commandType = intent.getIntExtra("func_type", 0);
        }
        // Registered before the views are built; both messages are unregistered in onDestroy.
        registerMessage("com.jalnerel.mobilecare.event.location_result");
        registerMessage("com.jalnerel.mobilecare.event.command_send_success");
        initViews(R.layout.I);
        setupViews();
        if (this.locationMode) {
            setupLocationList();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterMessage("com.jalnerel.mobilecare.event.command_send_success");
        unregisterMessage("com.jalnerel.mobilecare.event.location_result");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LocationInfo loc = this.recordAdapter.getItem(position);
        // Only status 0 (success) rows open loc_result as a URL; failed (1) and pending (2) rows
        // ignore taps.
        if (loc.getLoc_status() == 0) {
            IntentLauncher.openUrl(loc.getLoc_result());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        LocationInfo loc = this.recordAdapter.getItem(position);
        confirmDeleteRecord(loc);
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    /**
     * Both fields are trimmed, so whitespace alone counts as empty; for example, a number "123"
     * with a password "   " keeps the button disabled.
     */
    TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            String phone = phoneEdit.getText().toString();
            String pwd = passwordEdit.getText().toString();
            if (phone.trim().length() > 0 && pwd.trim().length() > 0) {
                actionButton.setEnabled(true);
            } else {
                actionButton.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {


        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


        }
    };

    @Override
    protected void viewOnClick(View view) {
        super.viewOnClick(view);
        int viewId = view.getId();
        if (viewId == R.id.u0) {
            // Drops a repeated tap so one press cannot open two confirm dialogs.
            if (isDoubleClick()) {
                return;
            }
            // Checked in order: empty number, empty password, then number format; each failure
            // shows a toast and stops. For example, with number 5550100, password pw and type 2,
            // the text before encryption is "5550100#wipe#pw".
            String phone = this.phoneEdit.getText().toString().trim();
            String password = this.passwordEdit.getText().toString().trim();
            String cmd = "";
            if (StringUtils.isEmpty(phone)) {
                showToast(getLocalizedString("empty_number_tips"));
                return;
            }
            if (StringUtils.isEmpty(password)) {
                showToast(getLocalizedString("empty_password_tips"));
                return;
            }
            if (!InputValidator.isValidPhoneNumber(phone)) {
                showToast(getLocalizedString("anti_theft_func_number_invalid_tips"));
                return;
            } else {
                // The command text is "<number>#<command>#<password>", sent encrypted
                switch (this.commandType) {
                    case 0:
                        cmd = phone + "#alarm#" + password;
                        cmd = PrivacyFileCrypter.encryptToBase64String(cmd);
                        this.pendingPhone = phone;
                        confirmSend(phone, cmd);
                        break;
                    case 1:
                        cmd = phone + "#loction#" + password;
                        cmd = PrivacyFileCrypter.encryptToBase64String(cmd);
                        this.pendingPhone = phone;
                        // Location also needs a network connection before the confirm dialog is
                        // shown; otherwise the network error dialog appears and nothing is sent.
                        if (NetworkUtil.isNetworkAvailable()) {
                            confirmSend(phone, cmd);
                            return;
                        } else {
                            showNetworkError();
                            return;
                        }
                    case 2:
                        cmd = phone + "#wipe#" + password;
                        cmd = PrivacyFileCrypter.encryptToBase64String(cmd);
                        this.pendingPhone = phone;
                        confirmSend(phone, cmd);
                        break;
                }
            }
        } else if (viewId == R.id.t0) {
            // The picked number comes back through onActivityResult.
            Intent intent = new Intent();
            intent.setClass(this, ImportNumFromContacts.class);
            startActivityForResult(intent, contactRequestCode);
        } else if (viewId == R.id.F3) {
            PremiumGate.getInstance().checkPurchase();
        }
    }

    @Override
    protected void onAccountTypeChanged(boolean isPro) {
        // proTipLayout is only set on the wipe screen, so account changes are ignored on the other
        // screens.
        if (this.proTipLayout != null) {
            if (isPro) {
                this.proTipLayout.setVisibility(View.GONE);
            } else {
                this.proTipLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads the outer locationRecords directly, so changes show once notifyDataSetChanged is
     * called from refreshList.
     */
    class RecordAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public RecordAdapter(Context ctx) {
            this.inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return locationRecords != null ? locationRecords.size() : 0;
        }

        @Override
        public LocationInfo getItem(int i) {
            return locationRecords.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row reuses the ViewHolder stored in its tag; a new row is inflated only
            // when there is no view or the tag is missing.
            ViewHolder holder = null;
            if (view != null) {
                holder = (ViewHolder) view.getTag();
            }
            if (holder == null) {
                holder = new ViewHolder();
                view = this.inflater.inflate(R.layout.U1, parent, false);
                holder.phoneText = (TextView) view.findViewById(R.id.P9);
                holder.timeText = (TextView) view.findViewById(R.id.R9);
                holder.statusText = (TextView) view.findViewById(R.id.Q9);
                holder.statusIcon = (ImageView) view.findViewById(R.id.V0);
                view.setTag(holder);
            }
            LocationInfo info = getItem(position);
            holder.phoneText.setText(info.getLoc_phone());
            holder.timeText.setText(PrivacyHelperBase.formatTime(info.getLoc_time()));
            // Status picks the icon, text and colour: 0 success, 1 failure, 2 in progress.
            if (info.getLoc_status() == 0) {
                holder.statusIcon.setImageResource(R.mipmap.E);
                holder.statusText.setText(getLocalizedString("location_success_tips") + ";");
                holder.statusText.setTextColor(getResources().getColor(R.color.B1));
            } else if (info.getLoc_status() == 1) {
                // Clears any icon left from a recycled success row.
                holder.statusIcon.setImageBitmap(null);
                holder.statusText.setText(getLocalizedString("location_failure_tips") + ";");
                holder.statusText.setTextColor(getResources().getColor(R.color.q1));
            } else if (info.getLoc_status() == 2) {
                holder.statusIcon.setImageBitmap(null);
                holder.statusText.setText(getLocalizedString("locationing_tips") + "...");
                holder.statusText.setTextColor(getResources().getColor(R.color.p0));
            }
            return view;
        }


        class ViewHolder {
            ImageView statusIcon;
            TextView phoneText;
            TextView statusText;
            TextView timeText;

            ViewHolder() {
            }
        }
    }

}
