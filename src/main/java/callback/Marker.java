/*
 * Declares a memberless javax.inject qualifier annotation, documented and retained at runtime.
 */
package callback;

import javax.inject.Qualifier;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Qualifier
public @interface Marker {
}
