/*
 * Source of two strings: a display label and a package name.
 */
package app.icon;

public interface AppLabelSource {
    String getLabel();

    String getPackageName();
}
