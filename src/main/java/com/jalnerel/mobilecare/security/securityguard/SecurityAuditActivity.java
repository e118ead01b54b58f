/*
 * Lists the audited device settings (Wi-Fi scan setting, Bluetooth, location, NFC, debug mode),
 * each with a status label and icon; tapping a row opens or toggles the matching setting.
 * updateAuditStatus rebuilds the rows from SecurityAuditItems.createItems() and recomputes the
 * adapter's noRisk flag. It runs on every resume, after the Wi-Fi panel returns, after a pre-Q
 * Wi-Fi toggle and on each Bluetooth state broadcast, so the list follows changes made elsewhere.
 * The noRisk flag only affects the description shown under the last row.
 */
package com.jalnerel.mobilecare.security.securityguard;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.annotation.Nullable;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.security.securityguard.SecurityAuditItems.AuditType;

import device.control.DeviceSettings;

import wifi.ScanSettings;

public class SecurityAuditActivity extends BaseActivity {

    private FreeRockRecyclerView recyclerView;
    private AuditAdapter adapter;

    private BluetoothStateReceiver receiver;

    @Override
    protected Object getTitleData() {
        return getLocalizedString("security_audit_str");
    }

    /**
     * Handles the return from the internet connectivity panel, which is started with request code
     * 1001 on Android 10 and later.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1001:
                WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Copies the real Wi-Fi on/off state into ScanSettings before rebuilding, because
                // createItems reads the Wi-Fi row from ScanSettings, not from WifiManager.
                new ScanSettings().setEnabled(manager.isWifiEnabled());
                updateAuditStatus();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(R.layout.S3);
        recyclerView = (FreeRockRecyclerView) findViewById(R.id.Vb);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // 2 is View.OVER_SCROLL_NEVER.
        ViewCompat.setOverScrollMode(recyclerView, 2);
        adapter = new AuditAdapter(SecurityAuditActivity.this);
        recyclerView.setAdapter(adapter);

        // Every Bluetooth adapter state change rebuilds the list, including changes caused by a
        // tap on the Bluetooth row.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        receiver = new BluetoothStateReceiver();
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws, so the two calls must stay together.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the list after returning from any settings screen that a row tap opened.
        updateAuditStatus();
    }

    /**
     * Example: flags of [false, true, false, false] make the loop find an item whose isSafe() is
     * true, so hasDanger becomes true and setAllSafe(false) selects the non-ok description. noRisk
     * is true only when every flag is false or the list is empty.
     */
    private void updateAuditStatus() {
        // A fresh list replaces the old one on every call; items are never updated in place.
        adapter.setItems(SecurityAuditItems.createItems());

        boolean hasDanger = false;
        for (SecurityAuditItems.AuditItem item : adapter.getItems()) {
            if (item.isSafe()) {
                hasDanger = true;
                break;
            }
        }
        adapter.setAllSafe(!hasDanger);
    }

    /**
     * Holds one audit row's views; the status icon is forced visible here because bindItem always
     * sets its image.
     */
    private static class AuditViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView statusText;
        public TextView descText;
        public ImageView statusIcon;

        public AuditViewHolder(View itemView, AuditAdapter adapter) {
            super(itemView, adapter);

            icon = (ImageView) findView(itemView, R.id.J6);
            title = (TextView) findView(itemView, R.id.k8);
            statusText = (TextView) findView(itemView, R.id.Q4);
            statusIcon = (ImageView) findView(itemView, R.id.g7);
            statusIcon.setVisibility(View.VISIBLE);
            // Fetched with plain findViewById, unlike the other views, and shown only on the last
            // row.
            descText = (TextView) itemView.findViewById(R.id.D5);

            // The return value is discarded; the call is made only for its effect on the row view.
            findClickableView(itemView, R.id.w9);
        }
    }

    private class AuditAdapter extends BaseRecyclerAdapter<SecurityAuditItems.AuditItem, AuditViewHolder> {

        /**
         * True when the last refresh found no item whose isSafe() is true; bindItem reads it for
         * the last row's description.
         */
        private boolean noRisk = false;

        public AuditAdapter(Context context) {
            super(context);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onItemClick(View v, int position) {
            // Reads from the activity's adapter field, which is the same instance as this; a null
            // item ends the click handling.
            SecurityAuditItems.AuditItem selectedItem = adapter.getItem(position);
            if (selectedItem == null) {
                return;
            }

            DeviceSettings settings = new DeviceSettings();
            switch (selectedItem.getType()) {
                case TYPE_WIFI_SECURITY:
                    // Records the Wi-Fi row tap through InstallTracker before acting on it.
                    InstallTracker.recordInstallResult(17, "security_wifi");
                    // Android 10 and later show the system internet panel and refresh in
                    // onActivityResult; older versions flip the ScanSettings flag directly and
                    // refresh at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Intent panelIntent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                        startActivityForResult(panelIntent, 1001);
                    } else {
                        ScanSettings scanSettings = new ScanSettings();
                        boolean target = !scanSettings.isEnabled();
                        scanSettings.setEnabled(target);
                        updateAuditStatus();
                    }
                    break;
                case TYPE_BLUETOOTH:
                    // Android 12 and later only open the Bluetooth settings; earlier versions
                    // toggle the adapter according to its current state.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        settings.openBluetoothSettings();
                    } else {
                        int state = settings.getBluetoothState();
                        // Off turns on and on turns off; a state still in transition is left
                        // alone, and any other value falls back to the settings screen. The
                        // resulting broadcast refreshes the list.
                        switch (state) {
                            case BluetoothAdapter.STATE_OFF:
                                settings.setBluetoothEnabled(true);
                                break;
                            case BluetoothAdapter.STATE_TURNING_ON:
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                break;
                            case BluetoothAdapter.STATE_ON:
                                settings.setBluetoothEnabled(false);
                                break;
                            default:
                                settings.openBluetoothSettings();
                                break;
                        }
                    }
                    break;
                case TYPE_GPS:
                    settings.openLocationSettings();
                    break;
                case TYPE_NFC:
                // The NFC and Android Beam rows share the NFC settings screen.
                case TYPE_ANDROID_BEAM:
                    settings.openNfcSettings();
                    break;
                case TYPE_DEBUG_MODE:
                    settings.openDevelopmentSettings();
                    break;
            }
        }

        @Override
        public void bindItem(AuditViewHolder holder, int position, SecurityAuditItems.AuditItem item) {
            // The description appears only under the last row, with its text chosen by noRisk;
            // every other row hides it so recycled holders do not carry it over.
            if (position == getItemCount() - 1) {
                holder.descText.setVisibility(View.VISIBLE);
                if (noRisk) {
                    holder.descText.setText(getLocalizedString("anti_surv_security_audit_securt_desc_ok_str"));
                } else {
                    holder.descText.setText(getLocalizedString("anti_surv_security_audit_securt_desc_str"));
                }
            } else {
                holder.descText.setVisibility(View.GONE);
            }

            boolean safe = item.isSafe();
            // Each type sets its own title and icon; the Wi-Fi row uses its own pair of status
            // icons, while the other five types share one pair chosen by the isSafe() flag.
            switch (item.getType()) {
                case TYPE_WIFI_SECURITY:
                    holder.title.setText(getLocalizedString("audit_wifi_security_str"));
                    holder.icon.setImageResource(R.mipmap.w6);
                    if (safe) {
                        holder.statusIcon.setImageResource(R.mipmap.c7);
                    } else {
                        holder.statusIcon.setImageResource(R.mipmap.e7);
                    }
                    break;
                case TYPE_BLUETOOTH:
                    holder.title.setText(getLocalizedString("audit_bluetooth_str"));
                    holder.icon.setImageResource(R.mipmap.s6);
                    if (safe) {
                        holder.statusIcon.setImageResource(R.mipmap.f7);
                    } else {
                        holder.statusIcon.setImageResource(R.mipmap.d7);
                    }
                    break;
                case TYPE_GPS:
                    holder.title.setText(getLocalizedString("audit_location_str"));
                    holder.icon.setImageResource(R.mipmap.u6);
                    if (safe) {
                        holder.statusIcon.setImageResource(R.mipmap.f7);
                    } else {
                        holder.statusIcon.setImageResource(R.mipmap.d7);
                    }
                    break;
                case TYPE_NFC:
                    holder.title.setText(getLocalizedString("audit_nfc_str"));
                    holder.icon.setImageResource(R.mipmap.v6);
                    if (safe) {
                        holder.statusIcon.setImageResource(R.mipmap.f7);
                    } else {
                        holder.statusIcon.setImageResource(R.mipmap.d7);
                    }
                    break;
                case TYPE_ANDROID_BEAM:
                    holder.title.setText(getLocalizedString("audit_android_beam_str"));
                    holder.icon.setImageResource(R.mipmap.r6);
                    if (safe) {
                        holder.statusIcon.setImageResource(R.mipmap.f7);
                    } else {
                        holder.statusIcon.setImageResource(R.mipmap.d7);
                    }
                    break;
                case TYPE_DEBUG_MODE:
                    holder.title.setText(getLocalizedString("audit_debug_mode_str"));
                    holder.icon.setImageResource(R.mipmap.t6);
                    if (safe) {
                        holder.statusIcon.setImageResource(R.mipmap.f7);
                    } else {
                        holder.statusIcon.setImageResource(R.mipmap.d7);
                    }
                    break;
            }

            // An item whose isSafe() flag is true gets the "danger" label, in a different colour
            // for the Wi-Fi row; a false flag gets the "safe" label in the theme colour.
            if (safe) {
                holder.statusText.setText(getLocalizedString("danger"));
                if (item.getType() == AuditType.TYPE_WIFI_SECURITY) {
                    holder.statusText.setTextColor(getResources().getColor(R.color.I));
                } else {
                    holder.statusText.setTextColor(getResources().getColor(R.color.B));
                }
            } else {
                holder.statusText.setText(getLocalizedString("safe"));
                holder.statusText.setTextColor(getThemeColor(R.color.n));
            }

        }

        @Override
        public AuditViewHolder createViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
            View v = inflater.inflate(R.layout.R3, parent, false);
            return new AuditViewHolder(v, adapter);
        }

        /**
         * Rebinds every row because the flag changes the last row's description.
         */
        public void setAllSafe(boolean safe) {
            noRisk = safe;
            notifyDataSetChanged();
        }
    }

    /**
     * Registered in onCreate for Bluetooth state changes; it ignores the intent's contents and
     * simply rebuilds the list.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAuditStatus();
        }
    }
}
