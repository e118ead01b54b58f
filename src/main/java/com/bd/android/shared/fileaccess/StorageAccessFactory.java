package com.bd.android.shared.fileaccess;

import android.content.Context;
import android.os.Build;

/**
 * Factory for creating a {@link StorageAccess} implementation based on API level.
 * <p>
 * Provides the correct implementation:
 * <ul>
 *   <li>{@link LegacyStorageAccess} for API &lt;= 23</li>
 *   <li>{@link ScopedStorageAccess} for API &gt;= 24</li>
 * </ul>
 */
public class StorageAccessFactory {
    /**
     * Distinct codes let onActivityResult accept only the result of the implementation that
     * launched the intent.
     */
    public static final int REQUEST_CODE_LEGACY = 101;
    static final int REQUEST_CODE_SCOPED = 102;

    /**
     * Creates an appropriate {@link StorageAccess} instance based on the current API level.
     *
     * @param context the application context
     * @return the correct storage access implementation for the device
     */
    public static StorageAccess create(Context context) {
        // VERSION_CODES.M is API 23, so 23 and below get LegacyStorageAccess. ScopedStorageAccess
        // uses StorageVolume calls that exist from API 24.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? new LegacyStorageAccess(context) : new ScopedStorageAccess(context);
    }
}
