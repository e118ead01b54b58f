/*
 * Picks one account name from the device and returns "" when GET_ACCOUNTS is not granted or there
 * are no accounts. The first com.google account wins. Until one is seen, the first
 * com.android.email account name is kept as the fallback.
 */
package com.jalnerel.mobilecare.framework.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.pm.PackageManager;

public class AccountUtils {

    public static String getPrimaryAccountName() {
        String defaultValue = "";
        AccountManager accountManager = AccountManager.get(AppEnvironment.getContext());
        Account[] accounts = null;
        if (androidx.core.content.ContextCompat.checkSelfPermission(AppEnvironment.getContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
            accounts = accountManager.getAccounts();
        if ((accounts == null) || (accounts.length == 0)) {
            return "";
        }
        // For example, types [email "m", google "g"] give "g". [email "m", google ""] give "m",
        // and [email "m"] alone also gives "m".
        for (Account account : accounts) {
            String type = account.type;
            if ("com.google".equals(type)) {
                // an empty Google account name falls back to the e-mail account found so far
                return "".equals(account.name) ? defaultValue : account.name;
            }
            if (("".equals(defaultValue)) &&
                    ("com.android.email".equals(type))) {
                defaultValue = account.name;
            }
        }
        return ("".equals(defaultValue)) ? "" : defaultValue;
    }
}
