package com.bd.android.shared.fileaccess;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.util.List;

/**
 * Implementation of {@link StorageAccess} for API >= 24 using SAF with scoped storage.
 * Determines which StorageVolume a pending file resides on and requests permission for
 * non-primary volumes; primary volumes are handled by {@link LegacyStorageAccess}.
 * Launches the corresponding storage access intent and handles activity results.
 * <p>
 * Provides methods to:
 * <ul>
 *   <li>Check if file access is possible based on volume type</li>
 *   <li>Request access via a storage intent</li>
 *   <li>Handle activity results for granting/denying access</li>
 * </ul>
 */
@RequiresApi(Build.VERSION_CODES.N)
public class ScopedStorageAccess extends StorageAccess {
    /**
     * Constructor.
     *
     * @param context the application context
     */
    ScopedStorageAccess(Context context) {
        super(context);
        // Sets the shared static request code to 102 until another instance is constructed.
        pendingRequestCode = StorageAccessFactory.REQUEST_CODE_SCOPED;
    }

    /**
     * Requests access to a file using scoped storage and the system intent API.
     *
     * @param file     the file the app wants access to
     * @param callback callback to receive access granted/denied events
     */
    @Override
    public void requestAccess(File file, StorageAccessCallback callback) {
        // A successful delete grants access at once and removes the file.
        if (deleteFile(file)) callback.onAccessGranted();
        else {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            // Without a StorageManager, the volume cannot be resolved, so access is denied.
            if (sm == null) {
                callback.onAccessDenied();
                return;
            }

            StorageVolume vol = sm.getStorageVolume(file);
            if (vol == null || vol.isPrimary()) {
                // Primary or unknown volumes go to a new LegacyStorageAccess, whose constructor
                // resets the shared request code to 101.
                new LegacyStorageAccess(context).requestAccess(file, callback);
            } else if (Environment.MEDIA_MOUNTED.equals(vol.getState())) {
                // A volume that is neither primary nor mounted reaches the last branch, and access
                // is denied.
                pendingFile = file;
                this.callback = callback;

                boolean alreadyHasPermission = false;

                List<UriPermission> persistedPermissions = context.getContentResolver().getPersistedUriPermissions();

                for (UriPermission permission : persistedPermissions) {
                    // Here a match only changes the last launchIntent argument. The intent is
                    // launched either way, and no verification starts.
                    alreadyHasPermission = isTreeUri(permission.getUri());
                    if (alreadyHasPermission) break;
                }

                // createAccessIntent returns null for an invalid directory name, so the request
                // falls back to the whole volume.
                Intent intent = vol.createAccessIntent(file.getParent());
                if (intent == null) intent = vol.createAccessIntent(null);

                // allowMultipleSelectToUpdate is false when a persisted tree already matches the
                // file.
                this.callback.launchIntent(intent, pendingRequestCode, !alreadyHasPermission);
            } else {
                callback.onAccessDenied();
            }

        }
    }
}
