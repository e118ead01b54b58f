/*
 * An immutable value that pairs an identifier string with an int scope, where the two constants
 * name scope values 1 and 2.
 */
package appset;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AppSetIdInfo {
    public static final int SCOPE_APP = 1;
    public static final int SCOPE_DEVELOPER = 2;
    @NonNull
    private final String id;
    private final int scope;

    /**
     * Because it is kept only in source, this annotation marks scope values for tools and leaves
     * no trace in the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScopeType {
    }

    /**
     * The scope is stored as given, without checking it against SCOPE_APP or SCOPE_DEVELOPER.
     */
    public AppSetIdInfo(@NonNull String id, int scope) {
        this.id = id;
        this.scope = scope;
    }

    @NonNull
    public String getId() {
        return this.id;
    }

    public int getScope() {
        return this.scope;
    }
}
