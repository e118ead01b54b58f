/*
 * Deprecated read-only view of request data: keywords, location, a test flag, a child-directed tag
 * and deprecated profile fields, with three int tag constants.
 */
package ads.mediation;

import android.location.Location;

import androidx.annotation.NonNull;

import java.util.Date;
import java.util.Set;

@Deprecated
public interface MediationAdRequest {
    int TAG_UNSPECIFIED = -1;
    int TAG_FALSE = 0;
    int TAG_TRUE = 1;

    @Deprecated
    @NonNull
    Date getBirthday();

    @Deprecated
    int getGender();

    @NonNull
    Set<String> getKeywords();

    @NonNull
    Location getLocation();

    boolean isTesting();

    int getTagForChildDirectedTreatment();

    @Deprecated
    boolean isDesignedForFamilies();
}
