/*
 * Deprecated final subclass of x_2 that hands width, height and adType straight to its
 * constructor.
 */
package ads.mediation;

import com.google.android.gms.ads.x_2;

@Deprecated
public final class CustomAdSize extends x_2 {

    public CustomAdSize(int width, int height, int adType) {
        super(width, height, adType);
    }

}
