/*
 * Tags a method with a required string and optional named integer mappings; source retention keeps
 * it out of class files.
 */
package app.annotation;

import androidx.annotation.NonNull;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD})
public @interface MethodMapping {

    // An empty target list allows use only as an element of intMapping, never directly on
    // declarations.
    @Retention(RetentionPolicy.SOURCE)
    @Target({})
    public @interface IntMapping {
        @NonNull
        String name();

        int mask() default 0;

        int value();
    }

    @NonNull
    IntMapping[] intMapping() default {};

    @NonNull
    String value();
}
