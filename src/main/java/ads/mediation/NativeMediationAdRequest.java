/*
 * Deprecated extension of MediationAdRequest that adds native-specific override flags, a star
 * rating, video presence, images as a raw Map, an icon and a deprecated b_2 getter.
 */
package ads.mediation;

import androidx.annotation.NonNull;

import java.util.Map;

@Deprecated
public interface NativeMediationAdRequest extends MediationAdRequest {
    boolean isOverrideImpressionRecording();

    boolean isOverrideClickHandling();

    float getStarRating();

    @Deprecated
    @NonNull
    com.google.android.gms.ads.formats.b_2 getAdChoicesInfo();

    boolean hasVideoContent();

    @NonNull
    Map getImages();

    @NonNull
    com.google.android.gms.ads.nativead.c_2 getIcon();
}
