/* Stand-in for Google+ sign-in (play-services-plus, a service shut down and not rebuilt): clearing the account signs the client out. */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public class Plus {
    public static final Account AccountApi = new Account();

    public static class Account {
        public void clearDefaultAccount(GoogleApiClient client) {
            client.disconnect();
        }
    }
}
