/*
 * Declares a marker annotation for types that exists only in source and is restricted by
 * RestrictTo to the library group prefix scope.
 */
package app.annotation;

import androidx.annotation.RestrictTo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@Target({ElementType.TYPE})
public @interface LibraryGroup {
}
