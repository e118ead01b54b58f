/*
 * Holds constant strings for a billing library version and package name.
 */
package app.billing;

import androidx.annotation.NonNull;

public final class BillingVersion {
   @NonNull
   public static final String billingVersion = "5.1.0";
   @NonNull
   public static final String billingPackage = "com.android.billingclient";
}
