/*
 * Deprecated callback set through which a MediationNativeAdapter reports load results, opening,
 * closing, leaving the app, clicks and impressions. onAdLoaded has four overloads: the adapter
 * alone, the adapter with a c_2, the adapter with a NativeAdMapperData, and the adapter with a c_2
 * and a string. Because this is an interface, an implementation has to supply every one of them.
 */
package ads.mediation;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.mediation.MediationNativeAdapter;

@Deprecated
public interface MediationNativeListener {
    void onAdLoaded(@NonNull MediationNativeAdapter mediationNativeAdapter);

    /**
     * Older failure overload carrying a bare int errorCode; the overload below carries an a_2
     * instead.
     */
    @Deprecated
    void onAdFailedToLoad(@NonNull MediationNativeAdapter mediationNativeAdapter,
                          int errorCode);

    void onAdFailedToLoad(@NonNull MediationNativeAdapter mediationNativeAdapter,
                          @NonNull com.google.android.gms.ads.a_2 error);

    void onAdOpened(@NonNull MediationNativeAdapter mediationNativeAdapter);

    void onAdLoaded(@NonNull MediationNativeAdapter mediationNativeAdapter,
                    @NonNull com.google.android.gms.ads.formats.c_2 unifiedNativeAdMapper);

    void onAdClosed(@NonNull MediationNativeAdapter mediationNativeAdapter);

    void onAdLeftApplication(@NonNull MediationNativeAdapter mediationNativeAdapter);

    void onAdLoaded(@NonNull MediationNativeAdapter mediationNativeAdapter,
                    @NonNull NativeAdMapperData mapper);

    void onAdClicked(@NonNull MediationNativeAdapter mediationNativeAdapter);

    void onAdLoaded(@NonNull MediationNativeAdapter mediationNativeAdapter,
                    @NonNull com.google.android.gms.ads.formats.c_2
                            mediationNativeAdAppInstall,
                    @NonNull String s);

    /**
     * Of the three adapter listeners, only this one has an impression callback.
     */
    void onAdImpression(@NonNull MediationNativeAdapter mediationNativeAdapter);

}
