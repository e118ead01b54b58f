/*
 * Deprecated callback set through which a MediationInterstitialAdapter reports load success or
 * failure, opening, closing, leaving the app and clicks. Every method receives the adapter that
 * raised it.
 */
package ads.mediation;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;

@Deprecated
public interface MediationInterstitialListener {
    void onAdLoaded(@NonNull MediationInterstitialAdapter mediationInterstitialAdapter);

    /**
     * Older failure overload carrying a bare int errorType; the overload below carries an a_2
     * instead.
     */
    @Deprecated
    void onAdFailedToLoad(@NonNull MediationInterstitialAdapter mediationInterstitialAdapter,
                          int errorType);

    void onAdFailedToLoad(@NonNull MediationInterstitialAdapter mediationInterstitialAdapter,
                          @NonNull com.google.android.gms.ads.a_2 error);

    void onAdOpened(@NonNull MediationInterstitialAdapter mediationInterstitialAdapter);

    void onAdClosed(@NonNull MediationInterstitialAdapter mediationInterstitialAdapter);

    void onAdLeftApplication(@NonNull MediationInterstitialAdapter mediationInterstitialAdapter);

    void onAdClicked(@NonNull MediationInterstitialAdapter mediationInterstitialAdapter);
}
