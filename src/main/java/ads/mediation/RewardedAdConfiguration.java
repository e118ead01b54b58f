/*
 * Rewarded-request configuration with no state or behavior of its own; its constructor forwards
 * all ten arguments to AdConfiguration in the order received.
 */
package ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class RewardedAdConfiguration extends AdConfiguration {

    public RewardedAdConfiguration(
            @NonNull Context context,
            @NonNull String adString,
            @NonNull Bundle mediationConfiguration,
            @NonNull Bundle serverParameters,
            boolean isTestRequest,
            @Nullable Location childDirectedTreatment,
            int taggedForChildDirectedTreatment,
            int maxAdContentRating,
            @Nullable String adCategoryExclusions,
            @NonNull String creator) {
        // Arguments are matched by position, not by name: the third Bundle becomes what
        // getParameters returns, the fourth what getExtras returns, and the base constructor drops
        // the Location.
        super(context, adString, mediationConfiguration, serverParameters, isTestRequest,
                childDirectedTreatment, taggedForChildDirectedTreatment, maxAdContentRating,
                adCategoryExclusions, creator);
    }
}
