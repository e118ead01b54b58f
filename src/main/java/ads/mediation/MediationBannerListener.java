/*
 * Deprecated callback set through which a MediationBannerAdapter reports its banner's lifecycle:
 * load success or failure, opening, closing, leaving the app, clicks and named app events. Every
 * method receives the adapter that raised it.
 */
package ads.mediation;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.mediation.MediationBannerAdapter;

@Deprecated
public interface MediationBannerListener {
    void onAdLoaded(@NonNull MediationBannerAdapter mediationBannerAdapter);

    /**
     * Older failure overload carrying a bare int errorType; the overload below carries an a_2
     * instead.
     */
    @Deprecated
    void onAdFailedToLoad(@NonNull MediationBannerAdapter mediationBannerAdapter,
                          int errorType);

    void onAdFailedToLoad(@NonNull MediationBannerAdapter mediationBannerAdapter,
                          @NonNull com.google.android.gms.ads.a_2 error);

    void onAdOpened(@NonNull MediationBannerAdapter mediationBannerAdapter);

    void onAdClosed(@NonNull MediationBannerAdapter mediationBannerAdapter);

    void onAdLeftApplication(@NonNull MediationBannerAdapter mediationBannerAdapter);

    void onAdClicked(@NonNull MediationBannerAdapter mediationBannerAdapter);

    void onAppEvent(@NonNull MediationBannerAdapter mediationBannerAdapter, @NonNull String
            name, @NonNull String info);
}
