/*
 * Groups three constants: an intent action string, an intent extra key, and an int plusVersion of
 * 2.
 */
package app.plus;

import androidx.annotation.NonNull;
import callback.Marker;

@Marker
public interface PlusIntents {
    @Marker
    public static final int plusVersion = 2;
    @NonNull
    @Marker
    public static final String manageAppsAction = "com.google.android.gms.plus.action.MANAGE_APPS";
    @NonNull
    @Marker
    public static final String preselectedFilterExtra = "com.google.android.gms.extras.PRESELECTED_FILTER";
}
