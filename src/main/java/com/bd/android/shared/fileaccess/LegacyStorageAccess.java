package com.bd.android.shared.fileaccess;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.os.Environment;

import java.io.File;
import java.util.List;

/**
 * Implementation of {@link StorageAccess} using SAF tree access.
 * Determines if a pending file is writable and supports SD cards via persisted URI permissions.
 * <p>
 * Provides methods to:
 * <ul>
 *   <li>Check if a file is writable or if the app has SD card access</li>
 *   <li>Request access via a storage intent</li>
 *   <li>Handle activity results for granting/denying access</li>
 * </ul>
 */
public class LegacyStorageAccess extends StorageAccess {
    /**
     * Constructor.
     *
     * @param context the application context
     */
    LegacyStorageAccess(Context context) {
        super(context);
        // Overwrites the shared static request code with 101, which affects every instance.
        pendingRequestCode = StorageAccessFactory.REQUEST_CODE_LEGACY;
    }

    /**
     * The flags ask for a persistable grant that covers the whole chosen subtree.
     */
    private Intent createTreeIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        return intent;
    }

    @Override
    public void requestAccess(File file, StorageAccessCallback callback) {
        // A successful delete already proves write access and removes the file, so no picker is
        // shown.
        if (deleteFile(file)) {
            callback.onAccessGranted();
        } else if (Environment.isExternalStorageRemovable(file)) {
            // Both fields must be set before verifyAndNotify runs, because it reads them.
            pendingFile = file;
            this.callback = callback;

            List<UriPermission> persistedPermissions = context.getContentResolver().getPersistedUriPermissions();
            boolean alreadyHasPermission = false;

            //iterate over contained trees to see if there is already one that allows access to the file
            for (UriPermission permission : persistedPermissions) {
                // A true result means a background check will notify the callback. The first match
                // stops the loop, and the picker opens only when no persisted tree matches.
                alreadyHasPermission = verifyAndNotify(permission.getUri());
                if (alreadyHasPermission) break;
            }

            if (!alreadyHasPermission)
                this.callback.launchIntent(createTreeIntent(), pendingRequestCode, true);
        } else {
            // A file on non-removable storage that cannot be deleted is denied without asking the
            // user.
            callback.onAccessDenied();
        }
    }

}
