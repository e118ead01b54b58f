/*
 * A registry of encoders keyed by class, where the self-referencing type T lets each register call
 * return the concrete config so that calls can be chained.
 */
package encoding.config;

import androidx.annotation.NonNull;

import com.google.firebase.encoders.d_2;
import com.google.firebase.encoders.f_2;

public interface ObjectEncoderConfig<T extends ObjectEncoderConfig<T>> {
    @NonNull
    <U> T registerEncoder(@NonNull Class<U> cls, @NonNull f_2<? super U> encoder);

    @NonNull
    <U> T registerValueEncoder(@NonNull Class<U> cls, @NonNull d_2<? super U> encoder);
}
