/*
 * Declares an empty final class with no fields or methods.
 */
package com.bd.android.shared.fileaccess;

public final class FileAccessUtils {
}
