/*
 * A callback that receives an ObjectEncoderConfig and registers its encoders on it.
 */
package encoding.config;

import androidx.annotation.NonNull;

public interface EncoderConfig {
    void configure(@NonNull ObjectEncoderConfig<?> objectEncoderConfig);
}
