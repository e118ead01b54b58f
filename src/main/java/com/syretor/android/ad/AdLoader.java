package com.syretor.android.ad;

/**
 * Handle of a running ad request; onDestroy stops it and releases what it loaded.
 */
public interface AdLoader {

    void onDestroy();
}
