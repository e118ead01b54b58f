/*
 * Builds the list of audit rows from current device settings, one AuditItem per checked setting,
 * each holding its type and a boolean flag. createItems reads every value again on each call, so
 * callers rebuild the rows rather than update them.
 */
package com.jalnerel.mobilecare.security.securityguard;

import android.bluetooth.BluetoothAdapter;

import com.jalnerel.mobilecare.framework.util.DeviceUtils;

import device.control.DeviceSettings;

import wifi.ScanSettings;

import java.util.ArrayList;

public class SecurityAuditItems {

    /**
     * The order is Wi-Fi, Bluetooth, location, NFC, debug mode: five items, or four when NFC is
     * absent or unreadable, so debug mode is always last.
     */
    public static ArrayList<AuditItem> createItems() {
        ArrayList<AuditItem> items = new ArrayList<>();

        DeviceSettings settings = new DeviceSettings();

        AuditItem wifi = new AuditItem(AuditType.TYPE_WIFI_SECURITY);
        // The flag is true when the ScanSettings setting is off.
        wifi.setSafe(!new ScanSettings().isEnabled());
        items.add(wifi);

        AuditItem bluetooth = new AuditItem(AuditType.TYPE_BLUETOOTH);
        // True for every state other than STATE_OFF, including the turning-on and turning-off
        // states.
        bluetooth.setSafe(BluetoothAdapter.STATE_OFF != settings.getBluetoothState());
        items.add(bluetooth);

        AuditItem gps = new AuditItem(AuditType.TYPE_GPS);
        // For location, NFC and debug mode the flag mirrors whether that feature is enabled.
        gps.setSafe(settings.isLocationEnabled());
        items.add(gps);

        if (DeviceUtils.hasNfc()) {
            try {
                AuditItem nfc = new AuditItem(AuditType.TYPE_NFC);
                nfc.setSafe(settings.isNfcEnabled());
                items.add(nfc);
            } catch (Exception e) {
                // NFC state unavailable: the item is left out
            }
        }

        AuditItem debugMode = new AuditItem(AuditType.TYPE_DEBUG_MODE);
        debugMode.setSafe(settings.isAdbEnabled());
        items.add(debugMode);

        return items;
    }

    public static class AuditItem {
        private AuditType type;
        private boolean safe;

        /**
         * Package-private, so items are created only within this package; safe stays false until
         * setSafe is called.
         */
        AuditItem(AuditType type) {
            this.type = type;
        }

        public AuditType getType() {
            return type;
        }

        public boolean isSafe() {
            return safe;
        }

        public void setType(AuditType type) {
            this.type = type;
        }

        public void setSafe(boolean safe) {
            this.safe = safe;
        }
    }

    public enum AuditType {
        TYPE_WIFI_SECURITY,
        TYPE_BLUETOOTH,
        TYPE_GPS,
        TYPE_NFC,
        TYPE_ANDROID_BEAM,
        TYPE_DEBUG_MODE
    }
}
