/*
 * A static factory that hides the concrete client class; each call to create builds a new r_2 from
 * the given Context.
 */
package appset;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.appset.r_2;

public final class AppSetIdClients {
    private AppSetIdClients() {
    }

    @NonNull
    public static AppSetIdClient create(@NonNull Context context) {
        return new r_2(context);
    }
}
